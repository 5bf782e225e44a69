package com.netease.ntunisdk;

import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The record of the last start of the game's activity: cold (the first resume of the process) or
 * warm (the first resume after a restart), how long it took and how many starts there were.
 */
public class ExtendStartupRecord {
    private static final long processStart = SystemClock.elapsedRealtime();
    private static long restartAt = -1;
    private static boolean pending = true;
    private static String type = "";
    private static long cost = -1;
    private static int count;

    /** On resume: a pending start is written as the record. */
    public static synchronized void rewrite() {
        if (!pending) {
            return;
        }
        long now = SystemClock.elapsedRealtime();
        type = restartAt < 0 ? "cold" : "warm";
        cost = now - (restartAt < 0 ? processStart : restartAt);
        count++;
        pending = false;
    }

    /** On restart: the next resume ends a warm start. */
    public static synchronized void onRestart() {
        restartAt = SystemClock.elapsedRealtime();
        pending = true;
    }

    public static synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("type", type);
        json.put("cost", cost);
        json.put("count", count);
        return json;
    }
}
