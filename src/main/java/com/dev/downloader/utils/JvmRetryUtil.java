package com.dev.downloader.utils;

import com.dev.downloader.thread.Worker;

/**
 * Java heap watch for ram-mode downloads. The heap is low when less than leftBytes is free or
 * more than ratio percent is used ("jvm" option: timeout, ratio, left). A file that meets a low
 * heap waits up to timeout ms for memory to come back before its job fails.
 */
public class JvmRetryUtil {
    private static volatile JvmRetryUtil instance;

    public long timeout = 30 * 1000L;
    public short ratio = 90;
    public long leftBytes = 8L << 20;

    private final Object lock = new Object();

    public static JvmRetryUtil getInstance() {
        if (instance == null) {
            synchronized (JvmRetryUtil.class) {
                if (instance == null) {
                    instance = new JvmRetryUtil();
                }
            }
        }
        return instance;
    }

    public boolean notEnoughRam() {
        Runtime rt = Runtime.getRuntime();
        long max = rt.maxMemory();
        long used = rt.totalMemory() - rt.freeMemory();
        return max - used < leftBytes || used * 100 / max > ratio;
    }

    /** A second look at the heap shortly after a job starts; a low heap is given a collection. */
    public void delayCheck() {
        Worker.getLoggerInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (notEnoughRam()) {
                    System.gc();
                }
                recoverAll();
            }
        }, 1000L);
    }

    /** Waits until the heap is no longer low, at most timeout ms; true when it recovered. */
    public boolean poll() {
        long end = System.currentTimeMillis() + timeout;
        synchronized (lock) {
            while (notEnoughRam()) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                System.gc();
                try {
                    lock.wait(Math.min(1000L, left));
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        return !notEnoughRam();
    }

    /** Wakes every waiting file so it looks at the heap again. */
    public void recoverAll() {
        synchronized (lock) {
            lock.notifyAll();
        }
    }
}
