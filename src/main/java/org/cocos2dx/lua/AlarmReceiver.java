/*
 * Turns an alarm broadcast into a status-bar notification that opens AppActivity when tapped.
 * onReceive accepts only the "<package>.alarm.notify" action and hands the intent to
 * handleAlarmNotify, which copies the title, content, request code and a launch extra from the
 * broadcast's extras into the notification.
 */
package org.cocos2dx.lua;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import org.cocos2dx.lib.common.ResProxy;

public class AlarmReceiver extends BroadcastReceiver {
    public static final String TAG = AlarmReceiver.class.getSimpleName();

    static String sPackageName;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d(TAG, String.format("recv %s", action));
        // The package name is read from the first broadcast and then kept in a static field.
        if (TextUtils.isEmpty(sPackageName)) {
            sPackageName = context.getApplicationInfo().packageName;
        }
        if (String.format("%s.alarm.notify", sPackageName).equals(action)) {
            handleAlarmNotify(context, intent);
        }
    }

    private void handleAlarmNotify(Context context, Intent intent) {
        NotificationManager nmgr = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent launchIntent = new Intent(context, AppActivity.class);
        // The alarm's extra reaches the activity under a different key, "_gh_extra", which the
        // activity reads at launch.
        String extra = intent.getStringExtra("_gh_notify_extra");
        launchIntent.putExtra("_gh_extra", extra);
        Log.d(TAG, String.format("handleAlarmNotify launchExtra \"%s\"", extra));

        String title = intent.getStringExtra("_gh_notify_title");
        String content = intent.getStringExtra("_gh_notify_content");
        // reqcode is both the PendingIntent request code and the notification id, so a second
        // alarm with the same code replaces the shown notification, and FLAG_UPDATE_CURRENT makes
        // its launch intent carry the newer extra; a missing code counts as 0.
        int reqcode = intent.getIntExtra("_gh_notify_reqcode", 0);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, reqcode, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Notification notification = new NotificationCompat.Builder(context)
            .setSmallIcon(ResProxy.getInt(context, "drawable", "icon"))
            .setContentTitle(title)
            .setContentText(content)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .build();

        nmgr.notify(reqcode, notification);
    }
}
