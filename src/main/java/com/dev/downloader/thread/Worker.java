/*
 * Runs download and report events on Android message queues. Three lazily created singletons wrap
 * a background HandlerThread, a separate logger HandlerThread and the main looper. Posting methods
 * put an ItemTask, a ReportInfo or another payload into a message with a fixed integer code, some
 * of them delayed or replacing earlier ones. handleMessage then calls the payload's own method on
 * the looper's thread. Before each dispatch the thread is bound to the CPU mode that changeMode
 * set; after it, the message also goes to the callbacks registered on that Worker.
 */
package com.dev.downloader.thread;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.dev.downloader.adapter.FinishedTaskMerger;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.io.AbstractResponseIo;
import com.dev.downloader.model.GlobalOptions;
import com.dev.downloader.model.OtherCallbackModel;
import com.dev.downloader.model.ReportInfo;
import com.dev.downloader.model.ReportInfoStore;
import com.dev.downloader.model.ThreadBoundRecord;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.task.ReportTask;
import com.dev.downloader.utils.LogUtil;
import com.netease.ntunisdk.cpubound.CpuBound;

import java.lang.ref.WeakReference;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * 线程消息处理类
 */
public class Worker extends Handler {
    private static final String TAG = Worker.class.getSimpleName();
    /**
     * Shared target mode; each Worker applies it lazily in toBound when it handles its next
     * message.
     */
    public static GlobalOptions.Mode boundToCpuMode = GlobalOptions.Mode.Default;
    private static volatile Worker worker;  // 子线程
    private static volatile Worker main;    // 主线程
    private static volatile Worker logger;    // 上报线程

    /**
     * Looper thread behind this instance; null for the main-thread Worker.
     */
    private final HandlerThread mThread;
    /**
     * Copy-on-write, so registerCallback can run on any thread while handleMessage iterates;
     * adding the same callback twice keeps only one entry.
     */
    private final Set<Callback> callbackSet = new CopyOnWriteArraySet<>();
    /**
     * Last mode this thread was bound to successfully. It starts null, so the first message tries
     * to bind unless the target is None.
     */
    private GlobalOptions.Mode mode;

    private Worker(HandlerThread thread, Looper looper) {
        super(looper);
        this.mThread = thread;
    }

    /**
     * Double-checked locking on the volatile field starts the thread only once;
     * HandlerThread.getLooper waits until that thread has a looper.
     */
    public static Worker getWorkerInstance() {
        if (worker == null) {
            synchronized (Worker.class) {
                if (worker == null) {
                    HandlerThread thread = new HandlerThread(TAG);
                    thread.start();
                    worker = new Worker(thread, thread.getLooper());
                }
            }
        }
        return worker;
    }

    /**
     * Client messages share the worker's thread and queue.
     */
    public static Worker getClientInstance() {
        return getWorkerInstance();
    }

    public static Worker getLoggerInstance() {
        if (logger == null) {
            synchronized (Worker.class) {
                if (logger == null) {
                    HandlerThread thread = new HandlerThread(TAG + "_logger");
                    thread.start();
                    logger = new Worker(thread, thread.getLooper());
                }
            }
        }
        return logger;
    }

    public static Worker getMainInstance() {
        if (main == null) {
            synchronized (Worker.class) {
                if (main == null) {
                    main = new Worker(null, Looper.getMainLooper());
                }
            }
        }
        return main;
    }

    /**
     * A registered callback sees every message the given Worker handles, after the built-in
     * dispatch; null callbacks are ignored.
     */
    public static void registerCallback(Worker worker, Callback callback) {
        if (null != callback) {
            worker.callbackSet.add(callback);
        }
    }

    /**
     * Only stores the mode in three static fields; each Worker applies it on its next message.
     */
    public static void changeMode(GlobalOptions.Mode mode) {
        boundToCpuMode = mode;
        DlThreadPoolExecutor.boundToCpuMode = mode;
        AbstractResponseIo.boundToCpuMode = mode;
    }

    public void onProgress(ItemTask itemTask) {
        Message.obtain(this, 1, itemTask).sendToTarget();
    }

    public void onFinish(ItemTask itemTask) {
        Message.obtain(this, 2, itemTask).sendToTarget();
    }

    /**
     * Calls onFinish on the caller's thread, skipping both the queue and the preCanceled check
     * that message 2 applies.
     */
    public void onSyncFinish(ItemTask itemTask) {
        itemTask.onFinish();
    }

