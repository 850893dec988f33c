/*
 * Shares images and web pages to WeChat, either to a chat session or to the timeline. init reads
 * the WeChat app id from manifest meta-data and can replace it later with the body fetched from an
 * optional URL. The IWXAPI is created once, lazily, from whatever app id is current at that
 * moment, so an id that arrives afterwards is not used. Each instance records its task id in a
 * shared static, and each share call reports that task to StatCenter as pending with a deadline
 * one minute ahead.
 */
package org.cocos2dx.lua;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.text.TextUtils;
import android.util.Log;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.cocos2dx.lib.common.StatCenter;

public class ShareManager {
    public static final String TAG = ShareManager.class.getSimpleName();

    /**
     * WEIXIN sends to the chat session scene and WEIXIN_CIRCLE to the timeline scene; any other
     * value sends nothing but is still reported as pending.
     */
    public static final int WEIXIN = 1;
    public static final int WEIXIN_CIRCLE = 2;

    /**
     * Volatile because the OkHttp callback in init writes the id from a background thread.
     */
    static volatile String sWxAppID;
    /**
     * Volatile so the double-checked creation in getWxApi publishes a fully built instance.
     */
    static volatile IWXAPI sWxApi;
    Context mContext;

    /**
     * Shared by all instances; each constructor replaces it with its own task id.
     */
    static String sLastTaskId;

    public static void init(Context ctx) {
        String appPkg = ctx.getPackageName();
        String appIdUrl = null;
        try {
            ApplicationInfo appInfo = ctx.getPackageManager().getApplicationInfo(appPkg, PackageManager.GET_META_DATA);
            sWxAppID = appInfo.metaData.getString("WX_APPID");
            appIdUrl = appInfo.metaData.getString("WX_APPID_URL");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, "get application info fail", e);
        }

        // An optional URL in the manifest overrides the app id asynchronously
        if(!TextUtils.isEmpty(appIdUrl)) {
            OkHttpClient okHttpClient = new OkHttpClient();
            Request request = new Request.Builder()
                    .url(appIdUrl)
                    .build();
            // The request is asynchronous, so init returns before the id can be replaced.
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.e(TAG, "load appid url " + call.request().url().toString() + " fail:" + e.getMessage());
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful()) {
                        Log.e(TAG, "load appid url " + call.request().url().toString() + " fail: http " + response.code());
                        response.close();
                        return;
                    }

                    sWxAppID = response.body().string();
                    Log.d(TAG, "load wx appid " + sWxAppID);
                }
            });
        }
    }

    public static String getLastShareTask() {
        return sLastTaskId;
    }

    public ShareManager(Context ctx) {
        // Delegates with an empty task id, which the next constructor will not report as failed.
        this(ctx, "");

    }
    public ShareManager(Context ctx, String taskId) {
        mContext = ctx;
        // A previous task that never completed is reported as failed
        if(!TextUtils.isEmpty(sLastTaskId)) {
            StatCenter.getInstance().setFail(sLastTaskId);
        }
        sLastTaskId = taskId;
    }

    private IWXAPI getWxApi() {
        // Double-checked locking under the class lock, so only one IWXAPI is created even if
        // threads race.
        if(sWxApi == null) {
            synchronized (ShareManager.class) {
                if(sWxApi == null) {
                    sWxApi = WXAPIFactory.createWXAPI(mContext, sWxAppID);
                }
            }
        }
        return sWxApi;
    }

    /**
     * Produces the type followed by the current time in milliseconds, such as "img" and then the
     * digits.
     */
    private String buildWXTransaction(String type) {
        return type + String.valueOf(System.currentTimeMillis());
    }

    // Scales the bitmap down until its JPEG encoding fits in 32 KB
    private byte[] getBitmapBytes(Bitmap bmp) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        final int MAX_SIZE = 32 * 1024;
        // The area is scaled by the size ratio, so each side is scaled by its square root. For
        // example, a 128 KB first encoding gives sqrt(32/128) = 0.5 per side. If the encoding is
        // already under 32 KB, the factor is above 1 and the bitmap is enlarged.
        float quality = (float) Math.sqrt((float) MAX_SIZE / baos.size());
        Matrix scale = new Matrix();
        scale.setScale(quality, quality);
        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), scale, true);

        baos.reset();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        // Each pass keeps 90% of each side, which is about 81% of the pixels, until the encoding
        // fits.
        while(baos.size() > MAX_SIZE) {
            scale.setScale(0.9f, 0.9f);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), scale, true);
            baos.reset();
            bmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        }

        return baos.toByteArray();
    }

    public void shareImage(int way, Bitmap img, Bitmap thumb) {
        if(way == WEIXIN || way == WEIXIN_CIRCLE) {
            WXImageObject imgObj = new WXImageObject(img);

            WXMediaMessage msg = new WXMediaMessage();
            msg.mediaObject = imgObj;

            // Without a thumbnail, a 128x128 one is cut from img, and img is recycled, so the
            // caller must not use img afterwards.
            if(thumb == null) {
                thumb = Bitmap.createScaledBitmap(img, 128, 128, true);
                img.recycle();
            }
            msg.thumbData = getBitmapBytes(thumb);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildWXTransaction("img");
            req.message = msg;
            req.scene = way == WEIXIN? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
            getWxApi().sendReq(req);
        }
        // Reported for every call, including those with a value of way that sends nothing.
        StatCenter.getInstance().pending(sLastTaskId, System.currentTimeMillis() + 60000);
    }

    public void shareWeb(int way, String url, String title, String desc, Bitmap thum) {
        if(way == WEIXIN || way == WEIXIN_CIRCLE) {
            WXWebpageObject wxWebpage = new WXWebpageObject();
            wxWebpage.webpageUrl = url;
            WXMediaMessage msg = new WXMediaMessage(wxWebpage);
            msg.title = title;
            msg.description = desc;
            // Unlike in shareImage, there is no fallback for a null thumbnail here.
            msg.thumbData = getBitmapBytes(thum);

            SendMessageToWX.Req req = new SendMessageToWX.Req();
            req.transaction = buildWXTransaction("web");
            req.message = msg;
            req.scene = way == WEIXIN? SendMessageToWX.Req.WXSceneSession : SendMessageToWX.Req.WXSceneTimeline;
            getWxApi().sendReq(req);
        }
        StatCenter.getInstance().pending(sLastTaskId, System.currentTimeMillis() + 60000);
    }
}
