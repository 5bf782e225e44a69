package com.dev.downloader.model;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;

import java.lang.ref.WeakReference;

/** A state for a file's job (such as JavaHeapLow), on its way to the worker thread. */
public class OtherCallbackModel {
    public final WeakReference<ItemTask> itemTaskRef;
    public final ErrorState state;

    public OtherCallbackModel(ItemTask itemTask, ErrorState state) {
        this.itemTaskRef = new WeakReference<>(itemTask);
        this.state = state;
    }
}
