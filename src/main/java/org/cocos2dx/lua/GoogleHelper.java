/*
 * Runs in-app purchases through IabHelper and checks each one against a server. initIab stores the
 * activity and the verification URL, fills the fallback message table and starts billing setup.
 * The setup listener registers a purchase-update receiver and queries inventory. The inventory
 * listener consumes owned purchases and stores localInventory, which startBuyProcess needs before
 * it launches a purchase flow carrying a JSON developer payload. The purchase listener posts the
 * purchase's original JSON and signature to VERIFY_URL and reports the result through
 * SpecialInterfaces.endBuyProcess, while failed requests are saved to shared preferences and
 * replayed when setup starts again.
 */
package org.cocos2dx.lua;

import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.cocos2dx.lib.common.CommonInterfaces;
import org.cocos2dx.lua.util.IabBroadcastReceiver;
import org.cocos2dx.lua.util.IabHelper;
import org.cocos2dx.lua.util.IabResult;
import org.cocos2dx.lua.util.Inventory;
import org.cocos2dx.lua.util.Purchase;
import org.cocos2dx.lua.util.SkuDetails;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This helper class provide methods to help to use google iab service
 * usage: call 'initIab' and 'startBuyProcess' two methods to launch iab service
 */
public class GoogleHelper {

    /**
     * Log tag for every messageD and messageE call.
     */
    private static final String TAG_TO_GOOOGLE = "--- InAppBilling >>> ";

    /**
     * When true, every messageD and messageE call writes to logcat and also rewrites the log file
     * on external storage, and initIabHelper turns on IabHelper debug logging.
     */
    private static final boolean DEBUGGING = true;

    /**
     * Key handed to the IabHelper constructor; initIab reads it from manifest metadata, and
     * initIabInformations replaces it with the server's "base64key" value.
     */
    static String base64EncodedPublicKey;

    /**
     * Endpoint that verifyPurchaseResult posts to; initIab sets it, and startBuyProcess passes the
     * stored value back in when it re-initializes.
     */
    static String VERIFY_URL = "";

    /**
     * Endpoint that initIabInformations requests the public key from.
     */
    static String INFORMATION_URL = "";

    /**
     * Request code that launchPurchaseFlow uses to tag the purchase activity's result.
     */
    static int IAB_REQUEST_CODE = 1111;

    /**
     * Stays null until initIabHelper runs, so the listeners check it for null before they use it.
     */
    static IabHelper iabHelper;

    /**
     * initIabListeners creates all five listeners together before startSetup, because the setup
     * callback goes on to use the broadcast and inventory listeners.
     */
    static IabHelper.OnIabSetupFinishedListener onIabSetupFinishedListener;

    static IabHelper.OnConsumeFinishedListener onConsumeFinishedListener;

    static IabHelper.OnIabPurchaseFinishedListener onIabPurchaseFinishedListener;

    static IabBroadcastReceiver.IabBroadcastListener iabBroadcastListener;

    static IabHelper.QueryInventoryFinishedListener queryInventoryFinishedListener;

    /**
     * Created and registered on the activity by the setup listener, only once the billing service
     * is connected.
     */
    public static IabBroadcastReceiver iabBroadcastReceiver;

    /**
     * A single client shared by the information request and the verification request.
     */
    private static OkHttpClient okHttpClient = new OkHttpClient();

    /**
     * Assigned only by a successful inventory query; until then startBuyProcess refuses to buy and
     * re-initializes instead.
     */
    static Inventory localInventory;

    /**
     * Only ever appended to, never trimmed, and the whole accumulated text is written out on each
     * logging call.
     */
    private static String logString = "";

    /**
     * Order id of the purchase in progress; the purchase listener reports on it and may replace it
     * with the orderId read from the developer payload.
     */
    public static String badamOrderIdPurchasing;

