package org.cocos2dx.lib.common;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonInterfaces {
	public static final String TAG = "CommonInterfaces";

	public static final int MESSAGE_SUCCESS = 1;
	public static final int MESSAGE_FAILURE = -1;

	/**
	 * Calls the Lua global function named by tag, on the engine's GL thread, with one JSON string
	 * holding code, cbJson and cbMsg.
	 */
	public static void sendMessageToLua(final String tag, int code, String cbJson, String cbMsg) {
		final JSONObject message = new JSONObject();
		try {
			message.put("code", code);
			message.put("cbJson", cbJson);
			message.put("cbMsg", cbMsg);
		} catch (JSONException e) {
			Log.e(TAG, "build lua message fail", e);
			return;
		}
		((Cocos2dxActivity) Cocos2dxActivity.getContext()).runOnGLThread(new Runnable() {
			@Override
			public void run() {
				Cocos2dxLuaJavaBridge.callLuaGlobalFunctionWithString(tag, message.toString());
			}
		});
	}

	/** The application's meta-data string for key, else defaultValue. */
	public static String getMetaData(String key, String defaultValue) {
		try {
			Context context = Cocos2dxActivity.getContext();
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			String value = metaData == null ? null : metaData.getString(key);
			return value != null ? value : defaultValue;
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/** The app's string resource named key, else defaultValue. */
	public static String languageGetWithKey(String key, String defaultValue) {
		Context context = Cocos2dxActivity.getContext();
		int id = ResProxy.getInt(context, "string", key);
		return id == 0 ? defaultValue : context.getString(id);
	}
}
