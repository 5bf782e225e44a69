package com.netease.ntunisdk.modules.canary.model;

/** What the asker knows of a feature: "1" when its own (local) config has the feature on. */
public class FeatureContext {
    private final String localEnable;

    public FeatureContext(String localEnable) {
        this.localEnable = localEnable;
    }

    public boolean isLocalEnabled() {
        return "1".equals(localEnable);
    }
}
