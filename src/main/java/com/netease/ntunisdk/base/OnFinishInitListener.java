package com.netease.ntunisdk.base;

/**
 * Told by a channel when its init has finished, with the channel's code.
 */
public interface OnFinishInitListener {
    void finishInit(int code);
}
