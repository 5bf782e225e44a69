/*
 * Holds the key names of switch-launch-icon flags: upper and lower version limits, a forced
 * launcher reboot, and two immediate-exit variants.
 */
package com.netease.ntunisdk.switchlaunchicon.constant;

public interface SwitchLaunchIconFlags {
    String maxVersionLimitKey = "SWITCH_LAUNCH_ICON_MAX_VERSION_LIMIT";
    String minVersionLimitKey = "SWITCH_LAUNCH_ICON_MIN_VERSION_LIMIT";
    String forceRebootLauncherKey = "SWITCH_LAUNCH_ICON_FORCE_REBOOT_LAUNCHER";
    String exitImmediatelyKey = "SWITCH_LAUNCH_ICON_EXIT_IMMEDIATELY";
    String exitImmediatelyQKey = "SWITCH_LAUNCH_ICON_EXIT_IMMEDIATELY_Q";
}
