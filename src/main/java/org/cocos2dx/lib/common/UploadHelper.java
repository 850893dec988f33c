/*
 * Uploads files and images to an HTTP server as OkHttp multipart form posts, and picks, crops,
 * scales or compresses images through activities started for a result. init must run first: it
 * stores the Activity, creates the result map and fixes the temporary file URIs under external
 * storage. The key-based path (upload, chooseAndUploadImage) records each outcome in sResultMap,
 * which callers poll with getUploadStatus and getUploadResult. The tag-based paths report through
 * CommonInterfaces.sendMessageToLua instead. The host activity must forward onActivityResult here;
 * it dispatches on request code and reads the parameters that the starting method left in static
 * fields, so a second request of the same kind overwrites them.
 */
package org.cocos2dx.lib.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint({ "DefaultLocale", "UseSparseArrays" })
public class UploadHelper {
	public static final String UPLOAD_TAG = "BADAM_UPLOAD_FILES";
	
	public static final String TAG = "UploadHelper";
	// Keys are issued under the class lock, which is the same monitor the static synchronized
	// upload uses, and the first key is 1. chooseAndUploadImage's -1 for a bad source therefore
	// never collides with a real key.
	private static int genUploadKey() {
		synchronized (UploadHelper.class) {
			++sLastUploadKey;
			return sLastUploadKey;
		}
	}
	
	// Immutable outcome stored per key: status is UPRESULT_SUCCESS or UPRESULT_FAIL, and result
	// holds the response body on success or an error message on failure.
	public static class UploadResult {
		public final int status;	// UPRESULT_*
		public final String result;
		
		@Override
		public String toString() {
			return String.format("<UploadResult %d:%s>", status, result);
		}
		
		public UploadResult(int status, String result) {
			this.status = status;
			this.result = result;
		}
	}
	
	public static final int UPRESULT_FAIL = -1;
	// PENDING is never stored in the map; getUploadStatus reports it for any key that has no entry
	// yet.
	public static final int UPRESULT_PENDING = 0;
	public static final int UPRESULT_SUCCESS = 1;
	
	static Activity sActivity;
	static int sLastUploadKey = 0;
	static Map<Integer, UploadResult> sResultMap;
	// The four sUploadImage* fields are the parameters of the one image upload in flight.
	// chooseAndUploadImage sets them, and onActivityResult, doUploadImage and doUploadBitmap read
	// them later. A max of zero or less disables compression.
	static int sUploadImageKey;
	static String sUploadImageUrl;
	static String sUploadImageSessionKey;
	static int sUploadImageMaxBytes = 0;
	
	// The camera writes here, and an image picked from storage is also re-encoded here, so both
	// sources upload from the same file.
	static Uri sCaptureUri;
	// Holds the downscaled JPEG that doUploadBitmap writes before uploading.
	static Uri sCompressedImageUri;
	// Camera output for the getAndCompressImage path, kept apart from sCaptureUri so the two flows
	// don't share a file.
	static Uri sCaptureUriToCompress;
	
	public static final int IMAGE_BY_CAMERA = 1;
	public static final int IMAGE_FROM_STORAGE = 2;
	
	private static final int IMAGE_COMPRESS_QUALITY = 75;
	
