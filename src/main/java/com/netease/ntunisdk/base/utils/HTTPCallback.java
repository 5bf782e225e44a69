package com.netease.ntunisdk.base.utils;

/**
 * Gets the answer to a queued request: the response body ("" when no answer came) and the item's
 * transParam. The return value is not used by the queue.
 */
public interface HTTPCallback {
    boolean processResult(String result, String carry);
}
