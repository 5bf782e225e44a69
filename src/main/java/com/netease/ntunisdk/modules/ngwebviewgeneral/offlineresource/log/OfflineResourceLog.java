/*
 * Debug log for offline resources, silent until setDebug(true) and governed by its own flag rather
 * than the module's.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.log;

import android.util.Log;

/** The offline resources' log. */
public class OfflineResourceLog {
    private static boolean debug;

    public static void setDebug(boolean on) {
        debug = on;
    }

    public static void d(String tag, String msg) {
        if (debug) {
            Log.d(tag, msg);
        }
    }
}
