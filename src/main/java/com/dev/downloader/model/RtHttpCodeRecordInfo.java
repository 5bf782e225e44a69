/*
 * Counts HTTP status codes of a job in two sorted tallies, one for the final code of each file and
 * one for attempts retried elsewhere, and writes both into a report JSON. Every method that
 * touches the tallies is synchronized on this object, and the copy constructor locks the source
 * while copying, so counting, clearing and reporting do not interleave.
 */
package com.dev.downloader.model;

import com.dev.downloader.task.ItemTask;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * HTTP codes of a job for its reports: the last code of each file (append) and the codes of
 * attempts that were retried elsewhere (update).
 */
public class RtHttpCodeRecordInfo {
    private final TreeMap<Integer, Integer> finals = new TreeMap<>();
    private final TreeMap<Integer, Integer> retried = new TreeMap<>();

    public RtHttpCodeRecordInfo() {
    }

    public RtHttpCodeRecordInfo(RtHttpCodeRecordInfo other) {
        synchronized (other) {
            finals.putAll(other.finals);
            retried.putAll(other.retried);
        }
    }

    /**
     * Increments the tally for code, starting it at 1 when absent; e.g. codes 200, 200, 404 give
     * {200=2, 404=1}.
     */
    private static void add(Map<Integer, Integer> map, int code) {
        Integer n = map.get(code);
        map.put(code, n == null ? 1 : n + 1);
    }

    public synchronized void append(ItemTask task) {
        add(finals, task.httpCode);
    }

    public synchronized void update(ItemTask task) {
        add(retried, task.httpCode);
    }

    public synchronized void clear() {
        finals.clear();
        retried.clear();
    }

    /**
     * Keys become decimal strings in ascending code order from the TreeMap; a JSON failure is
     * swallowed, so json may then lack the keys.
     */
    public synchronized void appendResult(JSONObject json) {
        try {
            JSONObject f = new JSONObject();
            for (Map.Entry<Integer, Integer> e : finals.entrySet()) {
                f.put(String.valueOf(e.getKey()), e.getValue());
            }
            JSONObject r = new JSONObject();
            for (Map.Entry<Integer, Integer> e : retried.entrySet()) {
                r.put(String.valueOf(e.getKey()), e.getValue());
            }
            json.put("rt_httpcode", f);
            json.put("rt_retry_httpcode", r);
        } catch (Exception ignored) {
        }
    }
}
