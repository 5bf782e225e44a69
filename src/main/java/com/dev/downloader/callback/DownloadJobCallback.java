package com.dev.downloader.callback;

import org.json.JSONObject;

/**
 * Receives the results of a job as JSON: progress objects, and per-file, per-job, extend and
 * option results.
 */
public interface DownloadJobCallback {
    void onProgress(JSONObject data);

    void onFinish(JSONObject data);
}
