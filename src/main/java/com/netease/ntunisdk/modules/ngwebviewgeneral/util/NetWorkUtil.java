package com.netease.ntunisdk.modules.ngwebviewgeneral.util;

public class NetWorkUtil {
    /** The kind of the active network ("wifi", "cellular", …, "none"). */
    public static String getNetworkType() {
        return NetworkMonitor.getInstance().getNetworkState().getNetworkTypeValue();
    }
}
