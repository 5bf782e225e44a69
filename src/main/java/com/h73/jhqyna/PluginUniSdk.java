/*
 * Forwards the engine activity's lifecycle to the SDK manager. onCreate starts SdkMgr with the
 * activity and then walks SdkMgr.getChannels(). Every later call walks the channel list, the
 * function list (SdkMgr.getFuncs()) or both, depending on the call.
 */
package com.h73.jhqyna;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.netease.neox.PluginBase;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.func.FuncBase;

/**
 * Starts the SDK manager with the activity and hands each started channel the activity's
 * lifecycle, and each started function (FuncBase) its resumes, results and end.
 */
public class PluginUniSdk extends PluginBase {
    @Override
    public String getName() {
        // "unisdk" is the name that PluginManager.getPlugin matches to find this plugin.
        return "unisdk";
    }

    @Override
    public void onCreate(Activity context, Bundle savedInstanceState) {
        // SdkMgr.start runs before the loop, so the channels it starts are the ones that receive
        // this sdkOnCreate with the saved state.
        SdkMgr.start(context);
        for (SdkBase sdk : SdkMgr.getChannels()) {
            sdk.sdkOnCreate(savedInstanceState);
        }
    }

    @Override
    public void onResume(Activity context) {
        // Channels hear the resume before the functions do, and the same order holds in
        // onActivityResult.
        for (SdkBase sdk : SdkMgr.getChannels()) {
            sdk.sdkOnResume();
        }
        for (FuncBase func : SdkMgr.getFuncs()) {
            func.onResume();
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
        for (FuncBase func : SdkMgr.getFuncs()) {
            func.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy(Activity context) {
        // On destroy, only the functions are told; the channels get no call here.
        for (FuncBase func : SdkMgr.getFuncs()) {
            func.onDestroy();
        }
    }
}
