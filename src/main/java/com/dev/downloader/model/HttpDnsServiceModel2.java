package com.dev.downloader.model;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Addresses of the HTTP DNS service hosts themselves, from the config's "HostResolve", so the
 * service can be reached without local DNS.
 */
public class HttpDnsServiceModel2 {
    private static final Map<String, String[]> hosts = new ConcurrentHashMap<>();

    public static void update(short oversea, HashMap<String, String[]> map) {
        if (map != null) {
            hosts.putAll(map);
        }
    }

    /** The service host's addresses, or null. */
    public static String[] get(String host) {
        return host == null ? null : hosts.get(host);
    }
}
