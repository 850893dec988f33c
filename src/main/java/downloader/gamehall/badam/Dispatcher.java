/*
 * Routes download callbacks and notification button broadcasts to the per-task listener registered
 * under the task id. The download manager is given this single instance as its UIListener, and
 * each callback looks up config.getTaskId() in the map and forwards the call unchanged. The same
 * instance is registered as a BroadcastReceiver, so a notification button click arrives in
 * onReceive with the task id as an extra and becomes a call on that task's Role.
 */
package downloader.gamehall.badam;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.lorrelix.badam.download.download.TaskConfig;
import com.lorrelix.badam.download.ui.UIListener;

import java.util.HashMap;

public class Dispatcher extends BroadcastReceiver implements UIListener {

    /**
     * Created by the first getInstance call; every later caller gets the same object, which is how
     * Downloader's receiver registration and the manager's listener see one shared map.
     */
    private static Dispatcher dispatcher = null;

    /**
     * Keyed by task id; putting a second listener under an existing id replaces the first, so only
     * the latest Role for a task receives callbacks.
     */
    private HashMap<String, UIListener> listeners = new HashMap<>();

    private Dispatcher() {
    }

    public static Dispatcher getInstance() {
        if (dispatcher == null) {
            dispatcher = new Dispatcher();
        }
        return dispatcher;
    }

    public void addListener(String roleId, UIListener listener) {
        listeners.put(roleId, listener);
    }

    public void removeListener(String roleId) {
        listeners.remove(roleId);
    }

    public UIListener getListener(String roleId) {
        return listeners.get(roleId);
    }

    @Override
    public void onRespDownload(TaskConfig config, int status) {
        // Every callback below uses this lookup-and-forward pattern; a callback for a task with no
        // registered listener is ignored.
        UIListener listener = getListener(config.getTaskId());
        if (listener != null) {
            listener.onRespDownload(config, status);
        }
    }

    @Override
    public void onRespCancel(TaskConfig config, boolean success) {
        UIListener listener = getListener(config.getTaskId());
        if (listener != null) {
            listener.onRespCancel(config, success);
        }
    }

    @Override
    public void onRespRemove(TaskConfig config, boolean success) {
        UIListener listener = getListener(config.getTaskId());
        if (listener != null) {
            listener.onRespRemove(config, success);
        }
    }

    @Override
    public void failed(TaskConfig config, int status, Exception e) {
        UIListener listener = getListener(config.getTaskId());
        if (listener != null) {
            listener.failed(config, status, e);
        }
    }

    @Override
    public void started(TaskConfig config, long soFar) {
        UIListener listener = getListener(config.getTaskId());
        if (listener != null) {
            listener.started(config, soFar);
        }
    }

    @Override
    public void connected(TaskConfig config, long total) {
        UIListener listener = getListener(config.getTaskId());
        if (listener != null) {
            listener.connected(config, total);
        }
    }

    @Override
    public void finished(TaskConfig config, String fileName) {
        UIListener listener = getListener(config.getTaskId());
        if (listener != null) {
            listener.finished(config, fileName);
        }
    }

    @Override
    public void retry(TaskConfig config, Exception e, int retry) {
        UIListener listener = getListener(config.getTaskId());
        if (listener != null) {
            listener.retry(config, e, retry);
        }
    }

    @Override
    public void warn(TaskConfig config, Exception e) {
        UIListener listener = getListener(config.getTaskId());
        if (listener != null) {
            listener.warn(config, e);
        }
    }

    @Override
    public void downloading(TaskConfig config, long current, long total) {
        UIListener listener = getListener(config.getTaskId());
        if (listener != null) {
            listener.downloading(config, current, total);
        }
    }

    @Override
    public void onReceive(Context ctx, Intent intent) {
        if (intent == null) {
            return;
        }
        String taskId = intent.getStringExtra(Keys.NOTIFICATION_TASK_KEY);
        if (TextUtils.isEmpty(taskId)) {
            return;
        }
        UIListener listener = getListener(taskId);
        if (listener == null) {
            // A click for a task with no registered Role only removes that task's notification,
            // which is tagged by task id with the fixed id from Keys.
            Role.hideUi(ctx, taskId);
            return;
        }

        // The action is compared case-insensitively, and the listener is cast to Role to reach the
        // click methods; an action matching none of the three does nothing.
        if (Keys.NOTIFINATION_PAUSE_ACTION.equalsIgnoreCase(intent.getAction())) {
            ((Role) listener).onNotificationPauseClick();
        } else if (Keys.NOTIFINATION_CANCEL_ACTION.equalsIgnoreCase(intent.getAction())) {
            ((Role) listener).onNotificationCancelClick();
        } else if (Keys.NOTIFINATION_MAIN_ACTION.equalsIgnoreCase(intent.getAction())) {
            ((Role) listener).onNotificationMainClick();
        }
    }
}
