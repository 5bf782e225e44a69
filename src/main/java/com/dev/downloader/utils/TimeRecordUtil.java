package com.dev.downloader.utils;

import java.util.Map;
import java.util.WeakHashMap;

/**
 * Start marks keyed by any object; the consumed time is now minus the mark, 0 without a mark.
 */
public class TimeRecordUtil {
    private static final Map<Object, Long> marks = new WeakHashMap<>();

    public static synchronized void mark(Object key) {
        marks.put(key, System.currentTimeMillis());
    }

    public static synchronized void markIfNotExist(Object key) {
        if (!marks.containsKey(key)) {
            marks.put(key, System.currentTimeMillis());
        }
    }

    /** Reads and drops the mark. */
    public static long getConsumedMilSec(Object key) {
        return getConsumedMilSec(key, true);
    }

    public static synchronized long getConsumedMilSec(Object key, boolean remove) {
        Long start = remove ? marks.remove(key) : marks.get(key);
        return start == null ? 0L : System.currentTimeMillis() - start;
    }

    public static void print(Object key) {
        LogUtil.i("TimeRecordUtil", key + " cost " + getConsumedMilSec(key) + "ms");
    }
}