    public void onError(ItemTask itemTask) {
        Message.obtain(this, 3, itemTask).sendToTarget();
    }

    /**
     * The delay comes from the merger's callback finish interval.
     */
    public void onConclude(FinishedTaskMerger finishedTaskMerger) {
        sendMessageDelayed(Message.obtain(this, 4, finishedTaskMerger), finishedTaskMerger.getCallbackFinishInterval());
    }

    public void retry(ItemTask itemTask) {
        sendMessageDelayed(Message.obtain(this, -100, itemTask), 2000L);
    }

    /**
     * Code -102 makes modeRestart notify the callback; -101 does not.
     */
    public void modeRetry(ItemTask itemTask, boolean notifyCb) {
        sendMessage(Message.obtain(this, notifyCb ? -102 : -101, itemTask));
    }

    public void onNetworkLost(ItemTask itemTask) {
        Message.obtain(this, -106, itemTask).sendToTarget();
    }

    public void onSpaceNotEnough(ItemTask itemTask) {
        Message.obtain(this, -107, itemTask).sendToTarget();
    }

    public void onOtherStateCallback(ItemTask itemTask, ErrorState state) {
        Message.obtain(this, -108, new OtherCallbackModel(itemTask, state)).sendToTarget();
    }

    public void reportOnStart(ReportInfo info) {
        Message.obtain(this, -301, info).sendToTarget();
    }

    /**
     * Drops pending Ing saves and Ing reports so they cannot run after End. The handler removes
     * them again in case more were posted in between.
     */
    public void reportOnEnd(ReportInfo info) {
        removeMessages(-303);
        removeMessages(-304);
        Message.obtain(this, -302, info).sendToTarget();
    }

    /**
     * Each call replaces the pending Ing save, so repeated calls lead to one saveSelf at the end
     * of the last delay.
     */
    public void saveIngReportDelay(ReportInfo info) {
        removeMessages(-303);
        sendMessageDelayed(Message.obtain(this, -303, info), ReportInfo.PERIOD_UPDATE_DELAY);
    }

    public void saveIngReportDelay(ReportInfo info, long delayMs) {
        removeMessages(-303);
        sendMessageDelayed(Message.obtain(this, -303, info), delayMs);
    }

    public void saveIngReport(ReportInfo info) {
        removeMessages(-303);
        Message.obtain(this, -303, info).sendToTarget();
    }

    public void reportOnIng(ReportInfo info) {
        removeMessages(-304);
        Message.obtain(this, -304, info).sendToTarget();
    }

    /**
     * Wraps the info in a ReportInfoStore; the handler later posts that store's json as the
     * AppendCancel payload.
     */
    public void reportOnAc(ReportInfo info) {
        removeMessages(-303);
        removeMessages(-304);
        Message.obtain(this, -305, new ReportInfoStore(info)).sendToTarget();
    }

    /**
     * Each call drops the pending resend and restarts the one-second delay.
     */
    public void delayResendAllReports() {
        removeMessages(-306);
        sendMessageDelayed(Message.obtain(this, -306), 1000);
    }

    public void dupWait(ItemTask itemTask, long delayMs) {
        sendMessageDelayed(Message.obtain(this, -110, itemTask), delayMs);
    }

    /**
     * Holds the group only weakly. If the group is collected during the two-second delay, the
     * clean is skipped.
     */
    public void cleanOnEnd(GroupTask groupTask) {
        sendMessageDelayed(Message.obtain(this, -501, new WeakReference(groupTask)), 2 * 1000);
    }

