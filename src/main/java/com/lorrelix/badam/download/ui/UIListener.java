package com.lorrelix.badam.download.ui;

import com.lorrelix.badam.download.download.TaskConfig;

/**
 * Callbacks of the download manager, each on the main thread.
 */
public interface UIListener {

	/** The task was stored and queued; status is its TaskMode status. */
	void onRespDownload(TaskConfig config, int status);

	/** The task's transfer was stopped; success is false when none was running. */
	void onRespCancel(TaskConfig config, boolean success);

	void onRespRemove(TaskConfig config, boolean success);

	/** The task failed for good, after its retries; status is its TaskMode status. */
	void failed(TaskConfig config, int status, Exception e);

	/** The transfer started with this many bytes already on disk. */
	void started(TaskConfig config, long soFar);

	/** The server answered; total is the whole file's length, -1 when unknown. */
	void connected(TaskConfig config, long total);

	/** The whole file is at filePath/fileName. */
	void finished(TaskConfig config, String fileName);

	/** The transfer failed with e and is tried again, for the retry-th time. */
	void retry(TaskConfig config, Exception e, int retry);

	void warn(TaskConfig config, Exception e);

	void downloading(TaskConfig config, long current, long total);
}
