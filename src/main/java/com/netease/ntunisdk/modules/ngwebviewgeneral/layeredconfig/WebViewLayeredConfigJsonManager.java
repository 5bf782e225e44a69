package com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig;

import android.content.Context;

import com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig.model.PerformanceMonitorConfig;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.entity.OfflineResourceConfig;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * The web page's config in two layers: the local config (from the init config) and the canary
 * config over it; a key of a canary section replaces the same key of the local section.
 */
public class WebViewLayeredConfigJsonManager {
    private static final String TAG = "UniSDK LayeredConfig";
    private static final WebViewLayeredConfigJsonManager INSTANCE = new WebViewLayeredConfigJsonManager();
    private JSONObject local = new JSONObject();
    private JSONObject canary = new JSONObject();

    public static WebViewLayeredConfigJsonManager getInstance() {
        return INSTANCE;
    }

    /** The layers come from setLocalConfig and setCanaryConfig; no context is needed. */
    public void init(Context ctx) {
    }

    public synchronized void setLocalConfig(JSONObject config) {
        local = config == null ? new JSONObject() : config;
    }

    public synchronized void setCanaryConfig(String config) {
        try {
            canary = new JSONObject(config);
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "canary config not JSON, left out: " + config);
            canary = new JSONObject();
        }
    }

    private synchronized JSONObject section(String key) {
        JSONObject merged = new JSONObject();
        for (JSONObject layer : new JSONObject[]{local.optJSONObject(key), canary.optJSONObject(key)}) {
            if (layer == null) {
                continue;
            }
            for (Iterator<String> it = layer.keys(); it.hasNext(); ) {
                String k = it.next();
                try {
                    merged.put(k, layer.get(k));
                } catch (Exception ignored) {
                    // keys of a parsed object always copy
                }
            }
        }
        return merged;
    }

    public OfflineResourceConfig getOfflineResourceConfig() {
        return new OfflineResourceConfig(section("offlineResource"));
    }

    public PerformanceMonitorConfig getPerformanceMonitorConfig() {
        return new PerformanceMonitorConfig(section("performanceMonitor"));
    }
}
