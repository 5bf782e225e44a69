package com.dev.downloader.task;

import com.dev.downloader.constant.ErrorState;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Ends jobs. Each finished file is counted (finishCnt, sucCnt, failCnt); when every file of a
 * job has finished, the job's end goes out (JobSucDone, or JobFailDone when a file failed) and
 * the job is done, so its client's queue moves on. A job-level state (a null file: Cancel, or an
 * exception's job state) ends the job at once. An append job stays: each file leaves its segment
 * as it ends, a segment's end goes out when the segment is empty, and only Cancel ends the job.
 */
class DoneProcessTask {
    private final GroupTask groupTask;
    private final GroupTask.StatePlusCallback stateCallback;
    private final AtomicBoolean ended = new AtomicBoolean(false);

    DoneProcessTask(GroupTask groupTask, GroupTask.StatePlusCallback stateCallback) {
        this.groupTask = groupTask;
        this.stateCallback = stateCallback;
    }

    void taskDone(ItemTask task, ErrorState es) {
        if (task == null) {
            jobState(es);
            return;
        }
        groupTask.finishCnt.incrementAndGet();
        if (ErrorState.Success == es) {
            groupTask.sucCnt.incrementAndGet();
        } else {
            groupTask.failCnt.incrementAndGet();
        }
        if (groupTask.base.appendmode) {
            groupTask.onOneItemEnd(task, es);
            if (groupTask.appendedItemTasks.isEmpty()) {
                stateCallback.callbackAdapter.cbFinish(null,
                        groupTask.failCnt.get() == 0 ? ErrorState.JobSucDone : ErrorState.JobFailDone);
            }
            return;
        }
        if (groupTask.itemTasks != null && groupTask.finishCnt.get() >= groupTask.itemTasks.size()
                && groupTask.isGroupTaskProcessDone()) {
            if (ended.compareAndSet(false, true)) {
                stateCallback.callbackAdapter.cbFinish(null,
                        groupTask.failCnt.get() == 0 ? ErrorState.JobSucDone : ErrorState.JobFailDone);
                groupTask.taskDone();
            }
        }
    }

    /**
     * Cancel states were already sent by the callback adapter; a job end state (an exception's)
     * is sent here, once.
     */
    private void jobState(ErrorState es) {
        boolean jobEnd = ErrorState.JobSucDone.fn.equals(es.fn);
        if (groupTask.base.appendmode && ErrorState.Cancel != es) {
            // the segment ends, the append job stays
            if (jobEnd) {
                stateCallback.callbackAdapter.cbFinish(null, es);
            }
            groupTask.onSegmentEnd(es);
            return;
        }
        if (ended.compareAndSet(false, true)) {
            if (jobEnd) {
                stateCallback.callbackAdapter.cbFinish(null, es);
            }
            groupTask.taskDone();
        }
    }
}
