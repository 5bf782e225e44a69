package com.dev.downloader.callback;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;

/**
 * State changes of a job and its files, turned into JSON by CallbackAdapter.
 */
public interface StateCallback {
    void onProgress();

    void onFinish(ItemTask task);

    void onError(ItemTask task, ErrorState es);

    void onJobStart();

    void onLocalCheck();

    void onRequestStart();

    void onNetworkLost();

    void onDownloadRetry(short retryType);

    void onSpaceNotEnough();

    void onOtherStateCallback(ItemTask task, ErrorState es);
}
