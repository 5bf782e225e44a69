package com.dev.downloader.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.util.Log;

import com.dev.downloader.DownloadManager;

/**
 * Log lines of the library, tagged "Orbit-<tag>". Info lines show only when logging is open: a
 * debuggable app, a job with "logopen", or the debug flag of DownloadManager.init; warnings,
 * errors and i_f lines always show.
 */
public class LogUtil {
    private static final String PREFIX = "Orbit-";
    public static boolean forceLogopen = false;
    public static boolean pcdnLogOpen = false;

    public static void init(Context context) {
        try {
            if ((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                forceLogopen = true;
            }
        } catch (Throwable ignored) {
        }
    }

    public static void setLFOpen() {
        forceLogopen = true;
        pcdnLogOpen = true;
    }

    private static boolean open() {
        return forceLogopen || DownloadManager.debugOpen();
    }

    public static void i(String tag, String msg) {
        if (open()) {
            Log.i(PREFIX + tag, "" + msg);
        }
    }

    public static void i_f(String tag, String msg) {
        Log.i(PREFIX + tag, "" + msg);
    }

    public static void w(String tag, String msg) {
        Log.w(PREFIX + tag, "" + msg);
    }

    public static void e(String tag, String msg) {
        Log.e(PREFIX + tag, "" + msg);
    }
}
