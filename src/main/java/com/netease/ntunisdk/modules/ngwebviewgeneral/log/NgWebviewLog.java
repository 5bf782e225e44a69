package com.netease.ntunisdk.modules.ngwebviewgeneral.log;

import android.util.Log;

/**
 * The web page module's log: debug, info and warnings only while isDebug is set, errors always.
 * d takes a printf pattern when arguments follow.
 */
public class NgWebviewLog {
    public static boolean isDebug = false;

    public static void setIsDebug(boolean debug) {
        isDebug = debug;
    }

    public static void d(String tag, String msg, Object... args) {
        if (isDebug) {
            Log.d(tag, args.length == 0 ? String.valueOf(msg) : String.format(msg, args));
        }
    }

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

    public static void e(String tag, String msg, Throwable e) {
        Log.e(tag, String.valueOf(msg), e);
    }
}
