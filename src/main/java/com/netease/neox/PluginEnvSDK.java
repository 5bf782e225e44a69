/*
 * Plugin registered as "envsdk" that keeps the activity it gets in onCreate and passes engine
 * calls through to EnvManager; each lifecycle callback other than onCreate is empty.
 */
package com.netease.neox;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.netease.environment.EnvManager;

public class PluginEnvSDK extends PluginBase {

    /**
     * Set in onCreate; initSdk needs it, so initSdk must run after the plugin's onCreate.
     */
    private Activity m_activity;

    @Override
    public String getName() {
        return "envsdk";
    }

    @Override
    public void onCreate(Activity context, Bundle savedInstanceState) {
        m_activity = context;
    }

    /**
     * EnvManager.initSDK runs on the UI thread, so true means the call was handed to
     * runOnUiThread, not that initialisation succeeded. runOnUiThread runs the task at once only
     * when already on the UI thread, and only then can an exception from initSDK reach the catch
     * and return false.
     */
    public boolean initSdk(final String gameId, final String secretKey, final String iniUrl) {
        try {
            m_activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    EnvManager.initSDK(m_activity, gameId, secretKey, iniUrl);
                }
            });
            return true;
        }
        catch (Exception e) {
            NXLog.logException(e);
            NXLog.e("invoke envInitSdk failed");
        }
        return false;
    }

    public void enableLog(boolean isEnable) {
        EnvManager.enableLog(isEnable);
    }

    /**
     * Returns the result of reviewNicknameV2 unchanged; reviewWords below does the same with
     * reviewWordsV2.
     */
    public String reviewNickname(String nickname) {

        return EnvManager.reviewNicknameV2(nickname);
    }

    public String reviewWords(String uid, String words,String pic) {

        return EnvManager.reviewWordsV2(uid, words, pic);
    }

    @Override
    public void onStop(Activity context) {

    }

    @Override
    public void onPause(Activity context) {
    }

    @Override
    public void onResume(Activity context) {
    }

    @Override
    public void onRestart(Activity context) {
    }

    @Override
    public void onWindowFocusChanged(Activity context, boolean hasFocus) {
    }

    @Override
    public void onSaveInstanceState(Activity context, Bundle outState) {
    }

    @Override
    public void onActivityResult(Activity context, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onConfigurationChanged(Activity context, Configuration newConfig) {
    }

    @Override
    public void onBackPressed(Activity context) {
    }

    @Override
    public void onNewIntent(Activity context, Intent intent) {
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
    }
}