    /**
     * initialization of IAB
     *
     * @param activity the activity to which this helper class belongs
     * @param intentId the url of the server that verifies purchases
     */
    public static void initIab(AppActivity activity, String intentId) {
        sActivity =  activity;
        VERIFY_URL = intentId;
        // Public key comes from manifest metadata, with null passed as the default.
        base64EncodedPublicKey = CommonInterfaces.getMetaData("GOOGLE_BASE64_PUBLIC_KEY",null);
        // Fallback texts for getMsgString; calling initIab again only overwrites the same seven
        // keys.
        msgMap.put("errorMsg1","NO:1 no product id found !");
        msgMap.put("errorMsg2","NO:2 no product found !");
        msgMap.put("errorMsg3","NO:3 unable to connect to google play service !");
        msgMap.put("errorMsg4","NO:4 payment is cancelled !");
        msgMap.put("errorMsg5","NO:5 payment is successful !");
        msgMap.put("errorMsg6","NO:6 initializing payment service, please wait !");
        msgMap.put("errorMsg7","NO:7 unknown error, payment is failed !");
        // Setup is asynchronous, so initIab returns before billing is ready and localInventory
        // stays null until the first query succeeds.
        initIabHelper();
    }

    /**
     * initialization of IAB helper
     */
    private static void initIabHelper() {
        // Builds a new helper for the stored activity and key; the listeners must exist before
        // startSetup, so initIabListeners runs first.
        iabHelper = new IabHelper(sActivity, base64EncodedPublicKey);
        if (DEBUGGING) {
            iabHelper.enableDebugLogging(true);
        }
        initIabListeners();
        // onIabSetupFinishedListener continues the flow once setup completes.
        iabHelper.startSetup(onIabSetupFinishedListener);
        // Replays saved unverified orders right away, without waiting for billing setup, because
        // verification only needs the network.
        getOrderToVerify();
    }

