/*
 * Maps the active network to a short label. getNetworkType picks Wi-Fi, Ethernet or mobile, and
 * for mobile, mobileType sorts the subtype into a generation.
 */
package com.netease.ntunisdk.base.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The kind of network the device is on.
 */
public class NetConnectivity {
    /** "wifi", "2g", "3g", "4g", "5g", "mobile", "ethernet", "other" or "none". */
    public static String getNetworkType(Context context) {
        // Any exception, such as a refused permission, is reported as "none", the same as having
        // no connection.
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            // A network that exists but is not connected also counts as "none".
            if (info == null || !info.isConnected()) {
                return "none";
            }
            // Any other type, such as Bluetooth or VPN, gives "other".
            switch (info.getType()) {
                case ConnectivityManager.TYPE_WIFI:
                    return "wifi";
                case ConnectivityManager.TYPE_ETHERNET:
                    return "ethernet";
                case ConnectivityManager.TYPE_MOBILE:
                    return mobileType(info.getSubtype());
                default:
                    return "other";
            }
        } catch (Exception e) {
            return "none";
        }
    }

    /**
     * For example, NETWORK_TYPE_LTE gives "4g" and NETWORK_TYPE_HSPA gives "3g". Any subtype not
     * listed, including unknown ones, falls to "mobile".
     */
    private static String mobileType(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                return "2g";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                return "3g";
            case TelephonyManager.NETWORK_TYPE_LTE:
                return "4g";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5g";
            default:
                return "mobile";
        }
    }
}
