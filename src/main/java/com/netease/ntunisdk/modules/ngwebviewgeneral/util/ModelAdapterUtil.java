package com.netease.ntunisdk.modules.ngwebviewgeneral.util;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.modules.ngwebviewgeneral.WebviewParams;

/**
 * Devices whose accelerometer does not tell the screen's turn (emulators): there the overlay is
 * laid out once from the screen's width and height instead of on sensor changes.
 */
public class ModelAdapterUtil {
    private static boolean problemDevice;

    public static void init(WebviewParams params) {
        problemDevice = UniSdkUtils.isEmulator(null);
    }

    public static boolean isProblemDeviceOrMulator() {
        return problemDevice;
    }
}