    /**
     * to get iab information from the server such as base64publickey
     */
    private static void initIabInformations() {
        try {
            String url = INFORMATION_URL;

            Request request = new Request.Builder()
                    .url(url)
                    .build();
            Call call = okHttpClient.newCall(request);

            messageD("the url to information is : " + url);
            // The callback runs on an OkHttp worker thread; on success the key from "base64key" is
            // stored and the helper is rebuilt with it, which starts setup and the order replay
            // again.
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    messageD("getting information to iab is finished with failure");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    messageD("getting information to iab is finished with success");
                    // The response body can be read only once, so it is kept in a local.
                    String serverResponse = response.body().string();
                    messageD("server verification result is : " + serverResponse);

                    try {
                        JSONObject jsonObject = new JSONObject(serverResponse);
                        base64EncodedPublicKey = jsonObject.getString("base64key");
                        initIabHelper();
                    } catch (JSONException e) {
                        // exception occurred while parsing json
                        e.printStackTrace();
                        messageE("parse json failed when processing iab information got from server ...");
                        messageS("parse json failed when processing iab information got from server ...");
                    }
                }
            });

        } catch (Exception e1) {
            // exception occurred
            e1.printStackTrace();
        }
    }

    /**
     * In-app product ids passed to every inventory query; the inventory listener overwrites the
     * list with the skus currently owned.
     */
    static List<String> inappSkuList = new ArrayList<>();

    /**
     * Subscription ids for the same queries; nothing in this class adds to it.
     */
    static List<String> subsSkuList = new ArrayList<>();

    /**
     * initialize the listeners of iab
     */
    public static void initIabListeners() {

        // Listener that's called when the inventory of items has changed
        iabBroadcastListener = new IabBroadcastReceiver.IabBroadcastListener() {
            @Override
            public void receivedBroadcast() {
                messageD("received broadcast, and trying to query inventory ...");
                // Both checks return without querying and show message 3 with a suffix naming the
                // failed step: -4 for a missing helper, -5 for a missing service connection.
                if (iabHelper == null) {
                    messageS(getMsgString("errorMsg3") + "-4");
                    messageE("iabHelper is null ...");
                    return;
                }
                if (iabHelper.mService == null) {
                    messageS(getMsgString("errorMsg3") + "-5");
                    messageE("iabHelper is not null , but iabHelper.mService is null , maybe iab was disconnected ...");
                    return;
                }
                // Received a broadcast notification that the inventory of items has changed
                try {
                    // IabHelper allows one async operation at a time; while another is running it
                    // throws, and this refresh is dropped after logging.
                    iabHelper.queryInventoryAsync(true, inappSkuList, subsSkuList, queryInventoryFinishedListener);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    messageE("error querying inventory , another async operation in process ...");
                    e.printStackTrace();
                }
            }
        };

        // Listener that's called when we finish querying the items and subscriptions we own
        queryInventoryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                messageD("query inventory finished start ...");
                if (iabHelper == null) {
                    messageE("iabHelper or inventory is null");
                    return;
                }
                if (inventory == null) {
                    messageE("iabHelper or inventory is null");
                    return;
                }
                // The owned skus become the product list for later queries, including the next
                // broadcast-triggered one.
                inappSkuList = inventory.getAllOwnedSkus();
                // Even when the query reports failure, every owned purchase is still consumed, but
                // localInventory is left as it was.
                if (result.isFailure()) {
                    // handle error
                    messageE("failed to query inventory :" + result.toString());
                    for (int i = 0; i < inappSkuList.size(); i++) {
                        String sku = inappSkuList.get(i);
                        if (inventory.hasPurchase(sku)) {
                            Purchase purchase = inventory.getPurchase(sku);
                            consumeOnePurchaseSafely(purchase);
                        }
                    }
                    return;
                }

                messageD("query inventory was successful ...");

                // Storing the inventory here is what lets startBuyProcess go ahead.
                localInventory = inventory;

                // Each owned purchase is consumed so it can be bought again; prices are only
                // logged, and a sku without details logs "null".
                for (int i = 0; i < inappSkuList.size(); i++) {
                    String sku = inappSkuList.get(i);

                    SkuDetails skuDetails = inventory.getSkuDetails(sku);
                    if (skuDetails != null) {
                        messageD("sku " + String.valueOf(i) + ":" + sku + " => " + skuDetails.getPrice());
                    } else {
                        messageD("sku " + String.valueOf(i) + ":" + sku + " => " + "null");
                    }
                    if (inventory.hasPurchase(sku)) {
                        Purchase purchase = inventory.getPurchase(sku);
                        consumeOnePurchaseSafely(purchase);
                    }
                }
                messageD("query inventory finished end ...");
            }
        };

        // Callback for when a consumption is finished
        onConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                // The consume result is only logged; nothing is provisioned and no order is ended
                // here.
                messageD("Consumption finished. Purchase: " + describePurchase(purchase) + ", result: " + result);
                // if we were disposed of in the meantime, quit.
                if (iabHelper == null) return;
                if (result.isSuccess()) {
                    messageD("Consumption successful. Provisioning.");
                } else {
                    messageD("Error while consuming: " + result);
                }
                messageD("End consumption flow.");
            }
        };

        // Callback for when a purchase is finished
        onIabPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

                // Consumption is requested first, before any checks; consumeOnePurchaseSafely does
                // nothing for a null purchase.
                consumeOnePurchaseSafely(purchase);

                messageD("Purchase finished: " + result + ", purchase: " + describePurchase(purchase));

                // if we were disposed of in the meantime, quit.
                if (iabHelper == null) {
                    // A missing helper ends the current order as failed with message 7 and suffix
                    // -1.
                    messageS(getMsgString("errorMsg7") + "-1");
                    SpecialInterfaces.endBuyProcess(badamOrderIdPurchasing, false);
                    return;
                }
                // A failed result, such as a cancelled flow, ends the current order with message 4
                // and suffix -1.
                if (result.isFailure()) {
                    messageE("purchase finish failure ...");
                    messageS(getMsgString("errorMsg4") + "-1");
                    SpecialInterfaces.endBuyProcess(badamOrderIdPurchasing, false);
                } else {
                    messageD("purchase finish success ...");
                    try {
                        // The payload is the JSON built in startBuyProcess; if its orderId differs
                        // from badamOrderIdPurchasing, the older order is ended as failed and the
                        // payload's order becomes current. A payload that fails to parse is only
                        // printed, and the current id stays.
                        JSONObject jsonObject = new JSONObject(purchase.getDeveloperPayload());
                        String orderId = jsonObject.getString("orderId");
                        if (!badamOrderIdPurchasing.equals(orderId)) {
                            messageD("there is a order has not finished , and then finish : "+badamOrderIdPurchasing+", and continue : "+orderId);
                            SpecialInterfaces.endBuyProcess(badamOrderIdPurchasing, false);
                            badamOrderIdPurchasing = orderId;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The purchase's original JSON and signature go to the server unchanged, under
                    // the current order id.
                    String dataToVerify = purchase.getOriginalJson();
                    String signToVerify = purchase.getSignature();
                    verifyPurchaseResult(badamOrderIdPurchasing, dataToVerify, signToVerify);
                }
            }
        };

        // Callback for setup process, this is invoked after calling:startSetup()
        onIabSetupFinishedListener = new IabHelper.OnIabSetupFinishedListener() {
            @Override
            public void onIabSetupFinished(IabResult result) {
                messageD("set up finished .");
                // Setup failures show message 3 with suffixes -1 to -3, separating failed setup, a
                // missing helper and a missing service connection.
                if (result.isFailure()) {
                    messageS(getMsgString("errorMsg3") + "-1");
                    messageE("set up failure ...");
                } else {
                    messageD("set up success ...");
                    // Have we been disposed of in the meantime? If so, quit.
                    if (iabHelper == null) {
                        messageS(getMsgString("errorMsg3") + "-2");
                        messageE("iabHelper is null ...");
                        return;
                    }
                    if (iabHelper.mService == null) {
                        messageS(getMsgString("errorMsg3") + "-3");
                        messageE("iabHelper is not null , but iabHelper.mService is null , maybe iab starting was failed ...");
                        return;
                    }
                    // Dynamically register for broadcast messages about updated purchases,
                    // after IabHelper is set up and before the first inventory query.
                    iabBroadcastReceiver = new IabBroadcastReceiver(iabBroadcastListener);
                    // The Play Store broadcasts this action when purchases change outside the app,
                    // which leads to a fresh inventory query.
                    IntentFilter broadcastIntentFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");
                    sActivity.registerReceiver(iabBroadcastReceiver, broadcastIntentFilter);
                    messageD("set up end, trying to query inventory  ...");
                    try {
                        // This first query fills localInventory and consumes any leftover
                        // purchases.
                        iabHelper.queryInventoryAsync(true, inappSkuList, subsSkuList, queryInventoryFinishedListener);
                    } catch (Exception e2) {
                        // Handle errors
                        messageE("error querying inventory  ...");
                        e2.printStackTrace();
                    }
                }
            }
        };
    }

    // short description of a purchase for the log, without its token or signature
    private static String describePurchase(Purchase purchase) {
        if (purchase == null) return "null";
        return "sku:" + purchase.getSku() + ", orderId:" + purchase.getOrderId();
    }

    /**
     * Starts an asynchronous consume, so the success log only means the request was accepted. Any
     * exception, including a null helper or another operation in progress, is logged and
     * swallowed, and a null listener skips the consume entirely.
     */
    private static void consumeOnePurchaseSafely(Purchase purchase) {
        if (purchase == null) return;
        if (onConsumeFinishedListener == null) return;
        try {
            iabHelper.consumeAsync(purchase, onConsumeFinishedListener);
            messageD("success consuming purchase:" + purchase.getSku());
        } catch (Exception e3) {
            messageD("Error consuming purchase:" + purchase.getSku());
        }
    }

    /**
     * verify the result of the google play query
     *
     * @param orderId    the badam platform order id
     * @param dataToSend the google purchase information
     * @param signToSend the verification sign for the purchase
     */
    public static void verifyPurchaseResult(final String orderId, final String dataToSend, final String signToSend) {
        // Posts {"data", "sign"} as JSON to VERIFY_URL and ends orderId through endBuyProcess from
        // the callback: true only when the reply parses and its message is not "fail".
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("data", dataToSend);
            jsonObject.put("sign", signToSend);
            String sendContent = jsonObject.toString();

            MediaType mediaType = MediaType.parse("application/json; charset=utf-8");
            RequestBody requestBody = RequestBody.create(mediaType, sendContent);

            String url = VERIFY_URL;
            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();

            Call call = okHttpClient.newCall(request);

            messageD("the url to server verify is : " + url);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // A network failure saves the order for a later getOrderToVerify replay and
                    // reports the purchase as failed right now.
                    saveOrderToVerify(orderId, dataToSend, signToSend);
                    messageD("server verification failed and saved order :" + orderId);
                    SpecialInterfaces.endBuyProcess(orderId, false);
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    messageD("server verification successful for order :" + orderId);
                    final String serverResponse = response.body().string();
                    try {
                        JSONObject jsonObject = new JSONObject(serverResponse);
                        String message = jsonObject.getString("message");
                        messageD("server verification result is : " + serverResponse);
                        // Only the exact text "fail" counts as a rejection; any other message
                        // value, such as "ok", is taken as verified.
                        if (message.equals("fail")) {
                            //fail to verify sign with dataToVerify
                            messageD("server verification fail ...");
                            messageS(getMsgString("errorMsg7") + "-4");
                            SpecialInterfaces.endBuyProcess(orderId, false);
                        } else {
                            messageD("server verification suc ...");
                            SpecialInterfaces.endBuyProcess(orderId, true);
                        }
                    } catch (JSONException e1) {
                        // exception occurred while parsing json
                        e1.printStackTrace();
                        messageE("parse json failed when processing server verification :" + serverResponse);
                        messageS(getMsgString("errorMsg7") + "-5");
                        SpecialInterfaces.endBuyProcess(orderId, false);
                    }
                }
            });

        } catch (Exception e1) {
            // exception occurred
            e1.printStackTrace();
            // Errors while building or queuing the request also save the order, with message 7 and
            // suffix -3.
            saveOrderToVerify(orderId, dataToSend, signToSend);
            messageD("server verification failed and saved order :" + orderId);
            messageS(getMsgString("errorMsg7") + "-3");
            SpecialInterfaces.endBuyProcess(orderId, false);
        }

    }

    /**
     * Requires setup and a first successful inventory query. Without them it restarts
     * initialization with the stored VERIFY_URL, shows message 6 and ends badamOrderIdPurchasing
     * as failed, so the caller has to try again later.
     */
    public static void startBuyProcess(final AppActivity activity, String badamOrderId, String productName, int amountFen_, String SKU) {
        messageD("----------------start--------------------");
        messageD("start buy process ...");
        try {
            if (iabHelper == null || localInventory == null) {
                messageE("iabHelper or localInventory is null... ");
                messageS(getMsgString("errorMsg6") + "-1");
                initIab(activity, VERIFY_URL);
                SpecialInterfaces.endBuyProcess(badamOrderIdPurchasing, false);
                return;
            }
            // Start the purchase flow!
            JSONObject developerPayloadObject = new JSONObject();
            // This payload travels with the purchase and is read back by the purchase listener to
            // match the orderId.
            developerPayloadObject.put("orderId", badamOrderId);
            developerPayloadObject.put("goodsName", productName);
            developerPayloadObject.put("amountFen", amountFen_);
            developerPayloadObject.put("googleProductId", SKU);
            final String developerPayload = developerPayloadObject.toString();
            // A null or empty SKU fails the order with message 1 and suffix -2; the payload is
            // built before this check.
            if (SKU == null || SKU.equals("")) {
                messageD("there is no sku for price :  " + String.valueOf(amountFen_));
                messageS(getMsgString("errorMsg1") + "-2");
                SpecialInterfaces.endBuyProcess(badamOrderId, false);
                return;
            }
            messageD("Launching purchase flow for sku : " + SKU);
            // The result arrives through onIabPurchaseFinishedListener.
            iabHelper.launchPurchaseFlow(sActivity, SKU, IAB_REQUEST_CODE, onIabPurchaseFinishedListener, developerPayload);
        } catch (Exception e) {

            messageD("something went swrong when launching purchase flow. ");
            // Any exception while building the payload or launching ends this order as failed with
            // message 7 and suffix -2.
            messageS(getMsgString("errorMsg7") + "-2");
            e.printStackTrace();
            SpecialInterfaces.endBuyProcess(badamOrderId, false);
        }
    }

    /**
     * Set by initIab; messageS and both shared-preference methods dereference it, so initIab has
     * to run before them.
     */
    private static AppActivity sActivity;

    /**
     * Fallback texts keyed errorMsg1 to errorMsg7, filled in initIab.
     */
    private static Map<String, String> msgMap = new HashMap<>();

    // get the data string of purchase to verify in server
    public static String getDataToVerify(Purchase localPurchase) {
        String dataToSend = "";
        try {
            JSONObject purchaseJsonObject = new JSONObject();
            purchaseJsonObject.put("autoRenewing", localPurchase.isAutoRenewing());
            purchaseJsonObject.put("orderId", localPurchase.getOrderId());
            purchaseJsonObject.put("packageName", localPurchase.getPackageName());
            purchaseJsonObject.put("productId", localPurchase.getSku());
            purchaseJsonObject.put("purchaseTime", localPurchase.getPurchaseTime());
            purchaseJsonObject.put("purchaseState", localPurchase.getPurchaseState());
            purchaseJsonObject.put("developerPayload", localPurchase.getDeveloperPayload());
            purchaseJsonObject.put("purchaseToken", localPurchase.getToken());

            dataToSend = purchaseJsonObject.toString();
        } catch (JSONException e3) {
            e3.printStackTrace();
            messageE("error when get data to verify ...");
            //rare case
            SpecialInterfaces.endBuyProcess(badamOrderIdPurchasing, false);
        }
        return dataToSend;
    }

    private static final String SALT = "";

    // get the sign string of purchase to verify in server
    public static String getFlagToVerify(String dataToVerify, String salt) {
        String md5MessageCanSend = "";

        if (salt.equals("")) {
            salt = dataToVerify.hashCode() + "";
        }

        try {
            MessageDigest mdTemp = MessageDigest.getInstance("MD5");
            byte[] md = mdTemp.digest((dataToVerify + salt).getBytes());
            for (byte b : md) {
                String m = Integer.toHexString(b & 0xFF);
                if (m.length() == 1) {
                    m = '0' + m;
                }
                md5MessageCanSend += m;

            }
        } catch (NoSuchAlgorithmException e3) {
            messageE("error when get sign to verify ...");
            e3.printStackTrace();
            //rare case
        }
        return md5MessageCanSend;
    }

    // record the failed verification case by shared preference
    public static void saveOrderToVerify(String orderId, String dataToSend, String signToSend) {
        messageD("trying to save order to verify ...");
        try {
            SharedPreferences settings = sActivity.getSharedPreferences("orders_to_verify", android.content.Context.MODE_PRIVATE);
            String ordersString = settings.getString("orders", null);
            JSONArray jsonArray;
            try {
                // no orders saved yet: start a new list
                jsonArray = ordersString == null ? new JSONArray() : new JSONArray(ordersString);
            } catch (JSONException e) {
                e.printStackTrace();
                jsonArray = new JSONArray();
            }
            JSONObject jsonObject1 = new JSONObject();
            jsonObject1.put("orderId", orderId);
            jsonObject1.put("data", dataToSend);
            jsonObject1.put("sign", signToSend);
            jsonArray.put(jsonObject1);
            String ordersString2 = jsonArray.toString();
            SharedPreferences.Editor editor = settings.edit();
            editor.putString("orders", ordersString2);
            // commit writes synchronously, so the order is stored before the failure is reported.
            editor.commit();
            messageD("saved a order : " + orderId);
        } catch (Exception e) {
            messageE("error occurred when saving a failed order to shared preference ...");
            e.printStackTrace();
            //rare case

        }
        messageD("end of save order to verify ...");
    }

    // re-verify the former failed verification cases
    public static void getOrderToVerify() {
        messageD("trying to get order to verify ...");
        try {
            SharedPreferences settings = sActivity.getSharedPreferences(
                    "orders_to_verify",
                    android.content.Context.MODE_PRIVATE);
            String ordersString = settings.getString("orders", null);
            if (ordersString == null) {
                messageD("there are no orders to verify ...");
                return;
            }

            JSONArray jsonArray;
            try {
                jsonArray = new JSONArray(ordersString);
            } catch (JSONException e) {
                e.printStackTrace();
                jsonArray = new JSONArray();
            }
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject;
                String orderId;
                String dataToSend;
                String signToSend;
                // An entry that is not an object or lacks a key throws, which stops the loop and
                // lands in the outer catch, so later entries are skipped.
                jsonObject = (JSONObject) jsonArray.get(i);
                orderId = jsonObject.getString("orderId");
                dataToSend = jsonObject.getString("data");
                signToSend = jsonObject.getString("sign");
                verifyPurchaseResult(orderId, dataToSend, signToSend);
                messageD("processing verification to order : " + orderId);
            }
            messageD("end of get order to verify ...");
        } catch (Exception e) {
            messageE("error occurred when getting a failed order from shared preference ...");
            e.printStackTrace();
            //rare case
        }
    }

    // always accepts the developer payload
    public static boolean verifyDeveloperPayload(Purchase p) {
        return true;
    }

    /**
     * Appends to logString and, while DEBUGGING, rewrites the whole log file before writing to
     * logcat.
     */
    public static void messageD(String msg) {
        logString = logString + "\n" + msg;

        if(DEBUGGING){
            writeToFile(logString);
        }
        if (DEBUGGING) {
            Log.d(TAG_TO_GOOOGLE, msg);
        }
    }

    public static void messageE(String msg) {

        logString += "\n" + msg;

        if(DEBUGGING){
            writeToFile(logString);
        }

        if (DEBUGGING) {
            Log.e(TAG_TO_GOOOGLE, msg);
        }
    }

    /**
     * The toast is posted to the UI thread because callers include OkHttp and IabHelper callbacks
     * running on other threads.
     */
    public static void messageS(final String toastViewString) {
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                BadamToast.show(sActivity, toastViewString + "");
            }
        });
    }

    /**
     * Folder under the external storage root, joined with FILE_NAME to form the log path.
     */
    protected static final String DIR_NAME = "/.BADAM_GAME/";

    protected static final String FILE_NAME = "google_in_app_billing_log.txt";

    /**
     * Base64-encodes the whole log with no line wraps and overwrites the file on each call. It
     * writes only when external storage is mounted, readable and writable; any error is printed
     * and ignored.
     */
    public static void writeToFile(String logString) {

        String encodeLog = "";

        try {
            encodeLog = new String(Base64.encode(logString.getBytes("utf-8"), Base64.NO_WRAP), "utf-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
            //Must never happen
        }
        try {

            String state = Environment.getExternalStorageState();
            boolean mExternalStorageAvailable = state.equals(Environment.MEDIA_MOUNTED);
            File sdDir = Environment.getExternalStorageDirectory();
            boolean canR = sdDir.canRead();
            boolean canW = sdDir.canWrite();

            if (mExternalStorageAvailable && canR && canW) {

                File dir = new File(Environment.getExternalStorageDirectory(), DIR_NAME);

                if (!dir.exists()) {
                    dir.mkdirs();
                }

                File file = new File(Environment.getExternalStorageDirectory(), DIR_NAME + FILE_NAME);
                FileOutputStream fos = new FileOutputStream(file);
                fos.write(encodeLog.getBytes());
                fos.close();
            }

        } catch (Exception e) {
            e.printStackTrace();
            //must never happen
        }
    }

    /**
     * Looks up translated text for the key, falling back to the msgMap entry or to "unknown". For
     * example, getMsgString("errorMsg4") + "-1" gives the cancel text with suffix -1.
     */
    public static String getMsgString(String key)
    {
        String get = msgMap.get(key);
        if(get==null){
            get = "unknown";
        }
        return CommonInterfaces.languageGetWithKey(key, get);
    }
}
