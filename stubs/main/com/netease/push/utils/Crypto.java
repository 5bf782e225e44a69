package com.netease.push.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the push SDK's Crypto (com.netease.push.utils.Crypto): a non-negative int from the
 * first bytes of the string's MD5, so the same string always gives the same id.
 */
public class Crypto {
    public static int getUniqueInteger(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
            return ((d[0] & 0x7f) << 24) | ((d[1] & 0xff) << 16) | ((d[2] & 0xff) << 8) | (d[3] & 0xff);
        } catch (NoSuchAlgorithmException e) {
            return s.hashCode() & 0x7fffffff;
        }
    }
}
