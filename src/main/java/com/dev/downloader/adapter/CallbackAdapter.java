/*
 * Turns state events from a group download's item tasks into JSON objects delivered to a
 * DownloadJobCallback. The constructor derives the progress interval, optional merge helpers and a
 * notification plugin from the group task's base options. onProgress uses timestamps to throttle
 * calls to cbProgress, which computes total size, bytes read, progress and two speeds. cbFinish
 * with an item builds a "task" record or hands the item to FinishedTaskMerger or TiesTaskMerger;
 * cbFinish without an item builds a "job" record for lifecycle states. calculatedSize and
 * preProgress are shared by progress and finish reports, so both report the same total size.
 */
package com.dev.downloader.adapter;

import android.text.TextUtils;

import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.callback.StateCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.constant.HttpCodeConst;
import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.plugin.NotificationProgress;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LifeCycleUtil;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.TimeRecordUtil;
import com.dev.downloader.utils.Untitles;

import org.json.JSONArray;
import org.json.JSONObject;

public class CallbackAdapter implements StateCallback {
    private static final String TAG = CallbackAdapter.class.getSimpleName();

    /**
     * Minimum gap between NetworkLost callbacks: 5000 ms.
     */
    private static final long DEFAULT_NL_INTERVAL = 1000 * 5;
    /**
     * Floor for the progress throttle: a configured interval below 500 ms is raised to 500.
     */
    private static final long DEFAULT_PROGRESS_INTERVAL = 500;

    public DownloadJobCallback callback;
    public GroupTask task;
    /**
     * While true, toCalculateSize re-sums the item totals on every report. It stays true while any
     * item has a non-positive total, and manuallySetCalculateSize turns it off.
     */
    private boolean shouldCalculatedSize = true;
    private long calculatedSize = 0;
    /**
     * prePgTime is when the last progress report was sent. tms keeps the largest consumed time
     * seen so far, so the average speed is never divided by a shrinking duration.
     */
    private long prePgTime = 0, tms = 0;
    /**
     * Static, so the five-second NetworkLost throttle is shared by every adapter instance rather
     * than kept per job.
     */
    private static long preNlTime = 0;//network lost
    /**
     * Highest progress reported outside append mode; getProgress never returns a smaller value.
     */
    private double preProgress = 0;
    private boolean didRetryCallback = false;
    private boolean didSneCallback = false;//spaceNotEnough
    /**
     * A single object is reused for every progress report, with its keys overwritten each time, so
     * the callback receives the same instance on each call.
     */
    private final JSONObject pgObject;
    private final boolean useGroupCallback;
    private final long progressInterval;
    public final int callbackFinishCount;
    private final boolean callbackFinishFilter;
    public final int callbackFinishInterval;
    private final boolean shouldDoNotification;
    private FinishedTaskMerger finishedTaskMerger;
    private TiesTaskMerger tiesTaskMerger;
    private final NotificationProgress npPlugin;

    public CallbackAdapter(GroupTask gt, DownloadJobCallback cb) {
        this.callback = cb;
        this.task = gt;
        pgObject = new JSONObject();
        // Example: callbackInterval 200 gives progressInterval 500, and base.callbackInterval is
        // rewritten to 500. A negative interval also gives 500, but it is left negative, so
        // onProgress keeps skipping reports.
        progressInterval = Math.max(gt.base.callbackInterval, DEFAULT_PROGRESS_INTERVAL);
        if (gt.base.callbackInterval > 0 && progressInterval != gt.base.callbackInterval) {
            gt.base.callbackInterval = (int) progressInterval;
        }

        callbackFinishFilter = gt.base.callbackFinishFilter;
        callbackFinishInterval = gt.base.callbackFinishInterval;
        callbackFinishCount = gt.base.callbackFinishCount;
        useGroupCallback = gt.base.useGroupCallback();
        if (useGroupCallback) {
            finishedTaskMerger = new FinishedTaskMerger(this);
        }
        // The ties merger exists only under these flags, and cbFinish calls it only in branches
        // that require the same flags.
        if (gt.base.mergefileblock || (gt.base.rammode && gt.base.mergemode)) {
            tiesTaskMerger = new TiesTaskMerger(this);
        }

        // With compactNotification, every job of a client shares one notification id; otherwise
        // each orbit id gets its own. A non-empty targetNotificationId overrides both.
        final String client = gt.base.compactNotification ? gt.base.client : gt.orbitId.value();
        final String nid = TextUtils.isEmpty(gt.base.targetNotificationId) ? client : gt.base.targetNotificationId;
        npPlugin = new NotificationProgress(nid, progressInterval, !gt.base.notificationOff, gt.base.notificationSpeedMode);
        shouldDoNotification = npPlugin.ready() && !gt.base.notificationOff;
    }

