package com.netease.ntunisdk.base;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.netease.ntunisdk.modules.deviceinfo.EmulatorDetector;

import java.io.File;
import java.net.NetworkInterface;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * The SDK's log (debug lines only while isDebug is set) and the device facts that data reports carry.
 */
public class UniSdkUtils {
    public static boolean isDebug = false;

    private static String transid;

    public static void d(String tag, String msg) {
        if (isDebug) {
            Log.d(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        Log.i(tag, String.valueOf(msg));
    }

    public static void w(String tag, String msg) {
        Log.w(tag, String.valueOf(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, String.valueOf(msg));
    }

    /** The device-info module's check: build fields, the qemu property, the operator name (context may be null). */
    public static boolean isEmulator(Context context) {
        return EmulatorDetector.detect(context);
    }

    public static String getMobileModel() {
        return Build.MODEL;
    }

    public static String getMobileVersion() {
        return Build.VERSION.RELEASE;
    }

    /** The Wi-Fi interface's hardware address, or "" where the system hides it. */
    public static String getMacAddress(Context context) {
        try {
            NetworkInterface wlan = NetworkInterface.getByName("wlan0");
            byte[] mac = wlan == null ? null : wlan.getHardwareAddress();
            if (mac == null) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            for (byte b : mac) {
                sb.append(sb.length() == 0 ? "" : ":").append(String.format(Locale.US, "%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /** The subscriber id, or "" without the phone-state permission. */
    public static String getMobileIMSI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imsi = tm == null ? null : tm.getSubscriberId();
            return imsi == null ? "" : imsi;
        } catch (Exception e) {
            return "";
        }
    }

    /** The device id, or "" without the phone-state permission. */
    public static String getMobileIMEI(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm == null ? null : tm.getImei();
            return imei == null ? "" : imei;
        } catch (Exception e) {
            return "";
        }
    }

    /** An id made once per install and kept in the app's preferences. */
    public static synchronized String getUnisdkDeviceId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("unisdk_device", Context.MODE_PRIVATE);
        String id = prefs.getString("unisdk_deviceid", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString("unisdk_deviceid", id).apply();
        }
        return id;
    }

    /** The advertising id that the game set as prop OAID, or "". */
    public static String getOAID(Context context) {
        GamerInterface inst = SdkMgr.getInst();
        return inst == null ? "" : inst.getPropStr("OAID", "");
    }

    /** One id for this run of the app, joining its reports. */
    public static synchronized String getTransid(Context context) {
        if (transid == null) {
            transid = getUnisdkDeviceId(context) + "_" + System.currentTimeMillis();
        }
        return transid;
    }

    public static boolean isDeviceRooted() {
        for (String dir : new String[]{"/system/bin/", "/system/xbin/", "/sbin/", "/system/sd/xbin/", "/vendor/bin/"}) {
            if (new File(dir + "su").exists()) {
                return true;
            }
        }
        return false;
    }

    public static String getSystemTimeZone() {
        return TimeZone.getDefault().getID();
    }

    public static String getSystemLanguage() {
        return Locale.getDefault().getLanguage();
    }
}
