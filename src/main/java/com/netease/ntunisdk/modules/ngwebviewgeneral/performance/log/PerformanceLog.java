/*
 * Routes the performance monitor's logging through NgWebviewLog, so one debug flag governs both: d
 * and w print only in debug, and e always prints. d passes no format arguments, so a message
 * holding % is logged as it is rather than formatted.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.performance.log;

import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;

/** The performance monitor's log, on while the module's log is in debug. */
public class PerformanceLog {
    public static boolean isDebug() {
        return NgWebviewLog.isDebug;
    }

    public static void d(String tag, String msg) {
        NgWebviewLog.d(tag, msg);
    }

    public static void w(String tag, String msg) {
        NgWebviewLog.w(tag, msg);
    }

    public static void e(String tag, String msg) {
        NgWebviewLog.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable e) {
        NgWebviewLog.e(tag, msg, e);
    }
}
