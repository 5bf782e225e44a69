/*
 * Downloads a large file as several range tasks that share one parent ItemTask, which holds the
 * array of ranges (tasks) and a counter of finished ranges (tasksCnt). Each range's progress is
 * summed into the parent. When the last range finishes, join appends ranges 1..n-1 onto the
 * parent's tmp file, then the parent's file is checked and handed to Worker as finished or failed.
 * A failing range cancels its siblings and fails the parent unless the parent has already ended.
 */
package com.dev.downloader.task;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.io.IoFactory;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.model.OngoingTaskHub;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.LogUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * One range of a large file, downloaded by its own request. The first range is written where the
 * whole file's tmp file is, the others into "-slice-" files. When every range is in, they are
 * joined in order into the tmp file, which is then checked and finished as the whole file; a
 * range that fails fails the whole file. Ranges are not reported as files of their own.
 */
public class SplitItemTask extends ItemTask {
    private static final String TAG = "SplitItemTask";
    /**
     * Shared by every range of the same file; its tasks array and tasksCnt counter coordinate
     * them.
     */
    private final ItemTask parent;

    private SplitItemTask(DownFile downFile, ItemTask parent) {
        super(downFile, parent.groupRef.get());
        this.parent = parent;
        this.callback = parent.callback;
        this.groupReport = parent.groupReport;
    }

    /**
     * One task per DownFile piece returned by split; how threadnum and total divide the file is
     * decided there.
     */
    public static SplitItemTask[] split(ItemTask parent, short threadnum, long total) {
        DownFile[] parts = parent.downFile.split(threadnum, total);
        SplitItemTask[] tasks = new SplitItemTask[parts.length];
        for (int i = 0; i < parts.length; i++) {
            tasks[i] = new SplitItemTask(parts[i], parent);
        }
        return tasks;
    }

    @Override
    public void onProgress() {
        long read = 0L, transfer = 0L;
        // The parent's progress is recomputed as the sum over all ranges on each update, so no
        // range is counted twice.
        for (SplitItemTask t : parent.tasks) {
            read += t.bytesRead;
            transfer += t.bytesTransfer;
        }
        parent.bytesRead = read;
        parent.bytesTransfer = transfer;
        super.onProgress();
    }

    @Override
    public void onFinish() {
        // A range in state 12 is ignored here, so it neither adds to tasksCnt nor triggers the
        // join.
        if (12 == state) {
            return;
        }
        state = 0;
        checkSuc = true;
        OngoingTaskHub.getInstance().remove(this);
        // Only the range whose increment reaches the number of ranges runs join; with 4 ranges,
        // whichever finishes fourth does it, whatever its index.
        if (parent.tasksCnt.incrementAndGet() == parent.tasks.length) {
            join();
        }
    }

    @Override
    public void onError() {
        if (12 == state) {
            return;
        }
        state = 100;
        OngoingTaskHub.getInstance().remove(this);
        LogUtil.w(TAG, "range failed: " + finishState + ", " + downFile);
        // Every other range is cancelled, since the file can no longer be assembled from its
        // ranges.
        for (SplitItemTask t : parent.tasks) {
            if (t != this) {
                t.cancel();
            }
        }
        // A parent already in state 12 or 100 is not failed again, so further failing ranges add
        // no second error for the file.
        if (12 != parent.state && 100 != parent.state) {
            parent.finishState = finishState;
            parent.httpCode = httpCode;
            Worker.getWorkerInstance().onError(parent);
        }
    }

    private void join() {
        long read = 0L, transfer = 0L;
        for (SplitItemTask t : parent.tasks) {
            // Read bytes come from each range's planned size, not its counter, so the parent
            // reports the full length.
            read += t.downFile.size();
            transfer += t.bytesTransfer;
        }
        parent.bytesRead = read;
        parent.bytesTransfer = transfer;
        parent.httpCode = httpCode;
        parent.via = via;
        File whole = new File(parent.downFile.tmpfilepath);
        OutputStream out = null;
        try {
            // Opened in append mode because range 0 already sits in the tmp file; ranges 1 onward
            // are appended after it in index order.
            out = new FileOutputStream(whole, true);
            byte[] buf = new byte[8192];
            for (int i = 1; i < parent.tasks.length; i++) {
                File part = new File(parent.tasks[i].downFile.filepath);
                InputStream in = new FileInputStream(part);
                try {
                    int n;
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    in.close();
                }
                // A range file is deleted only after it was copied in full; on an I/O error the
                // remaining files stay and the error is recorded on the parent.
                part.delete();
            }
        } catch (IOException e) {
            LogUtil.e(TAG, "join: " + e);
            parent.appendExMsg("join: " + e);
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
        // This check of the joined file, not the join itself, decides whether the parent is
        // finished or failed.
        parent.finishState = IoFactory.newDownFileIo(parent).process(null);
        if (ErrorState.Success == parent.finishState) {
            parent.onDealBeforeFinish();
            Worker.getWorkerInstance().onFinish(parent);
        } else {
            Worker.getWorkerInstance().onError(parent);
        }
    }
}
