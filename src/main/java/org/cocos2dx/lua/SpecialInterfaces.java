/*
 * Static entry points bound to one activity that the game's script layer calls for analytics,
 * sharing, purchases, the store page, Facebook and Google sign-in, and runtime permissions. init
 * must run first, because nearly every method dereferences the stored activity. The lifecycle
 * hooks pass pause, resume, destroy and activity results on to the analytics, share, billing and
 * sign-in helpers. Slow operations do not return their outcome directly. They hand back a task id
 * or clear a static result field, and later callbacks fill in StatCenter, orderResultMap or the
 * login and share JSON strings. The caller then polls the matching getter, where null, RUNNING or
 * -1000 means no outcome has arrived yet.
 */
package org.cocos2dx.lua;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.MessageDialog;
import com.facebook.share.widget.ShareDialog;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.umeng.analytics.MobclickAgent;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.common.CommonInterfaces;
import org.cocos2dx.lib.common.ResProxy;
import org.cocos2dx.lib.common.StatCenter;
import org.json.JSONObject;

public class SpecialInterfaces {
    public static final String TAG = SpecialInterfaces.class.getSimpleName();

    /**
     * Set only by init. It serves as the context for analytics calls, hosts the dialogs and
     * sign-in screens, and receives their activity results.
     */
    static AppActivity sActivity = null;
    static String sPackageName = null;

