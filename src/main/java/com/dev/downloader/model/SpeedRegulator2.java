/*
 * Throttles one task by sleeping the calling thread when the byte rate since its previous call
 * exceeds the client's net limit. timeMark and bytes hold the previous sample. A call with no
 * usable sample only records one, while a later call with forward progress measures the rate, may
 * sleep, and then records a new sample. The dispatcher is looked up once and reused to multiply
 * the delay by the number of running calls.
 */
package com.dev.downloader.model;

import com.dev.downloader.DownloadClient;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;
import okhttp3.Dispatcher;

public class SpeedRegulator2 {
    private final static String TAG = SpeedRegulator2.class.getSimpleName();

    private final ItemTask ref;
    private Dispatcher dispatcher = null;

    public long timeMark;
    public long bytes;

    public SpeedRegulator2(ItemTask task) {
        ref = task;
    }

    public void regulate(final long nowBytes) {
        // Returns without touching the sample when the task state is 12 or the task finished as
        // cancelled.
        if (12 == ref.state || ErrorState.Cancel == ref.finishState) {
            return;
        }

        final int netLimit = GlobalOptions.getNetLimit(ref.downFile.base.client);
        if (netLimit <= 0) {
            // Clearing the mark makes the first call after a limit is set again start a fresh
            // sample, instead of measuring across the unlimited period.
            timeMark = 0;
            return;
        }

        // List-type files are neither throttled nor given a base netlimit.
        if (ref.downFile.isListType()) {
            return;
        }

        ref.downFile.base.netlimit = (0 < ref.downFile.base.netlimit)
                ? Math.min(ref.downFile.base.netlimit, netLimit)
                : netLimit;

        final long nowTimeMark = System.currentTimeMillis();
        // Both values must be positive, so a first sample taken at zero bytes is replaced on the
        // next call instead of being measured against.
        if (0 < timeMark && 0 < bytes) {
            final long lapseBytes = nowBytes - bytes;
            final long lapseTimeMark = nowTimeMark - timeMark;
            // without progress in bytes and time the previous mark is kept
            if (0 >= lapseBytes || 0 >= lapseTimeMark) {
                return;
            }
            do {
                // Bytes per second over the interval, compared with netLimit in the same unit.
                double tmpDivided = 1000.0 * lapseBytes;
                if (tmpDivided / lapseTimeMark <= netLimit) {
                    break;
                }
                double expectedLapseTimeMark = tmpDivided / netLimit;
                // Example: 300000 bytes in 200 ms is 1500000 B/s; with a limit of 1000000 the
                // interval should have taken 300 ms, so the delay is 100 ms, times 2 running calls
                // gives 200 ms. The delay is at least 1 ms per running call.
                long sleep = Math.max(1, (long) Math.ceil(expectedLapseTimeMark - lapseTimeMark))
                        * getRunningThreadCnt(ref.downFile.base);
                // A running call count of zero makes the delay zero, so no sleep happens.
                if (0 < sleep) {
                    LogUtil.i(TAG, "speed limit, delay: " + sleep + "ms");
                    try {
                        Thread.sleep(sleep);
                    } catch (Throwable e) {
                        LogUtil.e(TAG, e + "");
                    }
                }
            } while (false);
            // The new mark is read after sleeping, so the sleep is not counted in the next
            // interval.
            timeMark = System.currentTimeMillis();
            bytes = nowBytes;
        } else {
            timeMark = nowTimeMark;
            bytes = nowBytes;
        }
    }

    /**
     * Caches the dispatcher of the client for base after the first successful lookup; any failure
     * counts as one running call.
     */
    int getRunningThreadCnt(BaseModel base) {
        int runningThreadCnt;
        try {
            if (null == dispatcher) {
                dispatcher = DownloadClient.getClient(base).dispatcher();
            }
            runningThreadCnt = dispatcher.runningCallsCount();
        } catch (Throwable e) {
            LogUtil.w(TAG, e + "");
            runningThreadCnt = 1;
        }
        return runningThreadCnt;
    }
}
