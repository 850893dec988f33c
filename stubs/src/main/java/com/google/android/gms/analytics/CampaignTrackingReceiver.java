// Stand-in for Google Analytics (an analytics service that is not rebuilt):
// keeps the install referrer of the INSTALL_REFERRER broadcast in the preferences PREFS_NAME, under
// the key "referrer", where campaign tracking reads it.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    public static final String PREFS_NAME = "gaCampaign";

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString("referrer", referrer).apply();
        }
    }
}
