package org.cocos2dx.lua;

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
