/*
 * Handles an OkHttp response body for one ItemTask. Subclasses report bytes through onProgress,
 * which slows the read when needed, throttles progress callbacks to the Worker, feeds the group's
 * counters and moves the thread to the CPU mode in boundToCpuMode. Failures go through
 * handleException, which logs them, appends a summary to the task's error text and sets
 * finishState and httpCode from the exception type. onResponse must run first so that isXyVod is
 * known before bytes are counted.
 */
package com.dev.downloader.io;

import com.dev.downloader.callback.ResponseIoCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.constant.HttpCodeConst;
import com.dev.downloader.model.GlobalOptions;
import com.dev.downloader.model.SpeedRegulator2;
import com.dev.downloader.model.ThreadBoundRecord;
import com.dev.downloader.plugin.PcdnDegradeManager;
import com.dev.downloader.plugin.XyVodPlugin;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.ConnectivityUtil;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.NetworkTimeoutRetryUtil;
import com.dev.downloader.utils.Untitles;
import com.netease.ntunisdk.cpubound.CpuBound;
import okhttp3.Call;
import okhttp3.Response;
import okhttp3.internal.http2.StreamResetException;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;

/**
 *@description  请求返回处理，对 Okhttp3.Response 的返回结果作处理
 */
public abstract class AbstractResponseIo implements ResponseIoCallback {

    private static final long DEFAULT_PROGRESS_INTERVAL = 500;

    private GlobalOptions.Mode mode;
    private long lastProgressTime = 0;
    private final SpeedRegulator2 speedRegulator;
    /**
     * False for list-type files, so their reads are never slowed by the speed regulator.
     */
    private final boolean shouldRegulate;

    /**
     * Byte count handed to the speed regulator on every progress call; onStart resets it to zero
     * only for patch-type files.
     */
    protected long bytesCalculate = 0;
    protected final ItemTask ref;

    private boolean isXyVod = false;

    /**
     * Wanted CPU binding shared by all instances; each instance compares it with the mode its
     * thread last held and rebinds lazily on the next progress call.
     */
    public static GlobalOptions.Mode boundToCpuMode = GlobalOptions.Mode.Default;

    AbstractResponseIo(ItemTask item) {
        this.ref = item;
        this.shouldRegulate = !item.downFile.isListType();
        this.speedRegulator = new SpeedRegulator2(item);
        this.mode = ThreadBoundRecord.get();
    }

    @Override
    public boolean onResponse(Call call, Response response) throws IOException {
        markPcdn(response);
        return false;
    }

    protected void markPcdn(Response rsp) {
        this.isXyVod = XyVodPlugin.getInstance().isXySdkStream(rsp);
    }

    protected void onStart(Response rsp) {
        if (!this.ref.downFile.isPatchType()) {
            return;
        }

        bytesCalculate = 0;
    }


    protected void onProgress(long bytes) {
        onProgress(false, bytes);
    }

    /**
     * With force the Worker is told at once; otherwise a callback fires only when callbackInterval
     * is positive and over 500 ms have passed. Example: lastProgressTime starts at 0, so the first
     * call fires, a call 300 ms later is skipped, one 600 ms after the first fires.
     */
    protected void onProgress(boolean force, long bytes) {
        if (shouldRegulate) {
            this.speedRegulator.regulate(this.bytesCalculate);
        }

        if (force) {
            Worker.getWorkerInstance().onProgress(this.ref);
        } else {
            long now = System.currentTimeMillis();
            if (this.ref != null && this.ref.downFile.base.callbackInterval > 0) {
                if (now - this.lastProgressTime > DEFAULT_PROGRESS_INTERVAL) {
                    Worker.getWorkerInstance().onProgress(this.ref);
                    this.lastProgressTime = now;
                }
            }
        }

        onUpdate(bytes);
        toBound();
    }

    protected void onEnd() {
    }

    private void onUpdate(long bytes) {
        // Group statistics are skipped when there is no group or it has been cleared, while
        // PcdnDegradeManager records the bytes in every case.
        if (this.ref.groupRef != null && this.ref.groupRef.get() != null) {
            this.ref.groupRef.get().speedMonitor.record(this.ref.downFile.size(), bytes);
            if (this.isXyVod && this.ref.groupRef.get().reportInfo != null) {
                this.ref.groupRef.get().reportInfo.collect(bytes);
            }
        }
        PcdnDegradeManager.getInstance().recordBytes(bytes);
    }

    private void onUpdate() {
    }

