/*
 * Finds the fastest reachability probe among a host's addresses and caches that time per host in a
 * static map shared by all instances. Later calls for the same host reuse the cached time until
 * clearRecords or clearRecordsByHost drops it.
 */
package com.dev.downloader.model;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * How fast a host's addresses answer a reachability probe; results are kept per host until the
 * network changes.
 */
public class SimpleReachRecord {
    private static final int PROBE_TIMEOUT_MS = 1000;
    private static final Map<String, Long> records = new ConcurrentHashMap<>();

    /**
     * Smallest probe time seen, in milliseconds; stays Long.MAX_VALUE if no address answered, and
     * that value is then cached too.
     */
    public long minTimeSpend = Long.MAX_VALUE;

    public void append(String host, List<InetAddress> addresses) {
        Long known = records.get(host);
        if (known != null) {
            minTimeSpend = Math.min(minTimeSpend, known);
            return;
        }
        // Addresses are probed one after another with a one-second timeout, so n silent addresses
        // can block about n seconds; an address that fails or throws doesn't lower the minimum.
        for (InetAddress address : addresses) {
            long start = System.currentTimeMillis();
            try {
                if (address.isReachable(PROBE_TIMEOUT_MS)) {
                    minTimeSpend = Math.min(minTimeSpend, System.currentTimeMillis() - start);
                }
            } catch (Exception ignored) {
            }
        }
        // Stores this instance's running minimum, which may include times from hosts appended
        // earlier to the same instance.
        records.put(host, minTimeSpend);
    }

    public static void clearRecords() {
        records.clear();
    }

    public static void clearRecordsByHost(String host) {
        if (host != null) {
            records.remove(host);
        }
    }
}
