package com.dev.downloader.utils;

import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.ConfigModel3;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.model.ReportInfo;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;

import java.util.List;

/**
 * Gives each list or patch file its first mirror. The config's HostEntry mirrors of the file's
 * host share the files in proportion to their scores (the unit's running sums, "stairs"); which
 * share a file falls in follows from its simple hash, so a file comes back to the same mirror.
 * Files without mirrors keep index -1 and go to their own host.
 */
public class PlMirrorDistribution5 {

    public static void distribute(GroupTask groupTask) {
        if (groupTask == null || groupTask.itemTasks == null) {
            return;
        }
        ConfigModel3 config = groupTask.base.config;
        for (ItemTask task : groupTask.itemTasks) {
            if (MultiRangeState.Child == task.multiRangeState) {
                continue;
            }
            distribute(config, task.downFile);
            // children of a merged request go with their parent
            if (MultiRangeState.Parent == task.multiRangeState && task.multiChildTasks != null) {
                for (ItemTask child : task.multiChildTasks) {
                    child.downFile.setMirrorIndex(task.downFile.getMirrorIndex());
                }
            }
        }
    }

    public static void distribute4Append(BaseModel base, ReportInfo reportInfo, List<DownFile> list) {
        for (DownFile df : list) {
            distribute(base.config, df);
        }
    }

    private static void distribute(ConfigModel3 config, DownFile df) {
        if (config == null || config.hostEntry == null || config.hostEntry.unitsMap == null
                || !DownloadTypeUtil.shouldUseHostConfig(df)
                || (!df.isListType() && !df.isPatchType())) {
            return;
        }
        String host = Untitles.simpleGetHostFromUrl(df.targeturl);
        ConfigModel3.HostEntry.Unit unit = config.hostEntry.unitsMap.get(host);
        if (unit == null || unit.items == null || unit.items.length == 0) {
            return;
        }
        short preferred = ConfigModel3.pickHighest(unit.items);
        int total = 0;
        if (unit.stairs != null) {
            for (int s : unit.stairs) {
                total = Math.max(total, s);
            }
        }
        if (total > 0) {
            int pos = (df.simpleHashCode() & 0x7fffffff) % total;
            for (int i = 0; i < unit.stairs.length; i++) {
                if (unit.stairs[i] >= 0 && pos < unit.stairs[i]) {
                    preferred = (short) i;
                    break;
                }
            }
        }
        if (preferred < 0) {
            preferred = 0;
        }
        df.setMirrorIndex(config.pickIndex(host, preferred, df.mirrorBit));
    }
}
