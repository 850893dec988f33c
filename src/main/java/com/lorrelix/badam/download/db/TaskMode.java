/*
 * Maps one download task between the task table's columns and its public fields. readCursorValues
 * fills every field from the cursor's current row, looking each column up by name, and
 * getContentValues turns the fields back into values for an insert or update. The same key
 * constants serve both directions, so a new column needs a constant, a field and a line in each
 * method.
 */
package com.lorrelix.badam.download.db;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * One row of the download task table.
 */
public class TaskMode {

	public static final String ID_KEY_PRIMARY_AUTOGENERATE = "_id";
	/**
	 * A second row with the same task id is refused, as TaskDaoTest checks.
	 */
	public static final String TASK_ID_KEY_UNIQUE = "task_id";
	public static final String RETRY_TIMES_KEY = "retry_times";
	public static final String DOWNLOAD_URL_KEY = "download_url";
	public static final String FILE_PATH_KEY = "file_path";
	public static final String FILE_NAME_KEY = "file_name";
	public static final String PACKAGE_NAME_KEY = "package_name";
	public static final String STATUS_KEY = "status";
	public static final String MD5_KEY = "md5";
	public static final String CONTENT_LENGTH_KEY = "content_length";
	public static final String ERR_CODE_KEY = "err_code";
	public static final String SO_FAR_KEY = "so_far";
	public static final String EXCEPTION_CLS_KEY = "exception_cls";
	public static final String EXCEPTION_MSG_KEY = "exception_msg";

	/**
	 * DownloadManager stores PENDING when a task is queued and DOWNLOADING once the server
	 * answers. It stores PAUSED when the transfer is stopped, FINISHED when the body is complete,
	 * and FAILED once the retries are used up.
	 */
	public static final int STATUS_PENDING = 1;
	public static final int STATUS_DOWNLOADING = 2;
	public static final int STATUS_PAUSED = 3;
	public static final int STATUS_FINISHED = 4;
	public static final int STATUS_FAILED = 5;

	/**
	 * Read back from the table but never written by getContentValues, so the database alone
	 * assigns it.
	 */
	public long mId;
	public String mTaskId;
	public int mRetryTimes;
	public String mDownloadUrl;
	public String mFilePath;
	public String mFileName;
	public String mPackageName;
	public int mStatus;
	public String mMd5;
	/**
	 * DownloadManager stores -1 here when the server sends no length.
	 */
	public long mContentLength;
	/**
	 * HTTP code of the last unsuccessful response; DownloadManager resets it to 0 when the task
	 * finishes.
	 */
	public int mErrCode;
	/**
	 * Bytes of the file on disk when the row was last saved.
	 */
	public long mSoFar;
	/**
	 * Class name and message of the exception that failed the task; both are cleared on finish.
	 */
	public String mExceptionCls;
	public String mExceptionMsg;

	/**
	 * The cursor must sit on a row and include every column: a name missing from its projection
	 * gives index -1, and the read then fails.
	 */
	public void readCursorValues(Cursor cursor) {
		mId = cursor.getLong(cursor.getColumnIndex(ID_KEY_PRIMARY_AUTOGENERATE));
		mTaskId = cursor.getString(cursor.getColumnIndex(TASK_ID_KEY_UNIQUE));
		mRetryTimes = cursor.getInt(cursor.getColumnIndex(RETRY_TIMES_KEY));
		mDownloadUrl = cursor.getString(cursor.getColumnIndex(DOWNLOAD_URL_KEY));
		mFilePath = cursor.getString(cursor.getColumnIndex(FILE_PATH_KEY));
		mFileName = cursor.getString(cursor.getColumnIndex(FILE_NAME_KEY));
		mPackageName = cursor.getString(cursor.getColumnIndex(PACKAGE_NAME_KEY));
		mStatus = cursor.getInt(cursor.getColumnIndex(STATUS_KEY));
		mMd5 = cursor.getString(cursor.getColumnIndex(MD5_KEY));
		mContentLength = cursor.getLong(cursor.getColumnIndex(CONTENT_LENGTH_KEY));
		mErrCode = cursor.getInt(cursor.getColumnIndex(ERR_CODE_KEY));
		mSoFar = cursor.getLong(cursor.getColumnIndex(SO_FAR_KEY));
		mExceptionCls = cursor.getString(cursor.getColumnIndex(EXCEPTION_CLS_KEY));
		mExceptionMsg = cursor.getString(cursor.getColumnIndex(EXCEPTION_MSG_KEY));
	}

	/** Every column but the generated row id. */
	public ContentValues getContentValues() {
		// Null string fields are stored as SQL NULL.
		ContentValues values = new ContentValues();
		values.put(TASK_ID_KEY_UNIQUE, mTaskId);
		values.put(RETRY_TIMES_KEY, mRetryTimes);
		values.put(DOWNLOAD_URL_KEY, mDownloadUrl);
		values.put(FILE_PATH_KEY, mFilePath);
		values.put(FILE_NAME_KEY, mFileName);
		values.put(PACKAGE_NAME_KEY, mPackageName);
		values.put(STATUS_KEY, mStatus);
		values.put(MD5_KEY, mMd5);
		values.put(CONTENT_LENGTH_KEY, mContentLength);
		values.put(ERR_CODE_KEY, mErrCode);
		values.put(SO_FAR_KEY, mSoFar);
		values.put(EXCEPTION_CLS_KEY, mExceptionCls);
		values.put(EXCEPTION_MSG_KEY, mExceptionMsg);
		return values;
	}
}
