/*
 * Wraps the download manager for one Activity. getInstance builds a manager bound to the shared
 * Dispatcher, onCreate registers that dispatcher for the notification button actions, and download
 * creates a Role per task, registers it and starts the transfer. Role calls back into
 * startDownload and cancelDownload for resume, pause and cancel, and notifyStatus passes a
 * finished file path to the Lua side. onDestroy undoes the registration made in onCreate.
 */
package downloader.gamehall.badam;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;

import com.lorrelix.badam.download.share.ForegroundServiceConfig;
import com.lorrelix.badam.download.ui.DownloadFactory;
import com.lorrelix.badam.download.ui.DownloadManager;

import org.cocos2dx.lib.common.CommonInterfaces;

public class Downloader {
    private Activity activity;
    private static Downloader instance;
    private Dispatcher dispatcher ;
    private DownloadManager downloadManager;

    private Downloader(Activity act) {
        activity = act;
        downloadManager = DownloadManager.getManager(activity.getApplicationContext());
        dispatcher  = Dispatcher.getInstance() ;
        // The manager gets the Dispatcher as its UIListener, so every task callback passes through
        // the dispatcher's task-id map; no foreground-service configuration is supplied.
        downloadManager.init(new DownloadFactory() {

            @Override
            public ForegroundServiceConfig getForegroundConfig() {
                return null;
            }
        }, dispatcher);
    }

    public static Downloader getInstance(Activity act) {
        // A call with a different Activity replaces the instance, and the new one builds and
        // initializes a manager for that Activity.
        if (instance == null || instance.activity != act) {
            instance = new Downloader(act);
        }
        return instance;
    }

    public void onCreate() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Keys.NOTIFINATION_MAIN_ACTION);
        filter.addAction(Keys.NOTIFINATION_PAUSE_ACTION);
        filter.addAction(Keys.NOTIFINATION_CANCEL_ACTION);
        try {
            // From API 33 registerReceiver takes an export flag; RECEIVER_NOT_EXPORTED accepts
            // only broadcasts from this app, which matches the package Role sets on its button
            // intents.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.getApplicationContext().registerReceiver(dispatcher, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                activity.getApplicationContext().registerReceiver(dispatcher, filter);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        downloadManager.onCreate(activity);
    }

    public void onDestroy() {
        try {
            activity.getApplicationContext().unregisterReceiver(dispatcher);
        } catch (Exception e) {
            e.printStackTrace();
        }
        downloadManager.onDestroy(activity);
    }

    /**
     * property is the JSON text that Role reads for labels, flags and the Lua callback tag. The
     * task id is used as both id and title. Content length is passed as 0 and the retry count
     * is 2.
     */
    public void download(String taskId,String md5,String fileName,String url,String property) {
        // The target directory comes from Utils.getDownloadDir for fileName. The Role is
        // registered before the download starts, so that no early callback is dropped.
        String folder = Utils.getDownloadDir(fileName);
        Long fileSize = 0L ;
        String appPackage = activity.getPackageName();
        Role role = new Role(new Info(taskId,taskId, folder,url,md5,fileSize,appPackage,2),activity);
        role.setMesageObject(property);
        dispatcher.addListener(role.getInfo().getId(), role);
        // If the manager throws, the Role is marked failed and notifyStatus runs directly; because
        // that method reports only finished tasks, no Lua message results.
        if(!startDownload(role)){
            role.getInfo().setStatus(Status.failed);
            role.notifyStatus();
        }
    }

    boolean startDownload(Role role){
        try {
            downloadManager.download(role.getInfo().getConfig());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    boolean cancelDownload(Role role){
        try {
            downloadManager.cancel(role.getInfo().getConfig());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    static void notifyStatus(String callbackTag, String param){
        CommonInterfaces.sendMessageToLua( callbackTag, 1, "",param);
    }
}
