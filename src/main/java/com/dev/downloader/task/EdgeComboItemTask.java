package com.dev.downloader.task;

import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.model.OngoingTaskHub;

/**
 * Parent of an edge combo request: it only carries the request, and the answer fills its
 * children. It is no file of the job, so it reports nothing itself; its children report.
 */
public class EdgeComboItemTask extends MultiRangeItemTask {

    public EdgeComboItemTask(ItemTask sourceTask) {
        super(sourceTask);
    }

    @Override
    protected void onDealBeforeFinish() {
        if (MultiRangeState.Parent == multiRangeState) {
            for (ItemTask child : multiChildTasks) {
                child.onDealBeforeFinish();
            }
        }
    }

    @Override
    public void onFinish() {
        state = 0;
        OngoingTaskHub.getInstance().remove(this);
        finishChildren();
    }

    @Override
    protected void restartSelf() {
        state = 0;
        OngoingTaskHub.getInstance().remove(this);
    }
}
