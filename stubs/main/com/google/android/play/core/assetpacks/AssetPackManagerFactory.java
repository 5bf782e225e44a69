// Stand-in for Play Asset Delivery (com.google.android.play:asset-delivery, which no registry here serves).
package com.google.android.play.core.assetpacks;

import android.content.Context;

/** Hands out the app's one asset pack manager. */
public final class AssetPackManagerFactory {
    private static LocalAssetPackManager instance;

    private AssetPackManagerFactory() {
    }

    public static synchronized AssetPackManager getInstance(Context context) {
        if (instance == null || !instance.isFor(context.getApplicationContext())) {
            instance = new LocalAssetPackManager(context.getApplicationContext());
        }
        return instance;
    }
}
