/*
 * Reports the device's network kind and status from the active network's capabilities. The first
 * init with a context keeps it, and later calls are ignored. getNetworkState queries again on
 * every call, and before init it reports none/disconnected.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

/** The device's network as the page's reports carry it: its kind and whether it is up. */
public class NetworkMonitor {
    private static final NetworkMonitor INSTANCE = new NetworkMonitor();
    private Context context;

    public static NetworkMonitor getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context ctx) {
        if (context == null && ctx != null) {
            // Keeps the application context when there is one, so the singleton does not hold an
            // activity alive.
            context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        }
    }

    public NetworkState getNetworkState() {
        ConnectivityManager cm = context == null ? null
                : (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the capabilities are null, which is reported as
        // none/disconnected.
        NetworkCapabilities caps = cm == null ? null : cm.getNetworkCapabilities(cm.getActiveNetwork());
        if (caps == null) {
            return new NetworkState("none", "disconnected");
        }
        // Wi-Fi wins when a network has several transports, then cellular, then ethernet; any
        // other transport is reported as other.
        String type = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
                : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular"
                : caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet" : "other";
        // Connected only means the network claims internet capability. For example, Wi-Fi without
        // that capability gives wifi/disconnected.
        return new NetworkState(type, caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                ? "connected" : "disconnected");
    }

    public static class NetworkState {
        private final String type;
        private final String status;

        NetworkState(String type, String status) {
            this.type = type;
            this.status = status;
        }

        public String getNetworkTypeValue() {
            return type;
        }

        public String getCurrentStatusValue() {
            return status;
        }

        @Override
        public String toString() {
            // Joins the kind and the status, for example wifi/connected.
            return type + "/" + status;
        }
    }
}
