/*
 * Static helpers that return device, locale and network facts as strings, with "" for an unknown
 * value. Helpers that take no Context reach the running Application through application(). That
 * call reflects on ActivityThread and yields null before an application exists or when the call
 * fails, so those helpers return "" or do nothing. getNetworkInfoJson registers a
 * ConnectivityManager callback that keeps reporting network changes after it returns.
 */
package com.netease.pharos;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.netease.ntunisdk.modules.api.ModulesCallback;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Device, locale and network facts that Pharos hands to the native library as properties.
 */
public class Utils {
    public static String getCountryCode() {
        return Locale.getDefault().getCountry();
    }

    /** The offset from UTC, e.g. "GMT+08:00". */
    public static String getTimeZone() {
        // getOffset includes daylight saving at the current instant, and the milliseconds are cut
        // to whole minutes; for example, 28800000 ms gives 480.
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        // Sign and magnitude are formatted apart so negative offsets come out right: -330 minutes
        // gives '-', 05 and 30, that is "GMT-05:30". Locale.US keeps the digits ASCII.
        return String.format(Locale.US, "GMT%c%02d:%02d", minutes < 0 ? '-' : '+',
                Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }

    /** The zone's id, e.g. "Asia/Shanghai". */
    public static String getAreaZone() {
        return TimeZone.getDefault().getID();
    }

    /** The device's Android id, or "" while no application is running. */
    public static String getUnisdkDeviceId() {
        Context context = application();
        String id = context == null ? null
                : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // Settings may return null, which becomes "" just like a missing application.
        return id == null ? "" : id;
    }

    /** A new id for this run of the library. */
    public static String getTransId() {
        return UUID.randomUUID().toString();
    }

    /**
     * The local addresses as {Wi-Fi IPv4, Wi-Fi IPv6, cellular IPv6, cellular IPv4}, "" where there is none.
     */
    public static String[] getLocalIpAddress() {
        String[] ips = {"", "", "", ""};
        // Any failure, such as a null interface enumeration reaching Collections.list, is logged,
        // and the slots filled so far are returned.
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                String name = nif.getName();
                boolean wifi = name.startsWith("wlan");
                // Only interfaces that are up and named like Wi-Fi (wlan) or cellular (rmnet,
                // ccmni) are read; any other interface is skipped.
                if (!nif.isUp() || !(wifi || name.startsWith("rmnet") || name.startsWith("ccmni"))) {
                    continue;
                }
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (address.isLoopbackAddress() || address.isLinkLocalAddress()) {
                        continue;
                    }
                    boolean v4 = address instanceof Inet4Address;
                    // The first address found for a slot wins, so with several addresses of one
                    // kind, the interface and address order decides which one is kept.
                    int slot = wifi ? (v4 ? 0 : 1) : (v4 ? 3 : 2);
                    if (ips[slot].isEmpty()) {
                        // The regex strips an IPv6 scope suffix, so "2001:db8::5%wlan0" becomes
                        // "2001:db8::5"; IPv4 text has no '%' and is left unchanged.
                        ips[slot] = address.getHostAddress().replaceFirst("%.*$", "");
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.i("Utils", "getLocalIpAddress: " + e);
        }
        return ips;
    }

    /** The mobile country code of the current network operator, or "". */
    public static String getMCC(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = tm == null ? null : tm.getNetworkOperator();
        // The operator string is the MCC followed by the MNC, so "310260" gives "310"; a null
        // string or one shorter than three characters gives "".
        return operator != null && operator.length() >= 3 ? operator.substring(0, 3) : "";
    }

    /**
     * Calls back with the network's JSON ({"network":"wifi|mobile|other|none","vpn":bool}) on every change of
     * a network that reaches the internet.
     */
    public static void getNetworkInfoJson(final ModulesCallback callback) {
        Context context = application();
        // Without an application nothing is registered, and the callback is never called.
        if (context == null) {
            return;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build();
        cm.registerNetworkCallback(request, new ConnectivityManager.NetworkCallback() {
            // Holds each network currently reported with its last capabilities, kept across calls
            // by this one callback instance.
            private final Map<Network, NetworkCapabilities> live = new HashMap<>();

            @Override
            public void onCapabilitiesChanged(Network network, NetworkCapabilities caps) {
                live.put(network, caps);
                // Wi-Fi wins over cellular when both transports are present, and VPN is reported
                // alongside; for example, Wi-Fi under a VPN gives {"network":"wifi","vpn":true}.
                // Every call answers, even when nothing visible changed.
                String kind = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
                        : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "mobile" : "other";
                answer(kind, caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN));
            }

            @Override
            public void onLost(Network network) {
                live.remove(network);
                if (live.isEmpty()) {
                    answer("none", false);
                } else {
                    // A network that is still live is reported in place of the lost one; when
                    // several remain, HashMap order decides which.
                    Network next = live.keySet().iterator().next();
                    onCapabilitiesChanged(next, live.get(next));
                }
            }

            // A failure while building the JSON or inside the callback is logged and swallowed, so
            // later changes are still reported.
            private void answer(String network, boolean vpn) {
                try {
                    callback.extendFuncCallback("network", "pharos",
                            new JSONObject().put("network", network).put("vpn", vpn).toString());
                } catch (Exception e) {
                    LogUtil.i("Utils", "getNetworkInfoJson: " + e);
                }
            }
        });
    }

    /** The running application (none before it starts). */
    private static Context application() {
        try {
            // invoke(null) calls the static method; if any reflective step fails, the result is
            // null.
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception e) {
            return null;
        }
    }
}
