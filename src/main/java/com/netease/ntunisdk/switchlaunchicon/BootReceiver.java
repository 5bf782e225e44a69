/*
 * On boot, reloads a pending delayed icon switch and schedules it again for the time still left,
 * given in seconds.
 */
package com.netease.ntunisdk.switchlaunchicon;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    public static final String TAG = BootReceiver.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
                SliLogger.logAlways(TAG, "ACTION_BOOT_COMPLETED");
                DelayMissionInfo delayMissionInfo = DelaySwitchJobs.loadPendingMission(context);
                if (delayMissionInfo == null) {
                    return;
                }
                // Remaining milliseconds until the stored trigger time.
                long triggerTime = delayMissionInfo.expectTriggerTime - System.currentTimeMillis();
                // A trigger time already past, e.g. 5000 ms behind now, gives a negative delay, so
                // the switch runs 3000 ms after boot.
                if (triggerTime <= 0) {
                    triggerTime = 3000;
                }
                // Integer division truncates, so 4500 ms becomes 4 seconds.
                DelaySwitchJobs.postDelayMission(context, triggerTime / 1000, delayMissionInfo.iconName);
            }
        } catch (Throwable e) {

        }
    }
}
