package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

/** Test helpers: what Lua was called with, and waiting for work of other threads. */
public final class LuaCalls {
    private LuaCalls() {
    }

    /** The JSON messages that the Lua function named tag got, oldest first. */
    public static List<JSONObject> of(String tag) throws Exception {
        List<JSONObject> calls = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Cocos2dxLuaJavaBridge.TAG)) {
            if (item.msg.startsWith(tag + "(")) {
                calls.add(new JSONObject(item.msg.substring(tag.length() + 1, item.msg.length() - 1)));
            }
        }
        return calls;
    }

    /** The last message that the Lua function named tag got, or null. */
    public static JSONObject last(String tag) throws Exception {
        List<JSONObject> calls = of(tag);
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long deadline = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }

    /** Sets a static field, for singletons that outlive one test's application. */
    public static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
