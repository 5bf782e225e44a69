/*
 * Hashes strings into an MD5 digest, rendered as an unsigned hexadecimal number, and a 32-bit
 * xxHash with seed 0. The MD5 method returns an empty string when anything throws, a null input
 * included. The xxHash method hashes null as the empty string.
 */
package com.dev.downloader.utils;

import com.dev.downloader.hash.XxHash32Orbit;

import java.math.BigInteger;
import java.security.MessageDigest;

public class HashUtil {

    public static String calculateMd5(String src) {
        String result = "";

        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(src.getBytes());
            result = new BigInteger(1, digest.digest()).toString(16);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    public static int calculateXxhash32(String src) {
        XxHash32Orbit hash32 = new XxHash32Orbit(0);
        if (src == null) src = "";
        byte[] bytes = src.getBytes();
        hash32.update(bytes, 0, bytes.length);
        return hash32.getIntResult();
    }
}
