/*
 * Checks emulator signs in a fixed order and returns true at the first match. Every string passes
 * through lower, so a null field reads as empty and no check depends on case. The Build fields
 * come first, then two system properties read by reflection, then the telephony operator name,
 * which is checked only when a context is given.
 */
package com.netease.ntunisdk.modules.deviceinfo;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;

/** Tells an emulator from a device by what the system reports: build fields, the qemu property, the operator name. */
public final class EmulatorDetector {

    /**
     * Each entry is matched as a substring of Build.HARDWARE.
     */
    private static final String[] EMULATOR_HARDWARE = {"goldfish", "ranchu", "vbox86", "nox", "ttvm_x86"};
    /**
     * Matched against Build.PRODUCT either exactly or as a prefix followed by "_": "sdk" and
     * "sdk_x86" match, "sdkfoo" does not.
     */
    private static final String[] EMULATOR_PRODUCTS = {"sdk", "google_sdk", "vbox86p", "emulator", "simulator"};

    private EmulatorDetector() {}

    public static boolean detect(Context context) {
        String fingerprint = lower(Build.FINGERPRINT);
        String model = lower(Build.MODEL);
        String product = lower(Build.PRODUCT);
        String hardware = lower(Build.HARDWARE);
        if (fingerprint.startsWith("generic") || fingerprint.startsWith("unknown")
                || fingerprint.contains("emulator") || fingerprint.contains("sdk_gphone")) return true;
        if (model.contains("google_sdk") || model.contains("emulator") || model.contains("android sdk built for")) return true;
        if (lower(Build.MANUFACTURER).contains("genymotion")) return true;
        // Brand and device must both start with "generic"; either one alone does not count.
        if (lower(Build.BRAND).startsWith("generic") && lower(Build.DEVICE).startsWith("generic")) return true;
        for (String h : EMULATOR_HARDWARE) if (hardware.contains(h)) return true;
        for (String p : EMULATOR_PRODUCTS) if (product.equals(p) || product.startsWith(p + "_")) return true;
        // Only the exact value "1" counts; a property that cannot be read gives "" and does not
        // match.
        if ("1".equals(systemProperty("ro.kernel.qemu")) || "1".equals(systemProperty("ro.boot.qemu"))) return true;
        if (context != null) {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Emulators report the operator name "Android".
            if (tm != null && "android".equals(lower(tm.getNetworkOperatorName()))) return true;
        }
        return false;
    }

    private static String lower(String s) {
        // Locale.US keeps the lowercasing the same in every device locale, so a locale such as
        // Turkish cannot change how "I" is lowercased.
        return s == null ? "" : s.toLowerCase(Locale.US);
    }

    private static String systemProperty(String key) {
        try {
            // SystemProperties is not public API, so it is reached by reflection; any failure,
            // such as a missing class or method, gives "".
            return (String) Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class).invoke(null, key);
        } catch (Exception e) {
            return "";
        }
    }
}
