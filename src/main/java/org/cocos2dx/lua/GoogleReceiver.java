/*
 * Hands each broadcast it receives to a new Google Analytics CampaignTrackingReceiver, passing
 * along the same context and intent, so campaign referral data reaches analytics.
 */
package org.cocos2dx.lua;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.analytics.CampaignTrackingReceiver;

public class GoogleReceiver extends BroadcastReceiver {
    // forwards the broadcast to the analytics campaign receiver
    @Override
    public void onReceive(Context context, Intent intent) {
        CampaignTrackingReceiver campaignTrackingReceiver = new CampaignTrackingReceiver();
        campaignTrackingReceiver.onReceive(context, intent);
    }
}
