/*
 * Downloads APK files through the system DownloadManager and opens the package installer on each
 * file once it has arrived and, when an md5 was given, its digest matches. Each start intent
 * carries a filename, description, url and optional md5; onStartCommand first reuses a matching
 * file already on external storage, otherwise enqueues a download and records its id in two maps.
 * A broadcast receiver, registered once, passes each completed download to installTask or
 * dropTask, and a background thread per download reports its percentage to SpecialInterfaces. The
 * service stops itself when no tracked download is left.
 */
package org.cocos2dx.lua;

import android.annotation.SuppressLint;
import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

public class DownloadService extends Service {
    public static final String TAG = DownloadService.class.getSimpleName();

    private static final String MIMETYPE = "application/vnd.android.package-archive";

    /**
     * Both maps are keyed by the id that DownloadManager.enqueue returns; an id stays in the
     * download map for as long as the service still waits for that download.
     */
    private Map<Long, String> mDownloadMap; // downloadId -> filename
    private Map<Long, String> mMd5Map; // downloadId -> md5
    private DownloadManager dm;
    private BroadcastReceiver mReceiver;

    @SuppressLint("UseSparseArrays")
    @Override
    public void onCreate() {
        super.onCreate();

        mDownloadMap = new HashMap<Long, String>();
        mMd5Map = new HashMap<Long, String>();
        dm = (DownloadManager) getApplicationContext().getSystemService(Context.DOWNLOAD_SERVICE);

        logDebug("service onCreate");
    }

    /**
     * installApk and the md5 checks read the downloaded file from this path.
     */
    private String getFilePath(String filename) {
        return Environment.getExternalStorageDirectory() + "/download/" + filename;
    }

    @SuppressLint("NewApi")
    private Long startDownload(String filename, String desc, String url) {
        Uri uri = Uri.parse(url);
        Request request = new Request(uri);

        request.setTitle(filename);
        request.setDescription(desc);
        
        // The file goes into the public downloads directory under the given filename, so later
        // steps can find it again by that name alone.
        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);

