/*
 * Runs the pending icon-switch mission at a given timing. switchIconInContext first resolves a
 * context and checks that the timing is allowed by the mission. It then calls LauncherIconSwitcher
 * with the mission's target and the current icon. When that call returns null, the mission is
 * cleared. ForegroundTracker and EventReceiver call it with EXIT or BACKGROUND as activities close
 * or leave the foreground.
 */
package com.netease.ntunisdk.switchlaunchicon;

import android.content.Context;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.switchlaunchicon.constant.LaunchMode;

public class IconSwitcher {

    public static final String TAG = "IconSwitcher";

    /**
     * Null means no switch is pending, and every switch call then returns early.
     */
    public static SwitchMission delaySwitchMission;

    public static Context appContext;

    /**
     * Stored application context, used as the fallback when a caller passes no context.
     */
    public static synchronized Context getAppContext() {
        return appContext;
    }

    /**
     * Stores the application context of the given context rather than the context itself, so an
     * Activity passed here is not kept by this field.
     */
    public static synchronized void setAppContext(Context context) {
        appContext = context.getApplicationContext();
        SliLogger.logDebug(TAG, "setAppContext", "appContext: ", appContext);
    }

    /**
     * Relies on the stored application context.
     */
    public static void switchIcon(SwitchMission.ExecutionTiming executionTiming) {
        switchIconInContext(null, executionTiming);
    }

    public static void switchIconInContext(Context context, SwitchMission.ExecutionTiming executionTiming) {
        try {
            if (UniSdkUtils.isDebug) {
                SliLogger.logDebug(TAG, "switchIcon", "thread: ", Thread.currentThread().getName());
                SliLogger.logDebug(TAG, "switchIcon", "context: ", context);
            }

            if (delaySwitchMission == null) {
                SliLogger.logWarning(TAG, "switchIcon", "delaySwitchMission is null");
                return;
            }

            // Context resolution works like this: a null context falls back to the stored app
            // context. A non-null context is replaced by its application context when that exists;
            // otherwise it is kept as given.
            if (context == null) {
                context = IconSwitcher.getAppContext();
                if (context == null) {
                    SliLogger.logWarning(TAG, "switchIcon", "appContext is null");
                }
            } else {
                Context applicationContext = context.getApplicationContext();
                if (applicationContext == null) {
                    SliLogger.logWarning(TAG, "switchIcon", "app of context is null");
                } else {
                    context = applicationContext;
                }
            }

            if (context == null) {
                SliLogger.logWarning(TAG, "switchIcon", "theContext is null");
                return;
            }
            SliLogger.logDebug(TAG, "switchIcon", "theContext: ", context);

            // If the timing is not in the mission's set, this text is left unchanged and is what
            // gets logged.
            String switchResult = "execute not yet";
            SliLogger.logDebug(TAG, "switchIcon", "executionTiming: ", executionTiming);
            SliLogger.logDebug(TAG, "switchIcon", "mission executionTiming: ", delaySwitchMission.executionTimings);

            // A timing missing from executionTimings does nothing. For example, a mission that
            // lists only EXIT ignores BACKGROUND calls.
            if (executionTiming == SwitchMission.ExecutionTiming.EXIT) {
                if (delaySwitchMission.executionTimings.contains(SwitchMission.ExecutionTiming.EXIT)) {
                    switchResult = LauncherIconSwitcher.switchIcon(context,
                            delaySwitchMission.launchTarget,
                            LauncherIconSwitcher.getCurrentLaunchIcon(context),
                            LaunchMode.EXIT);
                    // The mission stays pending when the switch failed.
                    if (switchResult == null) {
                        delaySwitchMission = null;
                    }
                }
            } else if (executionTiming == SwitchMission.ExecutionTiming.BACKGROUND) {
                if (delaySwitchMission.executionTimings.contains(SwitchMission.ExecutionTiming.BACKGROUND)) {
                    switchResult = LauncherIconSwitcher
                            .switchIcon(context, delaySwitchMission.launchTarget,
                                    LauncherIconSwitcher.getCurrentLaunchIcon(context), LaunchMode.BACKGROUND);
                    // Follows the same rule as the EXIT branch: a null result clears the mission,
                    // so later calls return early until a new mission is set.
                    if (switchResult == null) {
                        delaySwitchMission = null;
                    }
                }
            }
            SliLogger.logDebug(TAG, "switchIcon", "switchResult: ", switchResult);
        } catch (Throwable t) {
            SliLogger.logError(TAG, "switchIcon", t);
        }
    }
}
