/*
 * Reads telephony and settings identifiers, returning empty strings instead of throwing when
 * access fails. getUUID combines the hash codes of the device id, SIM serial and Android ID into
 * one UUID.
 */
package org.cocos2dx.lib.common;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.UUID;

public class BadamUuidFactory {
	private static TelephonyManager getTelephonyManager(Context context) {
		return (TelephonyManager) context.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
	}

	public static String getDeviceToken(Context context) {
		try {
			String imei = getTelephonyManager(context).getDeviceId();
			// Null and empty device ids both come back as "".
			return TextUtils.isEmpty(imei) ? "" : imei;
		} catch (Exception ex) {
			return "";
		}
	}

	public static String getIMSI(Context context) {
		try {
			// Unlike getDeviceToken, a null subscriber id is passed through as is.
			return getTelephonyManager(context).getSubscriberId();
		} catch (Exception ex) {
			return "";
		}
	}

	public static String getIMEI(Context context) {
		return getDeviceToken(context);
	}

	public static String getUUID(Context context) {
		try {
			final String tmDevice, tmSerial, androidId;

			// The "" + prefix turns a null into the text "null", so missing values still hash to a
			// fixed number.
			tmDevice = "" + getIMEI(context);
			tmSerial = "" + getTelephonyManager(context).getSimSerialNumber();
			androidId = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

			// The Android ID hash forms the high 64 bits. The low 64 bits are the device-id hash
			// shifted left by 32, OR'd with the SIM serial hash.
			UUID deviceUuid = new UUID(androidId.hashCode(), (((long) tmDevice.hashCode()) << 32) | tmSerial.hashCode());
			return deviceUuid.toString();
		}catch(Exception ex){
			return "";
		}
	}
}
