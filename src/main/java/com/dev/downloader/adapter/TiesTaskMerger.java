package com.dev.downloader.adapter;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.task.ItemTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Results of merged blocks ("mergefileblock"): the files of one merged request lie back to back
 * in one block (a file, or the parent's bytes in ram mode). When the parent, which reports last,
 * arrives, one "task" result lists each file with its block and its offset in it.
 */
public class TiesTaskMerger {
    private final CallbackAdapter adapter;

    public TiesTaskMerger(CallbackAdapter adapter) {
        this.adapter = adapter;
    }

    public void processRam(ItemTask task) {
        if (MultiRangeState.Parent != task.multiRangeState) {
            return;
        }
        JSONObject top = new JSONObject();
        try {
            top.putOpt("filebytes", task.bytes);
            top.put("filesize", task.bytes == null ? -1 : task.bytes.length);
        } catch (Exception ignored) {
        }
        send(top, task);
        task.bytes = null;
    }

    public void processFile(ItemTask task) {
        if (MultiRangeState.Parent != task.multiRangeState) {
            return;
        }
        JSONObject top = new JSONObject();
        try {
            top.put("filesize", task.downFile.fmFileLength());
        } catch (Exception ignored) {
        }
        send(top, task);
    }

    private void send(JSONObject top, ItemTask parent) {
        JSONArray arr = new JSONArray();
        long offset = 0L;
        int failed = 0;
        ItemTask[] children = parent.multiChildTasks == null ? new ItemTask[0] : parent.multiChildTasks;
        ItemTask[] all = new ItemTask[children.length + 1];
        all[0] = parent;
        System.arraycopy(children, 0, all, 1, children.length);
        for (ItemTask t : all) {
            JSONObject jo = adapter.newTaskJson(t);
            try {
                jo.put("offset", offset);
                jo.put("filesize", t.downFile.size());
                jo.put("block", parent.downFile.base.rammode ? "" : parent.downFile.wholefilepath);
            } catch (Exception ignored) {
            }
            offset += t.downFile.size();
            if (ErrorState.Success != t.finishState && ErrorState.Ready != t.finishState) {
                failed++;
            }
            arr.put(jo);
        }
        adapter.cbFinish(top, arr, failed == 0 ? ErrorState.Success.code : ErrorState.HashError.code,
                parent.httpCode, offset, failed == 0, all.length, failed);
    }
}
