package com.netease.pharos;

/**
 * Receives one result of the pharos library as a string (JSON for native results).
 */
public interface Callback {
    void onFinish(String result);
}
