package com.netease.pharos.diagnose;

/**
 * Receives the result of a diagnosis (PharosDiagnose), on the main thread.
 */
public interface Callback<T> {
    void onFinish(T result);
}
