// Stand-in for Play Asset Delivery (com.google.android.play:asset-delivery, which no registry here serves).
package com.google.android.play.core.assetpacks;

import java.util.Collections;
import java.util.Map;

/** The states of the packs that a request named. */
public class AssetPackStates {
    private final Map<String, AssetPackState> packStates;

    AssetPackStates(Map<String, AssetPackState> packStates) {
        this.packStates = Collections.unmodifiableMap(packStates);
    }

    public Map<String, AssetPackState> packStates() {
        return packStates;
    }

    @Override
    public String toString() {
        return packStates.values().toString();
    }
}
