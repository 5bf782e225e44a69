package com.dev.downloader.model;

import com.dev.downloader.constant.Via;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.TimeRecordUtil;

import java.util.Collection;

/**
 * Cost and file counts of a job for its reports: the whole job, and the part spent on the
 * network.
 */
public class ReportCostTimeModel {
    private final ReportInfo info;

    public ReportCostTimeModel(ReportInfo info) {
        this.info = info;
    }

    private Collection<ItemTask> items(GroupTask g) {
        return g.base.appendmode ? g.appendedItemTasks : g.itemTasks;
    }

    /** {whole job ms, ms spent on the network (the longest file, plus earlier append segments)}. */
    public long[] getCost() {
        long total = 0L, transfer = info.appendSegmentTime;
        GroupTask g = info.groupTask;
        if (g != null) {
            total = g.timeConsumed > 0 ? g.timeConsumed : TimeRecordUtil.getConsumedMilSec(g, false);
            long longest = 0L;
            Collection<ItemTask> items = items(g);
            if (items != null) {
                for (ItemTask t : items) {
                    longest = Math.max(longest, t.timeConsumed);
                }
            }
            transfer += longest;
        }
        return new long[]{total, transfer};
    }

    /** {all files, files that came over the network}. */
    public int[] getFilesCnt() {
        int total = info.cachedDlFiles, transfer = 0;
        GroupTask g = info.groupTask;
        if (g != null && items(g) != null) {
            for (ItemTask t : items(g)) {
                total++;
                if (t.via == Via.Network && t.bytesTransfer > 0) {
                    transfer++;
                }
            }
        }
        return new int[]{total, transfer};
    }
}
