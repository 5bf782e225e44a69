/*
 * Formats each log line as the tag, the method name and the concatenated message parts, and sends
 * it under the fixed LOG_PREFIX tag. Debug, warning and error output appears only while
 * UniSdkUtils.isDebug is on. logAlways skips that check and writes through android.util.Log.
 * Formatting failures are caught so that logging does not disturb the caller.
 */
package com.netease.ntunisdk.switchlaunchicon;

import android.util.Log;

import com.netease.ntunisdk.base.UniSdkUtils;

/**
 * log 类, 转发到 UniSdkUtils 实现
 */
public class SliLogger {

    public static final String LOG_PREFIX = "UniSDK " + "Sli/";
    public static void logDebug(String tagPrefix, String methodName, Object... messages) {
        if (!UniSdkUtils.isDebug)
            return;
        try {
            String msg = tagPrefix + " " + methodName + " -> " + joinArgs(messages);
            UniSdkUtils.d(LOG_PREFIX, msg);
        } catch (Exception ignored) {
        }
    }

    public static void logWarning(String tagPrefix, String methodName, Object... messages) {
        if (!UniSdkUtils.isDebug)
            return;
        try {
            String msg =  tagPrefix + " " + methodName + " -> " + joinArgs(messages);
            UniSdkUtils.w(LOG_PREFIX, msg);
        } catch (Exception ignored) {
        }
    }

    public static void logAlways(String tagPrefix, String methodName, Object... messages) {
        try {
            String msg = tagPrefix + " " + methodName + " -> " + joinArgs(messages);
            Log.d(LOG_PREFIX, msg);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public static void logError(String tagPrefix, String methodName, Throwable throwable) {
        if (!UniSdkUtils.isDebug)
            return;
        try {
            // The stack trace is printed only while isDebug is on, because the method returns
            // before this point otherwise.
            throwable.printStackTrace();
            String msg =  tagPrefix + " " + methodName + " -> " + throwable;
            UniSdkUtils.e(LOG_PREFIX, msg);
        } catch (Exception ignored) {
        }
    }

    public static boolean isDebug() {
        return UniSdkUtils.isDebug;
    }

    /**
     * Appends the parts with no separator, and null parts become "null". Example: ("count: ", 3)
     * gives "count: 3".
     */
    public static String joinArgs(Object[] args) {
        if (args == null || args.length == 0)
            return "";
        StringBuilder sb = new StringBuilder();
        for (Object msg : args) {
            sb.append(msg);
        }
        return sb.toString();
    }
}
