/*
 * Tracks one download task and shows it as a custom notification. Download manager callbacks and
 * notification button clicks arrive here through Dispatcher, and each one updates the Status and
 * progress in Info. updateMyself then handles the Lua report and auto-open, and redraws or cancels
 * the notification. Labels, flags, icon name and the Lua callback tag come from the JSON property
 * text passed to setMesageObject, which has to be set before any callback runs. Pause, resume and
 * cancel go back through Downloader to the manager.
 */
package downloader.gamehall.badam;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.lorrelix.badam.download.download.TaskConfig;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Role implements Listener {
    private Info info;
    private Activity activity;
    /**
     * Static, so every Role shares one manager, reassigned by each constructor.
     */
    private static NotificationManager notificationManager;
    private JSONObject messageObject = null;
    /**
     * Lets the notice text appear as ticker only on the first notification this Role posts.
     */
    private boolean isTickerALreadyShown = false ;

    public Role(Info info, Activity act) {
        this.info = info;
        activity = act;
        notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public Info getInfo() {
        return this.info;
    }

    public void setMesageObject(String str) {
        try {
            // Text that is not a JSON object yields an empty object, so every lookup falls back to
            // its default.
            messageObject = new JSONObject(str);
        } catch (JSONException e) {
            messageObject = new JSONObject();
        }
    }

    private String getMessageProp(String key, String defaultValue) {
        if (messageObject.has(key)) {
            String value = "";
            try {
                value = messageObject.getString(key);
            } catch (Exception e) {
                return defaultValue;
            }
            return value ;
        }
        return defaultValue;
    }

    /**
     * Accepts only the text true or false, in any case; any other value, a missing key or a read
     * error gives defaultValue.
     */
    private boolean getMessageProp(String key, boolean defaultValue) {
        if (messageObject.has(key)) {
            try {
                if ("true".equalsIgnoreCase(messageObject.getString(key)) ) {
                    return true ;
                } else if ("false".equalsIgnoreCase(messageObject.getString(key)) ) {
                    return false ;
                } else {
                    return defaultValue ;
                }
            } catch (Exception e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    @Override
    public void onRespDownload(TaskConfig config, int status) {
        // A task the user cancelled keeps that status. Any other task becomes pending at 0%, and
        // the start_tip text, if present, is shown as a toast.
        if (info.getStatus() != Status.cancelledByUser) {
            info.setStatus(Status.pending);
            info.setProgress(0);
            String notice = getMessageProp(Keys.JSON_STR_TIP_KEY,"");
            if (info.getStatus() == Status.pending && !TextUtils.isEmpty(notice)) {
                saySomething(notice);
            }
        }
        updateMyself();
    }

    @Override
    public void onRespCancel(TaskConfig config, boolean success) {
        updateMyself();
    }

    @Override
    public void onRespRemove(TaskConfig config, boolean success) {
        updateMyself();
    }

    @Override
    public void failed(TaskConfig config, int status, Exception e) {
        // Cancelled or paused tasks keep their status, so a failure callback does not override a
        // status the user chose.
        if (info.getStatus() != Status.cancelledByUser && info.getStatus() != Status.paused) {
            info.setStatus(Status.failed);
            info.setProgress(0);
        }
        updateMyself();
    }

    @Override
    public void started(TaskConfig config, long soFar) {
        updateMyself();
    }

    @Override
    public void connected(TaskConfig config, long total) {
        updateMyself();
    }

    @Override
    public void finished(TaskConfig config, String fileName) {
        if (info.getStatus() != Status.cancelledByUser) {
            info.setStatus(Status.finished);
            info.setProgress(100);
        }

        // The MD5 check runs even for a task the user cancelled. When Utils.checkFileByMd5 returns
        // false, the file is deleted and the status becomes failed_md5, whatever was set above.
        String download = info.getConfig().getFilePath() + File.separator + info.getConfig().getFileName();
        if (!Utils.checkFileByMd5(info.getMd5(),download)) {
            File downloadfile = new File(download);
            downloadfile.delete();
            info.setStatus(Status.failed_md5);
        }
        updateMyself();
    }

    @Override
    public void retry(TaskConfig config, Exception e, int retry) {
        updateMyself();
    }

    @Override
    public void warn(TaskConfig config, Exception e) {
        updateMyself();
    }

    @Override
    public void downloading(TaskConfig config, long current, long total) {
        int previousProgress = info.getProgress();
        if (info.getStatus() != Status.cancelledByUser && info.getStatus() != Status.paused) {
            info.setStatus(Status.downloading);
            // Rounded percentage: current 512 of total 1024 gives 50.0 + 0.5 = 50.5, truncated to
            // 50; 999 of 1000 gives 100.4, truncated to 100.
            info.setProgress((int)(current * 100d / total + 0.5));
        }
        // Redraws only when the whole percentage changes, so callbacks that land within the same
        // percent post no new notification.
        if (previousProgress != info.getProgress()) {
            updateMyself();
        }
    }

    @Override
    public void onNotificationMainClick() {
        String filePath = info.getConfig().getFilePath() + File.separator + info.getConfig().getFileName();
        // A finished or already opened task's file is verified again before opening, and a
        // mismatch deletes it and marks failed_md5. In any other status this click only redraws
        // the notification.
        if (info.getStatus() == Status.finished || info.getStatus() == Status.opened) {
            if (Utils.checkFileByMd5(info.getMd5(),filePath)) {
                Utils.viewFileByPath(activity, filePath);
                info.setStatus(Status.opened);
            } else {
                File downloadfile = new File(filePath);
                downloadfile.delete();
                info.setStatus(Status.failed_md5);
            }
        }
        else if (info.getStatus() == Status.downloading || info.getStatus() == Status.pending) {
        }
        else if (info.getStatus() == Status.cancelledByUser) {
        }
        updateMyself();
    }

    @Override
    public void onNotificationCancelClick() {
        // Both branches mark the task cancelledByUser, but only an unfinished task is also
        // cancelled in the manager and has its partial file deleted. The cancelled status then
        // removes the notification in updateUi.
        if (info.getStatus() == Status.finished || info.getStatus() == Status.opened) {
            info.setStatus(Status.cancelledByUser);
        } else {
            info.setStatus(Status.cancelledByUser);
            Downloader.getInstance(activity).cancelDownload(this);
            File downloadfile = new File(info.getConfig().getFilePath() + File.separator + info.getConfig().getFileName());
            downloadfile.delete();
        }
        updateMyself();
    }

    @Override
    public void onNotificationPauseClick() {
        // The pause button doubles as open, pause and resume. Finished or opened opens the file
        // after an MD5 check, downloading cancels the transfer and becomes paused, cancelledByUser
        // does nothing, and any other status restarts the download.
        String filePath = info.getConfig().getFilePath() + File.separator + info.getConfig().getFileName();
        if (info.getStatus() == Status.finished || info.getStatus() == Status.opened) {
            if (Utils.checkFileByMd5(info.getMd5(),filePath)) {
                Utils.viewFileByPath(activity, filePath);
                info.setStatus(Status.opened);
            } else {
                File downloadfile = new File(filePath);
                downloadfile.delete();
                info.setStatus(Status.failed_md5);
            }
        } else if (info.getStatus() == Status.downloading) {
            if (Downloader.getInstance(activity).cancelDownload(this)) {
                info.setStatus(Status.paused);
            } else {
                File downloadfile = new File(filePath);
                downloadfile.delete();
                info.setStatus(Status.failed);
            }
        } else if (info.getStatus() == Status.cancelledByUser) {
        } else {
            if (Downloader.getInstance(activity).startDownload(this)) {
                // After a restart the status stays unknown until a later callback such as
                // onRespDownload or downloading changes it.
                info.setStatus(Status.unknown);
            } else {
                File downloadfile = new File(filePath);
                downloadfile.delete();
                info.setStatus(Status.failed);
            }
        }
        updateMyself();
    }

    private void updateMyself() {
        // notifyStatus runs before auto-open, so a finished task reports its path to Lua only when
        // auto_open is off. With auto_open on, the file is opened, the status becomes opened and
        // updateUi then removes the notification.
        notifyStatus();
        if (info.getStatus() == Status.finished &&
                getMessageProp(Keys.JSON_IS_AUTO_OPEN_KEY,false)) {
            String file = info.getConfig().getFilePath() + File.separator + info.getConfig().getFileName();
            Utils.viewFileByPath(activity, file);
            info.setStatus(Status.opened);
        }
        updateUi();
    }

    private void saySomething(String message) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    private void updateUi() {
        Status st = info.getStatus();

        // The notification is removed when should_show_notification is false or the task is
        // cancelled or opened; otherwise it is rebuilt from scratch on each call.
        if (!getMessageProp(Keys.JSON_SHOULD_SHOW_NOTIFICATION, true) || st == Status.cancelledByUser || st == Status.opened) {
            notificationManager.cancel(info.getConfig().getTaskId(), Keys.NOTIFICATION_DEFAULT_ID);
        } else {
            // The label defaults to the enum name and is replaced by the matching property text
            // when that is present, with the percentage appended: downloading at 42% shows the
            // str_downloading text followed by (42%).
            String str = st.toString();
            if (st == Status.unknown) {
                str = getMessageProp(Keys.JSON_STR_UNKNOWN_KEY,str);
            } else if (st == Status.pending) {
                str = getMessageProp(Keys.JSON_STR_PENDING_KEY,str);
            } else if (st == Status.downloading) {
                str = getMessageProp(Keys.JSON_STR_DOWNLOADING_KEY,str);
            } else if (st == Status.paused) {
                str = getMessageProp(Keys.JSON_STR_PAUSE_KEY,str);
            } else if (st == Status.failed) {
                str = getMessageProp(Keys.JSON_STR_ERROR_KEY,str);
            } else if (st == Status.failed_md5) {
                str = getMessageProp(Keys.JSON_STR_MD5_ERR_KEY,str);
            } else if (st == Status.finished || st == Status.opened) {
                str = getMessageProp(Keys.JSON_STR_FINISHED_KEY,str);
            } else if (st == Status.cancelledByUser) {
                str = getMessageProp(Keys.JSON_STR_USER_CANCELLED_KEY,str);
            }
            str = str + " (" + info.getProgress()+ "%)" ;

            Notification notification = new Notification();
            notification.priority = Notification.PRIORITY_MAX ;
            // The layout, the views named title, status, progress, pause, icon, cancel and main,
            // and the drawables are all looked up by name through Utils.getResource. Without a
            // str_title property the title shows the download URL.
            RemoteViews contentView = new RemoteViews( activity.getPackageName(), Utils.getResource(activity, "downloader_notification", "layout"));
            contentView.setTextViewText(Utils.getResource(activity, "title", "id"), getMessageProp(Keys.JSON_STR_TITLE_KEY, info.getConfig().getDownloadUrl()));
            contentView.setTextViewText(Utils.getResource(activity, "status", "id"), str);
            contentView.setProgressBar(Utils.getResource(activity, "progress", "id"), 100, info.getProgress(), false);
            // The pause button shows the stop drawable only while downloading and the start
            // drawable otherwise, matching what a click on it will do.
            String drawable = "downloader_start" ;
            if (info.getStatus() == Status.downloading ) {
                drawable = "downloader_stop";
            }
            Bitmap src = BitmapFactory.decodeResource(activity.getResources(), Utils.getResource(activity, drawable,"drawable"));
            contentView.setImageViewBitmap(Utils.getResource(activity,"pause","id"),src);

            notification.contentView = contentView;
            String notice = getMessageProp(Keys.JSON_STR_NOTICE_KEY,"");
            if (!TextUtils.isEmpty(notice) && !isTickerALreadyShown ) {
                notification.tickerText = notice;
                isTickerALreadyShown = true ;
            }

            // An icon name that resolves to 0 falls back to downloader_icon.
            int iconResource = Utils.getResource(activity,getMessageProp(Keys.JSON_NOTIFICATION_ICON_NAME,"downloader_icon"),"drawable");
            if( iconResource == 0 ){
                iconResource = Utils.getResource(activity,"downloader_icon","drawable");
            }

            notification.icon = iconResource;
            notification.largeIcon= BitmapFactory.decodeResource(activity.getResources(),iconResource);
            contentView.setImageViewResource(Utils.getResource(activity,"icon","id"),iconResource);

            Intent intent = new Intent(Keys.NOTIFINATION_CANCEL_ACTION);
            intent.setPackage(activity.getPackageName());
            intent.putExtra(Keys.NOTIFICATION_TASK_KEY, info.getConfig().getTaskId());
            // A request code taken from the task id keeps each task's PendingIntents apart; the
            // three actions keep the buttons apart.
            int requestCode = info.getConfig().getTaskId().hashCode();
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the same
            // action and request code, so each redraw keeps the buttons pointing at this task.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(activity, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            contentView.setOnClickPendingIntent(Utils.getResource(activity, "cancel", "id"), pendingIntent);

            intent = new Intent(Keys.NOTIFINATION_PAUSE_ACTION);
            intent.setPackage(activity.getPackageName());
            intent.putExtra(Keys.NOTIFICATION_TASK_KEY, info.getConfig().getTaskId());
            pendingIntent = PendingIntent.getBroadcast(activity, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            contentView.setOnClickPendingIntent(Utils.getResource(activity, "pause", "id"), pendingIntent);

            intent = new Intent(Keys.NOTIFINATION_MAIN_ACTION);
            intent.setPackage(activity.getPackageName());
            intent.putExtra(Keys.NOTIFICATION_TASK_KEY, info.getConfig().getTaskId());
            pendingIntent = PendingIntent.getBroadcast(activity, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            contentView.setOnClickPendingIntent(Utils.getResource(activity, "main", "id"), pendingIntent);
            // The icon and the main area share the main-action intent, so tapping either one runs
            // onNotificationMainClick.
            contentView.setOnClickPendingIntent(Utils.getResource(activity, "icon", "id"), pendingIntent);

            // Finished, failed and failed_md5 notifications are posted without the ongoing flag,
            // so the user can dismiss them; every other status stays ongoing.
            if( info.getStatus() == Status.finished || info.getStatus() == Status.failed || info.getStatus() == Status.failed_md5 ){
                notification.flags = Notification.FLAG_AUTO_CANCEL;
            }else{
                notification.flags = Notification.FLAG_ONGOING_EVENT;
            }
            // Posting with the same task-id tag and fixed id replaces this task's previous
            // notification instead of adding another.
            notificationManager.notify(info.getConfig().getTaskId(), Keys.NOTIFICATION_DEFAULT_ID, notification);
        }
    }

    /**
     * Static so that Dispatcher can remove a task's notification when no Role is registered for
     * it.
     */
    public static void hideUi(Context ctx,String taskId) {
        NotificationManager mgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mgr != null) {
            mgr.cancel(taskId, Keys.NOTIFICATION_DEFAULT_ID);
        }
    }

    public void notifyStatus() {
        // Sends the Lua message only for a finished task without auto_open. The callback tag
        // defaults to an empty string, and the parameter is the full file path.
        if (info.getStatus() == Status.finished &&
                !getMessageProp(Keys.JSON_IS_AUTO_OPEN_KEY,false)) {
            String callBackTag = getMessageProp(Keys.JSON_CALLBACK_TAG_KEY,"");
            String filePath = info.getConfig().getFilePath() + File.separator + info.getConfig().getFileName();
            Downloader.getInstance(activity).notifyStatus(callBackTag,filePath);
        }
    }
}
