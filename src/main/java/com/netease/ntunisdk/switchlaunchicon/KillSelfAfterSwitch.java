/*
 * Decides whether to end the current process after an icon switch, and if so kills the process and
 * then calls System.exit.
 */
package com.netease.ntunisdk.switchlaunchicon;

import android.os.Build;

import com.netease.ntunisdk.base.GamerInterface;
import com.netease.ntunisdk.base.SdkMgr;

public class KillSelfAfterSwitch {

    private static final String TAG = KillSelfAfterSwitch.class.getSimpleName();

    public static void killSelfAfterSwitch(boolean destroy) {
        try {
            boolean killSelfAfterSwitch;
            // Without destroy, SDK properties decide. On Android Q and later,
            // SWITCH_LAUNCH_ICON_EXIT_IMMEDIATELY_Q equal to 1 turns the kill on.
            // SWITCH_LAUNCH_ICON_EXIT_IMMEDIATELY equal to 1 turns it on for any version. Example:
            // on API 28 with only the Q property set to 1, the process is not killed.
            if (!destroy) {
                GamerInterface gamerInterface = SdkMgr.getInst();
                // Without an SDK instance, the method returns and the process is not killed.
                if (gamerInterface == null) {
                    return;
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    killSelfAfterSwitch = gamerInterface.getPropInt("SWITCH_LAUNCH_ICON_EXIT_IMMEDIATELY_Q", 0) == 1;
                } else {
                    killSelfAfterSwitch = false;
                }
                SliLogger.logDebug(TAG, "killSelfAfterSwitch", "killSelfAfterSwitch: ", killSelfAfterSwitch);
                if (gamerInterface.getPropInt("SWITCH_LAUNCH_ICON_EXIT_IMMEDIATELY", 0) == 1) {
                    killSelfAfterSwitch = true;
                }
            } else {
                killSelfAfterSwitch = true;
            }
            SliLogger.logDebug(TAG, "killSelfAfterSwitch", "killSelfAfterSwitch: ", killSelfAfterSwitch);
            if (killSelfAfterSwitch) {
                android.os.Process.killProcess(android.os.Process.myPid());
                System.exit(0);
            }
        } catch (Throwable t) {
            SliLogger.logError(TAG, "killSelfAfterSwitch", t);
        }
    }
}
