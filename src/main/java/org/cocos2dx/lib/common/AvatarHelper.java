/*
 * Runs an avatar selection flow from one activity: pick an image from the gallery or capture one
 * with the camera, crop it to a 240x240 JPEG at a fixed external storage path, then upload it.
 * init must run first to set the activity and file URIs. The host activity must forward its
 * results to onActivityResult. That method chains a successful pick or capture into the crop step
 * and records the outcome in mStatus: -1 while pending, 0 when the crop succeeded, 1 on cancel or
 * failure. Upload progress and result are read from UploadHelper through the id kept in
 * sLastUpload.
 */
package org.cocos2dx.lib.common;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class AvatarHelper {
	public final static int BASE_REQUEST_CODE = 256;
	private static Activity mActivity;
	private static Uri mAvatarUri;
	private static Uri mCaptureUri;
	private static String mAvatarPath;

	/**
	 * The request codes run consecutively from the BASE_REQUEST_CODE value of 256.
	 */
	private final static int REQUEST_CODE_GETIMAGE_BYSDCARD = 256;
	private final static int REQUEST_CODE_GETIMAGE_BYCAMERA = 257;
	private final static int REQUEST_CODE_CROP_IMAGE = 258;
	private static int mStatus;
	static int sLastUpload;
	
	public static final String TAG="AvatarHelper";
	
	public static int getStatus(){
		return mStatus;
	}
	public static String getAvatarPath(){
		return mAvatarPath;
	}
	
	public static void init(final Activity act) {
		mActivity=act;
		// The camera's temporary file and the crop output both have fixed names at the external
		// storage root. mAvatarPath is the file path behind mAvatarUri, and it is the file that
		// gets uploaded.
		mCaptureUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "badam_hall_temp.jpg"));
        mAvatarUri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "badam_hall_avatar.jpg"));
        mAvatarPath=Environment.getExternalStorageDirectory().getPath()+"/badam_hall_avatar.jpg";
	}

	public static void getImageFromStorage() {
		// Resets the status to pending so that polling getStatus reads -1 until a result arrives.
		mStatus=-1;
		Intent getImage = new Intent(Intent.ACTION_PICK, null);
		getImage.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
		mActivity.startActivityForResult(getImage, REQUEST_CODE_GETIMAGE_BYSDCARD);
	}

	public static void getImageByCamera(){
		mStatus=-1;
		Intent getImageByCamera= new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes its image to the temporary file, so the crop step reads from
		// mCaptureUri rather than from the result intent.
		getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, mCaptureUri);
        mActivity.startActivityForResult(getImageByCamera, REQUEST_CODE_GETIMAGE_BYCAMERA);
	}
	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CODE_GETIMAGE_BYSDCARD) {
            if (resultCode == Activity.RESULT_OK) {
               Uri uri = data.getData();
               if (uri != null) {
                   startPhotoZoom(uri);
                   return;
               }
            }
        } else if (requestCode == REQUEST_CODE_GETIMAGE_BYCAMERA) {
            if (resultCode == Activity.RESULT_OK) {
                startPhotoZoom(mCaptureUri);
                return;
            }
        } else if (requestCode == REQUEST_CODE_CROP_IMAGE) {
        	if(resultCode == Activity.RESULT_OK)
        		mStatus=0;
        	else
        		mStatus=1;
        	return ;
        }
		// Reached for a cancelled pick or capture, a pick that returned no URI, or an unknown
		// request code; all of these are reported as failure.
		mStatus=1;
	}

	public static void startPhotoZoom(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		// Asks for a 1:1 crop scaled to 240x240, written to mAvatarUri instead of being returned
		// in the intent.
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX",1);
		intent.putExtra("aspectY",1);
		intent.putExtra("outputX", 240);
		intent.putExtra("outputY", 240);
		intent.putExtra("scale", true);
		intent.putExtra("scaleUpIfNeeded", true);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, mAvatarUri);
		intent.putExtra("return-data", false);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
		intent.putExtra("noFaceDetection", true); // no face detection
		mActivity.startActivityForResult(intent, REQUEST_CODE_CROP_IMAGE);
	}
	
	public static void uploadImage(String url,String parm){
		sLastUpload=UploadHelper.upload(mAvatarPath, "image/jpeg", url, parm);
	}
	public static int getUploadStatus(){
		return UploadHelper.getUploadStatus(sLastUpload);
	}
	public static String getUploadResult(){
		return UploadHelper.getUploadResult(sLastUpload);
	}
	public static boolean isMethodStaticAndPublic(String methodName){
		// Returns true on the first method declared in this class that is both static and public
		// and has the given name; inherited methods are not searched.
		Method[] methods=AvatarHelper.class.getDeclaredMethods();
		boolean found=false;
		for(Method m : methods){
			found=false;
			if(Modifier.isStatic(m.getModifiers())&&Modifier.isPublic(m.getModifiers()))
				found=true;
			if(found&&m.getName().equals(methodName))
				return true;
		}
		return false;
	}
}
