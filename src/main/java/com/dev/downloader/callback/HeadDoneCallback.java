package com.dev.downloader.callback;

/**
 * Called once when the HEAD phase of one file is over, whatever its result.
 */
public interface HeadDoneCallback {
    void onDone();
}
