// Stand-in for Play Asset Delivery (com.google.android.play:asset-delivery, which no registry here serves).
package com.google.android.play.core.assetpacks;

/** Where an installed pack is: its folder and the assets folder in it (storage 0: STORAGE_FILES). */
public class AssetPackLocation {
    private final int packStorageMethod;
    private final String path;
    private final String assetsPath;

    AssetPackLocation(int packStorageMethod, String path, String assetsPath) {
        this.packStorageMethod = packStorageMethod;
        this.path = path;
        this.assetsPath = assetsPath;
    }

    public int packStorageMethod() {
        return packStorageMethod;
    }

    public String path() {
        return path;
    }

    public String assetsPath() {
        return assetsPath;
    }
}
