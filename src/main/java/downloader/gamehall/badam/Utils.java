/*
 * Static helpers for a download flow. They pick a writable download directory, check a downloaded
 * file against an expected MD5 hex string, open a file with the package-archive MIME type, and
 * look up resource ids by name. The methods share no state and can be called in any order.
 */
package downloader.gamehall.badam;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Utils {
	/**
	 * Returns the given path if it is already a writable directory or can be created. Otherwise it
	 * falls back to the external storage root, so callers get a path even when creation fails.
	 */
	public static String getDownloadDir(String filePath){
		File file = new File(filePath);
		
		if(file.isDirectory()&&file.canWrite()){
			return filePath;
		}else if(file.mkdirs()){
			return filePath;
		}else {
			return Environment.getExternalStorageDirectory().getPath();
		}
	}
	
	public static boolean checkFileByMd5(String md5ExpectValue,String filePath){
		// A null or empty expected hash counts as a match, so files without a published checksum
		// pass.
		if(TextUtils.isEmpty(md5ExpectValue)){
			return true;
		}
		
		try {
			File file = new File(filePath);
			if(!file.isFile()){
				return false;
			}
			
			byte[] calculatedDigest = null;
            FileInputStream is = null;
				MessageDigest md = MessageDigest.getInstance("MD5");
				is = new FileInputStream(file);
	            DigestInputStream dis = new DigestInputStream(is, md);
	            byte[] buffer = new byte[1024];
	            // reading through the stream feeds the whole file into the digest
	            try {
	            	while (dis.read(buffer) > 0){
	            	
	            	}
	            } finally {
	            	dis.close();
	            }
	            calculatedDigest = dis.getMessageDigest().digest();
	            // Each digest byte becomes two lowercase hex digits. A byte such as 0x0a would
	            // print as "a" alone, so a leading zero is added to keep the 32-character form.
	            StringBuilder sb = new StringBuilder(calculatedDigest.length * 2);
	            for (byte byt : calculatedDigest) {
	                if ((byt & 0xff) < 0x10) {
	                    sb.append("0");
	                }
	                sb.append(Integer.toHexString(byt & 0xff));
	            }
	            // The comparison ignores case, so an expected value in either upper or lower case
	            // matches.
	            return sb.toString().equalsIgnoreCase(md5ExpectValue);
	            
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}catch (FileNotFoundException e) {
			return false;
		}catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	public static boolean viewFileByPath(Context context,String filePath){
		File file = new File(filePath);
		// Only a regular file starts the viewer activity; a missing path or a directory returns
		// false.
		if(file.isFile()){
			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_VIEW);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
			context.startActivity(intent);
			return true;
		}
		return false;
	}
	
	public static int getResource(Context context, String name, String type) {
		// Resolves the name and type within the app's own package; getIdentifier returns 0 when no
		// such resource exists.
		return context.getResources().getIdentifier(name, type, context.getPackageName());
	}
}
