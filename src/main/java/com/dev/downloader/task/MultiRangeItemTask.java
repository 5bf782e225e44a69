package com.dev.downloader.task;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.constant.MultiRangeState;

/**
 * Parent of a multi-range request: one request ("bytes=a-b,c-d,...") for its own range and its
 * children's. On success the children finish with it; on failure the request is given up and
 * every file that is not done is fetched on its own.
 */
public class MultiRangeItemTask extends ItemTask {

    public MultiRangeItemTask(ItemTask sourceTask) {
        super(sourceTask.downFile, sourceTask.groupRef.get());
        multiRangeState = sourceTask.multiRangeState;
        multiRange = sourceTask.multiRange;
        multiChildTasks = sourceTask.multiChildTasks;
        groupReport = sourceTask.groupReport;
        callback = sourceTask.callback;
    }

    @Override
    protected void onDealBeforeFinish() {
        if (MultiRangeState.Parent == multiRangeState) {
            for (ItemTask child : multiChildTasks) {
                child.onDealBeforeFinish();
            }
        }
        super.onDealBeforeFinish();
    }

    @Override
    public void onFinish() {
        super.onFinish();
        finishChildren();
    }

    protected void finishChildren() {
        if (MultiRangeState.Parent == multiRangeState) {
            for (ItemTask child : multiChildTasks) {
                child.httpCode = httpCode;
                child.via = via;
                child.onFinish();
            }
        }
    }

    @Override
    public void onError() {
        if (MultiRangeState.Parent != multiRangeState) {
            super.onError();
            return;
        }
        multiRangeState = MultiRangeState.None;
        bytes = null;
        ItemTask[] children = multiChildTasks;
        multiChildTasks = null;
        restartSelf();
        for (ItemTask child : children) {
            child.multiRangeState = MultiRangeState.None;
            if (ErrorState.Success == child.finishState) {
                child.onDealBeforeFinish();
                child.onFinish();
            } else {
                child.finishState = ErrorState.Ready;
                child.bytes = null;
                child.restartWithState();
            }
        }
    }

    /** The parent's own file is fetched again on its own. */
    protected void restartSelf() {
        restartWithState();
    }
}
