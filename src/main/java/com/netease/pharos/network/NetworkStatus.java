/*
 * Keeps one process-wide NetworkStatus whose two strings describe the active network. init has to
 * run first: it fetches the Application by reflection on ActivityThread and reads the network
 * once. Until then, or when no Application is found, both strings stay "none". onChanged re-reads
 * the network on each call, and the getters return the last values read. getVPNStatus instead
 * checks all networks at call time, using the Context it is given.
 */
package com.netease.pharos.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

/**
 * The current network as Pharos reports it: "wifi", "2G".."5G" or "mobile", another type's name, or "none".
 * Read at init and again on each change.
 */
public class NetworkStatus {
    private static final NetworkStatus sInstance = new NetworkStatus();

    private Context context;
    /**
     * Each field is volatile on its own, so a reader on another thread sees the latest value
     * onChanged wrote to it.
     */
    private volatile String network = "none";
    private volatile String networkType = "none";

    public static NetworkStatus getInstance() {
        return sInstance;
    }

    public void init() {
        try {
            context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            context = null;
        }
        onChanged();
    }

    /** Reads the active network again. */
    public void onChanged() {
        NetworkInfo info = null;
        if (context != null) {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            info = cm == null ? null : cm.getActiveNetworkInfo();
        }
        // A network that exists but is not connected, for example one still connecting, counts as
        // "none".
        if (info == null || !info.isConnected()) {
            network = "none";
            networkType = "none";
        } else if (info.getType() == ConnectivityManager.TYPE_WIFI) {
            network = "wifi";
            networkType = info.getTypeName();
        } else if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            // On cellular, network is the generation and networkType the radio name; for example,
            // subtype LTE gives "4G" and "LTE".
            network = generation(info.getSubtype());
            networkType = info.getSubtypeName();
        } else {
            // Other types use their type name; for example, an Ethernet network gives "ethernet"
            // and "ETHERNET".
            network = info.getTypeName().toLowerCase();
            networkType = info.getTypeName();
        }
    }

    /**
     * Maps a TelephonyManager subtype to its generation; IWLAN counts as 4G, and any unlisted
     * subtype gives "mobile".
     */
    private static String generation(int subtype) {
        switch (subtype) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
            case TelephonyManager.NETWORK_TYPE_GSM:
                return "2G";
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                return "3G";
            case TelephonyManager.NETWORK_TYPE_LTE:
            case TelephonyManager.NETWORK_TYPE_IWLAN:
                return "4G";
            case TelephonyManager.NETWORK_TYPE_NR:
                return "5G";
            default:
                return "mobile";
        }
    }

    public String getNetwork() {
        return network;
    }

    /** The radio technology ("LTE", …) on cellular, else the network type's name ("WIFI", …). */
    public String getNetworkType() {
        return networkType;
    }

    /** "1" while a VPN network is up, else "0". */
    public String getVPNStatus(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            // The first network found with the VPN transport returns "1" at once; a null manager
            // or no such network gives "0".
            for (Network n : cm.getAllNetworks()) {
                NetworkCapabilities caps = cm.getNetworkCapabilities(n);
                if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                    return "1";
                }
            }
        }
        return "0";
    }
}
