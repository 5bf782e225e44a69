/*
 * Static accessors over android.os.Build for the brand and model, plus a case-insensitive check
 * for whether the brand is "pixel" or "google".
 */
package com.netease.ntunisdk.switchlaunchicon;

import android.os.Build;

public class DeviceInfo {

    public static String getBrand() {
        return Build.BRAND;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static boolean isPixelDevice() {
        String brand = Build.BRAND;
        return "pixel".equalsIgnoreCase(brand) || "google".equalsIgnoreCase(brand);
    }
}
