/*
 * A process-wide registry of download tasks still running, keyed by their downFile's simpleHash()
 * so that one key holds at most one task. Every method locks the singleton. getAndSet registers a
 * task when its slot is free and reports a clash, remove clears a slot only for the task that owns
 * it, and restartInNeed cancels and restarts each held task.
 */
package com.dev.downloader.model;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 执行逻辑中(跨线程)的 task
 */
public class OngoingTaskHub {

    /**
     * Maps the simpleHash of a task's downFile to the task holding that slot.
     */
    private final HashMap<String, ItemTask> dfMapPlus = new HashMap<>();
    private static volatile OngoingTaskHub instance = null;

    public static OngoingTaskHub getInstance() {
        if (null == instance) {
            synchronized (OngoingTaskHub.class) {
                if (null == instance) {
                    instance = new OngoingTaskHub();
                }
            }
        }
        return instance;
    }

    private OngoingTaskHub() {
    }

    public synchronized void remove(ItemTask task) {
        if (null == task || null == task.downFile) {
           return;
        }
        String dfName = task.downFile.simpleHash();
        // A different task under the same key stays in place, so removing one task never drops
        // another's entry.
        if( dfMapPlus.get(dfName) != task ){
            return;
        }
        dfMapPlus.remove(dfName);
    }

    public synchronized boolean getAndSet(ItemTask task) {
        if (null == task || null == task.downFile) {
            return false;
        }
        // 主动stop的  不需要恢复
        if (ErrorState.Cancel == task.finishState){
            return false;
        }
        String dfName = task.downFile.simpleHash();
        ItemTask existing = dfMapPlus.get(dfName);
        // True only when the slot is held by a task with a different downFile object. The slot
        // keeps the first task either way, and a task with the same downFile object, or the same
        // task again, gives false.
        boolean hasExit = existing != null && existing.downFile != task.downFile;
        if (existing == null) dfMapPlus.put(dfName, task);
        return hasExit;
    }

    /**
     * 是否还在执行中
     * @return true 还在执行
     */
    public synchronized boolean isStillOngoing(String truePath) {
       // True when any task is stored under the given key.
       ItemTask task = dfMapPlus.get(truePath);
       return task != null;
    }

    public synchronized void restartInNeed() {
       ArrayList<ItemTask> values;
        // Iterating a copy means changes to dfMapPlus during cancel or restart do not disturb the
        // loop.
        values = new ArrayList<>(dfMapPlus.values());
        for (ItemTask task : values) {
            task.cancelWithoutResetState();
            task.restart();
        }
    }
}
