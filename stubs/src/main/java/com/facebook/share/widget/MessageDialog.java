// Stand-in for the Facebook SDK's login and sharing (a sign-in service that is not rebuilt):
// starts the message screen with the pictures; it gives no result back.
package com.facebook.share.widget;

import android.app.Activity;

import com.facebook.share.model.SharePhotoContent;

public class MessageDialog {
    public static void show(Activity activity, SharePhotoContent content) {
        activity.startActivity(ShareDialog.photoIntent(content));
    }
}
