package com.dev.downloader.model;

import com.dev.downloader.callback.DownloadJobCallback;

/**
 * The job a cancel, suspend or resume is aimed at (empty: the active one), and who hears the
 * result.
 */
public class CancelTarget {
    public final String downloadid;
    public final DownloadJobCallback callback;

    public CancelTarget(String downloadid, DownloadJobCallback callback) {
        this.downloadid = downloadid;
        this.callback = callback;
    }
}
