/*
 * Shows a short custom toast built from the "badam_toast" layout, centred and moved 100 pixels
 * down, with the given text in its "textView" view. The layout and view ids are looked up by name
 * at runtime, and the constructor itself shows the toast, so show only creates an instance and
 * drops it.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class BadamToast {
    private Toast toast;

    public BadamToast(Activity activity, String content) {
        LayoutInflater li = activity.getLayoutInflater();
        int id = activity.getResources().getIdentifier("badam_toast", "layout", activity.getPackageName());
        
        View v = li.inflate(id,null);
        
        int tv_id = activity.getResources().getIdentifier("textView", "id", activity.getPackageName());
        TextView tv = v.findViewById(tv_id);
        tv.setText(content);
        
        
        toast = new Toast(activity);
        toast.setGravity(Gravity.CENTER, 0, 100);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(v);
        toast.show();
    }

    public static void show(Activity activity, String content) {
        new BadamToast(activity, content);
    }
}
