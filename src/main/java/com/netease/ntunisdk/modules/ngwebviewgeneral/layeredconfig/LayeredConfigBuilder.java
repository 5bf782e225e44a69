/*
 * Builds the two JSON layers of the WebView config. buildLocalConfig copies the performanceMonitor
 * and offlineResource objects out of a profile JSON. buildCanaryConfig reads each feature's local
 * "enable" flag from a local JSON, which may also carry a fallback object. It then asks Canary, on
 * the "ngwebview" channel, whether each of three features is on, and puts the answers into one
 * JSON string. buildFeatureCanary does the per-feature lookup and returns null on any error; the
 * caller then leaves that feature's key out instead of failing the whole config.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig;

import android.text.TextUtils;
import android.util.Log;

import com.netease.ntunisdk.modules.canary.CanaryControl;
import com.netease.ntunisdk.modules.canary.model.FeatureContext;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONObject builder for layered WebView config.
 */
public final class LayeredConfigBuilder {
    private static final String TAG = "UniSDK LayeredConfigBuilder";
    /**
     * Channel name sent with every Canary enable and extra lookup.
     */
    private static final String CANARY_CHANNEL = "ngwebview";

    /**
     * JSON keys are used both when reading profile or local JSON and when writing the canary
     * output.
     */
    private static final String KEY_PERFORMANCE_MONITOR = "performanceMonitor";
    private static final String KEY_OFFLINE_RESOURCE = "offlineResource";
    private static final String KEY_FALLBACK = "fallback";
    /**
     * Canary feature names; two of them differ from their JSON keys, so each call pairs a feature
     * name with its key explicitly.
     */
    private static final String FEATURE_PERF_MONITOR = "perf_monitor";
    private static final String FEATURE_OFFLINE_RESOURCE = "offline_resource";
    private static final String FEATURE_FALLBACK = "fallback";

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private LayeredConfigBuilder() {
    }