    @Override
    public void onProgress() {
        // A negative interval disables progress reports entirely.
        if (task.base.callbackInterval < 0) return;
        final long tm = System.currentTimeMillis();
        // The first call only records the time, so the first report comes at least one interval
        // later. Example: with an interval of 500 and calls at t=0, 300 and 600, only the call at
        // 600 reports.
        if (0 == prePgTime) {
            prePgTime = tm;
        }
        if (tm - prePgTime > progressInterval) {
            cbProgress();
            prePgTime = tm;
        }
    }

    @Override
    public void onFinish(ItemTask task) {
        // The item's finish record is delivered before the group task records the item as done in
        // taskDone.
        onProgress();
        cbFinish(task, ErrorState.Success);
        this.task.taskDone(task, ErrorState.Success);
    }

    @Override
    public void onError(ItemTask task, ErrorState error) {
        onProgress();
        cbFinish(task, error);
        this.task.taskDone(task, error);
    }

    @Override
    public void onJobStart() {
        if (callback != null) {
            cbFinish(null, ErrorState.JobStart);
        }
    }

    @Override
    public void onLocalCheck() {
        if (callback != null) {
            cbFinish(null, ErrorState.LocalCheck);
        }
    }

    @Override
    public void onRequestStart() {
        if (callback != null) {
            cbFinish(null, ErrorState.JobRequestStart);
        }
    }

    @Override
    public void onNetworkLost() {
        if (callback != null) {
            final long tm = System.currentTimeMillis();
            // Reports NetworkLost to the callback at most once every five seconds across all
            // adapters.
            if (tm - preNlTime > DEFAULT_NL_INTERVAL) {
                cbFinish(null, ErrorState.NetworkLost);
                preNlTime = tm;
            }
        }
        // The report flag is set even with no callback and even when the callback is throttled.
        task.reportInfo.network_lost = 1;
    }

    @Override
    public void onSpaceNotEnough() {
        // Sent once per adapter, however many times space runs out.
        if (callback != null && !didSneCallback) {
            cbFinish(null, ErrorState.SpaceNotEnoughForJob);
            didSneCallback = true;
        }
    }

    @Override
    public void onDownloadRetry(short retryType) {
        // Only the first retry reaches the callback; later retries of any type are ignored.
        if (callback != null && !didRetryCallback) {
            cbFinish(null, ErrorState.DownloadRetry);
            didRetryCallback = true;
        }
    }

    @Override
    public void onOtherStateCallback(ItemTask task, ErrorState error) {
        if (callback != null) {
            cbFinish(task, error);
        }
    }

    /**
     * Bytes used for progress. Items whose check has not succeeded count at 95%, so 1000 bytes
     * read become 950. Null items and items with a zero total are skipped, and task.callbackBytes
     * is added.
     */
    public long getCallbackBytes() {
        long bytesRead = 0;
        for (ItemTask it : task.base.appendmode ? task.appendedItemTasks : task.itemTasks) {
            if (null == it || 0 == it.bytesTotal) continue;
            bytesRead += it.checkSuc ? it.bytesRead : it.bytesRead * 95 / 100;
        }

        bytesRead += task.callbackBytes;
        return bytesRead;
    }

    /**
     * Raw transferred bytes, including task.callbackBytesTransfer. cbProgress uses the change
     * between two calls for netspeed.
     */
    public long getCallbackBytesTransfer() {
        long totalRead = 0;
        for (ItemTask it : task.base.appendmode ? task.appendedItemTasks : task.itemTasks) {
            totalRead += it.bytesTransfer;
        }
        totalRead += task.callbackBytesTransfer;
        return totalRead;
    }

