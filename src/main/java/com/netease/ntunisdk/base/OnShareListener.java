package com.netease.ntunisdk.base;

/**
 * The game's share callback (SdkMgr.getInst().setShareListener).
 */
public interface OnShareListener {
    void onShareFinished(boolean success);
}
