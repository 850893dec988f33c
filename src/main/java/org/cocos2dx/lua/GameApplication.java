/*
 * Sets up the process at startup: loads MultiDex, picks the analytics channel, starts Umeng's
 * MobclickAgent with that channel, then installs a new StrictMode VM policy on newer Android. The
 * channel and the app key come from the application meta-data in the manifest, read by two helpers
 * that fall back to a default.
 */
package org.cocos2dx.lua;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.StrictMode;
import android.support.multidex.MultiDex;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.umeng.analytics.MobclickAgent;

import java.util.Random;

public class GameApplication extends Application {
    public static final String TAG = "GameApplication";

    private static GoogleAnalytics analytics;
    private static Tracker tracker;

    public static String channel;

    public static GoogleAnalytics analytics() { return analytics; }
    public static Tracker tracker() { return tracker; }

    public void onCreate() {
        super.onCreate();

        String defaultChannel = getMetaDataString("UMENG_CHANNEL", "UNKNOWN");

        String secondaryChannel = getMetaDataString("UMENG_CHANNEL2", "");
        int p = getMetaDataInt("PROBABILITYOF2", 0);
	
        // With a secondary channel and a percentage p, each launch picks the secondary channel
        // with probability p percent: nextInt(100) gives 0 to 99, so p = 30 matches 30 of the 100
        // values. The choice is drawn again at every process start and kept in the static channel
        // field.
        if (secondaryChannel.equals("") || p == 0) {
            channel = defaultChannel;
        } else {
            if (new Random().nextInt(100) < p) {
                channel = secondaryChannel;
            } else {
                channel = defaultChannel;
            }
        }

	// Runs only after the channel is settled, because the channel is part of this configuration; a
	// missing UMENG_APPKEY gives an empty key.
	MobclickAgent.startWithConfigure(new MobclickAgent.UMAnalyticsConfig(getApplicationContext(), getMetaDataString("UMENG_APPKEY", ""), channel));

	adaptToAndroidVersions();
    }

    private void adaptToAndroidVersions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // an empty VM policy is installed, so file URI exposure is not checked
            StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
            StrictMode.setVmPolicy(builder.build());
            builder.detectFileUriExposure();
        }
    }
        
    private String getMetaDataString(String key, String defaultVal) {
        ApplicationInfo appInfo;
        String packageName = getPackageName();
        try {
            appInfo = getPackageManager().
                getApplicationInfo(packageName, PackageManager.GET_META_DATA);

            String v = appInfo.metaData.getString(key);
            // A missing key returns the default, and so does a package name the package manager
            // cannot find.
            return (v != null) ? v : defaultVal;
        } catch (PackageManager.NameNotFoundException e) {
            return defaultVal;
        }
    }

    private int getMetaDataInt(String key, int defaultVal) {
        ApplicationInfo appInfo;
        String packageName = getPackageName();
        try {
            appInfo = getPackageManager().
                getApplicationInfo(packageName, PackageManager.GET_META_DATA);

            int iv = appInfo.metaData.getInt(key);
            // A stored 0 cannot be told apart from a missing key, so both give the default, as
            // does any exception.
            return (iv != 0) ? iv : defaultVal;
        } catch (Exception e) {
            return defaultVal;
        }
    }

    @Override
    protected void attachBaseContext(Context base) {
	super.attachBaseContext(base);
	
	// Installing MultiDex here, in attachBaseContext, means classes in the secondary dex files can
	// be loaded by the time onCreate uses the analytics libraries.
	MultiDex.install(this);
    }
}
