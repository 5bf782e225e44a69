package com.dev.downloader.task;

import com.dev.downloader.constant.ErrorState;

import java.util.ArrayList;
import java.util.List;

/**
 * Ends a job for a cause that concerns all its files (storage full, network gone, heap low, an
 * unknown error): each file still running is stopped and reported with itemState, then the job
 * ends with jobState (unless it has ended already).
 */
class ExceptionCancelTask {
    private final GroupTask groupTask;
    private final GroupTask.StatePlusCallback stateCallback;

    ExceptionCancelTask(GroupTask groupTask, GroupTask.StatePlusCallback stateCallback) {
        this.groupTask = groupTask;
        this.stateCallback = stateCallback;
    }

    void cancelForException(ErrorState jobState, ErrorState itemState) {
        List<ItemTask> running = new ArrayList<>();
        if (groupTask.itemTasks != null) {
            running.addAll(groupTask.itemTasks);
        }
        if (groupTask.appendedItemTasks != null) {
            running.addAll(groupTask.appendedItemTasks);
        }
        for (ItemTask task : running) {
            if (task.state == 0 || task.state == 100 || task.state == 12) {
                continue;
            }
            task.cancelWithoutResetState();
            task.finishState = itemState;
            task.state = 100;
            stateCallback.callbackAdapter.cbFinish(task, itemState);
            task.state = 12;
            groupTask.finishCnt.incrementAndGet();
            groupTask.failCnt.incrementAndGet();
        }
        groupTask.taskDone(null, jobState);
    }
}
