/*
 * Reads device and network facts through the context held by ContextRef, for the library's reports
 * and checks. The network type comes from the active NetworkInfo and feeds both the JSON summary
 * and a report's network field. The device id falls back to a random id kept in SpUtil under
 * "orbit_udid". setOnStart fills a report's device fields in one pass, and isEB reads the fetched
 * configs.
 */
package com.dev.downloader.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.dev.downloader.constant.Version;
import com.dev.downloader.model.ConfigModel3;
import com.dev.downloader.model.ReportInfo;

import java.io.File;
import java.util.Collection;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Device facts for the library: network state and type, a device id, the time, and the device
 * fields of a report.
 */
public class UniBaseUtil {
    private static final String TAG = "UniBaseUtil";
    /**
     * Passing null leaves the held context unchanged; this gives the last context set, or its
     * application context once the weak one is gone.
     */
    private static Context ctx() {
        return ContextRef.getInstance(null).get();
    }

    private static NetworkInfo activeNetwork() {
        ConnectivityManager cm = (ConnectivityManager) ctx().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Null when the connectivity service is absent; callers treat a null info as no network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    /** {"isConnected":..,"isAvailable":..,"type":..} of the active network; empty when unknown. */
    public static String getNetworkInfoJson() {
        // Any failure, such as a missing context, gives an empty string instead of a throw.
        try {
            NetworkInfo info = activeNetwork();
            JSONObject jo = new JSONObject();
            jo.put("isConnected", info != null && info.isConnected());
            jo.put("isAvailable", info != null && info.isAvailable());
            jo.put("type", getNetworkType());
            return jo.toString();
        } catch (Throwable t) {
            LogUtil.w(TAG, "getNetworkInfoJson: " + t);
            return "";
        }
    }

    /** "wifi", "mobile", "ethernet", "other" or "none". */
    public static String getNetworkType() {
        try {
            NetworkInfo info = activeNetwork();
            // A network that exists but is not connected counts as none.
            if (info == null || !info.isConnected()) {
                return "none";
            }
            // Example: a connected Wi-Fi gives wifi; any type besides the three listed gives
            // other.
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return "wifi";
                case ConnectivityManager.TYPE_MOBILE:
                    return "mobile";
                case ConnectivityManager.TYPE_ETHERNET:
                    return "ethernet";
                default:
                    return "other";
            }
        } catch (Throwable t) {
            return "none";
        }
    }

    /** ANDROID_ID, or an id made once and kept when the system gives none. */
    public static String getUDID() {
        String id = null;
        try {
            id = Settings.Secure.getString(ctx().getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Throwable ignored) {
        }
        // An empty or failed ANDROID_ID falls back to the stored id. Without one, a UUID with its
        // dashes removed is made and stored, so later calls return the same id; until SpUtil.init
        // has run, each call makes a fresh one.
        if (TextUtils.isEmpty(id)) {
            id = SpUtil.getString("orbit_udid", null);
            if (TextUtils.isEmpty(id)) {
                id = UUID.randomUUID().toString().replace("-", "");
                SpUtil.append("orbit_udid", id);
            }
        }
        return id;
    }

    /** The time in seconds that certificate checks are held against (the device clock). */
    public static long getUniBaseTimeInUnix() {
        // Integer division truncates, so 1999 ms gives 1 second.
        return System.currentTimeMillis() / 1000L;
    }

    /** Whether the app is served from the overseas CDN, as its fetched configs say. */
    public static boolean isEB() {
        // True as soon as any known config has oversea above zero; no configs gives false.
        Collection<ConfigModel3> all = ConfigModel3.getAll();
        if (all != null) {
            for (ConfigModel3 c : all) {
                if (c.oversea > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    public static void setOnStart(ReportInfo info) {
        try {
            Context context = ctx();
            // All fields are set in order inside one try. A failure leaves the fields after it
            // unset, while the earlier ones keep their values.
            info.udt_ver = Version.value;
            info.udid = getUDID();
            // A new transid on every call, while udid stays the same.
            info.transid = UUID.randomUUID().toString();
            info.os_name = "android";
            info.os_ver = Build.VERSION.RELEASE;
            info.mobile_type = Build.MODEL;
            info.mobile_brand = Build.BRAND;
            info.mobile_manufacturer = Build.MANUFACTURER;
            info.timezone = TimeZone.getDefault().getID();
            info.areazone = Locale.getDefault().getCountry();
            info.network = getNetworkType();
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Operator name of the current network, or empty without a telephony service.
            info.network_isp = tm == null ? "" : tm.getNetworkOperatorName();
            info.bundleid = context.getPackageName();
            // The channel is filled with the package name as well.
            info.app_channel = context.getPackageName();
            File ext = context.getExternalFilesDir(null);
            info.appExtPath = ext == null ? "" : ext.getPath();
            // Matched case-insensitively against the model name.
            info.is_mumu = Build.MODEL != null && Build.MODEL.toLowerCase(Locale.US).contains("mumu");
        } catch (Throwable t) {
            LogUtil.w(TAG, "setOnStart: " + t);
        }
    }
}
