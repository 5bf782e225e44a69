/*
 * Declares the lifecycle calls that PluginManager forwards to each registered plugin. Every call
 * takes the activity as its context except onRequestPermissionsResult, which gets only the request
 * code, permissions and results.
 */
package com.netease.neox;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

/**
 * A part of the engine activity that receives its lifecycle; native code finds it by getName.
 */
public interface IPlugin {
    /**
     * Should differ between plugins, because PluginManager.getPlugin returns the first plugin
     * whose name equals the one asked for.
     */
    String getName();

    void onCreate(Activity context, Bundle savedInstanceState);

    void onStart(Activity context);

    void onRestart(Activity context);

    void onResume(Activity context);

    void onPause(Activity context);

    void onStop(Activity context);

    void onDestroy(Activity context);

    void onActivityResult(Activity context, int requestCode, int resultCode, Intent data);

    void onWindowFocusChanged(Activity context, boolean hasFocus);

    void onConfigurationChanged(Activity context, Configuration newConfig);

    void onNewIntent(Activity context, Intent intent);

    void onSaveInstanceState(Activity context, Bundle outState);

    void onBackPressed(Activity context);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
