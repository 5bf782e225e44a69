// Stand-in for com.onething.xyvod.XYVodSDK, the peer-CDN (PCDN) native SDK that serves downloads
// through a local proxy. The native engine is not here, so INIT fails (-1) and XyVodPlugin turns
// itself NotReady; no url is ever rewritten.
package com.onething.xyvod;

public class XYVodSDK {
    public static int INIT(String id, String cacheDir, boolean debug, int mode) {
        return -1;
    }

    public static void SET_LOG_ENABLE(boolean enable) {
    }

    public static void SET_LONG_VALUE(String key, int type, long value) {
    }

    public static void SET_TOKEN_ID(String token) {
    }

    public static String GET_VERSION() {
        return "";
    }

    public static void NETWORK_CHANGED() {
    }

    /** No proxy runs, so no url belongs to it. */
    public static boolean IF_XYVOD_URL(String url) {
        return false;
    }

    /** Without the proxy a url stays as it is. */
    public static String URL_REWRITE(String url, int mode) {
        return url;
    }
}
