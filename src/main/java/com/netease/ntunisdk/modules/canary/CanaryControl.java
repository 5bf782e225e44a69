package com.netease.ntunisdk.modules.canary;

import com.netease.ntunisdk.modules.canary.model.FeatureContext;

/**
 * Feature switches of a channel (e.g. "ngwebview"). No remote rollout is set up in this app, so a
 * feature is on exactly when the asker's own config has it on, and no feature carries extra
 * settings.
 */
public class CanaryControl {
    private static final CanaryControl INSTANCE = new CanaryControl();

    public static CanaryControl getInstance() {
        return INSTANCE;
    }

    public boolean isFeatureEnabledSync(String channel, String feature, FeatureContext context) {
        return context != null && context.isLocalEnabled();
    }

    /** The feature's extra settings as JSON, or null when it has none. */
    public String getFeatureExtraSync(String channel, String feature) {
        return null;
    }
}
