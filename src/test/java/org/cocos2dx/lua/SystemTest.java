/*
 * Covers the system-facing parts of the app under Robolectric shadows: the channel chosen from
 * manifest metadata, notification alarms, install-referrer forwarding, DownloadService with its
 * md5 check and progress threads, the store-page fallbacks, analytics calls, permission requests,
 * public-static method probes and the toast layout. All tests share the RuntimeEnvironment
 * application and idle the main looper so that posted work and broadcasts finish before asserting.
 * The download tests drive the shadow DownloadManager by hand: they write the file, set a
 * request's status and broadcast ACTION_DOWNLOAD_COMPLETE with that request's id.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashSet;
import java.util.Set;

import org.cocos2dx.lib.common.AvatarHelper;
import org.cocos2dx.lib.common.UploadHelper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SystemTest {
    /**
     * The application that tests re-run onCreate on and send broadcasts through.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void channelIsTheSecondOneAtItsProbabilityElseTheFirst() throws Exception {
        // The shadow package manager's mutable package info lets the test edit the metaData that
        // onCreate reads; calling onCreate again repeats the channel choice.
        Bundle metaData = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        // At 100 the second channel is picked once one exists; with no UMENG_CHANNEL2 yet, the
        // channel stays the first one.
        metaData.putInt("PROBABILITYOF2", 100);
        app.onCreate();
        assertEquals("REPLACE_WITH_CHANNEL", GameApplication.channel);

        metaData.putString("UMENG_CHANNEL2", "second");
        app.onCreate();
        assertEquals("second", GameApplication.channel);
    }

    @Test
    public void scheduledAlarmPostsANotificationThatOpensTheGameWithItsExtra() throws Exception {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        Robolectric.buildActivity(AppActivity.class).setup();
        long now = System.currentTimeMillis();
        // Both calls use request code 7. The second replaces the first, so one alarm remains and
        // the notification carries the second call's title and extra.
        AppActivity.scheduleNotify(7, 60, "Later", "Replaced", "none");
        AppActivity.scheduleNotify(7, 60, "Come back", "Your reward waits", "reward=1");
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The delay 60 is in seconds: the trigger is about now + 60000 ms, with 5000 ms allowed
        // for a slow run.
        assertTrue(Math.abs(alarm.triggerAtTime - now - 60000) < 5000);
        // Sending the alarm's PendingIntent delivers it to the receiver, which posts notification
        // 7.
        alarm.operation.send();
        idle();

        Notification notification = shadowOf(manager).getNotification(7);
        assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AppActivity.class.getName(), open.getComponent().getClassName());
        // Launching the activity with the notification's intent makes "reward=1" readable through
        // getLaunchExtra.
        Robolectric.buildActivity(AppActivity.class, open).setup();
        assertEquals("reward=1", AppActivity.getLaunchExtra());

        // A broadcast with another action and request code 8 posts nothing, so the manager still
        // holds only one notification.
        new AlarmReceiver().onReceive(app, new Intent("com.dorbetia.gamehallme.other").putExtra("_gh_notify_reqcode", 8));
        assertEquals(1, shadowOf(manager).size());
    }

    @Test
    public void referrerReachesCampaignTracking() {
        // The referrer broadcast is limited to this package; the value forwarded to campaign
        // tracking lands in its preferences under "referrer".
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName())
                .putExtra("referrer", "utm_source=hall"));
        idle();
        assertEquals("utm_source=hall", app.getSharedPreferences(CampaignTrackingReceiver.PREFS_NAME, 0).getString("referrer", null));
    }

    private File apk(String name, String content) throws Exception {
        // Files go into the download folder of the shadow external storage, the same path the
        // installer intent points at in the tests below.
        File file = new File(Environment.getExternalStorageDirectory(), "download/" + name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
        return file;
    }

    private ServiceController<DownloadService> startService(String name, String md5) {
        Intent intent = new Intent(app, DownloadService.class).putExtra("filename", name)
                .putExtra("description", "update").putExtra("url", "http://localhost/" + name).putExtra("md5", md5);
        // create followed by startCommand with flags 0 and start id 1 acts as a single
        // startService carrying the filename, description, url and md5 extras.
        return Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
    }

    /** The system download manager finishes the download with this content. */
    private void complete(DownloadService service, String name, String content) throws Exception {
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The shadow DownloadManager's ids are taken as request count minus one, so the latest
        // enqueued download is the one completed.
        int id = shadowOf(dm).getRequestCount() - 1;
        apk(name, content);
        // The status is set before the broadcast so the service's status query finds the download
        // successful.
        shadowOf(shadowOf(dm).getRequest(id)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, (long) id));
        idle();
    }

    @Test
    public void downloadServiceInstallsAMatchingApkAndDeletesAMismatch() throws Exception {
        // The md5 matches the content written for good.apk but not "tampered".
        String md5 = "5d41402abc4b2a76b9719d911017c592"; // "hello"
        DownloadService service = startService("good.apk", md5).get();
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        assertEquals("http://localhost/good.apk", shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());

        complete(service, "good.apk", "hello");
        Intent installer = shadowOf(app).getNextStartedActivity();
        // A matching checksum starts the installer with the package-archive MIME type on the
        // downloaded file.
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue(installer.getData().getPath().endsWith("/download/good.apk"));

        service = startService("bad.apk", md5).get();
        complete(service, "bad.apk", "tampered");
        // A mismatch starts no installer and deletes the file.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(new File(Environment.getExternalStorageDirectory(), "download/bad.apk").exists());
    }

    /** The service's progress threads that are alive now. */
    private static Set<Thread> pollers() {
        Set<Thread> threads = new HashSet<>(Thread.getAllStackTraces().keySet());
        // Keeps only threads whose class is nested in DownloadService (name prefix with "$");
        // every other thread is dropped.
        threads.removeIf(t -> !t.getClass().getName().startsWith(DownloadService.class.getName() + "$"));
        return threads;
    }

    private static Thread newPoller(Set<Thread> before) {
        Set<Thread> started = pollers();
        started.removeAll(before);
        // Expects exactly one thread newer than before; iterator().next() throws if none was
        // started.
        return started.iterator().next();
    }

    @Test
    public void downloadServiceDropsAFailedOrRemovedDownloadAndStopsPolling() throws Exception {
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        Set<Thread> before = pollers();
        // The md5 is empty; this test only follows the download's lifecycle, not a checksum.
        DownloadService service = startService("lost.apk", "").get();
        Thread poller = newPoller(before);
        long lost = shadowOf(dm).getRequestCount() - 1;
        Thread.sleep(300);
        // While the download manager reports no size yet, the poller keeps polling instead of
        // ending.
        assertTrue(poller.isAlive()); // a size not known yet is polled on

        before = pollers();
        startService("gone.apk", "");
        Thread removed = newPoller(before);
        // Removing request lost + 1, the gone.apk download, makes its poller end within the 3000
        // ms join.
        dm.remove(lost + 1);
        removed.join(3000);
        assertFalse(removed.isAlive());

        // A failed status reported by the complete broadcast stops the service by itself, ends its
        // first poller and starts no installer.
        shadowOf(shadowOf(dm).getRequest(lost)).setStatus(DownloadManager.STATUS_FAILED);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).setPackage(app.getPackageName()).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, lost));
        idle();
        assertTrue(shadowOf(service).isStoppedBySelf());
        poller.join(3000);
        assertFalse(poller.isAlive());
        assertNull(shadowOf(app).getNextStartedActivity());

        // a sticky restart after the process died brings no intent
        ServiceController<DownloadService> restarted = Robolectric.buildService(DownloadService.class).create();
        // The restart passes a null intent: onStartCommand answers START_NOT_STICKY and the
        // service stops itself.
        assertEquals(Service.START_NOT_STICKY, restarted.get().onStartCommand(null, 0, 1));
        assertTrue(shadowOf(restarted.get()).isStoppedBySelf());
        restarted.destroy();
    }

    @Test
    public void downloadServiceOpensAnApkAlreadyThere() throws Exception {
        apk("ready.apk", "hello");
        startService("ready.apk", "5d41402abc4b2a76b9719d911017c592");
        DownloadManager dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // The file already exists with a matching md5, so no download is enqueued and the
        // installer opens that file directly.
        assertEquals(0, shadowOf(dm).getRequestCount());
        assertTrue(shadowOf(app).getNextStartedActivity().getData().getPath().endsWith("/download/ready.apk"));
    }

    /** Makes the explicit VIEW intent of uri to this activity resolvable. */
    private void installViewer(String packageName, String className, String uri) {
        // Registers the ResolveInfo for the exact explicit VIEW intent, with package and class
        // set, so only that intent resolves to the viewer.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = className;
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClassName(packageName, className), info);
    }

    @Test
    public void storePageOpensInTheStoreElseTheBrowserElseAToast() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // checkActivities(true) makes starting an unresolvable intent fail, which is what drives
        // the fallbacks below.
        shadowOf(app).checkActivities(true);
        String store = "market://details?id=com.dorbetia.gamehallme";
        String page = "https://play.google.com/store/apps/details?id=com.dorbetia.gamehallme";
        installViewer("com.android.vending", "com.android.vending.AssetBrowserActivity", store);
        installViewer("com.android.browser", "com.android.browser.BrowserActivity", page);
        // The store app is tried first, then the browser page, then an error toast; between the
        // three calls one viewer at a time is removed.
        SpecialInterfaces.startDownload("Hall", "msg", "url", "desc");
        assertEquals(store, shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(store)).setClassName("com.android.vending",
                        "com.android.vending.AssetBrowserActivity"), "com.android.vending");
        SpecialInterfaces.startDownload("Hall", "msg", "url", "desc");
        assertEquals(page, shadowOf(activity).getNextStartedActivity().getDataString());

        shadowOf(app.getPackageManager()).removeResolveInfosForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(page)).setClassName("com.android.browser",
                        "com.android.browser.BrowserActivity"), "com.android.browser");
        SpecialInterfaces.startDownload("Hall", "msg", "url", "desc");
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The toast uses its own layout, so the text is read from its textView found by resource
        // id.
        TextView toast = ShadowToast.getLatestToast().getView().findViewById(
                app.getResources().getIdentifier("textView", "id", app.getPackageName()));
        assertEquals("something went wrong when downloading ...", toast.getText().toString());
    }

    @Test
    public void analyticsCallsAndNames() {
        Robolectric.buildActivity(AppActivity.class).setup();
        // These calls are only checked for running without throwing; the three name getters below
        // return fixed strings.
        SpecialInterfaces.setUidInJava(42);
        SpecialInterfaces.onPanelBegin("lobby");
        SpecialInterfaces.onPanelEnd("lobby");
        SpecialInterfaces.onGameEvent("spin");
        SpecialInterfaces.reportError("boom");
        SpecialInterfaces.removeUidInJava(42);
        assertEquals("REPLACE_WITH_CHANNEL", SpecialInterfaces.getChannelName());
        assertEquals("badam", SpecialInterfaces.getAccountsName());
        assertEquals("google", SpecialInterfaces.getPaymentName());
    }

    @Test
    public void permissionIsRequestedUntilGranted() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        assertFalse(SpecialInterfaces.isPermissionGranted(Manifest.permission.CAMERA));
        // With the permission missing, demandPermissionGranted returns false and asks for it,
        // which the shadow records as the last request.
        assertFalse(SpecialInterfaces.demandPermissionGranted(Manifest.permission.CAMERA));
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(SpecialInterfaces.isPermissionGranted(Manifest.permission.CAMERA));
        assertTrue(SpecialInterfaces.demandPermissionGranted(Manifest.permission.CAMERA));
        // A grant through the shadow application is seen by the activity's own permission check
        // too.
        assertEquals(PackageManager.PERMISSION_GRANTED, activity.checkSelfPermission(Manifest.permission.CAMERA));
    }

    @Test
    public void methodProbesFindPublicStaticMethodsOnly() {
        assertTrue(SpecialInterfaces.isMethodStaticAndPublic("shareWeb"));
        // A name that is not a public static method gives false, as "noSuchMethod" does below.
        assertFalse(SpecialInterfaces.isMethodStaticAndPublic("setFacebookLoginResult"));
        assertTrue(UploadHelper.isMethodStaticAndPublic("chooseAndUploadImage"));
        assertFalse(UploadHelper.isMethodStaticAndPublic("doUploadImage"));
        assertTrue(AvatarHelper.isMethodStaticAndPublic("getStatus"));
        assertFalse(AvatarHelper.isMethodStaticAndPublic("noSuchMethod"));
    }

    @Test
    public void toastShowsTheTextInItsLayout() {
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // The text shows up in the textView of the toast's own layout.
        BadamToast.show(activity, "welcome");
        TextView text = ShadowToast.getLatestToast().getView().findViewById(
                app.getResources().getIdentifier("textView", "id", app.getPackageName()));
        assertNotNull(text);
        assertEquals("welcome", text.getText().toString());
    }
}
