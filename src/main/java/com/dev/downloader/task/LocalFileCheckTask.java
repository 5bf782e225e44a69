/*
 * Checks which downloads of a group already exist finished on disk and completes those item tasks
 * without network work; cancel() can stop the scan from another thread.
 */
package com.dev.downloader.task;

import com.dev.downloader.constant.Via;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.thread.CommonThreads;

import java.util.concurrent.ExecutorService;

public class LocalFileCheckTask {

    public static final ExecutorService LocalFileCheckExecutor = CommonThreads.getInstance().getExecutor();
    private volatile boolean cancel = false;

    public boolean check(GroupTask groupTask) {
        BaseModel base = groupTask.base;
        // Renewed, in-memory or empty groups are never checked, and the result is false.
        boolean noAction = base.isrenew || base.rammode || groupTask.itemTasks == null;
        if (noAction) {
            return false;
        }
        cancel = false;
        for (ItemTask itemTask : groupTask.itemTasks) {
            if (cancel) {
                break;
            }
            DownFile downFile = itemTask.downFile;
            if (downFile.dlFinished()) {
                // Items completed from disk are counted, and the group counts as fully local only
                // when this count equals the number of items.
                groupTask.reportInfo.localCheckCnt++;
                itemTask.via = Via.Disk;
                if (0 >= itemTask.bytesTotal) {
                    itemTask.bytesTotal = downFile.fmFileLength();
                }
                itemTask.taskAlreadyDone();
            }
        }
        return groupTask.itemTasks.size() == groupTask.reportInfo.localCheckCnt;
    }

    public void cancel() {
        cancel = true;
    }

    public static boolean checkDl(DownFile downFile) {
        BaseModel base = downFile.base;
        // The single-file variant, which also skips list-type bases.
        boolean noAction = base.isrenew || base.isListType() || base.rammode;
        if (noAction) return false;
        return downFile.dlFinished();
    }
}
