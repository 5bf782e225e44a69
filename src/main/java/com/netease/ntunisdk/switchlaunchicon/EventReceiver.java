/*
 * Receives the count broadcasts that a sub-process sends and stores them in ForegroundTracker's
 * static sub-process counts. It then repeats the switch checks that the main process makes on its
 * own activities. When no process has a live activity and a context activity is recorded, the EXIT
 * switch runs. When no process has a started activity, the BACKGROUND switch runs. Any exception
 * is logged and swallowed.
 */
package com.netease.ntunisdk.switchlaunchicon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class EventReceiver extends BroadcastReceiver {

    public static final String TAG = "EventReceiver";

    /**
     * These are the extra keys. If the method extra does not equal METHOD_SUB_P_ACTIVITIES, the
     * broadcast is ignored.
     */
    public static final String METHOD_EXTRA = "method";
    public static final String METHOD_SUB_P_ACTIVITIES = "sub_p_activities";
    public static final String ACTIVITY_COUNT_EXTRA = "ACTIVITY_COUNT";
    public static final String FRONT_ACTIVITY_COUNT_EXTRA = "FRONT_ACTIVITY_COUNT";

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            SliLogger.logDebug(TAG, "onReceive", "intent: ", intent);
            String method = intent.getStringExtra(METHOD_EXTRA);
            if (METHOD_SUB_P_ACTIVITIES.equals(method)) {
                int activityCount = intent.getIntExtra(ACTIVITY_COUNT_EXTRA, -1);
                SliLogger.logDebug(TAG, "onReceive", "activityCount: ", activityCount);
                // -1 is the default for an absent extra. Each broadcast carries only one of the
                // two counts, so the count it lacks is left unchanged. A sub-process that ends after
                // the main process re-checks the switch the main process skipped.
                if (activityCount != -1) {
                    ForegroundTracker.setSubProcessActivityCount(activityCount);
                    if (ForegroundTracker.isNoActivityInAnyProcess() && ForegroundTracker.isCtxActivitySet()) {
                        IconSwitcher.switchIconInContext(context, SwitchMission.ExecutionTiming.EXIT);
                    }
                }
                int frontActivityCount = intent.getIntExtra(FRONT_ACTIVITY_COUNT_EXTRA, -1);
                SliLogger.logDebug(TAG, "onReceive", "frontActivityCount: ", frontActivityCount);
                // Example: a sub-process reports 0 while the main-process front count is also 0.
                // hasFrontActivity is then false, so the BACKGROUND switch runs.
                if (frontActivityCount != -1) {
                    ForegroundTracker.setSubProcessFrontActivityCount(frontActivityCount);
                    if (!ForegroundTracker.hasFrontActivity()) {
                        IconSwitcher.switchIconInContext(context, SwitchMission.ExecutionTiming.BACKGROUND);
                    }
                }
            }
        } catch (Throwable t) {
            SliLogger.logError(TAG, "onReceive", t);
        }
    }
}
