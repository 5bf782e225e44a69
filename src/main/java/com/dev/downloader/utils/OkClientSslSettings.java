package com.dev.downloader.utils;

import java.util.Arrays;

import okhttp3.ConnectionSpec;
import okhttp3.OkHttpClient;

/**
 * TLS settings of every download client: modern TLS first, the compatible set as fallback for old
 * CDN nodes, and plain http.
 */
public class OkClientSslSettings {
    public static void process(OkHttpClient.Builder builder) {
        builder.connectionSpecs(Arrays.asList(ConnectionSpec.MODERN_TLS, ConnectionSpec.COMPATIBLE_TLS,
                ConnectionSpec.CLEARTEXT));
    }
}
