/*
 * Finds the current process name and compares it with the package name to tell whether code runs
 * in the app's main process.
 */
package com.netease.ntunisdk.switchlaunchicon;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

import java.util.List;

public class ProcessUtil {
    public static final String TAG = "ProcessUtil";

    public static String getCurrentProcessName(Context context) {
        int pid = Process.myPid();
        String processName = null;
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // A null list leaves the name null, so isMainProcess then reports false.
        List<ActivityManager.RunningAppProcessInfo> list = am.getRunningAppProcesses();
        if (list != null) {
            for (ActivityManager.RunningAppProcessInfo info : list) {
                if (info.pid == pid) {
                    processName = info.processName;
                    break;
                }
            }
        }
        return processName;
    }

    public static Boolean isMainProcess(Context context) {
        String processName = null;
        try {
            // API 28 and above reads the name directly; older versions scan the running processes
            // for this pid.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                processName = Application.getProcessName();
            } else {
                processName = getCurrentProcessName(context);
            }
            SliLogger.logDebug(TAG, "isMainProcess", "processName: ", processName);
            return context.getPackageName().equals(processName);
        } catch (Throwable e) {
            SliLogger.logError(TAG, "isMainProcess", e);
        }
        // null means the check itself failed, which differs from false; callers that unbox the
        // result must handle null.
        return null;
    }
}
