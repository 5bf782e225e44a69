package com.netease.ntunisdk.base;

/**
 * The game's side of the SDK (SdkMgr.setResultListener): each result call of a channel, by its
 * name (loginDone, checkOrderDone, extendFuncCall, ...), with its data as JSON.
 */
public interface OnResultListener {
    void onResult(String call, String json);
}
