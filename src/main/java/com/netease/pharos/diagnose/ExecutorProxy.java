package com.netease.pharos.diagnose;

/**
 * Runs a diagnosis task, on whatever thread the caller chooses.
 */
public interface ExecutorProxy {
    void run(Runnable task);
}
