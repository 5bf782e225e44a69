package com.netease.push.utils;

import android.util.Log;

/**
 * Stand-in for the push SDK's log (com.netease.push.utils.PushLog): android.util.Log under the caller's tag.
 */
public class PushLog {
    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
