package com.dev.downloader.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Failed HTTP DNS requests ("service#serverIp#domain#message"), taken by the next report.
 */
public class HttpDnsFailure {
    private static final HttpDnsFailure instance = new HttpDnsFailure();
    private final List<String> failures = new ArrayList<>();

    public static HttpDnsFailure getInstance() {
        return instance;
    }

    public synchronized void append(String failure) {
        failures.add(failure);
    }

    /** All failures as a JSON array, then forgotten; null when there are none. */
    public synchronized JSONArray getAllAndDel() {
        if (failures.isEmpty()) {
            return null;
        }
        JSONArray arr = new JSONArray();
        for (String f : failures) {
            arr.put(f);
        }
        failures.clear();
        return arr;
    }
}
