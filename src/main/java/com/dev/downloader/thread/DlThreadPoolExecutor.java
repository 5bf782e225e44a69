/*
 * A thread pool with no core threads, an unlimited maximum, a 60-second idle timeout and direct
 * hand-off, so each task starts at once on an idle or new thread. Before each task the thread
 * binds itself to the CPU mode in the static boundToCpuMode. The mode is then recorded in
 * ThreadBoundRecord, so a thread already bound to it skips the call.
 */
package com.dev.downloader.thread;

import com.dev.downloader.model.GlobalOptions;
import com.dev.downloader.model.ThreadBoundRecord;
import com.dev.downloader.utils.LogUtil;
import com.netease.ntunisdk.cpubound.CpuBound;

import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * A cached pool whose threads bind themselves to the CPU mode set by the "mode" option before
 * each task, as the Worker threads do.
 */
public class DlThreadPoolExecutor extends ThreadPoolExecutor {
    private static final String TAG = "DlThreadPoolExecutor";
    /**
     * Read before every task, so a change takes effect on each thread's next task; Mode.None
     * leaves threads unbound.
     */
    public static GlobalOptions.Mode boundToCpuMode = GlobalOptions.Mode.Default;

    public DlThreadPoolExecutor(ThreadFactory threadFactory) {
        super(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS, new SynchronousQueue<Runnable>(), threadFactory);
    }

    @Override
    protected void beforeExecute(Thread t, Runnable r) {
        super.beforeExecute(t, r);
        GlobalOptions.Mode target = boundToCpuMode;
        if (ThreadBoundRecord.get() == target || GlobalOptions.Mode.None == target) {
            return;
        }
        try {
            boolean res;
            // Default counts as bound without any call; any mode other than Default and Low binds
            // to the higher CPUs.
            if (GlobalOptions.Mode.Default == target) {
                res = true;
            } else if (GlobalOptions.Mode.Low == target) {
                res = CpuBound.bindToLowerCpu();
            } else {
                res = CpuBound.bindToHigherCpu();
            }
            // Recorded only on success, so a failed or throwing bind is tried again before the
            // thread's next task.
            if (res) {
                ThreadBoundRecord.bound(target);
            }
        } catch (Throwable e) {
            LogUtil.w(TAG, "" + e);
        }
    }
}
