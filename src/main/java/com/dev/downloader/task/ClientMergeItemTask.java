/*
 * An ItemTask that stands in for a merged multi-range request, built from another task whose
 * downFile, group, range, child tasks, report and callback it takes over. As a Parent it forwards
 * pre-finish and finish handling to its child tasks. On error it switches mirror and restarts
 * itself and its unfinished children as plain single tasks. taskSize records the length of the
 * merged range.
 */
package com.dev.downloader.task;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.model.ConfigModel3;
import com.dev.downloader.plugin.XyVodPlugin;
import com.dev.downloader.utils.LogUtil;
import okhttp3.Response;

public class ClientMergeItemTask extends ItemTask {

    public long taskSize = 0;

    public ClientMergeItemTask(ItemTask sourceTask) {
        // groupRef is dereferenced here, so the source task's group must still be reachable when
        // this task is built.
        super(sourceTask.downFile, sourceTask.groupRef.get());
        multiRangeState = sourceTask.multiRangeState;
        multiRange = sourceTask.multiRange;
        multiChildTasks = sourceTask.multiChildTasks;
        groupReport = sourceTask.groupReport;
        callback = sourceTask.callback;
        setTaskSize();
    }

    private void setTaskSize() {
        try {
            // Parses "start-end"; for example "100-500" gives a taskSize of 400. A null or
            // malformed range throws, the exception is ignored, and taskSize stays 0.
            String[] splitRange = multiRange.split("-");
            taskSize = Long.parseLong(splitRange[1]) - Long.parseLong(splitRange[0]);
        } catch (Exception e) {
        }
    }

    @Override
    protected void onDealBeforeFinish() {
        if (MultiRangeState.Parent == multiRangeState) {
            for (ItemTask childTask : multiChildTasks) {
                childTask.onDealBeforeFinish();
            }
        }
        super.onDealBeforeFinish();
    }

    @Override
    public void onFinish() {
        // This flag decides the order. Without block merging the parent finishes before its
        // children; with it, the children finish first and the parent last.
        boolean mergeBlock = downFile.base.mergefileblock;
        if (!mergeBlock) {
            super.onFinish();
        }
        if (MultiRangeState.Parent == multiRangeState) {
            LogUtil.i(getClass().getSimpleName(), "onFinish - " + finishState);
            for (ItemTask childTask : multiChildTasks) {
                // Children take the parent's HTTP code because their data came through the
                // parent's single request.
                childTask.httpCode = this.httpCode ;
                childTask.onFinish();
            }
        }
        if (mergeBlock) {
            super.onFinish();
        }
    }

    @Override
    public void onError() {
        if (MultiRangeState.Parent == multiRangeState) {
            LogUtil.w(getClass().getSimpleName(), "onError - " + finishState);
            ConfigModel3 configModel3 = downFile.base.config;
            // The old index is kept so the children can be compared against it below.
            final short oldMirrorIndex = downFile.getMirrorIndex();
            int newVal = configModel3 != null ? configModel3.changeIndex(downFile.targeturl,
                    oldMirrorIndex, downFile.mirrorBit) : -1;
            downFile.setMirrorIndex((short) newVal);

            // The parent state is dropped so the restarted task downloads only its own range.
            multiRangeState = MultiRangeState.None;
            bytes = null;
            downFile.resetSingleMergeFile(); // 删除之前 merge 小文件，重新开始
            restartWithState();
            for (ItemTask childTask : multiChildTasks) {
                // Children that already succeeded are finished as they are, unless block merging
                // is on, in which case they are fetched again.
                if (!downFile.base.mergefileblock && ErrorState.Success == childTask.finishState) {
                    childTask.onFinish();
                } else {
                    // A child's mirror is advanced only if it still shows the old mirror index; a
                    // child that already shows a different index keeps it.
                    if (oldMirrorIndex == childTask.downFile.getMirrorIndex()) {
                        newVal = configModel3 != null ? configModel3.changeIndex(childTask.downFile.targeturl,
                                oldMirrorIndex, childTask.downFile.mirrorBit) : -1;
                        childTask.downFile.setMirrorIndex((short) newVal);
                    }
                    childTask.multiRangeState = MultiRangeState.None;
                    childTask.downFile.tryDeleteTmp();
                    childTask.bytes = null;
                    childTask.restartWithState();
                }
            }
            // The children are detached so they are no longer driven through this task.
            multiChildTasks = null;
        } else {
            super.onError();
        }
    }
    @Override
    protected void markCdnDownloadedSize(Response response) {
        if (MultiRangeState.Parent == multiRangeState) {
            // For a merged request, the bytes of the parent and every child are added up and
            // credited to the request host. PCDN responses are not counted as CDN traffic.
            if (groupReport != null && groupReport.cdnStatistics != null &&
                    !XyVodPlugin.getInstance().isXySdkStream(response)) {
                long downloadedSize = bytesRead;
                for (ItemTask childTask : multiChildTasks) {
                    downloadedSize += childTask.bytesRead;
                }
                groupReport.cdnStatistics.markSize(response.request().url().host(), downloadedSize);
            }
        } else {
            super.markCdnDownloadedSize(response);
        }
    }

    public void print() {
        try {
            if (multiRange != null) {
                String[] splitRange = multiRange.split("-");
                LogUtil.i("Merger", "size after merge: " + (Long.parseLong(splitRange[1]) - Long.parseLong(splitRange[0])));
            }
        } catch (Throwable ignored) {
        }
    }

}