    protected void toBound() {
        // Nothing happens when the thread already holds the wanted mode or the wanted mode is
        // None. Default counts as success without a call; only a success updates mode and
        // ThreadBoundRecord, so a failed bind is tried again next time, and any Throwable is only
        // logged.
        if (this.mode != boundToCpuMode && GlobalOptions.Mode.None != boundToCpuMode) {
            try {
                boolean success;
                if (GlobalOptions.Mode.Default == boundToCpuMode) {
                    success = true;
                    LogUtil.i(getClass().getSimpleName(), "Default, do nothing");
                } else if (GlobalOptions.Mode.Low == boundToCpuMode) {
                    success = CpuBound.bindToLowerCpu();
                    LogUtil.i(getClass().getSimpleName(), "bindToLowerCpu=" + success);
                } else {
                    success = CpuBound.bindToHigherCpu();
                    LogUtil.i(getClass().getSimpleName(), "bindToHigherCpu=" + success);
                }

                if (success) {
                    this.mode = boundToCpuMode;
                    ThreadBoundRecord.bound(boundToCpuMode);
                }
            } catch (Throwable e) {
                LogUtil.w(getClass().getSimpleName(), e + "");
            }
        }
    }

    protected void handleException(Exception e, Response rsp) {
        handleException(e, this.ref, rsp);
    }

    protected void handleException(Exception e, ItemTask task, Response rsp) {
        String TAG = getClass().getSimpleName();

        // State 12 is logged at info level and returns before any finishState or httpCode is set;
        // every other state needs a non-null rsp for the header logging.
        if (task.state == 12) {
            LogUtil.i(TAG, e + " ### " + task.downFile);
        } else {
            LogUtil.e(TAG, e + " ### " + task.downFile);
            LogUtil.e(TAG, "request headers:\n" + rsp.request().headers());
            LogUtil.e(TAG, "response headers:\n" + rsp.headers());

            // Appends a record like #A-<epoch seconds>#SocketException(<host>):<message> to the
            // task's error text.
            task
                    .appendExMsg("#A-").appendExMsg(System.currentTimeMillis() / 1000)
                    .appendExMsg("#").appendExMsg(e.getClass().getSimpleName())
                    .appendExMsg("(").appendExMsg(rsp.request().url().host())
                    .appendExMsg("):").appendExMsg(e.getMessage());
        }

        if (12 == task.state) {
            return;
        }

        // Lost connections become LinkError, or WriteRetry when task.retry.writeRetry() returns
        // true.
        if (e instanceof StreamResetException
                || e instanceof SocketException
                || e instanceof EOFException) {
            task.finishState = ErrorState.LinkError;
            if (task.retry.writeRetry()) {
                task.finishState = ErrorState.WriteRetry;
            }

                setResponseHttpCode(task, HttpCodeConst.Extras.ConnectLost.code, rsp);

                NetworkTimeoutRetryUtil.onDelayNetworkCheckAndCallback(task);
                // Runs after ConnectLost is set so that a missing network, or no Wi-Fi on a
                // wifi-only task, overrides the code with NetworkLost.
                if (!ConnectivityUtil.isNetworkAvailable(task.downFile.base)
                        || task.downFile.base.wifionly && !ConnectivityUtil.isWifiAvailable(task.downFile.base)) {
                    setResponseHttpCode(task, HttpCodeConst.Extras.NetworkLost.code, rsp);
                }
        } else if (e instanceof SocketTimeoutException) {
            task.finishState = ErrorState.ReadContentTimeout;
            setResponseHttpCode(task, HttpCodeConst.Extras.SocketTimeout.code, rsp);
        } else if (e instanceof FileNotFoundException) {
            // An error message containing "no", "space" and "left" in any case is taken as a full
            // disk.
            if (Untitles.containsIgnoreCase(e.getMessage(), "no", "space", "left")) {
                task.finishState = ErrorState.SpaceNotEnough;
            } else {
                task.finishState = ErrorState.WriteFileError;
            }
        } else {
            if (Untitles.containsIgnoreCase(e.getMessage(), "no", "space", "left")) {
                task.finishState = ErrorState.SpaceNotEnough;
            } else if (task.retry.writeRetry()) {
                task.finishState = ErrorState.WriteRetry;
            } else {
                task.finishState = ErrorState.WriteFileError;
            }
        }
    }

    /**
     * When a child task fails, the same code is also written to the task this IO was built for.
     */
    private void setResponseHttpCode(ItemTask task, short httpCode, Response rsp) {
        updateResponseHttpCode(task, httpCode, rsp);
        if (task != this.ref) {
            updateResponseHttpCode(this.ref, httpCode, rsp);
        }
    }

    private void updateResponseHttpCode(ItemTask task, short httpCode, Response rsp) {
        short lastCode = task.httpCode;
        task.httpCode = httpCode;
        // Only changes on the owning task are appended to the group's network error record, as new
        // code, previous code and host; setting the same code twice appends nothing.
        if (task == this.ref) {
            if (lastCode != httpCode) {
                //记录网络错误码的变化
                if (task.groupRef != null && task.groupRef.get() != null) {
                    task.groupRef.get().ner.append(httpCode, lastCode, rsp.request().url().host());
                }
            }
        }
    }

}
