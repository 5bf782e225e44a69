package com.dev.downloader.model;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The last local DNS and HTTP DNS answers per host, with what each cost, for the reports.
 */
public class DnsRecords {
    public static class DnsRecordInfo {
        public long time;
        public String[] ips;

        DnsRecordInfo(String[] ips, long time) {
            this.ips = ips;
            this.time = time;
        }
    }

    private static final Map<String, DnsRecordInfo> local = new ConcurrentHashMap<>();
    private static final Map<String, DnsRecordInfo> httpDns = new ConcurrentHashMap<>();

    /** A new set of every host seen; the caller may change it. */
    public static Set<String> getAllHosts() {
        Set<String> hosts = new HashSet<>(local.keySet());
        hosts.addAll(httpDns.keySet());
        return hosts;
    }

    public static DnsRecordInfo getLocal(String host) {
        return host == null ? null : local.get(host);
    }

    public static DnsRecordInfo getHttpDns(String host) {
        return host == null ? null : httpDns.get(host);
    }

    public static void appendLocal(String host, String[] ips, long cost) {
        local.put(host, new DnsRecordInfo(ips, cost));
    }

    public static void appendHttpDns(String host, String[] ips, long cost) {
        httpDns.put(host, new DnsRecordInfo(ips, cost));
    }
}
