/*
 * Turns a JSON object into a flat map of strings.
 */
package com.netease.ntunisdk.base.utils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

/**
 * String helpers.
 */
public class StrUtil {
    /** The object's keys with their values as strings. */
    public static HashMap<String, String> jsonToStrMap(JSONObject json) {
        HashMap<String, String> map = new HashMap<>();
        // A null object gives an empty map, not null.
        if (json != null) {
            for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                String key = it.next();
                // optString turns each value into text, so 1 becomes "1".
                map.put(key, json.optString(key));
            }
        }
        return map;
    }
}