    /**
     * Build local layered config JSONObject.
     * Returns null if neither performanceMonitor nor offlineResource is present.
     */
    public static JSONObject buildLocalConfig(JSONObject profileJson) {
        // A null profile gives the same null result as a profile that has neither key.
        if (profileJson == null) {
            return null;
        }

        JSONObject webviewConfigJson = new JSONObject();
        boolean hasWebviewConfig = false;
        try {
            // optJSONObject gives null when the key is absent or its value is not a JSON object,
            // so a value like "performanceMonitor": true is skipped rather than copied.
            JSONObject performanceMonitorObj = profileJson.optJSONObject(KEY_PERFORMANCE_MONITOR);
            if (performanceMonitorObj != null) {
                webviewConfigJson.put(KEY_PERFORMANCE_MONITOR, performanceMonitorObj);
                hasWebviewConfig = true;
            }
            JSONObject offlineResourceObj = profileJson.optJSONObject(KEY_OFFLINE_RESOURCE);
            if (offlineResourceObj != null) {
                webviewConfigJson.put(KEY_OFFLINE_RESOURCE, offlineResourceObj);
                hasWebviewConfig = true;
            }
        } catch (JSONException e) {
            NgWebviewLog.e(TAG, "buildLocalConfig JSONException: " + e.getMessage());
            return null;
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "buildLocalConfig failed: " + e.getMessage());
            return null;
        }
        // The flag turns an empty result into null instead of {}. For example,
        // {"offlineResource":{"enable":true}} yields that same object, while a profile holding
        // only "fallback" yields null because fallback is never copied here.
        return hasWebviewConfig ? webviewConfigJson : null;
    }

    /**
     * Build canary config JSON string from Canary, using the local enable values as feature context.
     * Returns null on failure.
     */
    public static String buildCanaryConfig(JSONObject localJson) {
        NgWebviewLog.d(TAG, "buildCanaryConfig start:" + localJson);
        try {
            JSONObject canaryConfigJson = new JSONObject();

            // Local enable status, passed to Canary as feature context
            boolean localPerfMonitorEnable = true;
            if (localJson != null) {
                JSONObject localPerfMonitorJson = localJson.optJSONObject(KEY_PERFORMANCE_MONITOR);
                if (localPerfMonitorJson != null) {
                    localPerfMonitorEnable = localPerfMonitorJson.optBoolean("enable", true);
                }
            }
            // A null result means the Canary lookup failed, and then the key is omitted from the
            // output.
            JSONObject performanceMonitorJson = buildFeatureCanary(FEATURE_PERF_MONITOR, localPerfMonitorEnable);
            if (performanceMonitorJson != null) {
                canaryConfigJson.put(KEY_PERFORMANCE_MONITOR, performanceMonitorJson);
            }

            // Local enable status, passed to Canary as feature context
            boolean localOfflineResEnable = false;
            if (localJson != null) {
                JSONObject localOfflineResJson = localJson.optJSONObject(KEY_OFFLINE_RESOURCE);
                if (localOfflineResJson != null) {
                    localOfflineResEnable = localOfflineResJson.optBoolean("enable", false);
                }
            }
            JSONObject offlineResourceJson = buildFeatureCanary(FEATURE_OFFLINE_RESOURCE, localOfflineResEnable);
            if (offlineResourceJson != null) {
                canaryConfigJson.put(KEY_OFFLINE_RESOURCE, offlineResourceJson);
            }

            // Local enable status, passed to Canary as feature context
            boolean localFallbackEnable = false;
            if (localJson != null) {
                JSONObject localFallbackJson = localJson.optJSONObject(KEY_FALLBACK);
                if (localFallbackJson != null) {
                    localFallbackEnable = localFallbackJson.optBoolean("enable", false);
                }
            }
            JSONObject fallbackJson = buildFeatureCanary(FEATURE_FALLBACK, localFallbackEnable);
            if (fallbackJson != null) {
                canaryConfigJson.put(KEY_FALLBACK, fallbackJson);
            }

            // If all three lookups fail this returns "{}", not null. A typical result is
            // {"performanceMonitor":{"enable":false},"offlineResource":{...,"enable":true}}.
            return canaryConfigJson.toString();
        } catch (Throwable e) {
            NgWebviewLog.e(TAG, "buildCanaryConfig failed: " + e.getMessage());
        }
        return null;
    }

    /**
     * Build canary JSONObject for a single feature.
     * The local enable value is passed to Canary as feature context ("1" or "0").
     * If Canary disables the feature, only {"enable": false} is returned; otherwise
     * the feature extra JSON from Canary is returned with "enable" set to true.
     * Returns null on failure.
     */
    private static JSONObject buildFeatureCanary(String featureName, boolean localEnable) {
        try {
            // The local flag is encoded as "1" or "0" in the FeatureContext, so Canary can decide
            // based on what the local config already says.
            boolean isEnabled =
                    CanaryControl.getInstance().isFeatureEnabledSync(CANARY_CHANNEL, featureName,
                            new FeatureContext(localEnable ? "1" : "0"));
            NgWebviewLog.i("CanaryControl", "[buildFeatureCanary]" + "featureName: " + featureName + ", isEnabled: " + isEnabled);
            // A disabled feature short-circuits, so its extra JSON is never fetched and the result
            // carries only the flag.
            if (!isEnabled) {
                JSONObject disabledJson = new JSONObject();
                disabledJson.put("enable", false);
                return disabledJson;
            }

            String extraJsonStr = CanaryControl.getInstance().getFeatureExtraSync(CANARY_CHANNEL, featureName);
            JSONObject resultJson;
            // A null or empty extra gives a bare object. A non-empty string that is not valid JSON
            // throws, and the catch below turns that into null for this feature.
            if (!TextUtils.isEmpty(extraJsonStr)) {
                resultJson = new JSONObject(extraJsonStr);
            } else {
                resultJson = new JSONObject();
            }
            // This overwrites any "enable" inside the extra; for example, {"enable":false,"x":1}
            // becomes {"enable":true,"x":1}.
            resultJson.put("enable", true);
            Log.i("CanaryControl", "[buildFeatureCanary]" +
                    "featureName: " + featureName + ", extraJsonStr: " + extraJsonStr);
            return resultJson;
        } catch (Throwable e) {
            // Returning null tells buildCanaryConfig to leave this feature out.
            NgWebviewLog.e(TAG, "buildFeatureCanary(" + featureName + ") failed: " + e.getMessage());
        }
        return null;
    }
}