    /**
     * Counts only items in state 0, plus task.normalizedBytes. This feeds the JobSucDone record.
     */
    public long getNormalizedBytes() {
        long bytesRead = 0;
        for (ItemTask it : task.base.appendmode ? task.appendedItemTasks : task.itemTasks) {
            if (it.state == 0) {
                bytesRead += it.bytesRead;
            }
        }
        bytesRead += task.normalizedBytes;
        return bytesRead;
    }

    /**
     * Fixes the total size. toCalculateSize still recomputes it if the size given is 0, and in
     * append mode it always uses appendedSized instead.
     */
    public void manuallySetCalculateSize(long size) {
        shouldCalculatedSize = false;
        calculatedSize = size;
    }

    private void toCalculateSize() {
        if (task.base.appendmode) {
            calculatedSize = task.appendedSized;
            return;
        }

        // Example: totals 100, 0 and 300 give a size of 400, and shouldCalculatedSize stays true
        // so the sum is redone once the middle total is known. With a null or empty item list, the
        // previous size is kept.
        if (0 == calculatedSize || shouldCalculatedSize) {
            if (null != task.itemTasks && task.itemTasks.size() > 0) {
                long size = 0;
                boolean hasUnknownTotal = false;
                for (ItemTask it : task.itemTasks) {
                    if (0 >= it.bytesTotal) {
                        hasUnknownTotal = true;
                        continue;
                    }
                    size += it.bytesTotal;
                }
                shouldCalculatedSize = hasUnknownTotal;
                this.calculatedSize = size;
            }
        }
    }

    /**
     * Returns bytesRead divided by calculatedSize, or 0 when either value is zero. Outside append
     * mode the result is clamped to be non-decreasing.
     */
    private double getProgress(long bytesRead) {
        double pg = 0;
        if (0 < bytesRead && 0 < calculatedSize) {
            pg = Untitles.get4((double) bytesRead / calculatedSize);
            if (!task.base.appendmode) {
                pg = Math.max(preProgress, pg);
                preProgress = pg;
            }
        }
        return pg;
    }

    /**
     * Baseline from the previous report, used to compute netspeed.
     */
    private long preCallbackTimeTransfer = 0;
    private long preCallbackBytesTransfer = 0;

    public void cbProgress() {
        if (callback != null) {
            toCalculateSize();
            long bytesRead = getCallbackBytes();
            long totalRead = getCallbackBytesTransfer();
            // Taking the max means the duration is never smaller than the one used in an earlier
            // report.
            tms = Math.max(tms, TimeRecordUtil.getConsumedMilSec(task.base, false));

            double pg = getProgress(bytesRead);
            long speed = 0, netspeed = 0;
            if (0 < bytesRead && 0 != tms) {
                // Average speed in bytes per second. Example: 2,000,000 bytes over 4000 ms gives
                // 500,000.
                speed = bytesRead * 1000 / tms;
            }
            if (0 < totalRead) {
                final long tm_now = System.currentTimeMillis();
                if (0 != preCallbackTimeTransfer) {
                    // Speed since the last report. Example: 300,000 more bytes over 600 ms gives
                    // 500,000 bytes per second. The first sample only records the baseline and
                    // reports 0, and Math.max(1, …) keeps the divisor from being zero.
                    netspeed = (totalRead - preCallbackBytesTransfer) * 1000 / Math.max(1, tm_now - preCallbackTimeTransfer);
                }
                this.preCallbackTimeTransfer = tm_now;
                this.preCallbackBytesTransfer = totalRead;
            }
            append(pgObject, "downloadid", task.base.downloadid, "orbitid", task.orbitId.value(), "progress", pg, "size", calculatedSize, "bytes", bytesRead, "speed", speed, "netspeed", netspeed, "cost", Untitles.get2(tms / 1000f));

            LogUtil.i(TAG, "onProgress - " + pgObject);
            // The callback is suppressed only when the progress mode is nonzero, progress is below
            // 1 and the app is in the background.
            if (task.base.callbackProgressMode == 0 || 1. <= pg || !LifeCycleUtil.isBackground) {
                callback.onProgress(pgObject);
            } else {
                LogUtil.i(TAG, "no onProgress in background");
            }

            if (shouldDoNotification) {
                npPlugin.update(bytesRead, calculatedSize);
            }
        }
    }

