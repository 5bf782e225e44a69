package com.dev.downloader.io;

import com.dev.downloader.task.ItemTask;

/**
 * An edge combo request: the parent only carries the request, and the answer (multipart or one
 * joined range) fills its children alone.
 */
public class EdgeComboResponseIo extends MultiRangeResponseIo {
    EdgeComboResponseIo(ItemTask itemTask) {
        super(itemTask);
    }

    @Override
    protected ItemTask[] targets() {
        return ref.multiChildTasks == null ? new ItemTask[0] : ref.multiChildTasks;
    }
}
