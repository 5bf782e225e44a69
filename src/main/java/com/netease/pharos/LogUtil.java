package com.netease.pharos;

import android.util.Log;

/**
 * The library's log lines, under the given tag ("Pharos" when none is given).
 */
public class LogUtil {
    public static void d(String tag, String msg) {
        Log.d(tag == null ? "Pharos" : tag, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag == null ? "Pharos" : tag, msg);
    }
}
