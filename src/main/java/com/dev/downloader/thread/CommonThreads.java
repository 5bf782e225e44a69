package com.dev.downloader.thread;

import com.dev.downloader.utils.Untitles;

import java.util.concurrent.ExecutorService;

/**
 * The one pool shared by the OkHttp dispatchers, local checks and ping probes. It is unbounded
 * (cached), because some of its tasks wait for others of it.
 */
public class CommonThreads {
    private static volatile CommonThreads instance;
    private final ExecutorService executor;

    private CommonThreads() {
        executor = new DlThreadPoolExecutor(Untitles.threadFactory("orbit"));
    }

    public static CommonThreads getInstance() {
        if (instance == null) {
            synchronized (CommonThreads.class) {
                if (instance == null) {
                    instance = new CommonThreads();
                }
            }
        }
        return instance;
    }

    public ExecutorService getExecutor() {
        return executor;
    }
}
