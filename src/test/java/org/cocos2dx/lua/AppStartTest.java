/*
 * Checks app start-up under Robolectric. The running application must be GameApplication with its
 * default channel. Setting up AppActivity must make it the engine context, store it and its
 * package name in SpecialInterfaces, and register the Dispatcher singleton as a broadcast
 * receiver. Tearing the activity down must unregister that receiver. A second test sends a Lua
 * message from a worker thread and reads it back through the log capture in LuaCalls, which shows
 * the call is queued rather than run at once.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.common.CommonInterfaces;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import downloader.gamehall.badam.Dispatcher;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * Compares by identity with Dispatcher.getInstance(), so only that exact singleton counts and
     * another receiver of the same class does not.
     */
    private boolean dispatcherRegistered(Application app) {
        return shadowOf(app).getRegisteredReceivers().stream()
                .anyMatch(wrapper -> wrapper.broadcastReceiver == Dispatcher.getInstance());
    }

    @Test
    public void gameScreenStartsEveryHelperAndStops() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof GameApplication);
        assertEquals("REPLACE_WITH_CHANNEL", GameApplication.channel);

        ActivityController<AppActivity> controller = Robolectric.buildActivity(AppActivity.class).setup();
        AppActivity activity = controller.get();
        assertSame(activity, Cocos2dxActivity.getContext());
        assertSame(activity, SpecialInterfaces.sActivity);
        assertEquals(app.getPackageName(), SpecialInterfaces.sPackageName);
        assertTrue(dispatcherRegistered(app));

        // Runs pause, stop and destroy in lifecycle order; the assertion after it shows the
        // receiver is unregistered somewhere along that path.
        controller.pause().stop().destroy();
        assertFalse(dispatcherRegistered(app));
    }

    @Test
    public void messageToLuaRunsOnTheGlThread() throws Exception {
        Robolectric.buildActivity(AppActivity.class).setup();
        Thread worker = new Thread(() -> CommonInterfaces.sendMessageToLua("onResult", 1, "{\"a\":1}", "done"));
        worker.start();
        worker.join();
        // Just after join the call still waits on the main looper, so Lua has seen nothing yet;
        // LuaCalls.await below idles the looper until the message appears.
        assertTrue(LuaCalls.of("onResult").isEmpty());

        LuaCalls.await(() -> !LuaCalls.of("onResult").isEmpty());
        JSONObject message = LuaCalls.last("onResult");
        assertEquals(1, message.getInt("code"));
        assertEquals("{\"a\":1}", message.getString("cbJson"));
        assertEquals("done", message.getString("cbMsg"));
    }
}
