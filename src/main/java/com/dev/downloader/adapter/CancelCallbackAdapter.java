/*
 * Builds a "job" result JSON for states that arise outside a running job and hands it to the
 * callback's onFinish. Both shorter overloads funnel into the four-argument method, passing null
 * for the ids they lack.
 */
package com.dev.downloader.adapter;

import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.constant.HttpCodeConst;
import com.dev.downloader.utils.LogUtil;

import org.json.JSONObject;

/**
 * Job-level states outside a running job (cancel, queue clear, append errors), sent as "job"
 * JSON. A null callback is ignored.
 */
public class CancelCallbackAdapter {

    public static void callbackState(DownloadJobCallback cb, ErrorState state) {
        callbackStateWithId(null, null, cb, state);
    }

    public static void callbackStateWithId(String downloadId, DownloadJobCallback cb, ErrorState state) {
        callbackStateWithId(downloadId, null, cb, state);
    }

    public static void callbackStateWithId(String downloadId, String appendId, DownloadJobCallback cb, ErrorState state) {
        // A null callback or a null state ends the call with nothing sent.
        if (cb == null || state == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            // A null downloadId becomes "" so the key is always present, while putOpt drops a null
            // appendId, so that key is then absent.
            json.putOpt("downloadid", downloadId == null ? "" : downloadId);
            json.putOpt("appendid", appendId);
            json.put("code", (int) state.code);
            json.put("httpcode", (int) HttpCodeConst.Extras.None.code);
            // No sizes or counts apply to a job-level state, so -1 marks each as unknown.
            json.put("size", -1L);
            json.put("bytes", -1L);
            json.put("count", -1);
            json.put("failed", -1);
            json.put("filesize", -1L);
            json.putOpt("filename", state.fn);
            json.putOpt("filepath", state.fn);
            json.put("finished", false);
            json.put("type", "job");
            json.putOpt("error", state.desc);
            LogUtil.i("CancelCallbackAdapter", "onFinish - " + json);
            cb.onFinish(json);
        } catch (Exception e) {
            // An exception while building or delivering is only printed, and the caller gets no
            // sign of it.
            e.printStackTrace();
        }
    }
}
