package org.cocos2dx.lua;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.lib.CommonUtils;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.common.AvatarHelper;
import org.cocos2dx.lib.common.UploadHelper;

import downloader.gamehall.badam.Downloader;

/**
 * The game screen: sets every helper going with this activity and forwards its life cycle and
 * activity results to them.
 */
public class AppActivity extends Cocos2dxActivity {
    // Each helper's request codes start at its BASE_REQUEST_CODE and stay within this width.
    private static final int REQUEST_CODE_RANGE = 0x100;

    private static String sLaunchExtra;

    /** The "_gh_extra" of the intent that opened the game, e.g. from AlarmReceiver's notification. */
    public static String getLaunchExtra() {
        return sLaunchExtra;
    }

    /**
     * Lua: downloads url with a notification (see Downloader.download); the finished file's path
     * goes to the Lua function named by the property JSON's callback_tag.
     */
    public static void download(final String taskId, final String md5, final String fileName,
                                final String url, final String property) {
        final Activity activity = (Activity) getContext();
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Downloader.getInstance(activity).download(taskId, md5, fileName, url, property);
            }
        });
    }

    /**
     * Lua: in seconds, AlarmReceiver shows notification reqcode, whose tap opens the game with
     * extra as "_gh_extra". A second call with the same reqcode replaces the first.
     */
    public static void scheduleNotify(int reqcode, int seconds, String title, String content, String extra) {
        Context context = getContext();
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(String.format("%s.alarm.notify", context.getPackageName()));
        intent.putExtra("_gh_notify_title", title);
        intent.putExtra("_gh_notify_content", content);
        intent.putExtra("_gh_notify_extra", extra);
        intent.putExtra("_gh_notify_reqcode", reqcode);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, reqcode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + seconds * 1000L, pendingIntent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sLaunchExtra = getIntent().getStringExtra("_gh_extra");

        CommonUtils.util_set_cur_game_Activity(this);
        SpecialInterfaces.init(this);
        UploadHelper.init(this);
        AvatarHelper.init(this);
        ShareManager.init(this);
        Downloader.getInstance(this).onCreate();
        SpecialInterfaces.activityOnCreate();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        sLaunchExtra = intent.getStringExtra("_gh_extra");
    }

    @Override
    protected void onResume() {
        super.onResume();
        SpecialInterfaces.activityOnResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        SpecialInterfaces.activityOnPause();
    }

    @Override
    protected void onDestroy() {
        SpecialInterfaces.activityOnDestroy();
        Downloader.getInstance(this).onDestroy();
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (isInRange(requestCode, UploadHelper.BASE_REQUEST_CODE)) {
            UploadHelper.onActivityResult(requestCode, resultCode, data);
        } else if (isInRange(requestCode, AvatarHelper.BASE_REQUEST_CODE)) {
            AvatarHelper.onActivityResult(requestCode, resultCode, data);
        } else if (SpecialInterfaces.activityOnResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private static boolean isInRange(int requestCode, int baseRequestCode) {
        return requestCode >= baseRequestCode && requestCode < baseRequestCode + REQUEST_CODE_RANGE;
    }
}
