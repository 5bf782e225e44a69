package com.dev.downloader.model;

import android.text.TextUtils;

import java.net.InetAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Addresses of download hosts from HTTP DNS answers or the static "resolve" option, used by the
 * backup clients. rotate moves each list on, so a later resolve round starts with another address;
 * resetFlag puts them back when a job ends.
 */
public class HttpDnsModel2 {
    private static final Map<String, List<InetAddress>> records = new ConcurrentHashMap<>();
    private static volatile int offset = 0;

    /** The host's addresses, rotated by the current round; null when none are known. */
    public static Queue<InetAddress> get(String domain) {
        if (TextUtils.isEmpty(domain)) {
            return null;
        }
        List<InetAddress> list = records.get(domain);
        if (list == null || list.isEmpty()) {
            return null;
        }
        ArrayDeque<InetAddress> q = new ArrayDeque<>(list.size());
        int start = offset % list.size();
        for (int i = 0; i < list.size(); i++) {
            q.add(list.get((start + i) % list.size()));
        }
        return q;
    }

    /** IP literals for the host; anything that is not an IP is left out. */
    public static void update(String domain, String[] ips) {
        if (TextUtils.isEmpty(domain) || ips == null) {
            return;
        }
        List<InetAddress> list = new ArrayList<>();
        for (String ip : ips) {
            if (TextUtils.isEmpty(ip) || !com.dev.downloader.utils.Untitles.isIpAddress(ip.trim())) {
                continue;
            }
            try {
                list.add(InetAddress.getByName(ip.trim()));
            } catch (Exception ignored) {
            }
        }
        if (list.isEmpty()) {
            records.remove(domain);
        } else {
            records.put(domain, list);
        }
    }

    public static void rotate(short round) {
        offset = Math.max(0, round);
    }

    public static void resetFlag() {
        offset = 0;
    }
}
