package com.lorrelix.badam.download.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.lorrelix.badam.download.db.DbHelper;
import com.lorrelix.badam.download.db.TaskDao;
import com.lorrelix.badam.download.db.TaskMode;
import com.lorrelix.badam.download.download.TaskConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Runs download tasks in the app's process, one worker thread each, keeps every task's row in
 * the task store and answers the UIListener on the main thread.
 */
public class DownloadManager {

	private static DownloadManager manager = null;

	private final TaskDao taskDao;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final OkHttpClient client = new OkHttpClient();
	private final Map<String, Transfer> transfers = new HashMap<String, Transfer>();
	private UIListener listener;

	/** One manager per process, over the first caller's context. */
	public static synchronized DownloadManager getManager(Context context) {
		if (manager == null) {
			manager = new DownloadManager(context);
		}
		return manager;
	}

	private DownloadManager(Context context) {
		taskDao = DbHelper.getInstance(context).taskDao();
	}

	/** Downloads run in this process whatever the factory's foreground config. */
	public void init(DownloadFactory factory, UIListener listener) {
		this.listener = listener;
	}

	/** Downloads need nothing of the activity: they run in the app's process. */
	public void onCreate(Activity activity) {
	}

	/** Transfers still running stop; their rows and partial files stay, so they can resume. */
	public void onDestroy(Activity activity) {
		synchronized (transfers) {
			for (Transfer transfer : new ArrayList<Transfer>(transfers.values())) {
				transfer.stop();
			}
			transfers.clear();
		}
	}

	/**
	 * Stores the task and starts its transfer. A partial file of an earlier transfer is resumed; the
	 * file of a finished one is downloaded anew.
	 */
	public void download(final TaskConfig config) {
		TaskMode task = taskDao.getTask(config.getTaskId());
		boolean stored = task != null;
		if (stored && task.mStatus == TaskMode.STATUS_FINISHED) {
			new File(config.getFilePath(), config.getFileName()).delete();
		} else if (!stored) {
			task = new TaskMode();
			task.mTaskId = config.getTaskId();
			task.mContentLength = config.getContentLength();
		}
		task.mRetryTimes = config.getRetryTimes();
		task.mDownloadUrl = config.getDownloadUrl();
		task.mFilePath = config.getFilePath();
		task.mFileName = config.getFileName();
		task.mPackageName = config.getPackageName();
		task.mStatus = TaskMode.STATUS_PENDING;
		if (stored) {
			taskDao.updateTask(task);
		} else {
			taskDao.addTask(task);
		}
		final int status = task.mStatus;
		post(new Runnable() {
			@Override
			public void run() {
				listener.onRespDownload(config, status);
			}
		});

		Transfer transfer = new Transfer(config, task);
		synchronized (transfers) {
			Transfer previous = transfers.put(config.getTaskId(), transfer);
			if (previous != null) {
				previous.stop();
			}
		}
		executor.execute(transfer);
	}

	/** Stops the task's transfer without a failed callback; its row and partial file stay. */
	public void cancel(final TaskConfig config) {
		final Transfer transfer;
		synchronized (transfers) {
			transfer = transfers.remove(config.getTaskId());
		}
		if (transfer != null) {
			transfer.stop();
		}
		post(new Runnable() {
			@Override
			public void run() {
				listener.onRespCancel(config, transfer != null);
			}
		});
	}

	private void post(Runnable runnable) {
		mainHandler.post(runnable);
	}

	private class Transfer implements Runnable {
		private final TaskConfig config;
		private final TaskMode task;
		private volatile boolean stopped = false;
		private volatile Call call;

		Transfer(TaskConfig config, TaskMode task) {
			this.config = config;
			this.task = task;
		}

		void stop() {
			stopped = true;
			Call running = call;
			if (running != null) {
				running.cancel();
			}
		}

		@Override
		public void run() {
			// A URL without a file name, an empty one too, has no file: its transfer fails like any
			// other bad URL's.
			final String fileName = config.getFileName();
			final File file = fileName == null ? null : new File(config.getFilePath(), fileName);
			final long onDisk = file == null ? 0 : file.length();
			post(new Runnable() {
				@Override
				public void run() {
					listener.started(config, onDisk);
				}
			});
			for (int attempt = 0; ; attempt++) {
				try {
					transfer(file);
					break;
				} catch (final Exception e) {
					if (stopped) {
						break;
					}
					if (attempt < config.getRetryTimes()) {
						final int retry = attempt + 1;
						post(new Runnable() {
							@Override
							public void run() {
								listener.retry(config, e, retry);
							}
						});
						continue;
					}
					task.mStatus = TaskMode.STATUS_FAILED;
					task.mExceptionCls = e.getClass().getName();
					task.mExceptionMsg = e.getMessage();
					save(file);
					post(new Runnable() {
						@Override
						public void run() {
							listener.failed(config, TaskMode.STATUS_FAILED, e);
						}
					});
					return;
				}
			}
			if (stopped) {
				task.mStatus = TaskMode.STATUS_PAUSED;
				save(file);
				return;
			}
			task.mStatus = TaskMode.STATUS_FINISHED;
			task.mErrCode = 0;
			task.mExceptionCls = null;
			task.mExceptionMsg = null;
			save(file);
			synchronized (transfers) {
				transfers.remove(config.getTaskId());
			}
			post(new Runnable() {
				@Override
				public void run() {
					listener.finished(config, config.getFileName());
				}
			});
		}

		private void save(File file) {
			task.mSoFar = file == null ? 0 : file.length();
			taskDao.updateTask(task);
		}

		/** One try: resumes from the bytes on disk when the server answers 206. */
		private void transfer(File file) throws IOException {
			if (file == null) {
				throw new IOException("No file name in the URL \"" + config.getDownloadUrl() + "\"");
			}
			long soFar = file.length();
			Request.Builder builder = new Request.Builder().url(config.getDownloadUrl());
			if (soFar > 0) {
				builder.header("Range", "bytes=" + soFar + "-");
			}
			call = client.newCall(builder.build());
			if (stopped) {
				call.cancel();
			}
			Response response = call.execute();
			try {
				if (!response.isSuccessful()) {
					task.mErrCode = response.code();
					throw new IOException("HTTP " + response.code() + " " + response.message());
				}
				boolean append = response.code() == 206;
				if (!append) {
					soFar = 0;
				}
				long length = response.body().contentLength();
				final long total = length < 0 ? -1 : soFar + length;
				task.mStatus = TaskMode.STATUS_DOWNLOADING;
				task.mContentLength = total;
				save(file);
				post(new Runnable() {
					@Override
					public void run() {
						listener.connected(config, total);
					}
				});

				file.getParentFile().mkdirs();
				InputStream in = response.body().byteStream();
				OutputStream out = new FileOutputStream(file, append);
				try {
					byte[] buffer = new byte[8192];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
						soFar += read;
						final long current = soFar;
						post(new Runnable() {
							@Override
							public void run() {
								listener.downloading(config, current, total);
							}
						});
					}
				} finally {
					out.close();
				}
			} finally {
				response.close();
			}
		}
	}
}