    public static void init(AppActivity activity) {
        sActivity = activity;
        sPackageName = sActivity.getApplicationInfo().packageName;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /////   Generator Lua Direction
    public static void activityOnCreate() {
    }

    /**
     * Pairs with onResume below so that the analytics library can measure foreground sessions of
     * this activity.
     */
    public static void activityOnPause() {
        MobclickAgent.onPause(sActivity);
    }

    public static void activityOnResume() {
        MobclickAgent.onResume(sActivity);

        // A share that returns control to the app without reporting back would stay RUNNING
        // forever. Resuming the activity is taken as the point where that share has ended.
        String lastShareTaskId = ShareManager.getLastShareTask();
        if (!TextUtils.isEmpty(lastShareTaskId)) {
            // Reads with the flag false. getShareStat passes true, which drops a finished result
            // once it is read.
            String lastShareStat = StatCenter.getInstance().getStat(lastShareTaskId, false);
            Log.d(TAG, "WXEntryActivity last share stat " + lastShareStat);
            // Only a task that is still running becomes a failure. An OK or FAIL that was already
            // recorded is left alone.
            if (StatCenter.RUNNING.equals(lastShareStat))
                StatCenter.getInstance().setFail(ShareManager.getLastShareTask());
        }
    }

    public static void activityOnDestroy() {
        // The receiver may never have been registered, and unregistering such a receiver throws
        // IllegalArgumentException. The exception is swallowed so that the billing helper still
        // gets disposed.
        try {
            if (GoogleHelper.iabBroadcastReceiver != null) {
                sActivity.unregisterReceiver(GoogleHelper.iabBroadcastReceiver);
            }
        } catch (Exception e) {
        }
        GoogleHelper.messageD("Destroying iab.");
        // disposeWhenFinished lets any billing operation in progress complete before teardown.
        // Nulling the field makes activityOnResult stop forwarding to the helper.
        if (GoogleHelper.iabHelper != null) {
            GoogleHelper.iabHelper.disposeWhenFinished();
            GoogleHelper.iabHelper = null;
        }
        // Ends the Facebook session along with the activity, so the next startFacebookLogin finds
        // no current token unless the SDK restores one.
        LoginManager.getInstance().logOut();
    }

    /**
     * Holds each finished purchase under its order id: 0 for success, -1 for failure.
     * checkOrderResult removes an entry when it reads it, so each outcome is delivered once.
     */
    private static Map<String, Integer> orderResultMap = new HashMap<String, Integer>();

    /**
     * 64 << 8 = 16384. startGoogleLogin launches sign-in with this value, and activityOnResult
     * tests for it to tell the sign-in result apart from other requests.
     */
    static int GOOGLE_SIGNIN_CODE = 64 << 8;

    public static boolean activityOnResult(int requestCode, int resultCode, Intent data) {
        // Every result is offered to the Facebook callback manager, whatever its request code. The
        // manager dispatches only to the login or share callback registered for that code.
        if (callbackManager != null) {// 如果已经初始化了 facebook
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        // The client check ensures sign-in was started through initGoogleLogin before the result
        // intent is parsed as a Google account.
        if (googleSignInClient != null && requestCode == GOOGLE_SIGNIN_CODE) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            handleGoogleSignInResult(task);
        }
        GoogleHelper.messageD(
                "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Returns false only when the billing helper consumed the result. In every other case,
        // including when no billing helper exists, it returns true.
        if (GoogleHelper.iabHelper == null)
            return true;
        if (GoogleHelper.iabHelper.handleActivityResult(requestCode,
                resultCode, data)) {
            GoogleHelper.messageD("onActivityResult handled by IABUtil.");
            return false;
        }
        return true;
    }

    public static String getAccountsName() {
        return "badam";
    }

    public static String getPaymentName() {
        return "google";
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /////   Share
    ///////////////////////////////////////////////////////////////////////////////////////////////
    // share targets: 1 = WeChat session, 2 = WeChat moments
    public static void shareWebToCircle(String title, String content, String url) {
        // The app's "icon" drawable, looked up by name through ResProxy, becomes the link
        // thumbnail. Target 2 is passed on to ShareManager.
        Bitmap bmp = BitmapFactory.decodeResource(sActivity.getResources(),
                ResProxy.getInt(sActivity, "drawable", "icon"));
        (new ShareManager(sActivity)).shareWeb(2,
                url, title, content, bmp);
    }

    public static void shareWebToWeixin(String title, String content, String url) {
        Bitmap bmp = BitmapFactory.decodeResource(sActivity.getResources(),
                ResProxy.getInt(sActivity, "drawable", "icon"));
        (new ShareManager(sActivity)).shareWeb(1,
                url, title, content, bmp);
    }

    public static void shareImageToWeixin(String path) {
        // BitmapFactory.decodeFile returns null when the path cannot be read or decoded. That null
        // bitmap is handed on as it is.
        Bitmap bmp = BitmapFactory.decodeFile(path);
        (new ShareManager(sActivity)).shareImage(1, bmp, null);
    }

    public static void shareImageToCircle(String path) {
        Bitmap bmp = BitmapFactory.decodeFile(path);
        (new ShareManager(sActivity)).shareImage(2, bmp, null);
    }

    /**
     * Returns a task id at once, and the caller polls getShareStat with it. The platform match
     * ignores case: "circle" selects target 2, "Weixin" selects 1, and anything else, null
     * included, fails the task before any bitmap is decoded.
     */
    public static String shareImage(String path, String platform) {
        String taskId = StatCenter.getInstance().genTaskId("share_");
        int where = 0;
        if ("CIRCLE".equalsIgnoreCase(platform)) {
            where = 2;
        } else if ("WEIXIN".equalsIgnoreCase(platform)) {
            where = 1;
        } else {
            // The failure is recorded under the new id, so polling gives a definite outcome
            // instead of NOTFOUND.
            StatCenter.getInstance().addFail(taskId);
            return taskId;
        }
        Bitmap bmp = BitmapFactory.decodeFile(path);
        (new ShareManager(sActivity, taskId)).shareImage(where, bmp, null);
        return taskId;
    }

    public static String shareWeb(String title, String content, String url, String platform) {
        String taskId = StatCenter.getInstance().genTaskId("share_");
        int where = 0;
        if ("CIRCLE".equalsIgnoreCase(platform)) {
            where = 2;
        } else if ("WEIXIN".equalsIgnoreCase(platform)) {
            where = 1;
        } else {
            StatCenter.getInstance().addFail(taskId);
            return taskId;
        }
        // Web shares always attach the bundled app icon as their image. This differs from
        // shareImage, which decodes the file at the given path.
        Bitmap bmp = BitmapFactory.decodeResource(sActivity.getResources(),
                ResProxy.getInt(sActivity, "drawable", "icon"));
        (new ShareManager(sActivity, taskId)).shareWeb(where,
                url, title, content, bmp);
        return taskId;
    }

    /**
     * The outcome of a shareImage or shareWeb task: RUNNING, OK, FAIL, EXPIRED or NOTFOUND. A
     * result other than RUNNING is removed once read.
     */
    public static String getShareStat(String taskId) {
        return StatCenter.getInstance().getStat(taskId, true);
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    /////   Pay
    ///////////////////////////////////////////////////////////////////////////////////////////////

    public static void initGooglePay(String base64RSAPublicKey) {
        // Must run before any purchase so that GoogleHelper has a billing helper and the key used
        // to verify purchases.
        GoogleHelper.initIab(sActivity, base64RSAPublicKey);
    }

    /**
     * This overload has no product id, so it fails at once. The failure result is stored under the
     * sku, which checkOrderResult then returns as -1.
     */
    public static void payCash(String sku, String price, int money) {
        GoogleHelper.messageD("there is no google product id received...");
        GoogleHelper.messageS(GoogleHelper.getMsgString("errorMsg1") + "-1");
        endBuyProcess(sku, false);
    }

    public static void pay(String sku, String price, int money) {
        GoogleHelper.messageD("there is no google product id received...");
        GoogleHelper.messageS(GoogleHelper.getMsgString("errorMsg1") + "-1");
        endBuyProcess(sku, false);
    }

    /**
     * Only one purchase may be in flight. While badamOrderIdPurchasing is set, a new order is
     * refused, and -1 is stored under that new order's id.
     */
    public static void payCash(String orderId, String goodId, int price, String body) {
        if (GoogleHelper.badamOrderIdPurchasing != null) {
            endBuyProcess(orderId, false);
        } else {
            // The marker is set before the buy flow starts, so a second pay call made during the
            // flow is refused.
            GoogleHelper.badamOrderIdPurchasing = orderId;
            // run buy flow
            GoogleHelper.startBuyProcess(sActivity, orderId, goodId, price, body);
        }
    }

    public static void pay(String orderId, String goodId, int price, String body) {
        if (GoogleHelper.badamOrderIdPurchasing != null) {
            endBuyProcess(orderId, false);
        } else {
            GoogleHelper.badamOrderIdPurchasing = orderId;
            // run buy flow
            GoogleHelper.startBuyProcess(sActivity, orderId, goodId, price, body);
        }
    }

    /**
     * Reads and removes in a single step. For example, after endBuyProcess("A", true) the first
     * call with "A" returns 0 and the next one returns -1000, the value for "no outcome recorded".
     */
    public static int checkOrderResult(String orderId) {
        if (orderResultMap.containsKey(orderId)) {
            Integer stat = orderResultMap.get(orderId);
            orderResultMap.remove(orderId);
            GoogleHelper.messageD("check order result " +
                    orderId + ": " + stat.toString());
            return stat;
        }
        GoogleHelper.messageD("check order result " +
                orderId + ": no result");
        return -1000;
    }

    /**
     * A null order id returns before anything changes, so the in-flight purchase marker stays set.
     * Otherwise the marker is cleared when it is this order's, so the next pay call can start; an
     * order refused while another runs leaves that one's marker in place. The outcome is stored for
     * checkOrderResult and replaces any earlier unread result for the same id.
     */
    public static void endBuyProcess(String orderId, boolean success) {
        if (orderId == null) {
            return;
        }
        if (orderId.equals(GoogleHelper.badamOrderIdPurchasing))
            GoogleHelper.badamOrderIdPurchasing = null;
        GoogleHelper.messageD("purchase flow is ending ...");
        int orderRet = -1;
        if (success) {
            GoogleHelper.messageD("PURCHASE SUCCESS " + orderId + " ...");
            orderRet = 0;
        } else {
            orderRet = -1;
            GoogleHelper.messageD("PURCHASE FAILURE " + orderId + " ...");
        }
        synchronized (orderResultMap) {
            orderResultMap.put(orderId, orderRet);
            GoogleHelper.messageD("purchase flow was ended ...");
            GoogleHelper.messageD("----------------end---------------------");
        }
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    /////   Download
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private static ProgressDialog sProgressDlg;

    /**
     * Delegates with the fixed label "downloading".
     */
    public static void startDownload(final String appName, String msg, String url, String desc) {
        startDownload("downloading", appName, msg, url, desc);
    }

    public static void startDownload(final String downloading, final String appName,
                                     String msg, String url, String desc) {
        // Uses this app's own package id, so the store page always opens for this app, whichever
        // arguments are passed.
        String packageName = sActivity.getPackageName();
        try {
            try {
                // Tries the store app first with a market: URI, pinned to an explicit store
                // activity.
                Uri uri = Uri.parse("market://details?id=" + packageName);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setClassName("com.android.vending",
                        "com.android.vending.AssetBrowserActivity");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sActivity.startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                Uri uri = Uri.parse("https://play.google.com/store/apps/details?id="
                        + packageName);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setClassName("com.android.browser",
                        "com.android.browser.BrowserActivity");
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                sActivity.startActivity(intent);
            }
        } catch (Exception ex) {
            BadamToast.show(sActivity, "something went wrong when downloading ...");
            ex.printStackTrace();
        }
    }

    /**
     * Does nothing while no progress dialog exists. Otherwise the update is posted to the UI
     * thread, because dialog views may only be changed there.
     */
    public static void setDownloadPercentage(final int progress) {
        if (sProgressDlg == null)
            return;
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sProgressDlg.setProgress(progress);
            }
        });
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /////   umeng
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public static void setUidInJava(int uid) {
        // The analytics profile id is the decimal text of the uid, so 42 becomes "42".
        MobclickAgent.onProfileSignIn(Integer.toString(uid));
    }

    public static void removeUidInJava(int uid) {
        MobclickAgent.onProfileSignOff();
    }

    /**
     * onPanelBegin and onPanelEnd must be called in pairs with the same name so that page time is
     * measured for that panel.
     */
    public static void onPanelBegin(String panelName) {
        MobclickAgent.onPageStart(panelName);
    }

    public static void onPanelEnd(String panelName) {
        MobclickAgent.onPageEnd(panelName);
    }

    public static void onGameEvent(String event) {
        MobclickAgent.onEvent(sActivity, event);
    }

    public static void reportError(String error) {
        MobclickAgent.reportError(sActivity, error);
    }

    public static String getChannelName() {
        // Reads the UMENG_CHANNEL metadata value through CommonInterfaces and falls back to
        // "UNKNOWN" when it is not set.
        return CommonInterfaces.getMetaData("UMENG_CHANNEL", "UNKNOWN");
    }

    /**
     * Scans every method declared on this class, and returns true if any overload with that exact,
     * case-sensitive name is both public and static. For example, "payCash" is true,
     * "setFacebookLoginResult" is false because it is private, and inherited methods are not
     * considered.
     */
    public static boolean isMethodStaticAndPublic(String methodName) {
        Method[] methods = SpecialInterfaces.class.getDeclaredMethods();
        boolean methodIsStaticAndPublic = false;
        for (Method method : methods) {
            boolean isStatic = Modifier.isStatic(method.getModifiers());//是否为static方法
            boolean isPublic = Modifier.isPublic(method.getModifiers());//是否为public方法
            if (isStatic && isPublic) {
                if (method.getName().equals(methodName)) {
                    methodIsStaticAndPublic = true;
                }
            }
        }
        return methodIsStaticAndPublic;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /////   facebook
    ///////////////////////////////////////////////////////////////////////////////////////////////
    static CallbackManager callbackManager;
    /**
     * Null means that no login outcome has arrived since the last start or logout. Otherwise it
     * holds the JSON built by setFacebookLoginResult.
     */
    private static String facebookLoginResult = null;
    /**
     * Creates the shared callback manager lazily, and registers the login callback only in the
     * call that creates the manager. Repeated calls are no-ops that still return true.
     */
    public static boolean initFacebookLogin() {
        if (callbackManager == null) {// 如果还没有初始化 facebook
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
                @Override
                public void onSuccess(LoginResult loginResult) {
                    SpecialInterfaces.setFacebookLoginResult(loginResult.getAccessToken(), "succecss");
                }
                @Override
                public void onCancel() {
                    SpecialInterfaces.setFacebookLoginResult(null, "cancel");
                }
                @Override
                public void onError(FacebookException e) {
                    SpecialInterfaces.setFacebookLoginResult(null, "error:" + e.getMessage());
                }
            });
        }
        return true;
    }
    /**
     * Builds the JSON string that the caller polls for. Android's JSONObject.put removes a key
     * when given null, so a result without a token contains only isSuccess and message. The
     * exception path stores "{}".
     */
    private static String setFacebookLoginResult(AccessToken accessToken, String message) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("isSuccess", accessToken != null);
            jsonObject.put("token", accessToken != null ? accessToken.getToken() : null);
            jsonObject.put("userId", accessToken != null ? accessToken.getUserId() : null);
            jsonObject.put("applicationId", accessToken != null ? accessToken.getApplicationId() : null);
            jsonObject.put("message", message);
            facebookLoginResult = jsonObject.toString();
        } catch (Exception e) {
            facebookLoginResult = "{}";
            e.printStackTrace();
        }

        Log.e("---> facebook-result", "" + message);
        return facebookLoginResult;
    }
    public static String getFacebookLoginResult() {
        return facebookLoginResult;
    }
    /**
     * Answers synchronously from the SDK's cached token and opens no login UI. The JSON is stored
     * and also returned.
     */
    public static String getFacebookLoginInfo() {
        initFacebookLogin();
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        String value = "failure";
        if (accessToken != null && !accessToken.isExpired()) {
            value = "old";
            return setFacebookLoginResult(accessToken, value);
        }
        return setFacebookLoginResult(accessToken, value);
    }
    /**
     * The result is cleared first, so polling getFacebookLoginResult gives null until a valid
     * cached token answers at once as "old" or a login callback writes its outcome.
     */
    public static boolean startFacebookLogin() {
        facebookLoginResult = null;
        initFacebookLogin();
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken != null && !accessToken.isExpired()) {
            setFacebookLoginResult(accessToken, "old");
        } else {
            LoginManager.getInstance().logInWithReadPermissions(
                    sActivity, Arrays.asList("public_profile"));
        }
        return true;
    }
    /**
     * The cleared result makes the next poll report "nothing yet" rather than the previous login.
     */
    public static boolean startFacebookLogout() {
        LoginManager.getInstance().logOut();
        facebookLoginResult = null;
        return true;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    /////   google
    ///////////////////////////////////////////////////////////////////////////////////////////////
    static GoogleSignInClient googleSignInClient;
    /**
     * Null means that no sign-in outcome is available yet. This mirrors facebookLoginResult.
     */
    private static String googleLoginResult = null;

    /**
     * The client is built once and requests the email address and an ID token for the
     * "server_client_id" string resource. Later calls reuse it.
     */
    public static boolean initGoogleLogin() {
        if (googleSignInClient == null) {// 如果还没有初始化 Google
            String serverClientId = "";
            try {
                int resultId = sActivity.getResources().getIdentifier(
                        "server_client_id", "string", sActivity.getPackageName());
                // If the resource is missing, getIdentifier returns 0 and getString throws. The
                // exception is logged and serverClientId keeps its initial value.
                serverClientId = sActivity.getResources().getString(resultId);
            } catch (Exception e) {
                e.printStackTrace();
            }
            GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .requestEmail()
                    .requestIdToken(serverClientId) // 请求 ID Token
                    .build();
            googleSignInClient = GoogleSignIn.getClient(sActivity, gso);
        }
        return true;
    }

    /**
     * getResult throws ApiException when sign-in failed or was cancelled. Its status code then
     * goes into the failure message.
     */
    private static void handleGoogleSignInResult(Task<GoogleSignInAccount> completedTask) {
        try {
            GoogleSignInAccount account = completedTask.getResult(ApiException.class);
            setGoogleLoginResult(account, "success");
        } catch (ApiException e) { // 出错
            setGoogleLoginResult(null, "failure, error_code:" + e.getStatusCode() + ", error_msg:" + e.toString());
        }
    }

    /**
     * As with Facebook, null values remove their keys, so a failed sign-in produces only isSuccess
     * and message.
     */
    private static String setGoogleLoginResult(GoogleSignInAccount account, String message) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("isSuccess", account != null);
            jsonObject.put("token", account != null ? account.getIdToken() : null);
            jsonObject.put("userId", account != null ? account.getId() : null);
            jsonObject.put("message", message);
            googleLoginResult = jsonObject.toString();
        } catch (Exception e) {
            googleLoginResult = "{}";
            e.printStackTrace();
        }
        Log.e("---> google-result", "" + message);
        return googleLoginResult;
    }

    public static String getGoogleLoginResult() {
        return googleLoginResult;
    }

    /**
     * The account cached on the device decides the outcome synchronously: "old" with its fields,
     * or "failure".
     */
    public static String getGoogleLoginInfo() {
        initGoogleLogin();
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(sActivity);
        return setGoogleLoginResult(account, account != null ? "old" : "failure");
    }

    /**
     * A cached account answers immediately. Otherwise the sign-in screen opens, and its result
     * comes back through activityOnResult, which fills googleLoginResult.
     */
    public static boolean startGoogleLogin() {
        googleLoginResult = null;
        initGoogleLogin();
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(sActivity);
        if (account != null) {
            setGoogleLoginResult(account, "old");
        } else {
            Intent googleInt = googleSignInClient.getSignInIntent();
            sActivity.startActivityForResult(googleInt, GOOGLE_SIGNIN_CODE); // 原样返回这个 requestCode, activityOnResult 用来判断是 google 的回调
        }
        return true;
    }
    /**
     * signOut runs asynchronously and its Task is not awaited. The stored result is cleared
     * immediately.
     */
    public static boolean startGoogleLogout() {
        googleSignInClient.signOut();
        googleLoginResult = null;
        return true;
    }


    ///////////////////////////////////////////////////////////////////////////////////////////////
    /////   facebook share
    ///////////////////////////////////////////////////////////////////////////////////////////////
    private static String facebookShareResult = null;
    /**
     * Created once by initFacebookShare. Only shows made through this dialog reach the callback
     * that sets facebookShareResult.
     */
    private static ShareDialog shareDialog;
    /**
     * Shares the callback manager with Facebook login and creates it if login has not done so yet.
     * The dialog and its callback are registered once only.
     */
    public static boolean initFacebookShare() {
        if (callbackManager == null) {// 如果还没有初始化 facebook
            callbackManager = CallbackManager.Factory.create();
        }
        if (shareDialog == null) {
            shareDialog = new ShareDialog(sActivity);
            shareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result>() {
                @Override
                public void onSuccess(Sharer.Result result) {
                    SpecialInterfaces.setFacebookShareResult(true);
                }

                @Override
                public void onCancel() {
                    SpecialInterfaces.setFacebookShareResult(false);
                }

                @Override
                public void onError(FacebookException e) {
                    SpecialInterfaces.setFacebookShareResult(false);
                }
            });
        }
        return true;
    }

    public static String getFacebookShareResult() {
        return facebookShareResult;
    }

    /**
     * Cancel and error both record isSuccess false, so the caller cannot tell them apart.
     */
    private static String setFacebookShareResult(boolean isSuccess) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("isSuccess", isSuccess);
            facebookShareResult = jsonObject.toString();
        } catch (Exception e) {
            facebookShareResult = "{}";
            e.printStackTrace();
        }
        Log.e("---> google-result", "" + facebookShareResult);
        return facebookShareResult;
    }

    /**
     * Clearing the result after init means a poll returns null until the dialog reports back.
     */
    public static boolean shareUrlToFacebook(String shareUrl) {
        initFacebookShare();
        facebookShareResult = null;

        // When the link dialog cannot be shown, nothing opens and the result stays null, while the
        // method still returns true.
        if (ShareDialog.canShow(ShareLinkContent.class)) {
            ShareLinkContent linkContent = new ShareLinkContent.Builder()
                    .setContentUrl(Uri.parse(shareUrl))
                    .build();
            shareDialog.show(linkContent);
        }
        return true;
    }

    public static boolean shareImageToFacebook(String sharePath) {// 图片分享
        initFacebookShare();
        facebookShareResult = null;

        // The image is decoded in full into memory on the calling thread, and an unreadable path
        // yields a null bitmap.
        SharePhoto sharePhoto = new SharePhoto.Builder().setBitmap(BitmapFactory.decodeFile(sharePath)).build();

        SharePhotoContent sharePhotoContent = new SharePhotoContent.Builder()
                .addPhoto(sharePhoto)
                .build();

        shareDialog.show(sharePhotoContent);
        return true;
    }

    public static boolean shareImageToFacebookDialog(String sharePath) {
        initFacebookShare();
        facebookShareResult = null;

        SharePhoto sharePhoto = new SharePhoto.Builder().setBitmap(BitmapFactory.decodeFile(sharePath)).build();

        SharePhotoContent sharePhotoContent = new SharePhotoContent.Builder()
                .addPhoto(sharePhoto)
                .build();

        // MessageDialog.show goes through no callback registered in this class, so
        // facebookShareResult stays at the null set above.
        MessageDialog.show(sActivity, sharePhotoContent);
        return true;
    }

    ///////////////////////////////////////////////////////////////////////////////////////////////
    /////   动态权限
    ///////////////////////////////////////////////////////////////////////////////////////////////
    public static boolean isPermissionGranted(String permissionName) {
        // Any exception during the check, such as sActivity not being set, is reported as not
        // granted.
        try {
            int permission = ActivityCompat.checkSelfPermission(sActivity, permissionName);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true only if the permission is already held. Otherwise it asks with request code 1
     * and returns false at once, and the caller must check again later for the user's answer.
     */
    public static boolean demandPermissionGranted(String permissionName) {
        try {
            if (isPermissionGranted(permissionName))
                return true;
            ActivityCompat.requestPermissions(sActivity, new String[] {permissionName}, 1);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void setLang(String toLanguageCode) {
    }
}
