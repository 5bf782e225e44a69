/*
 * Signs requests: getSignSrc builds the text to sign, and hmacSHA256Signature turns key and text
 * into lowercase hex.
 */
package com.netease.ntunisdk.base.utils;

import android.net.Uri;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Request signing: HMAC-SHA256 over METHOD + path?query + body, as lowercase hex.
 */
public class Crypto {
    public static String hmacSHA256Signature(String key, String src) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] sign = mac.doFinal(src.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : sign) {
            // Masking gives an int from 0 to 255, so a byte of -1 prints as "ff"; "%02x" pads each
            // byte to two digits, giving 64 characters for the 32-byte digest.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    public static String getSignSrc(String method, String url, String body) {
        Uri uri = Uri.parse(url);
        String path = uri.getEncodedPath() == null ? "/" : uri.getEncodedPath();
        String query = uri.getEncodedQuery();
        return method.toUpperCase() + path + (query == null ? "" : "?" + query) + (body == null ? "" : body);
    }
}
