/*
 * A single shared instance resolves a host from HttpDnsModel2's queue only, copying it into a new
 * list. Literal IPs are parsed directly. A missing or empty queue fails with UnknownHostException,
 * with no fallback to the system resolver.
 */
package com.dev.downloader.interceptor;

import com.dev.downloader.model.HttpDnsModel2;
import com.dev.downloader.utils.Untitles;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;

import okhttp3.Dns;

/**
 * DNS of the backup clients: only HTTP DNS answers and the static "resolve" option, never the
 * local resolver.
 */
public class OrbitClientBackupDns implements Dns {
    private static final OrbitClientBackupDns instance = new OrbitClientBackupDns();

    public static OrbitClientBackupDns getInstance() {
        return instance;
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        if (hostname != null && Untitles.isIpAddress(hostname)) {
            return Arrays.asList(InetAddress.getAllByName(hostname));
        }
        Queue<InetAddress> queue = HttpDnsModel2.get(hostname);
        if (queue == null || queue.isEmpty()) {
            throw new UnknownHostException("no http dns record: " + hostname);
        }
        // The copy keeps later changes to the queue out of the list OkHttp holds.
        return new ArrayList<>(queue);
    }
}
