package com.dev.downloader.model;

/** The CPU mode the current thread is bound to; null when never bound. */
public class ThreadBoundRecord {
    private static final ThreadLocal<GlobalOptions.Mode> record = new ThreadLocal<>();

    public static GlobalOptions.Mode get() {
        return record.get();
    }

    public static void bound(GlobalOptions.Mode mode) {
        record.set(mode);
    }
}
