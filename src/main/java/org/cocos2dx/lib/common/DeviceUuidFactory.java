/*
 * Resolves one device UUID per process and keeps it in the static field uuid, so only the first
 * construction does any work. Sources are tried in order: shared preferences, a JSON file on
 * external storage, the caller's paramUuid, a name-based UUID from the IMEI, one from the Android
 * ID, and finally a random UUID. The chosen value is written back to both the preferences and the
 * file, so a later run that has lost its preferences finds it in the file. The file stores the
 * UUID beside an MD5 check value, and a file whose check fails is ignored.
 */
package org.cocos2dx.lib.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import org.json.JSONObject;

public class DeviceUuidFactory {

	protected static final String PREFS_FILE = "device_uuid.xml";
	protected static final String PREFS_DEVICE_ID = "device_uuid";
	protected static UUID uuid;
	protected static final String DIR_NAME = "/.BADAM_GAME/";
	protected static final String FILE_NAME = "uuid_file.txt";
	/**
	 * Identifiers shorter than five characters are treated as absent.
	 */
	private static int MIN_LENGTH = 5;

	public DeviceUuidFactory(Context context,String paramUuid) {

		if (uuid==null) {
			final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
			final String id = prefs.getString(PREFS_DEVICE_ID, null );

			if (id != null) {
				// Use the ids previously computed and stored in the prefs file
				uuid = UUID.fromString(id);
			}

			// 1.SDcard
			if (uuid==null) {
				try {
					String cardUuid = getUuidFromFile();
					// An empty string means there is no file, storage is not accessible, or the
					// check failed.
					if (!cardUuid.equals("")) {
						uuid = UUID.fromString(cardUuid);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// 2.ParamUuid
			try {
				if(uuid==null && paramUuid!= null){
					if (!paramUuid.equals("")) {
						uuid = UUID.fromString(paramUuid);
					}
				}
			}catch (Exception e) {
				e.printStackTrace();
			}
			
			// 3.IMEI
			try {
				if (uuid==null) {
					TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
					String imei = tm.getDeviceId();
					if (imei != null && (imei.length()>=MIN_LENGTH)) {
						// The name-based UUID is built from UTF-8 bytes, so the same IMEI always
						// gives the same UUID.
						uuid = UUID.nameUUIDFromBytes(imei.getBytes("utf8"));
					}
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			// 4.AndroidId
			try {
				if (uuid==null) {
					String android_id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
					// Null or short Android IDs are skipped, as is one fixed value.
					if (android_id != null && (android_id.length()>=MIN_LENGTH) && !"9774d56d682e549c".equals(android_id)) {
						uuid = UUID.nameUUIDFromBytes(android_id.getBytes("utf8"));
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// 5.Random
			if (uuid==null) {
				uuid = UUID.randomUUID();
			}
			// The write-back also runs when the value came from the preferences, which refreshes
			// the external file.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString(PREFS_DEVICE_ID, uuid.toString());
			editor.commit();
			saveUuidToFile(uuid.toString());
		}
	}

	public UUID getDeviceUuid() {
		return uuid;
	}

	private void saveUuidToFile(String uuidString) {
		// Requires mounted storage with a readable and writable root; otherwise nothing is written
		// and the skip is only logged.
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		File sdDir = Environment.getExternalStorageDirectory();
		boolean readr = sdDir.canRead();
		boolean writer = sdDir.canWrite();

		if (sdCardExist && readr && writer) {
			File file = null;
			File dir = null;
			FileOutputStream outStream = null;
			dir = new File(Environment.getExternalStorageDirectory(), DIR_NAME);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			file = new File(Environment.getExternalStorageDirectory(), DIR_NAME + FILE_NAME);
			try {
				outStream = new FileOutputStream(file);
				// If encodeWithMd5 returns "", the file is left empty, and a later read treats it
				// as holding no UUID.
				outStream.write(encodeWithMd5(uuidString).getBytes());
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (outStream != null) {
					try {
						outStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			Log.d("<<<", "no access");
		}
	}

	private String getUuidFromFile() {
		boolean sdCardExist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
		File sdDir = Environment.getExternalStorageDirectory();
		boolean readr = sdDir.canRead();
		boolean writer = sdDir.canWrite();

		String UuidString = "";
		if (sdCardExist && readr && writer) {
			File file = null;
			try {
				file = new File(Environment.getExternalStorageDirectory(), DIR_NAME + FILE_NAME);
				if (file.exists()) {
					BufferedReader reader = new BufferedReader(new FileReader(file));
					StringBuffer sbf = new StringBuffer();
					String lineStr = null;
					try {
						while ((lineStr = reader.readLine()) != null) {
							// Lines are joined without separators, so the JSON is parsed as one
							// string.
							sbf = sbf.append(lineStr);
						}
					} finally {
						reader.close();
					}
					UuidString = decodeFromMd5(sbf.toString());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		return UuidString;
	}

	private String encodeWithMd5(String UuidString) {
		String code = "";
		try {
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// The check value is the MD5 of the UUID text followed by its decimal hashCode. For
			// example, "abc" has hashCode 96354, so "abc96354" is hashed.
			String md5Code = UuidString + String.valueOf(UuidString.hashCode());
			byte[] digest = md5.digest(md5Code.getBytes());
			for (byte b : digest) {
				String str = Integer.toHexString(b & 0xFF);
				if (str.length() == 1) {
					str = "0" + str;
				}
				code += str;
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		if (code != "") {
			try {
				JSONObject jsonObject = new JSONObject();
				jsonObject.put("uuid", UuidString);
				jsonObject.put("md5", code);
				return jsonObject.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return "";
	}

	private String decodeFromMd5(String jsonString) {
		String UuidString = "";

		try {
			JSONObject jsonObject = new JSONObject(jsonString);
			String code_md5 = jsonObject.getString("md5");
			String uuid = jsonObject.getString("uuid");

			String code = "";
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			// Recomputes the check exactly as encodeWithMd5 does. Only an exact lowercase match
			// returns the stored UUID; otherwise the result is "".
			String md5Code = uuid+ String.valueOf(uuid.hashCode());
			byte[] digest = md5.digest(md5Code.getBytes());
			for (byte b : digest) {
				String str = Integer.toHexString(b & 0xFF);
				if (str.length() == 1) {
					str = "0" + str;
				}
				code += str;
			}

			if (code_md5.equals(code)) {
				UuidString = uuid;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return UuidString;
	}

}
