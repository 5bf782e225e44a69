/*
 * Downloads one DownFile: an optional HEAD request learns the total size, then the task runs
 * either one OkHttp GET or a set of SplitItemTask pieces. Each outcome (finish, error, retry,
 * mirror-switching retry, wait on a duplicate) goes to the Worker singleton. The volatile state
 * field is shared with the OkHttp callback threads: -100 is ready, -1 is in progress, 0 is
 * finished, 100 is failed, and 12 is cancelled or paused. Callbacks check for 12 so that a
 * cancelled task stays quiet. The expected order is construction (which may already know the
 * size), then startHead, then startTask. Retries come back through restart or modeRestart, which
 * build a fresh request.
 */
package com.dev.downloader.task;

import android.text.TextUtils;

import com.dev.downloader.DownloadClient;
import com.dev.downloader.callback.HeadDoneCallback;
import com.dev.downloader.callback.StateCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.constant.HttpCodeConst;
import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.constant.Via;
import com.dev.downloader.exception.JvmNotEnoughException;
import com.dev.downloader.exception.NoNetworkException;
import com.dev.downloader.io.IoFactory;
import com.dev.downloader.model.ConfigModel3;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.model.HttpDnsModel2;
import com.dev.downloader.model.OngoingTaskHub;
import com.dev.downloader.model.PcdnTag;
import com.dev.downloader.model.RamLimitCount;
import com.dev.downloader.model.ReportInfo;
import com.dev.downloader.model.RetryModel;
import com.dev.downloader.plugin.XyVodPlugin;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.ConnectivityUtil;
import com.dev.downloader.utils.DownloadTypeUtil;
import com.dev.downloader.utils.DupWaitUtil;
import com.dev.downloader.utils.ErrorStateUtil;
import com.dev.downloader.utils.JvmRetryUtil;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.NetworkTimeoutRetryUtil;
import com.dev.downloader.utils.StorageUtil;
import com.dev.downloader.utils.TimeRecordUtil;
import com.dev.downloader.utils.Untitles;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.ConnectException;
import java.net.UnknownHostException;
import java.util.concurrent.atomic.AtomicInteger;

public class ItemTask {
    private static final String TAG = "ItemTask";
    public DownFile downFile;
    /** 每个分片下载的字节数 */
    public long bytesRead = 0L;
    public long bytesTransfer = 0L;
    /** 总字节数量 */
    public long bytesTotal = 0L;
    /**
     * Volatile so that a cancel or pause written on one thread is seen by the OkHttp callback
     * threads that test for 12. The values are -100 (ready), -1 (progress), 0 (finished), 100
     * (failed) and 12 (cancelled or paused).
     */
    public volatile int state = -100;
    /**
     * The outcome of the latest attempt. It is reset to Ready by restart and resume, and it is set
     * by IO processing or by the error mapping in the callbacks. Several branches in the callbacks
     * read it to choose between retry and failure.
     */
    public ErrorState finishState = ErrorState.Ready;
    /**
     * Stays None until a GET response arrives. A 200 to a request that carried a Range header is
     * stored as BadRangeContent instead of 200.
     */
    public short httpCode = HttpCodeConst.Extras.None.code;
    public boolean checkSuc = false;
    public long timeConsumed = 0L;
    public String range = "[]";
    /**
     * A trail of failures built by onFailure. appendExMsg stops appending once it holds 1600
     * characters.
     */
    public StringBuilder exMsg = new StringBuilder();
    protected StateCallback callback;
    public String multiRange;
    public Via via = Via.Network;
    /**
     * Weak, so this task does not keep its group alive. Each use here first tests get() for null.
     */
    public final WeakReference<GroupTask> groupRef;
    /**
     * Non-null only after split has run. start() then launches these pieces instead of its own
     * GET, and cancel and resume walk them.
     */
    public SplitItemTask[] tasks;
    /**
     * startTask does not start a Child task. restart resets the multiChildTasks only when this
     * task is a Parent.
     */
    public MultiRangeState multiRangeState = MultiRangeState.None;
    public RetryModel retry;
    /**
     * An in-memory copy of the content. It is dropped on finish, on error and on cancel.
     */
    public byte[] bytes = null;
    public Protocol protocol;
    /**
     * Records whether this download took the PCDN path and how that ended; it is changed only
     * through setPcdnTagState.
     */
    public final PcdnTag.Bit pcdnBit = new PcdnTag.Bit();
    public ReportInfo groupReport;
    /**
     * -1 means no duplicate wait is running. onFailure sets it to 0 when it enters the wait, and
     * dupWaitCheck counts it up on each poll that finds the other task still running.
     */
    public short dupWaitRetries = -1;

    /**
     * Created by split only when pieces exist. start() resets it to 0 before it launches the
     * pieces.
     */
    protected AtomicInteger tasksCnt;
    public ItemTask[] multiChildTasks;
    /**
     * Tells a pause apart from a cancel, since both set state to 12. resume does nothing unless
     * this is true.
     */
    private boolean paused = false;
    private Call headCall;
    /**
     * Volatile because start() assigns it on one thread while cancel may read it on another.
     */
    private volatile Call getCall;

