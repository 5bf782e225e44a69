package com.netease.neox;

import android.util.Log;

/**
 * The engine's Java log, under one tag.
 */
public class NXLog {
    private static final String TAG = "NeoX";

    public static void logException(Throwable e) {
        Log.e(TAG, Log.getStackTraceString(e));
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    /**
     * level is the engine's channel number; it is kept in the line.
     */
    public static void i(int level, String msg) {
        Log.i(TAG, "[" + level + "] " + msg);
    }
}
