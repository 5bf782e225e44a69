// Stand-in for Play Asset Delivery (com.google.android.play:asset-delivery, which no registry here serves).
package com.google.android.play.core.assetpacks;

import com.google.android.play.core.listener.StateUpdatedListener;

/** Gets each change of an asset pack's state. */
public interface AssetPackStateUpdateListener extends StateUpdatedListener<AssetPackState> {
}
