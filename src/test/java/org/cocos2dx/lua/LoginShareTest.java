/*
 * Drives the login and share entry points of SpecialInterfaces. Each start call opens a screen for
 * result, the answer helper replies to it, and the matching result or info getter then returns a
 * JSON string with isSuccess and message, plus token and userId for logins. setUp logs out of both
 * providers, calling initGoogleLogin before the Google logout, so each test starts without a
 * session. A result read before its screen is answered is null, and a login while a session is
 * live reports "old". The WeChat test replaces ShareManager.sWxApi with a proxy and follows a
 * share task through the StatCenter states.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.dorbetia.gamehallme.wxapi.WXEntryActivity;
import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.lib.common.StatCenter;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginShareTest {
    /**
     * Rebuilt by setUp for every test. answer reads the screens that were started from this
     * activity's shadow.
     */
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void setUp() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        // Clears any session an earlier login left behind, because a live session turns a new
        // login into "old" instead of opening a screen.
        SpecialInterfaces.startFacebookLogout();
        SpecialInterfaces.initGoogleLogin();
        SpecialInterfaces.startGoogleLogout();
    }

    /** The screen that the last call started, answered with resultCode and data. */
    private Intent answer(String action, int resultCode, Intent data) {
        // getNextStartedActivityForResult takes the oldest unread screen, so each answer call
        // consumes one start. The action check makes sure it is the expected provider's screen.
        Intent screen = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(action, screen.getAction());
        shadowOf(activity).receiveResult(screen, resultCode, data);
        // The result handler may post work to the main looper; idling runs that work so the
        // getters read the final value.
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    private AccessToken token(long expiresAt) {
        // Expiry is in epoch milliseconds: the tests pass now + 60000 for a token still valid and
        // now - 1 for one already expired.
        return new AccessToken("fb-token", "fb-app", "fb-user", expiresAt);
    }

    @Test
    public void facebookLoginOkThenOldThenLoggedOut() throws Exception {
        assertTrue(SpecialInterfaces.startFacebookLogin());
        // Null until the login screen is answered, which marks the login as still pending.
        assertNull(SpecialInterfaces.getFacebookLoginResult());
        answer(LoginManager.ACTION_LOGIN, Activity.RESULT_OK,
                new Intent().putExtra(LoginManager.EXTRA_TOKEN, token(System.currentTimeMillis() + 60000)));
        JSONObject result = new JSONObject(SpecialInterfaces.getFacebookLoginResult());
        assertTrue(result.getBoolean("isSuccess"));
        assertEquals("fb-token", result.getString("token"));
        assertEquals("fb-user", result.getString("userId"));

        // The token from the first login is still valid, so this login reports "old" with no
        // screen answered; the info getter then says the same.
        SpecialInterfaces.startFacebookLogin();
        assertEquals("old", new JSONObject(SpecialInterfaces.getFacebookLoginResult()).getString("message"));
        assertEquals("old", new JSONObject(SpecialInterfaces.getFacebookLoginInfo()).getString("message"));

        // After logout the info reports isSuccess false with "failure", the same answer the
        // expired token gives in the next test.
        SpecialInterfaces.startFacebookLogout();
        JSONObject info = new JSONObject(SpecialInterfaces.getFacebookLoginInfo());
        assertFalse(info.getBoolean("isSuccess"));
        assertEquals("failure", info.getString("message"));
    }

    @Test
    public void facebookLoginCancelledOrExpired() throws Exception {
        SpecialInterfaces.startFacebookLogin();
        // A cancelled screen with null data gives message "cancel", not "failure".
        answer(LoginManager.ACTION_LOGIN, Activity.RESULT_CANCELED, null);
        JSONObject result = new JSONObject(SpecialInterfaces.getFacebookLoginResult());
        assertFalse(result.getBoolean("isSuccess"));
        assertEquals("cancel", result.getString("message"));

        // Installing a token that expired one millisecond ago shows the info getter checks expiry,
        // not only that a token is present.
        AccessToken.setCurrentAccessToken(token(System.currentTimeMillis() - 1));
        assertEquals("failure", new JSONObject(SpecialInterfaces.getFacebookLoginInfo()).getString("message"));
    }

    @Test
    public void googleLoginOkThenOldAndFailedWithItsStatusCode() throws Exception {
        assertTrue(SpecialInterfaces.startGoogleLogin());
        answer(GoogleSignInClient.ACTION_SIGN_IN, Activity.RESULT_OK,
                new Intent().putExtra(GoogleSignIn.EXTRA_ACCOUNT, new GoogleSignInAccount("g-user", "g-token")));
        JSONObject result = new JSONObject(SpecialInterfaces.getGoogleLoginResult());
        assertTrue(result.getBoolean("isSuccess"));
        assertEquals("g-token", result.getString("token"));
        assertEquals("g-user", result.getString("userId"));
        // Right after a successful sign-in the info getter already reports "old", meaning an
        // account is in place.
        assertEquals("old", new JSONObject(SpecialInterfaces.getGoogleLoginInfo()).getString("message"));

        // Logging out first makes the next start open a fresh sign-in screen instead of reporting
        // "old".
        SpecialInterfaces.startGoogleLogout();
        SpecialInterfaces.startGoogleLogin();
        // The status code 7 in the extra is carried into the failure message as "failure,
        // error_code:7,"; the text after it is not checked.
        answer(GoogleSignInClient.ACTION_SIGN_IN, Activity.RESULT_CANCELED,
                new Intent().putExtra(GoogleSignIn.EXTRA_STATUS_CODE, 7));
        result = new JSONObject(SpecialInterfaces.getGoogleLoginResult());
        assertFalse(result.getBoolean("isSuccess"));
        assertTrue(result.getString("message").startsWith("failure, error_code:7,"));
    }

    @Test
    public void facebookLinkShareOkAndCancelled() throws Exception {
        SpecialInterfaces.shareUrlToFacebook("https://example.org/game");
        // answer returns the screen intent, so the link placed in its extra can be checked against
        // the shared URL.
        Intent screen = answer(ShareDialog.ACTION_SHARE, Activity.RESULT_OK, null);
        assertEquals("https://example.org/game", screen.getStringExtra(ShareDialog.EXTRA_LINK));
        assertTrue(new JSONObject(SpecialInterfaces.getFacebookShareResult()).getBoolean("isSuccess"));

        SpecialInterfaces.shareUrlToFacebook("https://example.org/game");
        // A new share resets the earlier result to null until its own screen is answered.
        assertNull(SpecialInterfaces.getFacebookShareResult());
        answer(ShareDialog.ACTION_SHARE, Activity.RESULT_CANCELED, null);
        assertFalse(new JSONObject(SpecialInterfaces.getFacebookShareResult()).getBoolean("isSuccess"));
    }

    @Test
    public void weChatWebShareCarriesThePageAndEndsByTheAnswer() throws Exception {
        List<SendMessageToWX.Req> sent = new ArrayList<>();
        // The dynamic proxy stands in for every IWXAPI method: it records each sendReq request in
        // sent, answers true to methods returning boolean, and null to all others.
        ShareManager.sWxApi = (IWXAPI) Proxy.newProxyInstance(IWXAPI.class.getClassLoader(),
                new Class<?>[] {IWXAPI.class}, (proxy, method, args) -> {
                    if (method.getName().equals("sendReq")) {
                        sent.add((SendMessageToWX.Req) args[0]);
                    }
                    return method.getReturnType() == boolean.class ? true : null;
                });
        try {
            String taskId = SpecialInterfaces.shareWeb("Title", "Description", "https://example.org/page", "WEIXIN");
            SendMessageToWX.Req req = sent.get(0);
            assertEquals("https://example.org/page", ((WXWebpageObject) req.message.mediaObject).webpageUrl);
            assertEquals("Title", req.message.title);
            assertEquals("Description", req.message.description);
            // Channel "WEIXIN" maps to the chat scene WXSceneSession; "CIRCLE" below maps to
            // WXSceneTimeline.
            assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
            // The task stays RUNNING until a response arrives.
            assertEquals(StatCenter.RUNNING, SpecialInterfaces.getShareStat(taskId));

            BaseResp ok = new SendMessageToWX.Resp();
            ok.errCode = BaseResp.ErrCode.ERR_OK;
            // The response is delivered through WXEntryActivity.onResp, the same entry a reply
            // from the WeChat SDK uses.
            Robolectric.buildActivity(WXEntryActivity.class).setup().get().onResp(ok);
            assertEquals(StatCenter.OK, SpecialInterfaces.getShareStat(taskId));
            // Reading a finished state removes the task, so a second read gives NOTFOUND.
            assertEquals(StatCenter.NOTFOUND, SpecialInterfaces.getShareStat(taskId));

            String unanswered = SpecialInterfaces.shareWeb("Title", "Description", "https://example.org/page", "CIRCLE");
            assertEquals(SendMessageToWX.Req.WXSceneTimeline, sent.get(1).scene);
            // A pause and resume of the game screen while the share is unanswered turns that
            // pending task into FAIL.
            controller.pause().resume();
            assertEquals(StatCenter.FAIL, SpecialInterfaces.getShareStat(unanswered));
        } finally {
            // The reset sits in finally so the proxy cannot leak into later tests when an
            // assertion fails.
            ShareManager.sWxApi = null;
        }
        // Runs after sWxApi is back to null and with the unmapped channel "MAIL"; the task reads
        // FAIL at once.
        String unknown = SpecialInterfaces.shareWeb("Title", "Description", "https://example.org/page", "MAIL");
        assertEquals(StatCenter.FAIL, SpecialInterfaces.getShareStat(unknown));
    }
}
