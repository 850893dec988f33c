// Stand-in for the in-app billing helper classes that wrap Google Play's billing service (a host
// that is not rebuilt). The stand-in is the service: setup succeeds, the owned purchases are kept
// here, and the purchase screen answers unpaid. Only a test's own call to grantPurchase can make
// a purchase of a sku succeed.
package org.cocos2dx.lua.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Stands in for the sample billing helper with no billing service behind it: setup always succeeds
 * without binding, ownership lives in a static map shared by every helper in the process, and the
 * public key is ignored, so no signature is ever verified.
 */
public class IabHelper {
    public static final String TAG = "IabHelper";

    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int IABHELPER_ERROR_BASE = -1000;

    /** The action of the stand-in's purchase screen, started for result with the sku as extra. */
    public static final String ACTION_PURCHASE = "org.cocos2dx.lua.util.PURCHASE";

    private static final Map<String, Purchase> sOwned = new HashMap<String, Purchase>();
    private static final Set<String> sGranted = new HashSet<String>();

    public Object mService;

    private final Context mContext;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    private String mAsyncOperation;
    private int mRequestCode;
    private String mPurchasingSku;
    private String mPurchasePayload;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public static class IabAsyncInProgressException extends Exception {
        public IabAsyncInProgressException(String message) {
            super(message);
        }
    }

    /** For tests only: the next purchase of sku is paid. */
    public static void grantPurchase(String sku) {
        synchronized (sGranted) {
            sGranted.add(sku);
        }
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mService = this;
        logDebug("setup");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null && mService != null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
                }
            }
        });
    }

    /**
     * querySkuDetails and both sku lists are ignored, so the inventory is only a snapshot of the
     * owned map and never holds sku details.
     */
    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus,
            List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStartAsync("refresh inventory");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                Inventory inventory;
                synchronized (sOwned) {
                    inventory = new Inventory(sOwned);
                }
                if (listener != null && mService != null) {
                    listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
                }
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
            throws IabAsyncInProgressException {
        flagStartAsync("consume");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                flagEndAsync();
                boolean owned;
                synchronized (sOwned) {
                    owned = sOwned.remove(purchase.getSku()) != null;
                }
                IabResult result = owned
                        ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                        : new IabResult(IABHELPER_ERROR_BASE, "Item not owned: " + purchase.getSku());
                if (listener != null && mService != null) {
                    listener.onConsumeFinished(purchase, result);
                }
            }
        });
    }

    /** Starts the stand-in's purchase screen for result; handleActivityResult answers the flow. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException {
        // Nothing checks that setup finished, unlike the real helper, and the screen is started
        // directly rather than through a buy intent from the service.
        flagStartAsync("launchPurchaseFlow");
        mRequestCode = requestCode;
        mPurchasingSku = sku;
        mPurchasePayload = extraData;
        mPurchaseListener = listener;
        act.startActivityForResult(new Intent(ACTION_PURCHASE).putExtra("sku", sku), requestCode);
    }

    /**
     * Answers the purchase flow of requestCode and returns true; any other code returns false.
     * Unpaid, whatever the screen returned, unless the sku was granted.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode and data are never read: the real helper parses the response code, purchase
        // data and signature from data, while here only a granted sku pays.
        if (mPurchaseListener == null || requestCode != mRequestCode) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        flagEndAsync();
        boolean granted;
        synchronized (sGranted) {
            granted = sGranted.remove(mPurchasingSku);
        }
        Purchase purchase = null;
        try {
            if (granted) {
                purchase = buyGranted(mPurchasingSku, mPurchasePayload);
            }
        } catch (Exception e) {
            Log.e(TAG, "purchase failed", e);
        }
        if (purchase == null) {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not paid"), null);
        } else {
            listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
        }
        return true;
    }

    private Purchase buyGranted(String sku, String payload) throws Exception {
        JSONObject json = new JSONObject();
        json.put("orderId", "GPA." + UUID.randomUUID());
        json.put("packageName", mContext.getPackageName());
        json.put("productId", sku);
        json.put("purchaseTime", System.currentTimeMillis());
        json.put("purchaseState", 0);
        json.put("developerPayload", payload);
        json.put("purchaseToken", UUID.randomUUID().toString());
        String originalJson = json.toString();
        // The stand-in has no signing key: its signature is a digest of the purchase data.
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes("UTF-8"));
        Purchase purchase = new Purchase(originalJson, Base64.encodeToString(digest, Base64.NO_WRAP));
        synchronized (sOwned) {
            sOwned.put(sku, purchase);
        }
        return purchase;
    }

    /**
     * Disposes at once even while an operation is pending, whereas the real helper defers disposal
     * until the running async operation ends.
     */
    public void disposeWhenFinished() {
        mService = null;
        mPurchaseListener = null;
    }

    private void flagStartAsync(String operation) throws IabAsyncInProgressException {
        if (mAsyncOperation != null) {
            throw new IabAsyncInProgressException("Can't start async operation (" + operation
                    + ") because another async operation (" + mAsyncOperation + ") is in progress.");
        }
        mAsyncOperation = operation;
        logDebug("Starting async operation: " + operation);
    }

    private void flagEndAsync() {
        logDebug("Ending async operation: " + mAsyncOperation);
        mAsyncOperation = null;
    }

    private void logDebug(String msg) {
        if (mDebugLog) {
            Log.d(TAG, msg);
        }
    }
}