    /**
     * Builds a "task" record from values the caller supplies and adds filesize -1 only when the
     * supplied object lacks one. Any Throwable from the callback is swallowed.
     */
    public void cbFinish(JSONObject json,
                         JSONArray arr,
                         short code,
                         short httpCode,
                         long filesize,
                         boolean finished,
                         int count,
                         int failed) {
        append(json, "downloadid", task.base.downloadid
                , "orbitid", task.orbitId.value()
                , "code", (int) code
                , "httpcode", (int) httpCode
                , "size", calculatedSize
                , "bytes", filesize
                , "via", ""
                , "finished", finished
                , "type", "task"
                , "filename", ""
                , "filepath", ""
                , "error", ""
                , "count", count
                , "failed", failed
                , "tasks", arr
        );
        if (!json.has("filesize")) {
            append(json, "filesize", -1);
        }
        try {
            LogUtil.i(TAG, "onFinish - " + json);
            callback.onFinish(json);
        } catch (Throwable th) {
        }
    }

    public void cbFinish(JSONArray arr,
                         short code,
                         short httpCode,
                         long filesize,
                         boolean finished,
                         int count,
                         int failed) {
        cbFinish(new JSONObject(), arr, code, httpCode, filesize, finished, count, failed);
    }

    /**
     * Routes one event. A non-null item yields a per-item record, or is handed to a merger. A null
     * item concludes any pending group merge and then yields a job-level record.
     */
    public void cbFinish(ItemTask itemTask, ErrorState state) {
        if (callback != null) {
            toCalculateSize();
            if (itemTask != null) {
                final boolean isOK = ErrorState.Success == state;
                // When callbackFinishFilter is set, successful items are not reported here;
                // failures always are.
                if (!isOK || !callbackFinishFilter) {
                    final boolean rammode = itemTask.downFile.base.rammode;
                    final boolean mergefileblock = itemTask.downFile.base.mergefileblock;

                    // In file mode, bytes are 0 when the item goes to a merger (a multi-range item
                    // with block merging, or group callback); otherwise they are the current
                    // callback bytes.
                    long bytesRead = ((!rammode && ((MultiRangeState.None != itemTask.multiRangeState && mergefileblock) || useGroupCallback)) ? 0 : getCallbackBytes());
                    if (rammode) {
                        if (itemTask.downFile.base.mergemode) {
                            if (MultiRangeState.None == itemTask.multiRangeState) {
                                // In ram merge mode, a single-range item is concluded by
                                // FinishedTaskMerger and no separate record is sent from here.
                                FinishedTaskMerger.concludeRam(this, itemTask, bytesRead);
                                return;
                            } else if (mergefileblock) {
                                tiesTaskMerger.processRam(itemTask);
                                return;
                            }
                        }
                    } else {
                        if (MultiRangeState.None != itemTask.multiRangeState && mergefileblock) {
                            tiesTaskMerger.processFile(itemTask);
                            return;
                        }

                        if (useGroupCallback) {
                            finishedTaskMerger.append(itemTask);
                            return;
                        }
                    }

                    final JSONObject json = new JSONObject();
                    final String desc;
                    long filesize;
                    // On failure, error uses state.desc, or the enum name when desc is empty, and
                    // filesize starts at -1.
                    if (ErrorState.Success != state) {
                        desc = TextUtils.isEmpty(state.desc) ? state.name() : state.desc;
                        filesize = -1;
                    } else {
                        desc = "";
                        filesize = itemTask.downFile.fmFileLength();
                    }
                    // A negative length, including the failure value -1, falls back to the file's
                    // size when that size is not negative.
                    if (filesize < 0 && 0 <= itemTask.downFile.size()) {
                        filesize = itemTask.downFile.size();
                    }
                    append(json, "downloadid", task.base.downloadid
                            , "orbitid", task.orbitId.value()
                            , "code", (int) state.code
                            , "httpcode", (int) itemTask.httpCode
                            , "size", calculatedSize
                            , "bytes", bytesRead
                            , "filesize", filesize
                            , "filename", itemTask.downFile.filepath
                            , "filepath", itemTask.downFile.filepathOrigin
                            , "via", itemTask.via.value
                            , "finished", isOK
                            , "type", "task"
                            , "error", desc
                            , "count", -1
                            , "failed", -1
                    );
                    try {
                        // In ram mode the downloaded bytes travel in the record. filesize becomes
                        // the array length, or -1 when that length is not positive. The task's
                        // buffer reference is then cleared, so only the record holds it.
                        if (rammode) {
                            json.putOpt("filebytes", itemTask.bytes);
                            long fsize = itemTask.bytes != null ? itemTask.bytes.length : itemTask.downFile.size();
                            json.putOpt("filesize", fsize <= 0 ? -1L : fsize);
                            itemTask.bytes = null;
                            LogUtil.i(TAG, "onFinish - " + json);
                            callback.onFinish(json);
                        } else {
                            LogUtil.i(TAG, "onFinish - " + json);
                            callback.onFinish(json);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                // Pending group results are concluded before the job record, so the callback
                // receives them first.
                if (null != finishedTaskMerger) {
                    finishedTaskMerger.conclude();
                }

                final JSONObject json = new JSONObject();
                // The name comparison ignores case, while "finished" and the notification flag
                // below require the exact JobSucDone constant.
                if (ErrorState.JobSucDone.fn.equalsIgnoreCase(state.fn)) {
                    long bytesRead = getNormalizedBytes();
                    append(json, "size", calculatedSize, "bytes", bytesRead, "count", task.itemTasks.size(), "failed", task.failCnt.get());
                    if (shouldDoNotification) {
                        npPlugin.finish(state == ErrorState.JobSucDone);
                    }
                } else {
                    // Job states other than success report -1 for size, bytes, count and failed.
                    append(json, "size", -1L, "bytes", -1L, "count", -1, "failed", -1);
                }
                append(json, "downloadid", task.base.downloadid
                        , "orbitid", task.orbitId.value()
                        , "code", (int) state.code
                        , "httpcode", HttpCodeConst.Extras.None.code
                        , "filesize", -1L
                        , "filename", state.fn
                        , "filepath", state.fn
                        , "finished", ErrorState.JobSucDone == state
                        , "type", "job"
                        , "error", TextUtils.isEmpty(task.error) ? state.desc : task.error
                );

                if (task.reportInfo != null) {
                    task.reportInfo.status = state.code;
                }

                try {
                    LogUtil.i(TAG, "onFinish - " + json);
                    callback.onFinish(json);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds one item's entry from its finishState. filesize falls back from fmFileLength to the
     * file's size and then to the byte array's length. Here the checks treat 0 as missing, whereas
     * cbFinish only treats negative values as missing. An exception leaves the object partly
     * filled.
     */
    public JSONObject newTaskJson(ItemTask itemTask) {
        JSONObject json = new JSONObject();
        try {
            final ErrorState es = itemTask.finishState;
            final boolean isOK = ErrorState.Success == es;
            final String desc;
            long filesize;
            if (ErrorState.Success != es) {
                desc = TextUtils.isEmpty(es.desc) ? es.name() : es.desc;
                filesize = -1;
            } else {
                desc = "";
                filesize = itemTask.downFile.fmFileLength();
            }
            if (filesize <= 0 && 0 < itemTask.downFile.size()) {
                filesize = itemTask.downFile.size();
            }
            if (filesize <= 0 && null != itemTask.bytes && 0 < itemTask.bytes.length) {
                filesize = itemTask.bytes.length;
            }

            append(json
                    , "code", (int) es.code
                    , "httpcode", (int) itemTask.httpCode
                    , "filename", itemTask.downFile.filepath
                    , "filepath", itemTask.downFile.filepathOrigin
                    , "filesize", filesize
                    , "offset", 0
                    , "via", itemTask.via.value
                    , "finished", isOK
                    , "error", desc
            );
        } catch (Exception e) {
        }
        return json;

    }

    /**
     * Puts alternating key/value pairs into the object. A trailing key without a value is ignored,
     * so ("a", 1, "b") puts only "a". The first exception stops the loop, and pairs added before
     * it remain.
     */
    private void append(JSONObject json, Object... keyValues) {
        try {
            int len = keyValues.length;
            for (int i = 0; i < len - 1; i += 2) {
                json.put(String.valueOf(keyValues[i]), keyValues[i + 1]);
            }
        } catch (Exception e) {
        }
    }
}
