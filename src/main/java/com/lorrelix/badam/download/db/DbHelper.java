/*
 * Opens one SQLite database that holds a single download-task table and creates that table the
 * first time the database is opened. Callers get the shared helper from getInstance and then ask
 * it for a TaskDao to do reads and writes. Column names come from TaskMode constants, so the
 * schema and the TaskDao queries use the same names.
 */
package com.lorrelix.badam.download.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DbHelper extends SQLiteOpenHelper{
	
	public static String databaseName = "badamDownloadDb";
	public static String tableName = "badamDownloadTb";
	public static int version = 1;

	private static DbHelper dbHelper = null;
	
	/**
	 * Builds the helper on the first call only; every later call returns that same instance and
	 * does not use its context argument.
	 */
	public static DbHelper getInstance(Context context) {
		if (dbHelper == null) {
			dbHelper = new DbHelper(context);
		}
		return dbHelper;
	}
	
	private DbHelper(Context context) {
		super(context, databaseName, null, version);
	}
	
	public TaskDao taskDao() {
		return new TaskDao(this);
	}
	

	@Override
	public void onCreate(SQLiteDatabase db) {

		// The task id column is UNIQUE, so a second row with the same task id cannot be stored,
		// and TaskDao finds, updates and deletes rows by that column rather than by the
		// autoincrement key.
		String createSql = "create table " 
				+ tableName + "("	
				+ TaskMode.ID_KEY_PRIMARY_AUTOGENERATE + " integer primary key autoincrement,"
				+ TaskMode.TASK_ID_KEY_UNIQUE + " TEXT UNIQUE,"
				+ TaskMode.RETRY_TIMES_KEY + " integer,"
				+ TaskMode.DOWNLOAD_URL_KEY + " TEXT,"
				+ TaskMode.FILE_PATH_KEY + " TEXT,"
				+ TaskMode.FILE_NAME_KEY + " TEXT,"
				+ TaskMode.PACKAGE_NAME_KEY + " TEXT,"
				+ TaskMode.STATUS_KEY + " integer,"
				+ TaskMode.MD5_KEY + " TEXT,"
				+ TaskMode.CONTENT_LENGTH_KEY + " integer,"
				+ TaskMode.ERR_CODE_KEY + " integer,"
				+ TaskMode.SO_FAR_KEY + " integer,"
				+ TaskMode.EXCEPTION_CLS_KEY + " TEXT,"
				+ TaskMode.EXCEPTION_MSG_KEY + " TEXT)";
				
		db.execSQL(createSql);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

}
