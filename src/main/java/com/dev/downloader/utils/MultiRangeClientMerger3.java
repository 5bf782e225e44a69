package com.dev.downloader.utils;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.ConfigModel3;
import com.dev.downloader.task.ClientMergeItemTask;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.task.MultiRangeItemTask;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

/**
 * Merge mode: small range files of one url (each at most "mergemax" bytes) are fetched by one
 * range request. The lowest range becomes a ClientMergeItemTask parent whose request covers its
 * own range and those of its children; "mergefile" caps the files of one request (100 at most)
 * and "mergespace", when set, the bytes it spans. When the config enables MultiRange (and no merged
 * block is asked for), the request names each file's range ("bytes=a-b,c-d") instead of one span,
 * and a MultiRangeItemTask parent takes the answer.
 */
public class MultiRangeClientMerger3 {
    private static final int MAX_FILES = 100;

    public static void process(GroupTask groupTask) {
        BaseModel base = groupTask.base;
        if (!base.mergemode || groupTask.itemTasks == null || groupTask.itemTasks.size() < 2) {
            return;
        }
        Map<String, List<ItemTask>> byUrl = new HashMap<>();
        for (ItemTask task : groupTask.itemTasks) {
            if (task.state == 12 || task.state == 0
                    || task.finishState == ErrorState.DuplicatedDownFile
                    || MultiRangeState.None != task.multiRangeState
                    || !task.downFile.isFirstLastType()
                    || task.downFile.size() > base.mergemax) {
                continue;
            }
            List<ItemTask> list = byUrl.get(task.downFile.targeturl);
            if (list == null) {
                list = new ArrayList<>();
                byUrl.put(task.downFile.targeturl, list);
            }
            list.add(task);
        }
        int maxFiles = base.mergefile > 0 ? base.mergefile : MAX_FILES;
        for (List<ItemTask> list : byUrl.values()) {
            Collections.sort(list, new Comparator<ItemTask>() {
                @Override
                public int compare(ItemTask a, ItemTask b) {
                    return Long.compare(a.downFile.first, b.downFile.first);
                }
            });
            List<ItemTask> chain = new ArrayList<>();
            for (ItemTask task : list) {
                if (!chain.isEmpty()) {
                    ItemTask head = chain.get(0);
                    ItemTask tail = chain.get(chain.size() - 1);
                    boolean overlaps = task.downFile.first < tail.downFile.last;
                    long span = task.downFile.last - head.downFile.first;
                    if (overlaps || chain.size() >= maxFiles || (base.mergespace > 0 && span > base.mergespace)) {
                        merge(groupTask, chain);
                        chain.clear();
                    }
                }
                chain.add(task);
            }
            merge(groupTask, chain);
        }
    }

    private static void merge(GroupTask groupTask, List<ItemTask> chain) {
        if (chain.size() < 2) {
            return;
        }
        ItemTask source = chain.get(0);
        ItemTask[] children = chain.subList(1, chain.size()).toArray(new ItemTask[0]);
        long end = children[children.length - 1].downFile.last;
        ConfigModel3 config = groupTask.base.config;
        boolean multiRange = !groupTask.base.mergefileblock && config != null && config.multiRange != null
                && config.multiRange.enable;
        source.multiRangeState = MultiRangeState.Parent;
        // inclusive, as a Range header and the Content-Range of the answer have it
        if (multiRange) {
            StringBuilder ranges = new StringBuilder();
            for (ItemTask t : chain) {
                ranges.append(ranges.length() == 0 ? "" : ",").append(t.downFile.first).append('-').append(t.downFile.last - 1);
            }
            source.multiRange = ranges.toString();
        } else {
            source.multiRange = source.downFile.first + "-" + (end - 1);
        }
        source.multiChildTasks = children;
        for (ItemTask child : children) {
            child.multiRangeState = MultiRangeState.Child;
        }
        ItemTask parent = multiRange ? new MultiRangeItemTask(source) : new ClientMergeItemTask(source);
        ListIterator<ItemTask> it = groupTask.itemTasks.listIterator();
        while (it.hasNext()) {
            if (it.next() == source) {
                it.set(parent);
                break;
            }
        }
    }
}
