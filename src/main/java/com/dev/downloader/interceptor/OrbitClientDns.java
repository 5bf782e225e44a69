/*
 * Resolves a host in three steps. Literal IPs are parsed directly. HTTP DNS service hosts get the
 * valid IPs from HttpDnsServiceModel2. Any other host goes to the system resolver on a shared
 * executor, bounded by the timeout set through setTimeout. Only these system answers are recorded
 * in DnsRecords with their cost, and the one-argument OkHttp entry asks for them sorted by
 * Untitles.reachAndSorted.
 */
package com.dev.downloader.interceptor;

import com.dev.downloader.exception.DnsTimeoutException;
import com.dev.downloader.model.DnsRecords;
import com.dev.downloader.model.HttpDnsServiceModel2;
import com.dev.downloader.thread.CommonThreads;
import com.dev.downloader.utils.Untitles;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import okhttp3.Dns;

/**
 * DNS of the download clients: the system resolver, given at most the job's dns_timeout
 * (DnsTimeoutException after it), each answer and its cost recorded for the report. The HTTP DNS
 * service hosts are answered from the config's HostResolve addresses. With sort, several
 * addresses are ordered by how fast they answer.
 */
public class OrbitClientDns implements Dns {
    public static final OrbitClientDns instance = new OrbitClientDns();

    /**
     * The timeout is 5000 ms until setTimeout changes it. It is volatile so a change made on one
     * thread is seen by lookups on others.
     */
    private volatile int timeout = 5000;

    public void setTimeout(int timeout) {
        // Zero or negative values are ignored, so the previous timeout is kept.
        if (timeout > 0) {
            this.timeout = timeout;
        }
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        return lookup(hostname, true);
    }

    public List<InetAddress> lookup(final String hostname, boolean sort) throws UnknownHostException {
        if (hostname == null) {
            throw new UnknownHostException("hostname == null");
        }
        if (Untitles.isIpAddress(hostname)) {
            return Arrays.asList(InetAddress.getAllByName(hostname));
        }
        String[] service = HttpDnsServiceModel2.get(hostname);
        if (service != null) {
            List<InetAddress> list = new ArrayList<>();
            for (String ip : service) {
                if (ip != null && Untitles.isIpAddress(ip)) {
                    list.add(InetAddress.getByName(ip));
                }
            }
            // If every service entry is null or not an IP, the list stays empty and the lookup
            // falls through to the system resolver.
            if (!list.isEmpty()) {
                return list;
            }
        }
        long start = System.currentTimeMillis();
        // Running getAllByName on the executor lets the wait be cut off after the timeout.
        Future<InetAddress[]> future = CommonThreads.getInstance().getExecutor().submit(new Callable<InetAddress[]>() {
            @Override
            public InetAddress[] call() throws Exception {
                return InetAddress.getAllByName(hostname);
            }
        });
        InetAddress[] addresses;
        try {
            addresses = future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            // cancel(true) asks for the worker thread to be interrupted, and the caller sees
            // DnsTimeoutException, itself an UnknownHostException.
            future.cancel(true);
            throw new DnsTimeoutException("dns timeout after " + timeout + "ms: " + hostname);
        } catch (ExecutionException e) {
            // A resolver UnknownHostException is rethrown as it is. Any other cause is wrapped
            // with the original kept as its cause, so callers only ever see UnknownHostException.
            if (e.getCause() instanceof UnknownHostException) {
                throw (UnknownHostException) e.getCause();
            }
            UnknownHostException u = new UnknownHostException(hostname + ": " + e.getCause());
            u.initCause(e.getCause());
            throw u;
        } catch (InterruptedException e) {
            throw new UnknownHostException("interrupted: " + hostname);
        }
        String[] ips = new String[addresses.length];
        for (int i = 0; i < addresses.length; i++) {
            ips[i] = addresses[i].getHostAddress();
        }
        // The cost runs from before submit, so it includes time queued for an executor thread: 200
        // ms queued plus 50 ms resolving records 250.
        DnsRecords.appendLocal(hostname, ips, System.currentTimeMillis() - start);
        List<InetAddress> list = Arrays.asList(addresses);
        // Literal-IP and service-host answers returned earlier, so only system answers are
        // recorded and sorted.
        return sort ? Untitles.reachAndSorted(list) : list;
    }
}
