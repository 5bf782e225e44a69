package com.dev.downloader.model;

import com.dev.downloader.task.GroupTask;

/**
 * Ram mode: a single file must fit the job's ramlimit.
 */
public class RamLimitCount {
    private final long limit;

    public RamLimitCount(GroupTask groupTask) {
        limit = groupTask.base.ramlimit;
    }

    public boolean checkSingle(long size) {
        return size <= limit;
    }
}
