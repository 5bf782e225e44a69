/*
 * Answers whether the device has a usable network and whether it counts as Wi-Fi, and detects
 * proxy or VPN use. init registers one system network callback. That callback fills or clears two
 * shared caches (capabilities and legacy NetworkInfo) and forwards changes to the retry helper,
 * the VOD plugin and the worker thread. The query methods read those caches first and fall back to
 * ConnectivityManager. Callers choose between a pure system check (oversea models) and a check
 * that first consults a JSON network report from UniBaseUtil. init must run before queries, or the
 * system-based checks report no network.
 */
package com.dev.downloader.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.NetworkRequest;
import android.os.Build;
import android.text.TextUtils;

import com.dev.downloader.DownloadManager;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.SimpleReachRecord;
import com.dev.downloader.plugin.XyVodPlugin;
import com.dev.downloader.thread.Worker;

import java.net.NetworkInterface;
import java.util.Enumeration;

import org.json.JSONObject;

public class ConnectivityUtil {

    private static final String TAG = ConnectivityUtil.class.getSimpleName();

    /**
     * Set once by init; it is also the guard that makes init register the callback only on its
     * first call.
     */
    private static ConnectivityManager manager = null;
    /**
     * Written by the callback when a network becomes available and nulled on loss; the
     * availability checks read it first, so most queries avoid a system call.
     */
    private static NetworkCapabilities cachedCapabilities = null;
    /**
     * Also filled lazily by isNetworkAvailableLegacy, but only on Lollipop and later, where onLost
     * exists to clear it again.
     */
    private static NetworkInfo cachedNetworkInfoLegacy = null;