    /**
     * Binds only when the target differs from the last applied mode and is not None. Default
     * counts as success without binding. mode and ThreadBoundRecord change only on success, so a
     * failed bind is tried again on the next message.
     */
    private void toBound() {
        if ((mode != boundToCpuMode) && (GlobalOptions.Mode.None != boundToCpuMode)) {
            try {
                boolean res = false;
                if (GlobalOptions.Mode.Default == boundToCpuMode) {
                    res = true;
                    LogUtil.i(this.getClass().getSimpleName(), "Default, do nothing");
                } else if (GlobalOptions.Mode.Low == boundToCpuMode) {
                    res = CpuBound.bindToLowerCpu();
                    LogUtil.i(this.getClass().getSimpleName(), "bindToLowerCpu=" + res);
                } else {
                    res = CpuBound.bindToHigherCpu();
                    LogUtil.i(this.getClass().getSimpleName(), "bindToHigherCpu=" + res);
                }
                if (res) {
                    mode = boundToCpuMode;
                    ThreadBoundRecord.bound(boundToCpuMode);
                }
            } catch (Throwable e) {
                LogUtil.w(this.getClass().getSimpleName(), "" + e);
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        toBound();

        switch (msg.what) {
            case -107: { // space not enough
                ItemTask itemTask = (ItemTask) msg.obj;
                itemTask.onSpaceNotEnough();
                break;
            }
            case -106: { // network lost
                ItemTask itemTask = (ItemTask) msg.obj;
                itemTask.onNetworkLost();
                break;
            }
            case 1: { // progress
                ItemTask itemTask = (ItemTask) msg.obj;
                // Progress and finish are skipped once the group has been released or preCanceled;
                // error messages run regardless.
                if (itemTask.groupRef.get() != null && !itemTask.groupRef.get().preCanceled) {
                    itemTask.onProgress();
                }
                break;
            }
            case 2: { // finish
                ItemTask itemTask = (ItemTask) msg.obj;
                if (itemTask.groupRef.get() != null && !itemTask.groupRef.get().preCanceled) {
                    itemTask.onFinish();
                }
                break;
            }
            case 3: { // error
                ItemTask itemTask = (ItemTask) msg.obj;
                itemTask.onError();
                break;
            }
            case 4: { // conclude
                FinishedTaskMerger task = (FinishedTaskMerger) msg.obj;
                task.conclude();
                break;
            }
            case -100: // restart
                ItemTask itemTask = (ItemTask) msg.obj;
                itemTask.restart();
                break;
            case -101: // mode restart
            case -102: { // mode restart with notify
                ItemTask task = (ItemTask) msg.obj;
                task.modeRestart(-102 == msg.what);
                break;
            }
            case -301: { // report start
                ReportInfo reportInfo = (ReportInfo) msg.obj;
                ReportTask reportTask = new ReportTask(reportInfo);
                reportTask.postOnStart();
                break;
            }
            case -110: { // dup wait
                ItemTask task = (ItemTask) msg.obj;
                task.dupWaitCheck();
                break;
            }
            // Removes Ing messages posted after reportOnEnd queued this one, so that no Ing
            // message follows End.
            case -302: { // report end
                removeMessages(-303);
                removeMessages(-304);
                ReportInfo reportInfo = (ReportInfo) msg.obj;
                ReportTask reportTask = new ReportTask(reportInfo);
                reportTask.postOnEnd();
                break;
            }
            case -303: { // save ing report
                ReportInfo reportInfo = (ReportInfo) msg.obj;
                reportInfo.saveSelf();
                break;
            }
            case -304: { // report ing
                // An Ing report drops any pending Ing save.
                removeMessages(-303);
                ReportInfo reportInfo = (ReportInfo) msg.obj;
                ReportTask reportTask = new ReportTask(reportInfo);
                reportTask.postOnIng();
                break;
            }
            case -305: { // report append / cancel
                ReportInfoStore reportInfoAc = (ReportInfoStore) msg.obj;
                ReportTask reportTask = new ReportTask(reportInfoAc.info);
                reportTask.postOnAppendCancel(reportInfoAc.json);
                break;
            }
            case -306: { // resend all saved reports
                ReportTask.resendAll();
                break;
            }
            case -501: { // group clean
                WeakReference<GroupTask> weakGroup = (WeakReference<GroupTask>) msg.obj;
                if (null != weakGroup && null != weakGroup.get()) {
                    weakGroup.get().clean();
                }

                break;
            }
            case -108: { // other state callback
                OtherCallbackModel obj = (OtherCallbackModel) msg.obj;
                // The item task is held weakly, so the callback is skipped once it has been
                // collected.
                if (null != obj && null != obj.itemTaskRef && null != obj.itemTaskRef.get()) {
                    obj.itemTaskRef.get().onOtherStateCallback(obj.state);
                }

                break;
            }
            default:
                break;
        }

        // Runs for every message, including unknown codes, after the switch; the boolean each
        // callback returns is ignored.
        for (Callback each : callbackSet) {
            if (null != each) {
                each.handleMessage(msg);
            }
        }
    }
}
