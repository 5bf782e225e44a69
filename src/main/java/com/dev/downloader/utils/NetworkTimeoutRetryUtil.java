package com.dev.downloader.utils;

import android.net.ConnectivityManager;

import com.dev.downloader.model.BaseModel;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.thread.Worker;

/**
 * A file that loses the network waits up to the job's network_timeout for it to come back before
 * its job fails; network callbacks wake the waiting files.
 */
public class NetworkTimeoutRetryUtil {
    private static volatile NetworkTimeoutRetryUtil instance;
    private final Object lock = new Object();
    private int generation = 0;

    public static NetworkTimeoutRetryUtil getInstance() {
        if (instance == null) {
            synchronized (NetworkTimeoutRetryUtil.class) {
                if (instance == null) {
                    instance = new NetworkTimeoutRetryUtil();
                }
            }
        }
        return instance;
    }

    private static boolean online(BaseModel base) {
        return ConnectivityUtil.isNetworkAvailable(base)
                && !(base != null && base.wifionly && !ConnectivityUtil.isWifiAvailable(base));
    }

    /** A network came up: the waiting files look again once it has settled. */
    public void delayNetworkCheck(ConnectivityManager manager) {
        Worker.getLoggerInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                recover(false);
            }
        }, 1000L);
    }

    /** A later second look, for a network that changed once more. */
    public void delayNetworkCheckAgain(ConnectivityManager manager) {
        Worker.getLoggerInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (ConnectivityUtil.isNetworkAvailable(null)) {
                    recover(false);
                }
            }
        }, 3000L);
    }

    /**
     * Waits for the network, at most base.networkTimeout ms; true when it is there. A
     * recover(true), sent when the job ends, stops the wait with false.
     */
    public boolean poll(BaseModel base) {
        if (online(base)) {
            return true;
        }
        long timeout = base == null ? 30000L : base.networkTimeout;
        long end = System.currentTimeMillis() + timeout;
        synchronized (lock) {
            int gen = generation;
            while (!online(base)) {
                long left = end - System.currentTimeMillis();
                if (left <= 0 || gen != generation) {
                    break;
                }
                try {
                    lock.wait(Math.min(1000L, left));
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        return online(base);
    }

    /**
     * Wakes the waiting files; with all set (a job ended) their waits end too.
     */
    public void recover(boolean all) {
        synchronized (lock) {
            if (all) {
                generation++;
            }
            lock.notifyAll();
        }
    }

    /** After a failure, the file's job hears NetworkLost if the network is really gone. */
    public static void onDelayNetworkCheckAndCallback(final ItemTask task) {
        Worker.getWorkerInstance().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!online(task.downFile.base)) {
                    Worker.getWorkerInstance().onNetworkLost(task);
                }
            }
        }, 500L);
    }
}
