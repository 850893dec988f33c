package com.lorrelix.badam.download.download;

import android.net.Uri;

/**
 * What one download task fetches and where it puts it: the file is
 * filePath/fileName, the name being the last segment of the download URL's path.
 */
public class TaskConfig {
	private String taskId;
	private String packageName;
	private String filePath;
	private String downloadUrl;
	private long contentLength;
	private int retryTimes;

	private TaskConfig(Builder builder) {
		taskId = builder.taskId;
		packageName = builder.packageName;
		filePath = builder.filePath;
		downloadUrl = builder.downloadUrl;
		contentLength = builder.contentLength;
		retryTimes = builder.retryTimes;
	}

	public String getTaskId() {
		return taskId;
	}

	public String getPackageName() {
		return packageName;
	}

	/** The folder that the file is written into. */
	public String getFilePath() {
		return filePath;
	}

	public String getFileName() {
		return Uri.parse(downloadUrl).getLastPathSegment();
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public long getContentLength() {
		return contentLength;
	}

	/** How many times a failed transfer is tried again before the task fails. */
	public int getRetryTimes() {
		return retryTimes;
	}

	public static class Builder {
		private String taskId;
		private String packageName;
		private String filePath;
		private String downloadUrl;
		private long contentLength;
		private int retryTimes;

		/** The title is the caller's own: it shows it in its notification. */
		public Builder(String taskId, String packageName, String title, String filePath, String downloadUrl) {
			this.taskId = taskId;
			this.packageName = packageName;
			this.filePath = filePath;
			this.downloadUrl = downloadUrl;
		}

		public Builder setContentLength(long contentLength) {
			this.contentLength = contentLength;
			return this;
		}

		public Builder setRetryTimes(int retryTimes) {
			this.retryTimes = retryTimes;
			return this;
		}

		public TaskConfig build() {
			return new TaskConfig(this);
		}
	}
}
