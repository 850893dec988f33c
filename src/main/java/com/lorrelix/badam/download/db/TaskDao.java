/*
 * Reads and writes download-task rows through the shared DbHelper, turning rows into TaskMode
 * objects with readCursorValues and objects into rows with getContentValues. Each call gets its
 * own database handle and closes any cursor it opens. Single-row operations match on the unique
 * task id column, not on the generated key.
 */
package com.lorrelix.badam.download.db;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class TaskDao {
	
	private DbHelper dbHelper = null; 
	
	
	public TaskDao(DbHelper dbHelper) {
		super();
		this.dbHelper = dbHelper;
	}

	/**
	 * Returns the row whose task id equals the argument, or null when none matches; because the
	 * column is unique, at most one row can match, so only the first row is read.
	 */
	public TaskMode getTask(String tastId) {
		SQLiteDatabase  db = dbHelper.getReadableDatabase();
		String[] the_query =  new String[] {
				TaskMode.ID_KEY_PRIMARY_AUTOGENERATE,
				TaskMode.TASK_ID_KEY_UNIQUE,
				TaskMode.RETRY_TIMES_KEY,
				TaskMode.DOWNLOAD_URL_KEY,
				TaskMode.FILE_PATH_KEY,
				TaskMode.FILE_NAME_KEY,
				TaskMode.PACKAGE_NAME_KEY,
				TaskMode.STATUS_KEY,
				TaskMode.MD5_KEY,
				TaskMode.CONTENT_LENGTH_KEY,
				TaskMode.ERR_CODE_KEY,
				TaskMode.SO_FAR_KEY,
				TaskMode.EXCEPTION_CLS_KEY,
				TaskMode.EXCEPTION_MSG_KEY
		};
		String selections = TaskMode.TASK_ID_KEY_UNIQUE + "=?";
		String[] selectionArgs = new String[] {tastId};
		Cursor cursor = db.query(DbHelper.tableName, the_query, selections, selectionArgs, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			cursor.moveToNext();
			TaskMode task = new TaskMode();
			task.readCursorValues(cursor);
			cursor.close();
			return task;
		} else {
			if (cursor != null) {
				cursor.close();
			}
			return null;
		}
	}
	
	/**
	 * Returns every row in query order; an empty table gives an empty list, never null.
	 */
	public List<TaskMode> getAllTask() {
		List<TaskMode> tasks = new ArrayList<TaskMode>();
		SQLiteDatabase  db = dbHelper.getReadableDatabase();
		String[] the_query =  new String[] {
				TaskMode.ID_KEY_PRIMARY_AUTOGENERATE,
				TaskMode.TASK_ID_KEY_UNIQUE,
				TaskMode.RETRY_TIMES_KEY,
				TaskMode.DOWNLOAD_URL_KEY,
				TaskMode.FILE_PATH_KEY,
				TaskMode.FILE_NAME_KEY,
				TaskMode.PACKAGE_NAME_KEY,
				TaskMode.STATUS_KEY,
				TaskMode.MD5_KEY,
				TaskMode.CONTENT_LENGTH_KEY,
				TaskMode.ERR_CODE_KEY,
				TaskMode.SO_FAR_KEY,
				TaskMode.EXCEPTION_CLS_KEY,
				TaskMode.EXCEPTION_MSG_KEY
		};

		Cursor cursor = db.query(DbHelper.tableName, the_query, null, null, null, null, null);
		if (cursor != null && cursor.getCount() > 0) {
			while (cursor.moveToNext()) {
				TaskMode task = new TaskMode();
				task.readCursorValues(cursor);
				tasks.add(task);
			}
		} 
		if (cursor != null) {
			cursor.close();
		}
		return tasks;
	}
	
	/**
	 * Returns the new row id, or -1 when the insert fails, for example when the task id is already
	 * stored.
	 */
	public long addTask(TaskMode task) {
		SQLiteDatabase  db = dbHelper.getWritableDatabase();
		long id = db.insert(DbHelper.tableName, null, task.getContentValues());
		return id;
	}
	
	/**
	 * Overwrites the row with the same task id using every value from getContentValues and returns
	 * the number of changed rows, which is 0 when that id is absent.
	 */
	public int updateTask(TaskMode taskMode) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();  
		String [] params = new String [] {
			taskMode.mTaskId
		};
		int result = db.update(DbHelper.tableName, taskMode.getContentValues(), TaskMode.TASK_ID_KEY_UNIQUE+"=?", params);
		return result;
	}
	
	/**
	 * The count of deleted rows is discarded, so a task id that is not stored produces no error.
	 */
	public void delete(TaskMode taskMode) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();  
		String [] params = new String [] {
				taskMode.mTaskId
		};
		db.delete(DbHelper.tableName, TaskMode.TASK_ID_KEY_UNIQUE+"=?", params);
	}
	

}
