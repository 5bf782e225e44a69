package com.h73.jhqyna;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.netease.neox.PluginBase;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;

/**
 * Starts the SDK manager with the activity and hands each started channel the activity's
 * lifecycle.
 */
public class PluginUniSdk extends PluginBase {
    @Override
    public String getName() {
        return "unisdk";
    }

    @Override
    public void onCreate(Activity context, Bundle savedInstanceState) {
        SdkMgr.start(context);
        for (SdkBase sdk : SdkMgr.getChannels()) {
            sdk.sdkOnCreate(savedInstanceState);
        }
    }

    @Override
    public void onResume(Activity context) {
        for (SdkBase sdk : SdkMgr.getChannels()) {
            sdk.sdkOnResume();
        }
    }

    @Override
    public void onRestart(Activity context) {
        for (SdkBase sdk : SdkMgr.getChannels()) {
            sdk.sdkOnRestart();
        }
    }

    @Override
    public void onStop(Activity context) {
        for (SdkBase sdk : SdkMgr.getChannels()) {
            sdk.sdkOnStop();
        }
    }

    @Override
    public void onActivityResult(Activity context, int requestCode, int resultCode, Intent data) {
        for (SdkBase sdk : SdkMgr.getChannels()) {
            sdk.sdkOnActivityResult(requestCode, resultCode, data);
        }
    }
}
