package com.netease.cc.cclivedatasdk;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the CC live-data SDK (vendor SDK, not served): control queues the config it is given when it is a
 * JSON object and answers 0, else -1; getData hands out the queued configs as one JSON array (null when none) and
 * empties the queue.
 */
public class CCLiveDataSdk {
    private static JSONArray sQueue = new JSONArray();

    public static synchronized int control(String config) {
        if (config == null) {
            return -1;
        }
        try {
            sQueue.put(new JSONObject(config));
            return 0;
        } catch (JSONException e) {
            return -1;
        }
    }

    public static synchronized String getData() {
        if (sQueue.length() == 0) {
            return null;
        }
        String data = sQueue.toString();
        sQueue = new JSONArray();
        return data;
    }
}
