/*
 * Gives every IPlugin lifecycle call an empty body but leaves getName abstract. A subclass such as
 * PluginUniSdk only names itself and overrides the calls it reacts to; every other call it
 * receives does nothing.
 */
package com.netease.neox;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * Does nothing on every lifecycle call, so a plugin overrides only the calls it needs.
 */
public abstract class PluginBase implements IPlugin {
    @Override
    public void onCreate(Activity context, Bundle savedInstanceState) {
    }

    @Override
    public void onStart(Activity context) {
    }

    @Override
    public void onRestart(Activity context) {
    }

    @Override
    public void onResume(Activity context) {
    }

    @Override
    public void onPause(Activity context) {
    }

    @Override
    public void onStop(Activity context) {
    }

    @Override
    public void onDestroy(Activity context) {
    }

    @Override
    public void onActivityResult(Activity context, int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onWindowFocusChanged(Activity context, boolean hasFocus) {
    }

    @Override
    public void onConfigurationChanged(Activity context, Configuration newConfig) {
    }

    @Override
    public void onNewIntent(Activity context, Intent intent) {
    }

    @Override
    public void onSaveInstanceState(Activity context, Bundle outState) {
    }

    @Override
    public void onBackPressed(Activity context) {
    }

    /**
     * This call carries no Activity, unlike the others. A plugin that needs the activity here must
     * keep it from an earlier call such as onCreate.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
