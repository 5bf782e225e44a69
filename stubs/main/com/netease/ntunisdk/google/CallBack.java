// Stand-in for the Games sign-in service's callback (com.netease.ntunisdk.google, not rebuilt).
package com.netease.ntunisdk.google;

/** Gets the answer of one call. */
public interface CallBack<T> {
    void onFinish(T result);
}
