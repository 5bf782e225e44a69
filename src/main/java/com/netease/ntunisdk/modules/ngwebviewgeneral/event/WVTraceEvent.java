package com.netease.ntunisdk.modules.ngwebviewgeneral.event;

import org.json.JSONException;
import org.json.JSONObject;

/** One page trace event: its step, page transaction id, URL and further fields, as JSON. */
public class WVTraceEvent {
    private final JSONObject json = new JSONObject();

    public WVTraceEvent setStep(String step) {
        return put("step", step);
    }

    public WVTraceEvent setUniPageTransId(String id) {
        return put("pageTransId", id);
    }

    public WVTraceEvent setUrl(String url) {
        return put("url", url);
    }

    public WVTraceEvent put(String key, Object value) {
        try {
            json.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException ignored) {
            // a non-finite number is left out
        }
        return this;
    }

    public String toJson() {
        return json.toString();
    }
}
