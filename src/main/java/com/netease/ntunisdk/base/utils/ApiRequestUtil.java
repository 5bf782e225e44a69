package com.netease.ntunisdk.base.utils;

import java.util.Map;
import java.util.UUID;

/**
 * The signed headers of a protected interface: X-Client-Timestamp, X-Client-Nonce (with withNonce)
 * and X-Client-Sign = HMAC-SHA256 of the request's sign source, the timestamp and the nonce.
 */
public class ApiRequestUtil {
    public static void addSecureHeader(Map<String, String> headers, String key, String method, String url,
                                       String body, boolean withNonce) throws Exception {
        String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
        String nonce = withNonce ? UUID.randomUUID().toString().replace("-", "") : "";
        headers.put("X-Client-Timestamp", timestamp);
        if (withNonce) {
            headers.put("X-Client-Nonce", nonce);
        }
        headers.put("X-Client-Sign", Crypto.hmacSHA256Signature(key,
                Crypto.getSignSrc(method, url, body) + timestamp + nonce));
    }
}
