/*
 * File utilities for the game runtime, plus loading of a native library that may have been
 * replaced by a downloaded update. utils_load_so reads a JSON descriptor in a download directory
 * and compares it with the descriptor in a run directory. When they differ, it copies the
 * hash-checked library across, then loads the run copy. Any failure deletes both directories and
 * loads the bundled library by name instead. The writable root comes from the activity stored by
 * util_set_cur_game_Activity, so that call must come before utils_get_writable_path or
 * utils_load_so.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;

import org.json.JSONObject;

public class CommonUtils {
	public static void util_set_cur_game_Activity(Activity obj) {
		s_curGameActivity = obj;
	}
	
	public static String utils_get_writable_path() {
		return CommonUtils.s_curGameActivity.getApplicationContext().getFilesDir().getAbsolutePath();
	}
	
	public static String util_get_string_from_file(String path) {
		return util_get_string_from_file(new File(path));
	}
	
	public static String util_get_string_from_file(File file) {
		return util_get_string_from_file(file, "UTF-8");
	}
	
	public static String util_get_string_from_file(File file, String encoding) {
		if(file.isFile() && file.canRead()) {
			try {
				// Sizes one buffer from the file length and reads into it. Non-files, unreadable
				// files and any read or decoding error give null.
				byte[] buffer = new byte[(int) file.length()]; 
				FileInputStream fl = new FileInputStream(file);
				try {
					fl.read(buffer);
				} finally {
					fl.close();
				}
				return new String(buffer, encoding);
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}
	
	public static String utils_get_file_md5(File file) {
		try {
			if(!file.isFile()) {
				return null;
			}
			byte[] buffer = new byte[1024];
		    int len;
            MessageDigest digest = MessageDigest.getInstance("MD5");
            FileInputStream is = new FileInputStream(file);
            try {
                while ((len = is.read(buffer, 0, 1024)) != -1)
                    digest.update(buffer, 0, len);
            } finally {
                is.close();
            }
            // Signum 1 makes the digest a positive number, and %032x pads it with leading zeros,
            // so a digest starting with 0x00 still yields 32 hex characters.
            BigInteger bigInt = new BigInteger(1, digest.digest());
            return String.format("%032x", bigInt);
	    }catch(Exception e) {
	    	// Errors are logged and null is returned; in utils_load_so, soMd5.equals(null) is
	    	// false, so the copy is refused.
	    	Log.e("utils_get_file_md5", e.getMessage());
	    }
	    return null;
	}
	
	public static void utils_copy_file(File fileSrc, File fileDest) throws IOException{  
		  FileChannel srcChannel = null;  
		  FileChannel dstChannel = null;  
		  try{  
		    srcChannel = new FileInputStream(fileSrc).getChannel();  
		    dstChannel = new FileOutputStream(fileDest).getChannel();  
		    // Opening the FileOutputStream truncates the destination, and the whole source is
		    // copied from position 0.
		    dstChannel.transferFrom(srcChannel, 0, srcChannel.size());  
		  }finally{  
		    // The nested finally closes the destination channel even if closing the source throws.
		    try {
		      if (srcChannel != null) srcChannel.close();  
		    } finally {
		      if (dstChannel != null) dstChannel.close();
		    }
		  }  
		}

	/**
	 * Deletes depth-first, children before their directory, because a non-empty directory cannot
	 * be removed. Return values of delete are ignored.
	 */
	static void _recursionDeleteFile(File file) {
		if(file.isFile()) {
			file.delete();
		}else if(file.isDirectory()) {
			File[] files = file.listFiles();
			if(files == null || files.length == 0) {
				file.delete();
			} else {
				for (File ff : files) {
					_recursionDeleteFile(ff);
				}
				file.delete();
			}
		}
	}
	
	public static void utils_load_so(String libName) {
		String assetsPath = CommonUtils.utils_get_writable_path();
		
		File srcSoDownloadDir = new File(assetsPath + File.separator + config_download_so_dir_name);
		File srcSoRunDir = new File(assetsPath + File.separator + config_run_so_dir_name);
		File soFile=null;
		
		// 获得最新的So
		try {
			File downloadSoConfFile= new File(srcSoDownloadDir.getAbsolutePath() + File.separator + config_so_info_file_name);
			// A missing, unreadable or malformed descriptor raises an exception here or in the
			// getters below. The outer catch turns that into the bundled-library fallback.
			JSONObject dic = new JSONObject(CommonUtils.util_get_string_from_file(downloadSoConfFile));
			String soName = dic.getString("name");
			int soSize = dic.getInt("so_size");
			String soMd5 = dic.getString("so_md5");
			File srcSoFile = new File(srcSoDownloadDir.getAbsolutePath() + File.separator + soName);
			// The name, size and hash must all be present and positive, and the named library file
			// must exist.
			if(soName.length() <= 0 || soSize <= 0 || soMd5.length() <= 0 || !srcSoFile.isFile()) {
				throw new Exception("not valid download so dir");
			}
			else {
				File destConfFile= new File(srcSoRunDir.getAbsolutePath() + File.separator + config_so_info_file_name);
				try {
					JSONObject dic2 = new JSONObject(CommonUtils.util_get_string_from_file(destConfFile));
					String soName2 = dic2.getString("name");
					int soSize2 = dic2.getInt("so_size");
					String soMd52 = dic2.getString("so_md5");
					soFile = new File(srcSoRunDir.getAbsolutePath() + File.separator + soName2);
					// If the run descriptor matches on name, size and hash, the existing run copy
					// is used without rehashing.
					if(!soName2.equals(soName) || soSize2 != soSize || !soMd52.equals(soMd5)) {
						throw new Exception("not valid run so dir");
					}
				} catch(Exception e2) {
					// Reached when the run descriptor is missing or differs. The downloaded
					// library is hashed and copied into the run directory only if the hash equals
					// the descriptor's value.
					soFile = new File(srcSoRunDir.getAbsolutePath() + File.separator + soName);
					if(!srcSoRunDir.isDirectory()) {
						srcSoRunDir.mkdirs();
					}
					
					String md5 = CommonUtils.utils_get_file_md5(srcSoFile);
					if(!soMd5.equals(md5)) {
						throw new Exception("download so md5 not valid");
					} else {
						// The descriptor is copied before the library.
						CommonUtils.utils_copy_file(downloadSoConfFile, destConfFile);
						CommonUtils.utils_copy_file(srcSoFile, soFile);
					}
				}
			}
		} catch(Exception e) {
			Log.e("LoadLatestSo", ">" + e.getMessage());
			soFile = null;
		}
		
		if(null != soFile) {
			try {
				// System.load reports a bad or incompatible library as UnsatisfiedLinkError, an
				// Error, so both Exception and Error lead to the same cleanup and fallback.
				System.load(soFile.getAbsolutePath());
			} catch(Exception e) {
				Log.e("LoadLatestSo", ">" + e.getMessage());
				CommonUtils._recursionDeleteFile(srcSoDownloadDir);
				CommonUtils._recursionDeleteFile(srcSoRunDir);
				System.loadLibrary(libName);
			} catch(Error e) {
				Log.e("LoadLatestSo", ">" + e.getMessage());
				CommonUtils._recursionDeleteFile(srcSoDownloadDir);
				CommonUtils._recursionDeleteFile(srcSoRunDir);
				System.loadLibrary(libName);
			}
		}
		else {
			CommonUtils._recursionDeleteFile(srcSoDownloadDir);
			CommonUtils._recursionDeleteFile(srcSoRunDir);
			System.loadLibrary(libName);
		}
	}
	
	/**
	 * Directory and descriptor file names, resolved under the writable root.
	 */
	static String config_download_so_dir_name = "so_lib";
	static String config_run_so_dir_name = "so_lib_run";
	static String config_so_info_file_name = "so_conf.json";
	static Activity s_curGameActivity = null;
}