        request.setMimeType(MIMETYPE);
        // These calls are only made on Honeycomb and later; there the notification shows while the
        // download runs and after it completes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            request.allowScanningByMediaScanner();
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        }
        logDebug("download task enqueued: filename %s desc %s url %s", filename, desc, url);
        final long downloadId = dm.enqueue(request);

        // polls the download progress until all bytes have arrived, the download has failed or it
        // is gone
        new Thread() {
            public void run() {
                while (true) {
                    Query query = new Query().setFilterById(downloadId);
                    Cursor cursor = dm.query(query);
                    int bytes_downloaded = 0;
                    int bytes_total = 0;
                    boolean ended = true; // no row: the download is gone

                    if (cursor != null && cursor.moveToFirst()) {
                        bytes_downloaded = cursor.getInt(cursor
                                .getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        bytes_total = cursor.getInt(cursor
                                .getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));

                        // the total stays 0 or -1 until the size is known
                        if (bytes_total > 0) {
                            // Multiplying by 100L makes the product a long, so files over about 21
                            // MB, where bytes times 100 would leave the int range, still give a
                            // correct value; for example 512 of 2048 bytes gives 51200 / 2048 = 25
                            // percent.
                            int dl_progress = (int) ((bytes_downloaded * 100L) / bytes_total);
                            SpecialInterfaces.setDownloadPercentage(dl_progress);
                        }

                        ended = bytes_total > 0 && bytes_downloaded >= bytes_total
                                || status == DownloadManager.STATUS_FAILED;
                    }

                    if (cursor != null)
                        cursor.close();
                    if (ended)
                        break;

                    try {
                        // Polls about every 1.5 seconds; an interrupt is only logged, and the loop
                        // carries on.
                        Thread.sleep(1500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.start();
        return downloadId;
    }

    private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

    private String getFileMd5(File file) {
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // Reads in 64 KiB chunks; read returns -1 at the end of the file, which ends the loop.
            byte[] buffer = new byte[1024 * 16 * 4];
            int length;
            do {
                length = fis.read(buffer);
                if (length > 0) {
                    digest.update(buffer, 0, length);
                }
            } while (length != -1);

            byte[] bytes = digest.digest();
            StringBuilder result = new StringBuilder(bytes.length * 2);
            // Each byte becomes two lowercase hex digits, high half first: for 0xA3, v = 163, 163
            // >>> 4 = 10 gives 'a' and 163 & 0xf = 3 gives '3'.
            for (byte b : bytes) {
                int v = b & 0xff;
                result.append(HEX_CHARS[v >>> 4]);
                result.append(HEX_CHARS[v & 0xf]);
            }

            return result.toString();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Any failure to open or read the file yields an empty string, which never matches a
        // non-empty expected md5.
        return "";
    }

    private void installApk(String filename) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed because the activity is started from a service, not from an activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        String filePath = getFilePath(filename);
        i.setDataAndType(Uri.fromFile(new File(filePath)), MIMETYPE);
        startActivity(i);
    }

    private void installTask(Long downloadId) {
        String filename = mDownloadMap.get(downloadId);
        // An md5 of null or "" means no check was asked for, so the file is installed as it is;
        // otherwise a file whose digest does not match is deleted and not installed. The
        // comparison ignores case, so an uppercase hex digest also matches.
        String md5 = mMd5Map.remove(downloadId);
        if (md5 == null || "".equals(md5)) {
            installApk(filename);
        } else {
            File f = new File(getFilePath(filename));
            String md5_file = getFileMd5(f);
            if (md5_file.equalsIgnoreCase(md5)) {
                installApk(filename);
            } else {
                logDebug("file %s md5 %s does not match %s", filename, md5_file, md5);
                f.delete();
            }
        }
        // Runs on every outcome, so the download leaves both maps and may let the service stop.
        dropTask(downloadId);
    }

    // forgets a download, and stops the service once none is left
    private void dropTask(Long downloadId) {
        mMd5Map.remove(downloadId);
        mDownloadMap.remove(downloadId);
        if (mDownloadMap.size() < 1) {
            stopSelf();
        }
    }

    @SuppressLint("NewApi")
    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId) {
        logDebug("onStartCommand");
        if (intent == null) {
            // a sticky restart after the process died: the downloads it tracked died with it
            stopSelf();
            return START_NOT_STICKY;
        }
        final String filename = intent.getExtras().getString("filename");
        String desc = intent.getExtras().getString("description");
        final String url = intent.getExtras().getString("url");
        // A missing md5 defaults to an empty string, which later skips the digest check.
        final String md5 = intent.getExtras().getString("md5", "");

        logDebug("receiver download task: filename %s desc %s url %s md5 %s", filename, desc, url, md5);

        File f = new File(getFilePath(filename));
        // A file left from an earlier run is reused only if an md5 was given and matches; in every
        // other case it is deleted so the new download can take its name.
        if (f.exists()) {
            if (!"".equalsIgnoreCase(md5)) {
                String md5_file = getFileMd5(f);
                logDebug("file %s path %s exists md5 %s", filename, f.getAbsolutePath(), md5_file);
                if (md5_file.equalsIgnoreCase(md5)) {
                    installApk(filename);
                    return START_STICKY;
                }
            }
            f.delete();
        } else {
            logDebug("file %s path %s not exists", filename, f.getAbsolutePath());
        }

        // The receiver is created and registered for the first download only, and onDestroy
        // unregisters it.
        if (mReceiver == null) {
            mReceiver = new BroadcastReceiver() {
                @Override
                public synchronized void onReceive(Context context, Intent intent) {
                    // Ids not tracked in the download map, including ones already dropped, are
                    // ignored.
                    Long downloadId = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    if (!mDownloadMap.containsKey(downloadId)) {
                        logDebug("downloadid %d not in map", downloadId);
                        return;
                    }

                    Query query = new Query().setFilterById(downloadId);
                    Cursor c = dm.query(query);

                    if (c != null && c.moveToFirst()) {
                        int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            installTask(downloadId);
                        } else {
                            int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                            Log.d(TAG, "Download not correct, status [" + status + "] reason ["
                                    + reason + "]");
                            // a download that did not succeed is dropped, not installed
                            dropTask(downloadId);
                        }
                    }
                    if (c != null)
                        c.close();
                }
            };
            registerReceiver(mReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
            logDebug("receiver registed");
        }

        // The id goes into the maps after enqueue; the receiver acts on a completion only when it
        // finds this entry.
        Long downloadId = startDownload(filename, desc, url);
        mDownloadMap.put(downloadId, filename);
        mMd5Map.put(downloadId, md5);

        // START_STICKY asks the system to restart the service if it is killed; such a restart
        // arrives with a null intent, which the check at the top handles.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        logDebug("service onBind");
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        logDebug("service onDestroy");
        // the receiver is registered by the first download, so a service that started none has none
        if (mReceiver != null)
            unregisterReceiver(mReceiver);
    }

    /**
     * Puts "[GMTEST]" in front of every format string before it is passed to String.format.
     */
    private void logDebug(String format, Object... objs) {
        Log.d(TAG, String.format("[GMTEST]" + format, objs));
    }
}