    public ItemTask(DownFile downFile, GroupTask groupTask) {
        this.downFile = downFile;
        this.retry = new RetryModel();
        this.groupRef = new WeakReference<>(groupTask);
        // Fills bytesTotal from a size the DownFile already knows, so progress has a total before
        // any request is made.
        prepareTask();
    }

    public void setCallback(StateCallback callback) {
        this.callback = callback;
    }

    public void prepareTask() {
        setBytesTotal();
    }

    /**
     * Every path in head() calls onDone exactly once: duplicate, skipped, failed or answered. The
     * wrapper calls the given callback without a null check, so it must not be null.
     */
    public void startHead(final HeadDoneCallback headDoneCallback) {
        head(new HeadDoneCallback() {
            @Override
            public void onDone() {
                headDoneCallback.onDone();
            }
        });
    }

    /**
     * Steps in order: a duplicate file fails at once; in ram mode a file the memory counter
     * rejects fails; a large patch file is split into pieces; then the download starts unless this
     * is a multi-range Child.
     */
    public void startTask(RamLimitCount memoryCounter) {
        if (finishState == ErrorState.DuplicatedDownFile) {
            onError();
            return;
        }

        long size = downFile.size();
        // Only applies in ram mode and only when a counter is given. A null counter skips the
        // per-file limit.
        if (downFile.base.rammode && memoryCounter != null && !memoryCounter.checkSingle(size)) {
            finishState = ErrorState.SingleFileTooLargeForInternalMemory;
            onError();
            return;
        }
        // The null test on tasks keeps resume from splitting a second time. appendmode and rammode
        // (checked in split) never split. For example, with fileSplit.limit 10 MB, a 30 MB patch
        // file is split using threadnum, while a 10 MB one is not, because the test is strictly
        // greater than the limit.
        if (null == tasks
                && downFile.isPatchType()
                && !downFile.base.appendmode
                && null != downFile.base.config
                && null != downFile.base.config.fileSplit
                && size > downFile.base.config.fileSplit.limit) {
            LogUtil.i(TAG, "split after head: " + this);
            split(size);
        }
        if (MultiRangeState.Child != multiRangeState) {
            start();
        }
    }

