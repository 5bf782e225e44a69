package com.netease.ntunisdk.modules.base.utils;

import android.util.Log;

/**
 * The modules' log: info and warnings only while isDebug is set, errors always.
 */
public class LogModule {
    public static boolean isDebug = false;

    public static void i(String tag, String msg) {
        if (isDebug) {
            Log.i(tag, String.valueOf(msg));
        }
    }

    public static void w(String tag, String msg) {
        if (isDebug) {
            Log.w(tag, String.valueOf(msg));
        }
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }
}