	// Must precede every other call, since sResultMap stays null until here. Calling it again
	// replaces the map and discards any stored results.
	public static void init(Activity activity) {
		sActivity = activity;
		sResultMap = new HashMap<Integer, UploadResult>();
		sCaptureUriToCompress = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "badam_compress_temp.jpg"));
		sCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "badam_hall_temp.jpg"));
		sCompressedImageUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "badam_hall_temp2.jpg"));
	}
	
	// Shared by every upload; uploadFilesToServer derives a copy from it with its own write
	// timeout.
	static OkHttpClient cli = new OkHttpClient();
	
	public static int upload(
			String file,
			String mediaType,
			String url,
			String session) {
		// The key comes back at once, before the request completes; its entry appears in
		// sResultMap only when the OkHttp callback runs.
		int key = genUploadKey();
		upload(file, mediaType, url, session, key);
		return key;
	}

	/** 设置上传结果 */
	private static UploadResult setUploadResult(int key, boolean result, String msg) {
		// Overwrites any earlier entry for the same key. The lock is reentrant, so callers that
		// already hold sResultMap can call this safely.
		int status = result ? UPRESULT_SUCCESS : UPRESULT_FAIL;
		UploadResult uploadResult = new UploadResult(status, msg);
		synchronized (sResultMap) {
			sResultMap.put(key, uploadResult);
		}
		return uploadResult;
	}
	
	// Posts a form with field "s" set to the session and a file part "img" named after the file.
	// enqueue returns immediately and OkHttp runs the call on its own threads, so the outcome is
	// known only through the map.
	public static synchronized void upload(
			String file,
			String mediaType,
			String url,
			String session,
			final int uploadKey) {
		final File f = new File(file);
		RequestBody fileBody = RequestBody.create(MediaType.parse(mediaType), f);
		RequestBody body = new MultipartBody.Builder()
				.setType(MultipartBody.FORM)
				.addFormDataPart("s", session)
				.addFormDataPart("img", f.getName(), fileBody)
				.build();
		Request rq = new Request.Builder().url(url).post(body).build();
		//用okhttp提交
		cli.newCall(rq).enqueue(new Callback() {
			@Override
			public void onFailure(Call call, IOException e) {
				Log.e(TAG, "upload head image fail: " + e.getMessage(), e);
				// Taking sResultMap again inside setUploadResult is allowed because Java monitors
				// are reentrant.
				synchronized (sResultMap) {
					setUploadResult(uploadKey, false, e.getMessage());
				}
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException {
				UploadResult uploadResult = null;
				// Only exactly 200 counts as success; any other code, including other 2xx codes,
				// is stored as FAIL with the response's status message.
				if (response.code() == 200) {
					//上传完成
					String result = response.body().string();
					uploadResult = setUploadResult(uploadKey, true, result);
				} else {
					uploadResult = setUploadResult(uploadKey, false, response.message());
					response.close();
				}
				if (uploadResult != null) {
					Log.i(TAG, String.format("upload avatar status %d result %s", uploadResult.status, uploadResult.result));
				}
			}
		});
		Log.d(TAG, String.format("Starting upload task %d", uploadKey));
	}
	
	// Entries are never removed, so polling a finished key keeps returning the same status. Keys
	// that were never issued also read as PENDING.
	public static int getUploadStatus(int key) {
		synchronized (sResultMap) {
			UploadResult rt = sResultMap.get(key);
			Log.d(TAG, String.format("getUploadStatus key %d result %s", key, rt == null ? "null" : rt.toString()));
			return rt == null ? UPRESULT_PENDING : rt.status;
		}
	}
	
	// Returns the empty string while pending, so callers should check the status first.
	public static String getUploadResult(int key) {
		synchronized (sResultMap) {
			UploadResult rt = sResultMap.get(key);
			Log.d(TAG, String.format("getUploadResult key %d result %s", key, rt == null ? "null" : rt.toString()));
			return rt == null ? "" : rt.result;
		}
	}
	
	// Every request code here sits at a fixed offset from this base; the host must pass results
	// with these codes unchanged for onActivityResult to match them.
	public static final int BASE_REQUEST_CODE = 0x2100;
	private static final int REQUEST_CODE_GETIMAGE_BYSDCARD =  BASE_REQUEST_CODE;
	private static final int REQUEST_CODE_GETIMAGE_BYCAMERA = BASE_REQUEST_CODE + 1;
	private static final int REQUEST_CODE_GET_AND_SOLVE_IMAGE = BASE_REQUEST_CODE + 2;
	private static final int REQUEST_CODE_CROP_AND_SOLVE_IMAGE = BASE_REQUEST_CODE + 3;
	private static final int REQUEST_CODE_GET_AND_SCALE_IMAGE = BASE_REQUEST_CODE + 4;
	private static final int REQUEST_CODE_GET_AND_COMPRESS_IMAGE_STORAGE = BASE_REQUEST_CODE + 5;
	private static final int REQUEST_CODE_GET_AND_COMPRESS_IMAGE_CAMERA = BASE_REQUEST_CODE + 6;
	
	// size is a byte limit for doUploadImage, and zero disables compression. The parameters are
	// stored before the activity starts because onActivityResult reads them from the static
	// fields. An unknown source returns -1 and starts nothing.
	public static int chooseAndUploadImage(int source, String url, String session, int size) {
		Intent intent;
		int requestCode;
		if(source == IMAGE_FROM_STORAGE) { 
			intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			requestCode = REQUEST_CODE_GETIMAGE_BYSDCARD;
		} else if (source == IMAGE_BY_CAMERA) {
			intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, sCaptureUri);
			requestCode = REQUEST_CODE_GETIMAGE_BYCAMERA;
		} else {
			Log.e(TAG, "invalid source " + String.valueOf(source));
			return -1;
		}
		int key = genUploadKey();
	    UploadHelper.sUploadImageUrl = url;
	    UploadHelper.sUploadImageSessionKey = session;
	    UploadHelper.sUploadImageKey = key;
	    UploadHelper.sUploadImageMaxBytes = size;
	    sActivity.startActivityForResult(intent, requestCode);
	    return key;
	}
	
	// Request codes that match no branch are ignored, so the host may forward every result here.
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_GETIMAGE_BYSDCARD) {
			if (resultCode == Activity.RESULT_OK) {
			    // A picked image is decoded at screen-bounded size and re-encoded at quality 100
			    // into the sCaptureUri file. The upload then works on a plain file path whatever
			    // URI the picker returned.
			    Uri selectedImage = data.getData();
			    // When the picker returns no URI, no result is recorded for the key and it keeps
			    // reading as pending.
			    if (selectedImage != null) {
			    	Log.d(TAG, "selectedImage: " + selectedImage.toString());
			    	String path = getRealFilePath(sActivity, selectedImage);
		    		Bitmap bitmap = getAdjustedBitmap(path);
		    		if (bitmap == null) {
		    			Log.e(TAG, "load image failed");
		    			setUploadResult(sUploadImageKey, false, "load image failed");
		    			return;
		    		}
			    	File file = new File(sCaptureUri.getPath());
			    	FileOutputStream os = null;
			    	try {
			    		// createNewFile leaves an existing file alone, and the stream opened with
			    		// append false truncates it, so the old capture is replaced.
			    		file.createNewFile();
			    		os = new FileOutputStream(file, false);
			    		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
			    	} catch (Exception e) {
			    		Log.e(TAG, "save selected image fail", e);
			    		setUploadResult(sUploadImageKey, false, e.getMessage());
			    		return;
			    	} finally {
			    		if (os != null) {
			    			try {
			    				os.close();
			    			} catch (IOException e) {
			    				Log.e(TAG, "close file output stream fail", e);
			    			}
			    		}
			    	}
			    	
			    	path = file.getPath();
			    	if (path == null) {
			    		setUploadResult(sUploadImageKey, false, "no image path");
			    		return;
			    	}
			    	try {
			    		// Both Exception and Error are turned into a FAIL result, so the polled
			    		// key does not stay pending after a failed decode or scale.
			    		doUploadImage(path, "image/jpeg");
			    	} catch (Exception e) {
			    		setUploadResult(sUploadImageKey, false, "has an exception when uploading");
			    		e.printStackTrace();
			    	} catch (Error e2) {
			    		setUploadResult(sUploadImageKey, false, "has an error when uploading");
			    		e2.printStackTrace();
			    	} 
			    }
			} else {
				// A cancelled or failed pick is stored as FAIL with an empty message.
				setUploadResult(sUploadImageKey, false, "");
			}
		} else if (requestCode == REQUEST_CODE_GETIMAGE_BYCAMERA) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					// The camera was told to write to sCaptureUri through EXTRA_OUTPUT, so that
					// path is uploaded directly.
					String path = sCaptureUri.getPath();
					doUploadImage(path, "image/jpeg");
				} catch (Exception e) {
					setUploadResult(sUploadImageKey, false, "has an exception when uploading");
					e.printStackTrace();
				} catch (Error e2) {
					setUploadResult(sUploadImageKey, false, "has an error when uploading");
					e2.printStackTrace();
				}
			} else {
				setUploadResult(sUploadImageKey, false, "");
			}
		} else if(requestCode == REQUEST_CODE_GET_AND_SOLVE_IMAGE){
			// This is only the pick stage. "OK" means the crop activity was started, not that a
			// cropped file exists. Here only a null intent counts as cancellation; resultCode is
			// not checked.
			if(data != null){
				String ack = cropImageFromUri(data.getData());
				if(ack.equals("OK"))
					CommonInterfaces.sendMessageToLua(GET_AND_SOLVE_IMAGE_TAG,CommonInterfaces.MESSAGE_SUCCESS,"success","");
				else CommonInterfaces.sendMessageToLua(GET_AND_SOLVE_IMAGE_TAG,CommonInterfaces.MESSAGE_FAILURE,"failure:"+ack,"");
			} else CommonInterfaces.sendMessageToLua(GET_AND_SOLVE_IMAGE_TAG,CommonInterfaces.MESSAGE_FAILURE,"select image failed or user canceled","");
		} else if(requestCode == REQUEST_CODE_CROP_AND_SOLVE_IMAGE && resultCode == Activity.RESULT_OK){
			try {
		        // The crop activity has written to sCropImageUri. The file is decoded and
		        // rewritten in place at cropImageRate quality, and this branch sends no message.
		        Bitmap bitmap = getAdjustedBitmap(sCropImageUri.getPath());
		        FileOutputStream out = new FileOutputStream(sCropImageUri.getPath());
		        bitmap.compress(Bitmap.CompressFormat.JPEG, cropImageRate, out);
		        out.flush();
		        out.close();
			} catch (Exception e) {
				e.printStackTrace();
			} 
		} else if(requestCode == REQUEST_CODE_GET_AND_SCALE_IMAGE){
			if(data != null){
				// Scaling is done synchronously into sScaleImageUri, and its outcome string
				// decides the message.
				String ack = scaleImageFromUri(data.getData());
				if(ack.equals("OK"))
					CommonInterfaces.sendMessageToLua(GET_AND_SCALE_IMAGE_TAG,CommonInterfaces.MESSAGE_SUCCESS,"success","");
				else CommonInterfaces.sendMessageToLua(GET_AND_SCALE_IMAGE_TAG,CommonInterfaces.MESSAGE_FAILURE,"failure:"+ack,"");
			} else CommonInterfaces.sendMessageToLua(GET_AND_SCALE_IMAGE_TAG,CommonInterfaces.MESSAGE_FAILURE,"select image failed or user canceled","");
		} else if(requestCode == REQUEST_CODE_GET_AND_COMPRESS_IMAGE_STORAGE){
			if(data != null){
				// The picked URI is resolved to a file path, and the image is compressed to the
				// limit and path stored by getAndCompressImage.
				String ack = compressImageFromPath(getRealFilePath(sActivity, data.getData()), compressImageSize, compressImagepath);
				if(ack.equals("OK"))
					CommonInterfaces.sendMessageToLua(GET_AND_COMPRESS_IMAGE_TAG,CommonInterfaces.MESSAGE_SUCCESS,"success","");
				else CommonInterfaces.sendMessageToLua(GET_AND_COMPRESS_IMAGE_TAG,CommonInterfaces.MESSAGE_FAILURE,"failure:"+ack,"");
			} else CommonInterfaces.sendMessageToLua(GET_AND_COMPRESS_IMAGE_TAG,CommonInterfaces.MESSAGE_FAILURE,"select image failed or user canceled","");
		} else if(requestCode == REQUEST_CODE_GET_AND_COMPRESS_IMAGE_CAMERA){
			if (resultCode == Activity.RESULT_OK) {
				// sCaptureUriToCompress is a file URI, so getRealFilePath simply returns its path.
				String ack = compressImageFromPath(getRealFilePath(sActivity, sCaptureUriToCompress), compressImageSize, compressImagepath);
				if(ack.equals("OK"))
					CommonInterfaces.sendMessageToLua(GET_AND_COMPRESS_IMAGE_TAG,CommonInterfaces.MESSAGE_SUCCESS,"success","");
				else CommonInterfaces.sendMessageToLua(GET_AND_COMPRESS_IMAGE_TAG,CommonInterfaces.MESSAGE_FAILURE,"failure:"+ack,"");
			} else CommonInterfaces.sendMessageToLua(GET_AND_COMPRESS_IMAGE_TAG,CommonInterfaces.MESSAGE_FAILURE,"select image failed or user canceled","");
		}
	}
	
	// A missing file is stored as FAIL. Above the byte limit, the image is decoded at
	// screen-bounded size and encoded at quality 75. If that is still too big, both sides are
	// scaled by sqrt(limit/size), because encoded size roughly follows pixel count. Each further
	// pass shrinks the sides to 0.9, leaving about 81% of the area. Example: limit 200000 and
	// 800000 encoded gives ratio 0.5, so 1080x1920 becomes 540x960. Files within the limit are
	// uploaded unchanged with their media type.
	private static void doUploadImage(String sUploadImageFile, String mediaType) throws Exception, Error {
		File file = new File(sUploadImageFile);
    	if(!file.exists()) {
    		Log.e(TAG, "image not exists: " + sUploadImageFile);
			setUploadResult(sUploadImageKey, false, "image path invalid");
			return;
    	}
    	if (sUploadImageMaxBytes > 0 && file.length() > sUploadImageMaxBytes) {
    		//如果图片超过最大上传尺寸，进行压缩
    		Bitmap bitmap = getAdjustedBitmap(sUploadImageFile);
    		ByteArrayOutputStream os = new ByteArrayOutputStream();
    		bitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_COMPRESS_QUALITY, os);
    		if (os.size() > sUploadImageMaxBytes) {
    			//对图像进行缩放
    			float scaleratio = (float)Math.sqrt((float)sUploadImageMaxBytes / os.size());
    			Matrix matrix = new Matrix();
    			matrix.setScale(scaleratio, scaleratio);
    			// The filter flag set to true gives bilinear filtering when downscaling.
    			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    			os.reset();
        		bitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_COMPRESS_QUALITY, os);
        		while (os.size() > sUploadImageMaxBytes) {
        			// 如果仍然无法达到要求，更进一步缩小
        			matrix.setScale(0.9f, 0.9f);
        			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        			os.reset();
            		bitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_COMPRESS_QUALITY, os);
        		}
    		}
    		// Even when the first quality-75 encode already fits, the decoded bitmap is uploaded
    		// rather than the original file.
    		doUploadBitmap(bitmap);
    	} else {
    		// 直接上传
    		upload(sUploadImageFile, mediaType, sUploadImageUrl, sUploadImageSessionKey, sUploadImageKey);
    	}
	}
	
	// Writes the bitmap as a quality-75 JPEG over the sCompressedImageUri file and uploads it
	// under the current key. Failing to create or open the file is recorded as FAIL without
	// uploading.
	private static void doUploadBitmap(Bitmap bitmap) {
		File file = new File(sCompressedImageUri.getPath());
		try {
			file.createNewFile();
		} catch (IOException e) {
    		setUploadResult(sUploadImageKey, false, e.getMessage());
			return;
		}
		FileOutputStream fileout = null;
		try {
			fileout = new FileOutputStream(file, false);
			bitmap.compress(Bitmap.CompressFormat.JPEG, IMAGE_COMPRESS_QUALITY, fileout);
		} catch (FileNotFoundException e) {
    		setUploadResult(sUploadImageKey, false, e.getMessage());
			return;
		} finally {
			if (fileout != null) {
				try {
					fileout.close();
				} catch (IOException e) {
					Log.e(TAG, "close compressed image file fail", e);
				}
			}
		}
		upload(file.getPath(), "image/jpeg", sUploadImageUrl, sUploadImageSessionKey, sUploadImageKey);
	}
	
	/** 按屏幕尺寸以2的幂次采样解码图片 */
	private static Bitmap getAdjustedBitmap(String path) {
		// The first pass only reads dimensions. scale is the larger of width/screenWidth and
		// height/screenHeight when either exceeds 1, and inSampleSize is the smallest power of two
		// not below it. Example: 4000x3000 on a 1080x1920 screen gives 3.70 and 1.56, so the
		// sample is 4 and the result is 1000x750. decodeFile returns null for an unreadable image.
		if(path == null || path == "")
			return null;
		BitmapFactory.Options opts = new BitmapFactory.Options();

		opts.inJustDecodeBounds = true;
		// 获取这个图片的宽和高，注意此处的bitmap为null
		BitmapFactory.decodeFile(path, opts);
		int w, h;
		w = opts.outWidth;
		h = opts.outHeight;
		
		Display display = sActivity.getWindowManager().getDefaultDisplay();
		
		int screenWidth, screenHeight;
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();

		opts.inSampleSize = 1;
		float scale_w = (float) w / screenWidth;
		float scale_h = (float) h / screenHeight;
		float scale = 1;
		if (scale_w > 1.0f || scale_h > 1.0f) {
			scale = scale_w > scale_h ? scale_w : scale_h;
		}
		int inSample = 1;
		while (scale > inSample) inSample *= 2;
		opts.inSampleSize = inSample;
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opts);
	}
	
	// Crop settings written by getAndSolveImage and read by cropImageFromUri and the crop result
	// branch; cropImageRate is the JPEG quality.
	static int cropImageWidth = 500, cropImageHeight = 500, cropImageRate = 100;
	private static String GET_AND_SOLVE_IMAGE_TAG = "";
	static Uri sCropImageUri;
	// The aspect ratio is set equal to the output size so the crop box has the output's shape.
	// With return-data false, the result goes only to the sCropImageUri file. Returns "OK" once
	// the activity is started, or else the exception's message.
	private static String cropImageFromUri(Uri uri){
		try{
			Intent intent = new Intent("com.android.camera.action.CROP");
	        intent.setDataAndType(uri, "image/*");
	        intent.putExtra("crop", "true");
	        intent.putExtra("aspectX", cropImageWidth);
	        intent.putExtra("aspectY", cropImageHeight);
	        intent.putExtra("outputX", cropImageWidth);
	        intent.putExtra("outputY", cropImageHeight);
	        intent.putExtra("noFaceDetection", true);
	        intent.putExtra("return-data", false);
	        intent.putExtra(MediaStore.EXTRA_OUTPUT, sCropImageUri);
	        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
	        sActivity.startActivityForResult(intent, REQUEST_CODE_CROP_AND_SOLVE_IMAGE);
	        return "OK";
		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage();
		} catch (Error e2){
			e2.printStackTrace();
			return e2.getMessage();
		}
	}
	
	// imagePath is taken relative to the app's files directory. An existing file is deleted first,
	// so a stale image cannot pass for the new result. The work then goes on in two
	// onActivityResult stages: pick, then crop.
	public static void getAndSolveImage(String luaTag, int width, int height, int rate, String imagePath) {
		try{
			GET_AND_SOLVE_IMAGE_TAG = luaTag;
			File file = new File(sActivity.getFilesDir().getAbsolutePath(),imagePath);
			File parentFile = new File(file.getParent());
			if(!parentFile.exists())
				parentFile.mkdirs();
			if(file.exists())
				file.delete();
			sCropImageUri = Uri.fromFile(file);
		
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			cropImageWidth = width;
			cropImageHeight = height;
			cropImageRate = rate;
			sActivity.startActivityForResult(intent, REQUEST_CODE_GET_AND_SOLVE_IMAGE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	static int scaleImageWidth = 500, scaleImageHeight = 500, scaleImageRate = 100;
	private static String GET_AND_SCALE_IMAGE_TAG = "";
	static Uri sScaleImageUri;
	// Decodes at screen-bounded size, scales and writes a JPEG at scaleImageRate to
	// sScaleImageUri. When the target is not smaller than the screen in both dimensions, scale
	// stays 1. Returns "OK" or the caught message.
	private static String scaleImageFromUri(Uri uri){
		String path = getRealFilePath(sActivity, uri);
		try {
			Bitmap srcBitmap = getAdjustedBitmap(path);
			int w = srcBitmap.getWidth();
			int h = srcBitmap.getHeight();
			Display display = sActivity.getWindowManager().getDefaultDisplay();
			int screenWidth, screenHeight;
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
			float scale = 1.0f;
			// Example: a 1000x750 decode with target 500x500 gives ratios 0.5 and 0.667; both
			// target sides are smaller, so 0.667 yields 667x500. A target of 800x800 is taller
			// than 750, so the smaller ratio 0.8 yields 800x600.
			if(scaleImageWidth<screenWidth && scaleImageHeight<screenHeight){
				float sw = (float)scaleImageWidth/w;
				float sh = (float)scaleImageHeight/h;
				// 目标尺寸都小于原图时取较大比例，否则取较小比例
				if (scaleImageWidth<w && scaleImageHeight<h)
					scale = (sw>=sh) ? sw : sh;
				else
					scale = (sw<=sh) ? sw : sh;
			} 
			Matrix matrix = new Matrix(); 
	        matrix.postScale(scale, scale);
	        srcBitmap = Bitmap.createBitmap(srcBitmap,0,0,w,h,matrix,false); 
		    FileOutputStream out = new FileOutputStream(sScaleImageUri.getPath());
		    srcBitmap.compress(Bitmap.CompressFormat.JPEG, scaleImageRate, out);
		    out.flush();
		    out.close();
			return "OK";
		} catch (Exception e) {
			e.printStackTrace();
			return e.getMessage();
		} catch (Error e) {
			e.printStackTrace();
			return e.getMessage();
		}
	}
	
	// Same setup as getAndSolveImage, but the picked image is scaled in one step when the picker
	// returns.
	public static void getAndScaleImage(String luaTag, int width, int height, int rate, String path) {
		try{
			GET_AND_SCALE_IMAGE_TAG = luaTag;
			File file = new File(sActivity.getFilesDir().getAbsolutePath(),path);
			File parentFile = new File(file.getParent());
			if(!parentFile.exists())
				parentFile.mkdirs();
			if(file.exists())
				file.delete();
			sScaleImageUri = Uri.fromFile(file);
			
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
			scaleImageWidth = width;
			scaleImageHeight = height;
			scaleImageRate = rate;
			sActivity.startActivityForResult(intent, REQUEST_CODE_GET_AND_SCALE_IMAGE);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	
    // A URI with no scheme or the file scheme yields its path. A content URI is looked up through
    // its DATA column, taken from the first row. Any other scheme, a null cursor, an empty result
    // or a missing column yields null.
    public static String getRealFilePath(final Context context, final Uri uri ) {
        if ( null == uri ) return null;
        final String scheme = uri.getScheme();
        String data = null;
        if ( scheme == null )
            data = uri.getPath();
        else if ( ContentResolver.SCHEME_FILE.equals( scheme ) ) {
            data = uri.getPath();
        } else if ( ContentResolver.SCHEME_CONTENT.equals( scheme ) ) {
            Cursor cursor = context.getContentResolver().query( uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null );
            if ( null != cursor ) {
                if ( cursor.moveToFirst() ) {
                    int index = cursor.getColumnIndex( MediaStore.Images.ImageColumns.DATA );
                    if ( index > -1 ) {
                        data = cursor.getString( index );
                    }
                }
                cursor.close();
            }
        }
        return data;
    }
	
    // Looks up the image row whose DATA column equals the decoded path and keeps the _ID of the
    // last matching row. It builds a media content URI from that ID, or returns null when the path
    // is null or no row matched.
    private Uri getUri(String filepath) {
    	Uri uri_temp = null;
    	if(filepath != null){
    		String path = filepath;
    		String path2 = Uri.decode(path);
    		Log.d(TAG, "path2 is " +path2);
    		ContentResolver cr =  sActivity.getContentResolver();

    		StringBuffer buff = new StringBuffer();      
    		buff.append("(")      
    			.append(MediaStore.Images.ImageColumns.DATA).append("=").append("?")      
    			.append(")");     
    		Cursor cur = cr.query(      
    				MediaStore.Images.Media.EXTERNAL_CONTENT_URI,      
    				new String[] { MediaStore.Images.ImageColumns._ID },      
                      buff.toString(),      
    				new String[] { path2 },      
    				null);      
    		int index = 0;
    		cur.moveToFirst();
    		while (!cur.isAfterLast()) {      
    			index = cur.getInt(cur.getColumnIndex(MediaStore.Images.ImageColumns._ID));      
    			cur.moveToNext();      
    		}      
    		if (index != 0) {      
    			Uri uri = Uri.parse("content://media/external/images/media/"      
    					+ index);      
    			Log.d(TAG, "uri_temp is " + uri);
    			if (uri != null) {      
    				uri_temp = uri;      
    			}      
    		}   

    	}
        return uri_temp;
     }
    
    // Checks only methods declared in this class. Overloads count if any one of them is public and
    // static: "upload" is true because of its public static overloads, while "getUri" is false.
    public static boolean isMethodStaticAndPublic(String strMethodName){
    	Method[] methods = UploadHelper.class.getDeclaredMethods();
    	boolean ret = false;
    	for (Method m: methods) {
    		boolean isStaticAndPublic = false;
    		if(Modifier.isStatic(m.getModifiers()) && Modifier.isPublic(m.getModifiers()))
    			isStaticAndPublic = true;
    		if(isStaticAndPublic && m.getName().equals(strMethodName))
    			ret = true;
    	}
    	return ret;
    }
    
    
    private static String GET_AND_COMPRESS_IMAGE_TAG = "";
    static String compressImagepath;
    static int compressImageSize = 100;
    // The source selects the picker or the camera. An unknown source returns before anything is
    // stored or started, and no message is sent. compressSize is in kilobytes of 1000 bytes, which
    // compressImageFromPath applies.
    public static void getAndCompressImage(String luaTag, int source, int compressSize, String outputPath) {
		try{
			GET_AND_COMPRESS_IMAGE_TAG = luaTag;
			
			File file = new File(outputPath);
			File parentFile = new File(file.getParent());
			if(!parentFile.exists())
				parentFile.mkdirs();
			if(file.exists())
				file.delete();

			Intent intent;
			int requestCode;
			if(source == IMAGE_FROM_STORAGE) {
				intent = new Intent(Intent.ACTION_PICK, null);
				intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				requestCode = REQUEST_CODE_GET_AND_COMPRESS_IMAGE_STORAGE;
			} else if (source == IMAGE_BY_CAMERA) {
				intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, sCaptureUriToCompress);
				requestCode = REQUEST_CODE_GET_AND_COMPRESS_IMAGE_CAMERA;
			} else return;

			// Stored only after the source is known to be valid, just before the activity starts.
			compressImagepath = outputPath;
			compressImageSize = compressSize;
			
			sActivity.startActivityForResult(intent, requestCode);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
    
    // The limit is compressImageSize*1000 bytes, and it applies only when positive and the file is
    // larger. The shrinking steps match doUploadImage but measure at quality 100. Example: a limit
    // of 100 and 400000 encoded bytes gives a ratio of 0.5. Within the limit, the screen-bounded
    // decode is still re-encoded and saved. Returns "OK" or a failure description.
    public static String compressImageFromPath(String path, int compressImageSize, String saveTo) {
    	try {
			File file = new File(path);
			if(!file.exists()) 
				return "no image file found when compressing:" + path; 
			
			// An undecodable file gives a null bitmap here, which ends in the catch below with an
			// "Exception:" result.
			Bitmap bitmap = getAdjustedBitmap(path);
			
			if(compressImageSize > 0 && file.length() > compressImageSize * 1000) {
				ByteArrayOutputStream os = new ByteArrayOutputStream();
	    		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
				if (os.size() > compressImageSize * 1000) {
	    			//对图像进行缩放
	    			float scaleratio = (float)Math.sqrt((float)(compressImageSize * 1000) / os.size());
	    			Matrix matrix = new Matrix();
	    			matrix.setScale(scaleratio, scaleratio);
	    			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	    			os.reset();
	        		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
	        		while (os.size() > compressImageSize * 1000) {
	        			// 如果仍然无法达到要求，更进一步缩小
	        			matrix.setScale(0.9f, 0.9f);
	        			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	        			os.reset();
	            		// Encoded at quality 100, as saveBitmapToFile writes it. Only the size check
	            		// uses this buffer.
	            		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
	        		}
	    		}
			}
			
			// saveTo may be relative; saveBitmapToFile places it under the files directory.
			if (!saveBitmapToFile(bitmap, saveTo))
				return "failed to save the compressed image:" + saveTo;
			
			return "OK";
		} catch (Exception e) {
			e.printStackTrace();
			return "Exception:" + e.getMessage();
		}
	}

	// Returns true once the JPEG is written at quality 100, and false on any exception. A relative
	// saveTo is under the files directory.
	private static boolean saveBitmapToFile(Bitmap bitmap, String saveTo){
		try{ 
			File file = new File(saveTo);
			if (!file.isAbsolute()) file = new File(sActivity.getFilesDir().getAbsolutePath(),saveTo);
			File parentFile = new File(file.getParent());
			if(!parentFile.exists()) parentFile.mkdirs();
			if(file.exists()) file.delete();

			FileOutputStream out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
			out.close();

			return true;
		} catch( Exception e ){
			e.printStackTrace();
			return false;
		}
	}
    
    // Fits the image inside width x height using the smaller ratio, but only when both are below
    // the screen size. The JPEG quality is the static scaleImageRate from the last
    // getAndScaleImage call, 100 by default. Returns 1 on success and -1 on any Exception or
    // Error.
    public static int scaleImageFromPath(String path, int width, int height, String saveTo){
		try{
			File file = new File(saveTo);
			File parentFile = new File(file.getParent());
			if(!parentFile.exists())
				parentFile.mkdirs();
			if(file.exists())
				file.delete();
			
			Bitmap srcBitmap = getAdjustedBitmap(path);
			int w = srcBitmap.getWidth();
			int h = srcBitmap.getHeight();
			Display display = sActivity.getWindowManager().getDefaultDisplay();
			int screenWidth, screenHeight;
			screenWidth = display.getWidth();
			screenHeight = display.getHeight();
			float scale = 1.0f;
			if(width<screenWidth && height<screenHeight){
				float sw = (float)width/w;
				float sh = (float)height/h;
				scale = (sw<=sh) ? sw : sh;
			}
			Matrix matrix = new Matrix(); 
	        matrix.postScale(scale, scale); 
	        srcBitmap = Bitmap.createBitmap(srcBitmap,0,0,w,h,matrix,false); 
	        
		    FileOutputStream out = new FileOutputStream(saveTo);
		    srcBitmap.compress(Bitmap.CompressFormat.JPEG, scaleImageRate, out);
		    out.flush();
		    out.close();
		} catch (Exception e) {
			e.printStackTrace();
			return -1;
		} catch (Error e){
			e.printStackTrace();
			return -1;
		}
		return 1;
	}
    
    // s is parsed as a JSON array of objects with "name", "path" and an optional "type". Each
    // object becomes a file part under form field name, and an empty type falls back to mediaType.
    // Results reach handler through sendMessageToLua: the response body is passed on a 200, and a
    // failure text otherwise.
    public static void uploadFilesToServer(final String handler, String s, String mediaType, String url, int time_out, String session){
    	try{
    		Log.d(UPLOAD_TAG, "start uploading");
    		MultipartBody.Builder bodyBuilder = new MultipartBody.Builder();
    		bodyBuilder.setType(MultipartBody.FORM);
    		bodyBuilder.addFormDataPart("s", session);
    		
    		Log.d(UPLOAD_TAG, "body builder is initialized");
    		JSONArray files_a = new JSONArray(s);
    		for(int i = 0 ; i < files_a.length(); i++){
    			// getString throws when "name" or "path" is missing, so the whole call fails with
    			// a message before any request is sent.
    			JSONObject file_JO = (JSONObject)files_a.get(i);
    			String name = file_JO.getString("name");
    			String path = file_JO.getString("path");
    			String type = file_JO.optString("type");
    			if(type.equals("")) type = mediaType;
    			File file = new File(path);
    			RequestBody fileBody = RequestBody.create(MediaType.parse(type), file);
    			bodyBuilder.addFormDataPart(name, file.getName(),fileBody);
    			
    			Log.d(UPLOAD_TAG, "successfully added file :" + name + "->" + path);
    		}
    		// An empty array is reported as a failure through the catch below.
    		if(files_a.length() <= 0){ throw new Exception("there are no files selected to upload"); }
    		RequestBody body = bodyBuilder.build();
    		
    		Log.d(UPLOAD_TAG, "files are parsed successfully from json");
    		Request.Builder requestBuilder = new Request.Builder();
    		requestBuilder.url(url);
    		requestBuilder.post(body);
    		Request rq = requestBuilder.build();
    		
    		Log.d(UPLOAD_TAG, "request body is built");
    		
    		// The write timeout is capped at 30 seconds: 45 becomes 30 and 10 stays 10. OkHttp
    		// treats 0 as no timeout and rejects negative values, which lands in the catch.
    		final int uploadTimeout = (time_out<=30) ? time_out : 30;
    		// newBuilder keeps cli's connection pool and other settings; only the write timeout
    		// changes.
    		OkHttpClient timeoutClient = cli.newBuilder().writeTimeout(uploadTimeout, TimeUnit.SECONDS).build();
    		timeoutClient.newCall(rq).enqueue(new Callback(){
				@Override
				public void onFailure(Call call, IOException e) {
					Log.e(UPLOAD_TAG, "uploading files is failed in ok http");
					e.printStackTrace();
					CommonInterfaces.sendMessageToLua(handler, CommonInterfaces.MESSAGE_FAILURE, "FAILURE:"+e.getMessage(),"");
				}
				@Override
				public void onResponse(Call call, Response response) throws IOException {
					// Only a 200 counts as success, and the body string is handed on as the last
					// argument.
					if(response.code() == 200){
						Log.d(UPLOAD_TAG, "uploading files is successfull");
						String message = response.body().string();
						CommonInterfaces.sendMessageToLua(handler, CommonInterfaces.MESSAGE_SUCCESS, "SUCCESS", message);
					} else {
						Log.e(UPLOAD_TAG, "uploading files is failed in ok http, the http code is not 200");
						CommonInterfaces.sendMessageToLua(handler, CommonInterfaces.MESSAGE_FAILURE, "FAILURE http resonse code is not 200","");
						response.close();
					}
				}
    		});
    	} catch (Exception e) {
    		Log.e(UPLOAD_TAG, "uploading files is failed");
			e.printStackTrace();
			CommonInterfaces.sendMessageToLua(handler, CommonInterfaces.MESSAGE_FAILURE, "FAILURE:"+e.getMessage(),"");
		} 
    }
}
