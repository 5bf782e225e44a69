package com.netease.ntunisdk.base.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One shared cached thread pool for the SDK's background work.
 */
public class CachedThreadPoolUtil {
    private static final CachedThreadPoolUtil INST = new CachedThreadPoolUtil();
    private final ExecutorService pool = Executors.newCachedThreadPool();

    public static CachedThreadPoolUtil getInstance() {
        return INST;
    }

    public void exec(Runnable task) {
        pool.execute(task);
    }
}
