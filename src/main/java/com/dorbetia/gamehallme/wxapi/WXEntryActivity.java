/*
 * Hands each intent that opens or reopens this activity to a WeChat API object built from the
 * WX_APPID meta-data, which calls back onReq or onResp. A response records the task id from
 * ShareManager.getLastShareTask in StatCenter, and either callback finishes the activity.
 */
package com.dorbetia.gamehallme.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.cocos2dx.lib.common.CommonInterfaces;
import org.cocos2dx.lib.common.StatCenter;
import org.cocos2dx.lua.ShareManager;

/**
 * The activity that the WeChat SDK calls back with the answer to a share: it marks the last share
 * task OK or FAIL, then finishes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Kept so that a later getIntent returns the newest callback intent rather than the one
        // that created the activity.
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // A new API object is built for each intent; with no WX_APPID meta-data, getMetaData hands
        // it a null app id.
        WXAPIFactory.createWXAPI(this, CommonInterfaces.getMetaData("WX_APPID", null))
                .handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        String taskId = ShareManager.getLastShareTask();
        // Every result other than ERR_OK, a user cancel included, counts as a failed share.
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            StatCenter.getInstance().setOK(taskId);
        } else {
            StatCenter.getInstance().setFail(taskId);
        }
        finish();
    }
}