    /**
     * A failed HEAD only logs. The size then stays unknown, and the GET response fills it in
     * through setBytesTotal(response, true).
     */
    private void head(final HeadDoneCallback headDoneCallback) {
        if (finishState == ErrorState.DuplicatedDownFile && null != headDoneCallback) {
            headDoneCallback.onDone();
            return;
        }

        // HEAD is sent only when skipHead is 0, the size is not known yet (setBytesTotal()
        // returned false), and DownloadTypeUtil asks for it.
        if (0 == downFile.base.skipHead && !setBytesTotal() && DownloadTypeUtil.shouldDoHead(downFile)) {
            Request request = build(false);
            headCall = getClient().newCall(request);
            headCall.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // State 12 means the task was cancelled, so the failure is expected and is
                    // logged as info.
                    if (ItemTask.this.state == 12) {
                        LogUtil.i(TAG, "head - onFailure on cancel: " + call + ", " + e);
                    } else {
                        LogUtil.e(TAG, "head - onFailure: " + call + ", " + e);
                    }
                    if (null != headDoneCallback) {
                        headDoneCallback.onDone();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    LogUtil.i(TAG, "head - onResponse: " + call + ", " + response +
                            ", req acc type: " + response.request().header("Accept-Encoding"));
                    if (response.isSuccessful()) {
                        // fromGet is false here, so the total is the Content-Length alone and no
                        // tmp-file length is added. Unsuccessful HEAD replies leave the size
                        // unknown.
                        setBytesTotal(response, false);
                    }
                    response.close();
                    if (null != headDoneCallback) {
                        headDoneCallback.onDone();
                    }
                }
            });
        } else {
            if (null != headDoneCallback) {
                headDoneCallback.onDone();
            }
        }
    }

    /**
     * Used when the file is already complete on disk. It sets bytesRead to the total so progress
     * reads 100%, marks Success, then hands the task to Worker.onFinish.
     */
    public void taskAlreadyDone() {
        bytesRead = bytesTotal;
        finishState = ErrorState.Success;
        onDealBeforeFinish();
        Worker.getWorkerInstance().onFinish(this);
    }

    /**
     * The Worker polls this after each dupWait interval while another task downloads the same
     * file. If the file has finished, it completes from disk. If the other task is gone, this task
     * downloads itself. If the limit is reached, it fails. Otherwise it waits again. For example,
     * with maxRetries 3, the checks at counts 0, 1 and 2 reschedule, and the check at count 3
     * fails.
     */
    public void dupWaitCheck() {
        // A cancel during the wait ends the polling without any callback.
        if (12 == state) {
            LogUtil.i(TAG, "dupWait: canceled during wait, url=" + downFile.targeturl);
            return;
        }
        long fileSize = downFile.size();
        int maxRetries = DupWaitUtil.calcMaxRetries(fileSize);
        downFile.resetDlState();
        boolean finished = downFile.dlFinished();
        boolean ongoing = OngoingTaskHub.getInstance().isStillOngoing(downFile.simpleHash());
        LogUtil.i(TAG, "dupWait: check #" + dupWaitRetries + "/" + maxRetries
                + ", url=" + downFile.targeturl + ", dlFinished=" + finished + ", ongoing=" + ongoing);
        if (finished) {
            LogUtil.i(TAG, "dupWait: task done by other, url=" + downFile.targeturl
                    + ", after " + dupWaitRetries + " retries");
            dupWaitRetries = -1;
            // The bytes were written by the other task, so the result is reported as coming from
            // disk.
            via = Via.Disk;
            taskAlreadyDone();
        } else if (!ongoing) {
            LogUtil.i(TAG, "dupWait: original task gone, self start, url=" + downFile.targeturl
                    + ", retries=" + dupWaitRetries);
            dupWaitRetries = -1;
            restart();
        } else if (dupWaitRetries >= maxRetries) {
            LogUtil.i(TAG, "dupWait: max retries reached, fail, url=" + downFile.targeturl
                    + ", retries=" + dupWaitRetries);
            dupWaitRetries = -1;
            Worker.getWorkerInstance().onError(this);
        } else {
            dupWaitRetries++;
            long interval = DupWaitUtil.calcInterval(fileSize);
            Worker.getWorkerInstance().dupWait(this, interval);
        }
    }

    /**
     * 实际下载过程
     */
    protected void start() {
        try {
            // An already-finished file returns here with no Worker callback.
            if (downFile.dlFinished()) {
                return;
            } else if (0 != downFile.tmpFileLength() && downFile.tmpFileLength() == downFile.size()) {
                LogUtil.i(TAG, "tmpFileLength == size");
                finishState = IoFactory.newDownFileIo(this).process(null);
                if (ErrorState.Success == finishState) {
                    taskAlreadyDone();
                    return;
                }
            }
            // Checked after the possible disk check so that a cancel during that work sends no
            // request.
            if (12 == state) {
                return;
            }
            if (null != tasks) {
                if (tasks.length > 0) {
                    tasksCnt.set(0);
                }
                for (SplitItemTask splitTask : tasks) {
                    // Pieces take the parent's current mirror, so a mirror switch made in
                    // modeRestart applies to all of them.
                    splitTask.downFile.setMirrorIndex(downFile.getMirrorIndex());
                    if (splitTask.downFile.dlFinished()) {
                        splitTask.taskAlreadyDone();
                    } else {
                        splitTask.start();
                    }
                }
            } else {
                Request request = build(true);
                // getCall is assigned before enqueue, so a later cancelWithoutResetState can stop
                // it.
                getCall = getClient().newCall(request);
                getCall.enqueue(newGetCallback());
                // a cancel on the worker while this thread built the request found no call to stop
                if (12 == state) {
                    getCall.cancel();
                }
            }
        } catch (Error e) {
            e.printStackTrace();
            finishState = ErrorState.InternalMemoryNotEnough;
            onError();
        }
    }

    public void restart() {
        // A cancelled or paused task is not restarted. Otherwise the outcome is reset to Ready,
        // the PCDN record is dropped and its state marked Fail, and the task leaves OngoingTaskHub
        // before start() runs again.
        if (12 != state) {
            finishState = ErrorState.Ready;
            if (null != multiChildTasks) {
                if (multiRangeState == MultiRangeState.Parent) {
                    for (ItemTask itemTask : multiChildTasks) {
                        itemTask.finishState = ErrorState.Ready;
                    }
                }
            }
            XyVodPlugin.getInstance().removePcdnTaskRecord(downFile);
            setPcdnTagState(PcdnTag.State.Fail);
            OngoingTaskHub.getInstance().remove(this);
            start();
        }
    }

    protected void restartWithState() {
        // Counts one more retry before restarting. modeRestart compares this count with
        // base.retry.
        retry.markRetryState();
        restart();
    }

    /**
     * 使用失败判定模式
     * @param markFail 是否将当前镜像标记为失败
     */
    public void modeRestart(boolean markFail) {
        // Retries by changing mirror or host. Once the retries are used up, or the task is on the
        // origin, it moves to HTTP DNS resolve mode, and it fails when the resolve attempts run
        // out.
        ConfigModel3 config;
        // Only list and patch files with a config can switch mirrors; other types fail at once.
        if (null == (config = downFile.base.config)
                || (!downFile.isListType() && !downFile.isPatchType())
                ) {
            LogUtil.e(TAG, "null config or not target type");
            onError();
            return;
        }
        if (null != groupReport) {
            // List and patch files update the group record here on every mirror retry. onError
            // updates it only for other types or for duplicates.
            groupReport.record.update(this);
        }
        // For example, with base.retry 3, the fourth call after three marked retries has exceed
        // true, and the mirror index is forced to -1. getPickHost then returns the origin host.
        boolean exceed = retry.inRetryState() && retry.retryState() >= downFile.base.retry;
        if (downFile.getMirrorIndex() < 0 || exceed) {
            // True when HTTP DNS gave no result or the resolve retries have reached base.failover.
            // In that case, no further resolve round is possible.
            boolean refreshed = config.isHttpDnsResolveEmpty()
                    || retry.resolveModeRetry() >= downFile.base.failover;
            // The first entry into resolve mode deletes the tmp file and resolves HTTP DNS
            // synchronously. If that call returns false, the task fails.
            if (!refreshed && !retry.isResolveMode()) {
                if (downFile.isPatchType() || downFile.isListType()) {
                    retry.markResolveMode();
                    downFile.tryDeleteTmp();
                    HttpDnsTask2 httpDnsTask2 = new HttpDnsTask2(downFile.base, downFile.targeturl);
                    if (!httpDnsTask2.syncReqIfNecessary()) {
                        onError();
                        return;
                    }
                }
            } else {
                // Resolve attempts are used up, so the retry is marked failed and the task ends.
                if (refreshed) {
                    retry.markRetryFailState();
                    onError();
                    return;
                }
                // Later resolve rounds delete the tmp file again and rotate the HTTP DNS result by
                // the resolve retry count, so each round uses a different entry.
                retry.markResolveMode();
                downFile.tryDeleteTmp();
                HttpDnsModel2.rotate(retry.resolveModeRetry());
            }
        }
        if (markFail) {
            // Called only when markFail is true, before changeIndex picks the next mirror index.
            config.fail(downFile.targeturl, downFile.getMirrorIndex());
        }

        downFile.setMirrorIndex(exceed ?
                (short) -1 :
                config.changeIndex(downFile.targeturl, downFile.getMirrorIndex(), downFile.mirrorBit)
        );
        retry.markRetryState();
        restart();
    }

    protected Callback newGetCallback() {
        return new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (state == 12) {    // 任务被手动取消
                    LogUtil.i(TAG, "onFailure for cancel: " + downFile + ", " + e);
                } else {
                    LogUtil.e(TAG, "onFailure: " + downFile + ", " + e + ", " + call.request().headers());
                    // Appends an entry shaped like "#B-<epoch
                    // seconds>#<ExceptionName>(<host>):<message>". Repeated failures add up in
                    // exMsg.
                    ItemTask.this
                            .appendExMsg("#B-").appendExMsg(System.currentTimeMillis() / 1000L)
                            .appendExMsg("#").appendExMsg(e.getClass().getSimpleName())
                            .appendExMsg("(").appendExMsg(call.request().url().host()).appendExMsg("):")
                            .appendExMsg(e.getMessage());
                }

                // Time adds up across attempts, so the final Cost covers every retry.
                timeConsumed = timeConsumed + TimeRecordUtil.getConsumedMilSec(downFile);
                ErrorStateUtil.setErrorCode(ItemTask.this, e, getPickHost());
                PcdnTag tag = call.request().tag(PcdnTag.class);
                // A request tagged with PcdnTag, a message naming the loopback address, or a
                // PCDN-case bit is handled like a lost connection.
                boolean disconnect = tag != null
                        || e.getMessage() != null && e.getMessage().contains("127.0.0.1")
                        || pcdnBit.isPcdnCase();
                boolean forceRestart = false;
                boolean modeRestart = false;

                setPcdnTagState(PcdnTag.State.Fail);
                // On a network-type failure, blockWithNetworkLost runs first and may cancel the
                // whole group. For connect, unknown-host and disconnect errors, its result is then
                // replaced by the retry counters, so only a NoNetworkException relies on it.
                if (e instanceof NoNetworkException || e instanceof ConnectException
                        || e instanceof UnknownHostException || disconnect) {
                    NetworkTimeoutRetryUtil.onDelayNetworkCheckAndCallback(ItemTask.this);
                    forceRestart = blockWithNetworkLost();
                    if (e instanceof ConnectException
                            || e instanceof UnknownHostException
                            || disconnect) {
                        forceRestart = retry.shouldRetryOnConnectException();
                        modeRestart = retry.shouldModeRetryOnConnectException()
                                && DownloadTypeUtil.hasRetryMode(downFile);
                    }
                    // A mirror-switching retry (modeRetry) is preferred over a plain retry when
                    // both are allowed.
                    if ((forceRestart || modeRestart) && 12 != state) {
                        if (modeRestart) {
                            Worker.getWorkerInstance().modeRetry(ItemTask.this, false);
                        } else {
                            Worker.getWorkerInstance().retry(ItemTask.this);
                        }
                    }
                } else if (finishState == ErrorState.TaskAlreadyExist) {
                    dupWaitRetries = 0;
                    long fileSize = downFile.size();
                    long interval = DupWaitUtil.calcInterval(fileSize);
                    int maxRetries = DupWaitUtil.calcMaxRetries(fileSize);
                    LogUtil.i(TAG, "dupWait: enter wait, url=" + downFile.targeturl
                            + ", fileSize=" + fileSize + ", maxRetries=" + maxRetries + ", interval=" + interval);
                    Worker.getWorkerInstance().dupWait(ItemTask.this, interval);
                    return;
                } else if (e instanceof JvmNotEnoughException) {
                    forceRestart = blockWithJvmNotEnough();
                    if (forceRestart) {
                        Worker.getWorkerInstance().retry(ItemTask.this);
                    }
                } else if (ErrorState.InternalMemoryNotEnough == finishState) {
                    Worker.getWorkerInstance().onError(ItemTask.this);
                } else {
                    if (finishState == ErrorState.Cancel
                            || state == 12) {
                        return;
                    }
                    // Other errors are retried only while the network is up and the file type has
                    // a retry mode. Otherwise they reach onError below.
                    if (ConnectivityUtil.isNetworkAvailable(downFile.base)) {
                        forceRestart = DownloadTypeUtil.hasRetryMode(downFile);
                        if (forceRestart) {
                            // Only a read timeout, where some entry for the host can still be
                            // reached, marks the current mirror failed (modeRetry with true). Any
                            // other error retries with false.
                            boolean readTimeout = finishState == ErrorState.ReadContentTimeout;
                            boolean allOutOfReach = readTimeout ?
                                    Untitles.areAllEntriesOutOfReach(
                                            Untitles.simpleGetHostFromUrl(downFile.targeturl), downFile.base)
                                    : true;
                            modeRestart = readTimeout && !allOutOfReach;
                            Worker.getWorkerInstance().modeRetry(ItemTask.this, modeRestart);
                        }
                    }
                }
                // The final fallback: any failure not handed to a retry above ends in onError,
                // unless the task was cancelled.
                if (!(forceRestart || modeRestart)
                        && 12 != state) {
                    Worker.getWorkerInstance().onError(ItemTask.this);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                LogUtil.i(TAG, "onResponse: " + downFile + ", " + response +
                        ", req acc type: " + response.request().header("Accept-Encoding"));
                // A response with no network part counts as a cache hit, except when the body
                // class name contains "Cronet". Such bodies have no networkResponse even when they
                // came from the network.
                boolean fromCache = (null == response.networkResponse() && null != response.body()
                        && !response.body().getClass().getSimpleName().contains("Cronet"));
                // 304 is counted as network even though the cache supplies the body.
                if (304 == response.code()) {
                    via = Via.Network;
                    LogUtil.i(TAG, "response from: network(304)");
                } else {
                    if (fromCache) {
                        via = Via.Cache;
                        LogUtil.i(TAG, "response from: cache");
                    } else {
                        via = Via.Network;
                        LogUtil.i(TAG, "response from: network");
                    }
                }
                // Tells the listener that a retried attempt got an answer; see onDownloadRetry for
                // the type.
                if (retry.inRetryState()) {
                    onDownloadRetry();
                }
                httpCode = (short) response.code();
                protocol = response.protocol();
                // A 200 to a ranged request means the server ignored the Range header. Writing the
                // full body onto a partial tmp file would corrupt it, so this is treated as a link
                // error.
                boolean badRange = 200 == response.code()
                        && !TextUtils.isEmpty(response.request().header("Range"));
                if (badRange) {
                    httpCode = HttpCodeConst.Extras.BadRangeContent.code;
                }
                if (null != groupRef.get()) {
                    groupRef.get().ner.append(ItemTask.this, response.request().url().host());
                }
                // Either a 2xx status or a code in HttpCodeConst.white, for example a 416 when the
                // tmp file already covers the range, goes into processing.
                if (!badRange && response.isSuccessful()
                        || (!badRange && HttpCodeConst.white.contains(response.code()))) {
                    setBytesTotal(response, true);
                    // bytesTotal includes the tmp-file length for a GET. For example, 400 bytes on
                    // disk plus a Content-Length of 600 gives 1000, and that is compared with the
                    // free space.
                    if (bytesTotal > StorageUtil.getAvailableInternalMemorySize(downFile.base)) {
                        finishState = ErrorState.SpaceNotEnough;
                        LogUtil.i(TAG, "Downfile not space");
                        Worker.getWorkerInstance().onError(ItemTask.this);
                        ItemTask.this.cancelForSpaceNotEnough();
                        response.close();
                        return;
                    } else if (downFile.base.rammode && JvmRetryUtil.getInstance().notEnoughRam()) {
                        LogUtil.e(TAG, "notEnoughRam");
                        response.close();
                        if (blockWithJvmNotEnough()) {
                            Worker.getWorkerInstance().retry(ItemTask.this);
                        }
                        return;
                    }
                    downFile.onDlStart();
                    // 处理网络响应，如拷贝文件流到本地文件
                    if (IoFactory.newResponseIo(ItemTask.this).onResponse(call, response)) {
                        finishState = IoFactory.newDownFileIo(ItemTask.this).process(response);
                    }
                    markCdnDownloadedSize(response);
                    timeConsumed = timeConsumed + TimeRecordUtil.getConsumedMilSec(downFile);
                    if (ErrorState.SpaceNotEnough == finishState) {
                        LogUtil.i(TAG, "Downfile not space 2");
                        Worker.getWorkerInstance().onError(ItemTask.this);
                        ItemTask.this.cancelForSpaceNotEnough();
                        response.close();
                        return;
                    } else if (ErrorState.WriteRetry == finishState
                            && (!blockWithNetworkLost() || 12 == state)) {
                        Untitles.closeResponse(response);
                        return;
                    }
                    if (ErrorState.WriteRetry != finishState) {    // report
                        XyVodPlugin.getInstance().collect(response, groupReport);
                    }
                    if (finishState != ErrorState.Cancel
                            && state != 12) {
                        if (ErrorState.MultiRangeError == finishState) {
                            Worker.getWorkerInstance().onError(ItemTask.this);
                        } else if (ErrorState.Success == finishState) {
                            onDealBeforeFinish();
                            Worker.getWorkerInstance().onFinish(ItemTask.this);
                        } else if (ErrorState.WriteRetry == finishState) {
                            retry.shouldRetryOnWriteException();
                            Worker.getWorkerInstance().retry(ItemTask.this);
                        } else if (ErrorState.WriteFileError != finishState
                                && ErrorState.SingleFileTooLargeForInternalMemory != finishState
                                && ErrorState.InternalMemoryNotEnough != finishState
                                ) {
                            // With retrymode 1, hash and size mismatches fail at once. Otherwise
                            // they, like other errors not listed here, try another mirror when the
                            // type allows it.
                            if ((ErrorState.HashError == finishState || ErrorState.SizeError == finishState)
                                    && 1 == downFile.base.retrymode) {
                                Worker.getWorkerInstance().onError(ItemTask.this);
                            } else {
                                if (DownloadTypeUtil.hasRetryMode(downFile)) {
                                    Worker.getWorkerInstance().modeRetry(ItemTask.this, false);
                                } else {
                                    Worker.getWorkerInstance().onError(ItemTask.this);
                                }
                            }
                        } else {    // Write File Error, Single File Too Large For Internal Memory, Internal Memory Not Enough
                            Worker.getWorkerInstance().onError(ItemTask.this);
                        }
                    }
                    Untitles.closeResponse(response);
                    return;
                }
                // Non-success codes other than 401 and 403, and bad ranges, all map to LinkError
                // before the same retry-or-fail choice.
                if (badRange) {
                    finishState = ErrorState.LinkError;
                } else {
                    switch (response.code()) {
                        case 401:
                            finishState = ErrorState.Unauthorized;
                            break;
                        case 403:
                            finishState = ErrorState.Forbidden;
                            break;
                        default:
                            finishState = ErrorState.LinkError;
                            break;
                    }
                }
                if (DownloadTypeUtil.hasRetryMode(downFile)) {
                    Worker.getWorkerInstance().modeRetry(ItemTask.this, false);
                } else {
                    Worker.getWorkerInstance().onError(ItemTask.this);
                }
                response.close();
            }
        };
    }

    /**
     *
     * @return true:重连；false:不重连
     */
    private boolean blockWithNetworkLost() {
        // Returns whether to retry after a network loss. With a group, a failed poll cancels the
        // whole group and returns false. Without a group, it returns true whatever the poll gives.
        // A cancelled task always gets false.
        if (12 == state) {
            return false;
        }
        boolean poll = NetworkTimeoutRetryUtil.getInstance().poll(downFile.base);
        if (null != groupRef.get()) {
            if (!poll) {
                groupRef.get().cancelForNetworkBreak();
                return false;
            }
            groupReport.network_switch = 1;
        }
        return true;
    }

    /**
     * Tells the listener the heap is low, then polls JvmRetryUtil. A failed poll cancels the group
     * with heap-low states. Without a group, it returns true even if the poll failed.
     */
    private boolean blockWithJvmNotEnough() {
        if (12 == state) {
            return false;
        }
        callbackOtherState(ErrorState.JavaHeapLow);
        boolean retry = JvmRetryUtil.getInstance().poll();
        if (null != groupRef.get() && !retry) {
            groupRef.get().cancelForException(ErrorState.JobFailDoneForJvmHeapLow, ErrorState.InternalMemoryNotEnough);
            return false;
        }
        return true;
    }

    private void callbackOtherState(ErrorState otherState) {
        Worker.getWorkerInstance().onOtherStateCallback(this, otherState);
    }

    private void cancelForSpaceNotEnough() {
        Worker.getWorkerInstance().onSpaceNotEnough(this);
    }

    /**
     * A 416 means the tmp file already holds everything, so both counters take the tmp length. A
     * decompressed size takes priority, then a size the DownFile already knows. Only otherwise is
     * Content-Length used. For a GET, the tmp length is added, because a resumed request returns
     * only the rest: 400 on disk plus 600 gives 1000, which is stored back with setSize.
     */
    private void setBytesTotal(Response response, boolean fromGet) {
        if (416 == response.code()) {               // requested range not satisfiable
            bytesRead = bytesTotal = downFile.tmpFileLength();
        }
        if (downFile.base.needDecompress() && downFile.decompressSize > 0L) {
            bytesTotal = downFile.decompressSize;
            return;
        }
        long size = downFile.size();    // 例如patch获取到的size
        if (0L < size) {
            bytesTotal = size;
        } else if (416 != response.code()) {
            bytesTotal = Untitles.getContentLength(response) + (fromGet ? downFile.tmpFileLength() : 0L);
            downFile.setSize(bytesTotal);
        }
    }

    /**
     * The offline variant. It returns true when the total is known without a request, and head()
     * uses that to skip the HEAD.
     */
    private boolean setBytesTotal() {
        if (downFile.base.needDecompress() && downFile.decompressSize > 0L) {
            bytesTotal = downFile.decompressSize;
            return true;
        }
        long size = downFile.size();
        if (0L < size) {
            bytesTotal = size;
            return true;
        }
        return false;
    }

    /**
     * The listener is told only when the task is not cancelled, but the group is cancelled either
     * way.
     */
    public void onSpaceNotEnough() {
        if (callback != null
                && 12 != state) {
            callback.onSpaceNotEnough();
        }
        if (null != groupRef.get()) {
            groupRef.get().cancelForNotEnoughSpace();
        }
    }

    public void onNetworkLost() {
        if (callback != null && 12 != state) {
            callback.onNetworkLost();
        }
    }

    public void onDownloadRetry() {
        if (callback != null && 12 != state) {
            // Type 2 means at least one resolve-mode round has run; type 1 means plain or mirror
            // retries only.
            short type = (short) (retry.resolveModeRetry() > 0 ? 2 : 1);
            callback.onDownloadRetry(type);
        }
    }

    public void onOtherStateCallback(ErrorState otherState) {
        if (callback != null && 12 != state) {
            callback.onOtherStateCallback(null, otherState);
        }
    }

    /**
     * Stops the file's requests like cancel (state 12), but keeps its tmp file and marks it
     * paused, so resume can go on from there. A file that has ended is left alone.
     */
    public void pause() {
        if (0 == state || 100 == state || 12 == state) {
            return;
        }
        // paused is set before state so that resume can tell this stop apart from a cancel.
        paused = true;
        state = 12;
        cancelWithoutResetState();
    }

    /**
     * Restores the task and any pieces stopped by the pause to ready. startTask then does not
     * split again because tasks is already set. Finished pieces are picked up by start() through
     * dlFinished.
     */
    public void resume(RamLimitCount memoryCounter) {
        if (!paused) {
            return;
        }
        paused = false;
        state = -100;
        finishState = ErrorState.Ready;
        if (null != tasks) {
            for (SplitItemTask splitTask : tasks) {
                if (12 == splitTask.state) {
                    splitTask.state = -100;
                    splitTask.finishState = ErrorState.Ready;
                }
            }
        }
        startTask(memoryCounter);
    }

    /**
     * A cancelled task keeps state 12, but the progress callback still runs.
     */
    public void onProgress() {
        if (12 != state) {
            state = -1;
        }
        if (null != callback) {
            callback.onProgress();
        }
    }

    /**
     * The finish callback runs only if the task was not cancelled. Cleanup (PCDN record, the ram
     * buffer, the OngoingTaskHub entry) runs in every case, and the PCDN state moves toward
     * Success or Revival.
     */
    public void onFinish() {
        if (12 != state) {
            state = 0;
            checkSuc = true;
        }
        if (0 == state && null != callback) {
            callback.onFinish(this);
        }
        XyVodPlugin.getInstance().removePcdnTaskRecord(downFile);
        setPcdnTagState(PcdnTag.State.Success);
        bytes = null;
        OngoingTaskHub.getInstance().remove(this);
        LogUtil.i(TAG, "onFinish (" + android.os.Process.myPid() + ")"
                + " Download Params=\"" + downFile.targeturl + "\""
                + " Filepath=\"" + downFile.filepath + "\""
                + " Range=" + range
                + " multiRange=" + multiRange
                + " Bytes=" + bytesRead
                + " Cost=" + timeConsumed / 1000.0f
        );
        if (null != groupReport) {
            Worker.getLoggerInstance().saveIngReportDelay(groupReport);
        }
    }

    /**
     * Marks failure unless the task was cancelled. The DownFile error and the callback happen only
     * when the state became 100. Cleanup runs either way, the same as in onFinish.
     */
    public void onError() {
        if (12 != state) {
            state = 100;
            if (null != groupReport) {
                if (!downFile.isListType() && !downFile.isPatchType()) {
                    groupReport.record.update(this);
                } else if (finishState == ErrorState.DuplicatedDownFile) {
                    groupReport.record.update(this);
                }
            }
        }
        if (100 == state) {
            downFile.onDlError();
            if (null != callback) {
                callback.onError(this, finishState);
            }
        }
        XyVodPlugin.getInstance().removePcdnTaskRecord(downFile);
        setPcdnTagState(PcdnTag.State.Fail);
        bytes = null;
        OngoingTaskHub.getInstance().remove(this);
        LogUtil.w(TAG, "onError (" + android.os.Process.myPid() + ")"
                + " Download Params=\"" + downFile.targeturl + "\""
                + " Filepath=\"" + downFile.filepath + "\""
                + " Range=" + range
                + " Bytes=" + bytesRead
                + " Cost=" + timeConsumed / 1000.0f
        );
    }

    protected void onDealBeforeFinish() {
        downFile.onDlFinish();
    }

    public void cancel() {
        // A finished task (state 0) keeps its state. Any other state becomes cancelled, including
        // a failed one.
        if (state != 0) {
            state = 12;
            finishState = ErrorState.Cancel;
        }
        cancelWithoutResetState();
    }

    /**
     * Stops both calls and every piece, but leaves state and finishState unchanged. pause relies
     * on this so that it can set 12 itself.
     */
    public void cancelWithoutResetState() {
        if (null != headCall) {
            headCall.cancel();
        }
        if (null != getCall) {
            getCall.cancel();
        }
        if (null != tasks) {
            for (SplitItemTask splitTask : tasks) {
                splitTask.cancel();
            }
        }
        XyVodPlugin.getInstance().removePcdnTaskRecord(downFile);
        bytes = null;
        OngoingTaskHub.getInstance().remove(this);
    }

    private Request build(boolean isGet) {
        // Tags attach data to the request keyed by class. Here they are DownFile, ItemTask,
        // ReportInfo when present, Boolean true for preemptive or fast-retry requests, and the
        // Short priority.
        Request.Builder builder = new Request.Builder()
                .url(downFile.targeturl)
                .tag(DownFile.class, downFile)
                .tag(ItemTask.class, ItemTask.this);
        if (null != groupReport) {
            builder.tag(ReportInfo.class, groupReport);
        }
        if (downFile.preemptive
                || (retry.inRetryState() && downFile.base.retryFast)
                ) {
            builder.tag(Boolean.class, true);
        }
        builder.tag(Short.class, downFile.priority);
        if (isGet) {
            builder.get();
        } else {
            builder.head();
        }
        return builder.build();
    }

    private OkHttpClient getClient() {
        // In resolve mode, the backup client is chosen by the resolve retry count. Otherwise the
        // default client for this base is used.
        if (retry.isResolveMode()) {
            LogUtil.i(TAG, "backup client");
            return DownloadClient.getBackupClient(downFile.base, retry.resolveModeRetry());
        }
        return DownloadClient.getClient(downFile.base);
    }

    public void split(long totalSize) {
        // Splits only with more than one thread and outside ram mode. tasksCnt exists only when
        // SplitItemTask.split returned pieces.
        short threadnum = downFile.base.threadnum;
        if (1 >= threadnum) {
            LogUtil.w(TAG, "no split perform cause threadnum=" + threadnum);
            return;
        }
        if (downFile.base.rammode) {
            LogUtil.w(TAG, "no split perform cause in rammode");
            return;
        }
        tasks = SplitItemTask.split(this, threadnum, totalSize);
        if (tasks.length > 0) {
            tasksCnt = new AtomicInteger(0);
        }
    }

    protected void markCdnDownloadedSize(Response response) {
        // Credits bytesRead to the response host in the CDN statistics. Responses that XyVodPlugin
        // reports as SDK streams are left out.
        if (null != groupReport
                && null != groupReport.cdnStatistics
                && !XyVodPlugin.getInstance().isXySdkStream(response)
                ) {
            groupReport.cdnStatistics.markSize(response.request().url().host(), bytesRead);
        }
    }

    public ItemTask appendExMsg(Object po) {
        // The limit is checked before appending, so one entry can pass it. For example, a length
        // of 1599 plus 100 characters gives 1699, and later entries are then dropped.
        if (exMsg.length() < 1600) {
            exMsg.append(po);
        } else {
            LogUtil.w(TAG, "exMsg too long");
        }
        return this;
    }

    private void setPcdnTagState(PcdnTag.State newState) {
        // Success on a PCDN case that is still None becomes Success. Success after an earlier Fail
        // becomes Revival whether or not this is a PCDN case. Fail is recorded only for PCDN
        // cases. None changes nothing.
        boolean pcdnCase = pcdnBit.isPcdnCase();
        PcdnTag.State cur = pcdnBit.getState();
        switch (newState) {
            case None:
                break;
            case Success:
                if (pcdnCase && cur == PcdnTag.State.None) {
                    pcdnBit.setState(newState);
                } else if (cur == PcdnTag.State.Fail) {
                    pcdnBit.setState(PcdnTag.State.Revival);
                }
                break;
            case Fail:
                if (pcdnCase) {
                    pcdnBit.setState(newState);
                }
                break;
        }
    }

    /**
     * task最终命中的host，默认origin的host
     */
    public String getPickHost() {
        // A mirror index below 0, a missing config, or an empty node leaves the origin host from
        // targeturl.
        String host = Untitles.simpleGetHostFromUrl(downFile.targeturl);
        ConfigModel3 config = downFile.base.config;
        if (null != config && downFile.getMirrorIndex() >= 0) {
            String node = config.pickHost(host, downFile.getMirrorIndex());
            if (!TextUtils.isEmpty(node)) {
                host = node;
            }
        }
        return host;
    }
}
