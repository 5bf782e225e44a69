/*
 * Collects the distinct IPs connected for each host, keeping hosts and IPs in first-seen order.
 * Both methods lock the instance; snapshot returns new lists, so callers read them without holding
 * the lock.
 */
package com.dev.downloader.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

final class ConnectedIpRecords {
    private final Map<String, LinkedHashSet<String>> records = new LinkedHashMap<>();

    /**
     * Ignores a null or empty host or ip. A repeated ip stays at its first position.
     */
    synchronized void record(String host, String ip) {
        if (isEmpty(host) || isEmpty(ip)) {
            return;
        }
        LinkedHashSet<String> ips = records.get(host);
        if (ips == null) {
            ips = new LinkedHashSet<>();
            records.put(host, ips);
        }
        ips.add(ip);
    }

    synchronized Map<String, List<String>> snapshot() {
        Map<String, List<String>> ret = new LinkedHashMap<>();
        for (Map.Entry<String, LinkedHashSet<String>> entry : records.entrySet()) {
            ret.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
        return ret;
    }

    private boolean isEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