    public static void init(Context context) {
        if (manager == null) {
            manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

            // Below Lollipop no callback is registered, so the caches stay empty and every query
            // asks ConnectivityManager directly.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    // A default builder request; each network matching it triggers the callbacks
                    // below.
                    NetworkRequest.Builder builder = new NetworkRequest.Builder();
                    manager.registerNetworkCallback(builder.build(), new ConnectivityManager.NetworkCallback() {
                        @Override
                        public void onAvailable(Network network) {
                            super.onAvailable(network);
                            LogUtil.i(TAG, "network onAvailable: " + network + ", " + manager.isActiveNetworkMetered());
                            // Capabilities come from the reported network, while the legacy info
                            // is taken from whichever network is currently active.
                            cachedCapabilities = manager.getNetworkCapabilities(network);
                            cachedNetworkInfoLegacy = manager.getActiveNetworkInfo();

                            // Both delayed checks are scheduled when a network appears, but only
                            // the second one when a network is lost.
                            NetworkTimeoutRetryUtil.getInstance().delayNetworkCheck(manager);
                            NetworkTimeoutRetryUtil.getInstance().delayNetworkCheckAgain(manager);
                            XyVodPlugin.getInstance().onNetChanged();
                        }

                        @Override
                        public void onLost(Network network) {
                            super.onLost(network);
                            LogUtil.i(TAG, "network onLost: " + network);

                            NetworkTimeoutRetryUtil.getInstance().delayNetworkCheckAgain(manager);
                            // Clearing forces the next query to ask ConnectivityManager rather
                            // than reuse data from the lost network.
                            cachedCapabilities = null;
                            cachedNetworkInfoLegacy = null;
                            SimpleReachRecord.clearRecords();
                        }

                        @Override
                        public void onLinkPropertiesChanged(Network network, LinkProperties linkProperties) {
                            super.onLinkPropertiesChanged(network, linkProperties);
                            LogUtil.i(TAG, "network onLinkPropertiesChanged: " + network);

                            // 通知工作线程链路属性已变化
                            Worker.getClientInstance().sendEmptyMessage(DownloadManager.MSG_NETWORK_SWITCH);
                        }
                    });
                } catch (Throwable t) {
                    // The manager is already set at this point, so later init calls skip
                    // registration and do not retry it.
                    LogUtil.e(TAG, "registerNetworkCallback: " + t.getMessage());
                    LogUtil.e(TAG, "This is an uncommon but fatal error which means the orbit sdk is not working properly, especially when network status changed.");
                }
            }
        }
    }

    public static boolean isNetworkAvailable(BaseModel baseModel) {
        boolean result;
        // A null model takes the JSON-first path.
        if (baseModel != null && baseModel.isOversea()) {
            // 如果是include-oversea则只走快速API版本
            result = isNetworkAvailable();
        } else {
            result = isNetworkAvailableFrequently();
        }

        return result;
    }

    private static boolean isNetworkAvailableLegacy() {
        boolean result = false;

        NetworkInfo info = cachedNetworkInfoLegacy;
        if (info == null && manager != null) {
            info = manager.getActiveNetworkInfo();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cachedNetworkInfoLegacy = info;
            }
        }

        if (info != null) {
            // Either flag being true counts as available; a null info means no network.
            result = (info.isAvailable() || info.isConnected());
        }

        return result;
    }

    private static boolean isNetworkAvailable() {
        boolean result;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Android 10及以上优先根据NetworkCapabilities判断
            NetworkCapabilities capabilities = cachedCapabilities;
            // Capabilities fetched here stay local and are not written back to the cache.
            if (capabilities == null && manager != null) {
                Network activeNetwork = manager.getActiveNetwork();
                if (activeNetwork != null) capabilities = manager.getNetworkCapabilities(activeNetwork);
            }

            if (capabilities == null) {
                result = isNetworkAvailableLegacy();
            } else {
                // Any one of these transports, or a validated capability, is enough. When none
                // holds, the legacy check gets a second chance, so a true from NetworkInfo still
                // wins.
                result = (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)
                        || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
                        || capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED));

                if (!result) {
                    result = isNetworkAvailableLegacy();
                }
            }
        } else {
            // 旧版本仍然需要判断isAvailable || isConnected
            result = isNetworkAvailableLegacy();
        }

        return result;
    }

    private static boolean isNetworkAvailableFrequently() {
        boolean result;
        // A null report makes trim throw; the catch below then falls back to the system check, as
        // does malformed JSON.
        try {
            // 使用api请求得到信息
            String json = UniBaseUtil.getNetworkInfoJson().trim();
            if (!TextUtils.isEmpty(json)) {
                JSONObject obj = new JSONObject(json);
                // Only when both keys are present and both false is the answer a definite no. For
                // example, {"isConnected":false} alone still goes to the system check.
                if (obj.has("isConnected") && !obj.optBoolean("isConnected") && obj.has("isAvailable") && !obj.optBoolean("isAvailable")) {
                    // 两者均false才判定无网
                    result = false;
                } else {
                    result = isNetworkAvailable();
                }
            } else {
                // An empty report is taken as connected without asking the system.
                result = true;
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "isNetworkAvailableFrequently: " + e);
            result = isNetworkAvailable();
        }

        return result;
    }

    public static boolean isWifiAvailable(BaseModel baseModel) {
        boolean result;
        if (baseModel != null && baseModel.isOversea()) {
            // 如果是include-oversea则只走快速API版本
            result = isWifiAvailable();
        } else {
            result = isWifiAvailableFrequently();
        }

        return result;
    }

    private static boolean isWifiAvailable() {
        if (!isNetworkAvailable()) {
            return false;
        }

        return checkWifiType();
    }

    private static boolean isWifiAvailableFrequently() {
        if (!isNetworkAvailableFrequently()) {
            return false;
        }

        return checkWifiType();
    }

    private static boolean checkWifiType() {
        // Only a type of exactly "mobile" needs the metered test; any other value, null included,
        // counts as Wi-Fi once the network check has passed. Example: "mobile" on a metered link
        // returns false, and on an unmetered link true.
        if (TextUtils.equals(UniBaseUtil.getNetworkType(), "mobile")) {
            if (!isActiveNetworkNotMetered()) {
                return false;
            }
        }

        return true;
    }

    private static boolean isActiveNetworkNotMetered() {
        boolean result = false;
        try {
            // With no manager, or on an exception, the network is treated as metered.
            if (manager != null) {
                result = !manager.isActiveNetworkMetered();
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "isActiveNetworkNotMetered: " + e);
        }

        return result;
    }

    /**
     * 检测是否处于VPN/代理模式
     */
    public static boolean isWifiProxy() {
        String proxyAddress = System.getProperty("http.proxyHost");
        String portStr = System.getProperty("http.proxyPort");

        // A missing port becomes -1. Example: a host property with no port property gives false.
        int proxyPort = Integer.parseInt((portStr != null ? portStr : "-1"));

        // 如果代理地址存在, 而且端口号位不为-1的话则为VPN状态,或者wap上网
        boolean result = ((!TextUtils.isEmpty(proxyAddress) && proxyPort != -1));
        if (result) {
            LogUtil.i(TAG, "current device is in proxy.");
        }

        return result;
    }

    public static boolean isVPN() {
        boolean result = false;
        try {
            Enumeration<NetworkInterface> niList = NetworkInterface.getNetworkInterfaces();
            // Stops at the first interface named tun0 or ppp0; any exception while enumerating
            // leaves the result false.
            while (niList.hasMoreElements()) {
                NetworkInterface intf = niList.nextElement();
                if (intf.getName().equals("tun0") || intf.getName().equals("ppp0")) {
                    LogUtil.i(TAG, "current device is in VPN.");
                    result = true;
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }
}
