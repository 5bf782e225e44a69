package com.netease.pharos;

/**
 * Receives the diagnosis' client log lines: a key suffix and the JSON message.
 */
public interface ClientLogCallback {
    void onClientLog(String keySuffix, String msg);
}
