package com.dev.downloader.callback;

/**
 * Called once when a job has ended, so the queue of its client can move on.
 */
public interface TaskDoneCallback {
    void onDone();
}
