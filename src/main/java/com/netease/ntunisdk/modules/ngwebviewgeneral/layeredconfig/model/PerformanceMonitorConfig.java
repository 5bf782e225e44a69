/*
 * Reads the performance monitor's section of the layered config. The master switch is off unless
 * it is set, and each per-event switch is on unless it is set. The host whitelist is checked
 * against a page URL. Every event getter builds a new EventSwitch from the JSON that was held at
 * construction.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig.model;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The "performanceMonitor" section: {"enable":bool, "whitelist":["host or host suffix", ...],
 * "wvPageStarted":{"enable":bool}, ... one switch per event}. Missing switches are on; an empty
 * whitelist matches every page.
 */
public class PerformanceMonitorConfig {
    private final JSONObject json;

    public PerformanceMonitorConfig(JSONObject section) {
        // A null section becomes an empty object, so every getter falls back to its default
        // instead of failing.
        json = section == null ? new JSONObject() : section;
    }

    public boolean isEnable() {
        return json.optBoolean("enable", false);
    }

    public boolean isUrlMatchWhitelist(String url) {
        JSONArray list = json.optJSONArray("whitelist");
        // A missing or empty list lets every URL through, even a null one.
        if (list == null || list.length() == 0) {
            return true;
        }
        // Uri.parse gives a null host for a URL with no authority, such as about:blank, so such a
        // URL never matches a non-empty list.
        String host = url == null ? null : Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        for (int i = 0; i < list.length(); i++) {
            String entry = list.optString(i);
            // An entry matches the exact host or a suffix that starts at a dot. With the entry
            // example.com, a.example.com matches but badexample.com does not. Empty entries are
            // skipped.
            if (!entry.isEmpty() && (host.equals(entry) || host.endsWith("." + entry))) {
                return true;
            }
        }
        return false;
    }

    private EventSwitch event(String key) {
        return new EventSwitch(json.optJSONObject(key));
    }

    public EventSwitch getWvPageStarted() {
        return event("wvPageStarted");
    }

    public EventSwitch getWvPageCommitVisible() {
        return event("wvPageCommitVisible");
    }

    public EventSwitch getWvPageFinished() {
        return event("wvPageFinished");
    }

    public EventSwitch getWvReceivedError() {
        return event("wvReceivedError");
    }

    public EventSwitch getWvReceivedSslError() {
        return event("wvReceivedSslError");
    }

    /** Whether one trace event is sent. */
    public static class EventSwitch {
        private final boolean enable;

        EventSwitch(JSONObject json) {
            // Enabled unless the event's object exists and sets enable to false; a missing object
            // or a missing key both count as on.
            enable = json == null || json.optBoolean("enable", true);
        }

        public boolean isEnable() {
            return enable;
        }
    }
}
