package com.dev.downloader.adapter;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.thread.Worker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Grouped file results ("callback_finish_count" / "callback_finish_interval"): finished files
 * are gathered and sent as one "task" result with a "tasks" array, when the count is reached or
 * the interval has passed since the first of them.
 */
public class FinishedTaskMerger {
    private final CallbackAdapter adapter;
    private final List<ItemTask> pending = new ArrayList<>();
    private boolean scheduled = false;

    public FinishedTaskMerger(CallbackAdapter adapter) {
        this.adapter = adapter;
    }

    public long getCallbackFinishInterval() {
        return Math.max(0, adapter.callbackFinishInterval);
    }

    public synchronized void append(ItemTask task) {
        pending.add(task);
        if (adapter.callbackFinishCount > 0 && pending.size() >= adapter.callbackFinishCount) {
            conclude();
        } else if (!scheduled) {
            scheduled = true;
            Worker.getWorkerInstance().onConclude(this);
        }
    }

    /** Sends what is gathered, if anything. */
    public synchronized void conclude() {
        scheduled = false;
        if (pending.isEmpty()) {
            return;
        }
        JSONArray arr = new JSONArray();
        int failed = 0;
        short code = ErrorState.Success.code;
        short httpCode = -1;
        long bytes = 0L;
        for (ItemTask task : pending) {
            arr.put(adapter.newTaskJson(task));
            httpCode = task.httpCode;
            if (ErrorState.Success != task.finishState) {
                if (failed++ == 0) {
                    code = task.finishState.code;
                }
            } else {
                bytes += task.downFile.fmFileLength();
            }
        }
        int count = pending.size();
        pending.clear();
        adapter.cbFinish(arr, code, httpCode, bytes, failed == 0, count, failed);
    }

    /** Ram merge mode: one file's bytes are sent at once, in a group of one. */
    public static void concludeRam(CallbackAdapter adapter, ItemTask task, long bytesRead) {
        JSONObject item = adapter.newTaskJson(task);
        boolean ok = ErrorState.Success == task.finishState;
        try {
            item.putOpt("filebytes", task.bytes);
        } catch (Exception ignored) {
        }
        JSONArray arr = new JSONArray();
        arr.put(item);
        task.bytes = null;
        adapter.cbFinish(arr, task.finishState.code, task.httpCode, bytesRead, ok, 1, ok ? 0 : 1);
    }
}
