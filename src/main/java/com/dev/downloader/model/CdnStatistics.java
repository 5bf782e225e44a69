/*
 * Counts bytes and responses per CDN channel of a job in concurrent maps of atomic counters, and
 * writes either map into a report JSON under the "cdn" key. Each markSize call adds one response,
 * even when its size is 0.
 */
package com.dev.downloader.model;

import android.text.TextUtils;

import com.dev.downloader.utils.Untitles;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONObject;

/**
 * Bytes and responses per CDN channel (or host) of a job, reported under "cdn".
 */
public class CdnStatistics {
    private final Map<String, AtomicLong> sizes = new ConcurrentHashMap<>();
    private final Map<String, AtomicLong> counts = new ConcurrentHashMap<>();

    public void markSize(String host, long size) {
        if (TextUtils.isEmpty(host)) {
            return;
        }
        String target = Untitles.getChannelTarget(host);
        // A host that maps to a channel target is grouped under that target; otherwise the host
        // itself is the key.
        String key = TextUtils.isEmpty(target) ? host : target;
        get(sizes, key).addAndGet(size);
        get(counts, key).incrementAndGet();
    }

    /**
     * putIfAbsent lets two threads adding the same new key share one counter: the thread that
     * loses the race takes the winner's counter.
     */
    private static AtomicLong get(Map<String, AtomicLong> map, String key) {
        AtomicLong v = map.get(key);
        if (v == null) {
            v = new AtomicLong();
            AtomicLong prev = ((ConcurrentMap<String, AtomicLong>) map).putIfAbsent(key, v);
            if (prev != null) {
                v = prev;
            }
        }
        return v;
    }

    public void getSizeIntoJson(JSONObject json) {
        put(json, sizes);
    }

    public void getCountIntoJson(JSONObject json) {
        put(json, counts);
    }

    private static void put(JSONObject json, Map<String, AtomicLong> map) {
        try {
            JSONObject jo = new JSONObject();
            for (Map.Entry<String, AtomicLong> e : map.entrySet()) {
                jo.put(e.getKey(), e.getValue().get());
            }
            // Both getters write under "cdn", so filling one JSON with both keeps only the second;
            // a JSON error is swallowed and nothing is added.
            json.put("cdn", jo);
        } catch (Exception ignored) {
        }
    }
}
