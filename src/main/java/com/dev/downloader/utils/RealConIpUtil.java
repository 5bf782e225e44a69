package com.dev.downloader.utils;

import okhttp3.Call;

/**
 * The server IP a call connected to, as far as it was recorded.
 */
public class RealConIpUtil {
    public static String get(Call call) {
        return Untitles.getIpComplicated(call.request().url().host());
    }
}
