/*
 * Delays a download task by sleeping on the calling thread when its recorded bandwidth is above
 * the global net limit. append and remove keep each model's bandwidth in a shared static map, and
 * regulate reads it under the class lock. The sleep scales the model's elapsed download time by
 * how far the bandwidth overshoots the limit, then divides it by the dispatcher's running call
 * count. A model that was never appended is never delayed.
 */
package com.dev.downloader.model;

import com.dev.downloader.DownloadClient;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.TimeRecordUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * This is for speed calculate and limit.
 * Notice, this can not ensure every time the bandwidth is equal to or below netlimit value
 * especially in a short time.
 */
@Deprecated
public class SpeedRegulator {
    private final static String TAG = SpeedRegulator.class.getSimpleName();

    /**
     * Counts in-flight calls on the client returned for a null model; any failure is logged and
     * treated as one running call.
     */
    static int getRunningThreadCnt() {
        int runningThreadCnt;
        try {
            runningThreadCnt = DownloadClient.getClient(null).dispatcher().runningCallsCount();
        } catch (Throwable e) {
            LogUtil.w(TAG, e + "");
            runningThreadCnt = 1;
        }
        return runningThreadCnt;
    }

    /**
     * Created lazily by append; append, remove and the lookup in regulate all lock on the class.
     */
    private static Map<BaseModel, Long> map = null;

    public synchronized static void append(BaseModel model, long bandWidth) {
        if (null == map) {
            map = new HashMap<BaseModel, Long>();
        }
        map.put(model, bandWidth);
    }

    public synchronized static void remove(BaseModel model) {
        if (null != map) {
            map.remove(model);
        }
    }

    public static void regulate(ItemTask task) {
        if (null == map) {
            return;
        }

        try {
            BaseModel model = task.downFile.base;
            int netlimit = GlobalOptions.netlimit;
            if (netlimit <= 0) {
                return;
            }

            // The model keeps the smaller positive limit. For example, its own 500 with a global
            // 300 gives 300, and an unset (zero or negative) own limit takes the global 300.
            model.netlimit = (0 < model.netlimit) ? Math.min(model.netlimit, netlimit)
                    : netlimit;

            if (null != task.groupReport) {
                task.groupReport.setNetLimit(netlimit);
            }

            // Step 1. model must exist in map
            Long bandWidth;
            synchronized (SpeedRegulator.class) {
                bandWidth = map.get(model);
            }
            if (null == bandWidth) {
                return;
            }

            // Step 2. Check current bandWidth and netlimit
            if (bandWidth <= netlimit) {
                return;
            }

            float downloadMilSec = TimeRecordUtil.getConsumedMilSec(model, false);
            int runningThreadCnt = getRunningThreadCnt();
            // Example: 2000 ms consumed, bandwidth 600, limit 300 and 2 running calls give 2000 *
            // 300 / 300 / 2 = 1000 ms of sleep.
            float sleep = downloadMilSec * (bandWidth - netlimit) / netlimit / runningThreadCnt;
            if (0 < sleep) {
                // Fractional milliseconds are truncated before sleeping.
                int millis = (int) sleep;
                LogUtil.i(TAG, "speed limit, delay: " + millis + "ms (" + runningThreadCnt + ")");
                Thread.sleep(millis);
            }
        } catch (Throwable e) {
            // Any failure, including an interrupted sleep, is logged and swallowed, so the caller
            // carries on without a delay.
            LogUtil.e(TAG, e + "");
        }
    }
}
