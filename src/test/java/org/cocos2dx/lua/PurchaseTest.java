/*
 * Tests Google billing through SpecialInterfaces against a MockWebServer that acts as the
 * verification endpoint. initGooglePay takes the verify URL, pay or payCash starts the purchase
 * screen, and answerPurchaseScreen replies OK. IabHelper.grantPurchase decides beforehand whether
 * that OK counts as a paid purchase. checkOrderResult is then polled: -1000 means no result, 0
 * success and -1 failure, and once read the order goes back to -1000. An order that could not be
 * verified is kept and sent again by the next initGooglePay.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.cocos2dx.lua.util.IabHelper;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private final MockWebServer server = new MockWebServer();
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void setUp() throws Exception {
        // The order in progress is static, so clearing it stops an unfinished purchase from an
        // earlier test from blocking this test's pay.
        GoogleHelper.badamOrderIdPurchasing = null;
        server.start();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() throws Exception {
        controller.pause().stop().destroy();
        server.shutdown();
    }

    private void initGooglePay(MockWebServer verifier) {
        SpecialInterfaces.initGooglePay(verifier.url("/verify").toString());
        // Idling runs any setup that initGooglePay posted to the main looper before the test
        // starts paying.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The purchase screen answers OK; the stand-in decides whether it was paid. */
    private void answerPurchaseScreen() {
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(IabHelper.ACTION_PURCHASE, screen.getAction());
        shadowOf(activity).receiveResult(screen, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int awaitOrderResult(String orderId) throws Exception {
        // The one-element array lets the lambda keep the last polled value. Polling stops at the
        // first value other than -1000, that is 0 or -1.
        int[] result = {-1000};
        LuaCalls.await(() -> (result[0] = SpecialInterfaces.checkOrderResult(orderId)) != -1000);
        return result[0];
    }

    @Test
    public void unpaidPurchaseFailsAndASecondPayWhileItRunsFails() throws Exception {
        initGooglePay(server);
        SpecialInterfaces.pay("o1", "gold", 100, "sku.gold");
        SpecialInterfaces.pay("o2", "gold", 100, "sku.gold");
        // o2 fails at once because o1 is still running; o1 itself has no result yet.
        assertEquals(-1, SpecialInterfaces.checkOrderResult("o2"));
        assertEquals(-1000, SpecialInterfaces.checkOrderResult("o1"));

        answerPurchaseScreen();
        // Without grantPurchase the OK answer is not a paid purchase, so o1 fails and no verify
        // request reaches the server (count 0).
        assertEquals(-1, SpecialInterfaces.checkOrderResult("o1"));
        // The earlier read consumed the result, so the order is back to "no result".
        assertEquals(-1000, SpecialInterfaces.checkOrderResult("o1"));
        assertEquals(0, server.getRequestCount());
    }

    /** A purchase that the stand-in was told is paid, verified by a server answering message. */
    private int paidPurchase(String orderId, String message) throws Exception {
        // The caller picks the server's message: "ok" leads to 0 and "fail" to -1.
        server.enqueue(new MockResponse().setBody("{\"message\":\"" + message + "\"}"));
        initGooglePay(server);
        IabHelper.grantPurchase("sku.gold");
        SpecialInterfaces.payCash(orderId, "gold", 100, "sku.gold");
        answerPurchaseScreen();
        return awaitOrderResult(orderId);
    }

    @Test
    public void grantedPurchaseVerifiedByTheServerSucceeds() throws Exception {
        assertEquals(0, paidPurchase("o3", "ok"));
        // The single verify call is a POST. Its JSON body holds data, itself a JSON string with
        // productId and developerPayload (again JSON carrying orderId), plus a non-empty sign.
        RecordedRequest verify = server.takeRequest();
        assertEquals("POST", verify.getMethod());
        JSONObject sent = new JSONObject(verify.getBody().readUtf8());
        JSONObject data = new JSONObject(sent.getString("data"));
        assertEquals("sku.gold", data.getString("productId"));
        assertEquals("o3", new JSONObject(data.getString("developerPayload")).getString("orderId"));
        assertTrue(sent.getString("sign").length() > 0);
    }

    @Test
    public void serverAnsweringFailFailsThePurchase() throws Exception {
        assertEquals(-1, paidPurchase("o4", "fail"));
    }

    @Test
    public void orderOfAServerDownIsSavedAndVerifiedByTheNextInit() throws Exception {
        initGooglePay(server);
        // With the server down, verification fails and o5 reports -1. The order is still kept: the
        // next initGooglePay against a live server sends it again, o5 turns to 0, and exactly one
        // request arrives.
        server.shutdown();
        IabHelper.grantPurchase("sku.gold");
        SpecialInterfaces.pay("o5", "gold", 100, "sku.gold");
        answerPurchaseScreen();
        assertEquals(-1, awaitOrderResult("o5"));

        MockWebServer back = new MockWebServer();
        back.enqueue(new MockResponse().setBody("{\"message\":\"ok\"}"));
        back.start();
        try {
            initGooglePay(back);
            assertEquals(0, awaitOrderResult("o5"));
            assertEquals(1, back.getRequestCount());
        } finally {
            back.shutdown();
        }
    }

    @Test
    public void payBeforeSetUpOrWithoutAnOrderFails() throws Exception {
        // Before initGooglePay, pay starts no purchase screen and the order fails at once.
        SpecialInterfaces.pay("o6", "gold", 100, "sku.gold");
        assertEquals(-1, SpecialInterfaces.checkOrderResult("o6"));
        assertTrue(shadowOf(activity).getNextStartedActivityForResult() == null);

        // The three-argument pay carries no order id; reading the result under the sku gives -1.
        SpecialInterfaces.pay("sku.gold", "100", 100);
        assertEquals(-1, SpecialInterfaces.checkOrderResult("sku.gold"));
    }
}
