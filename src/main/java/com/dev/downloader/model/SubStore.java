package com.dev.downloader.model;

import android.text.TextUtils;

import com.dev.downloader.adapter.CancelCallbackAdapter;
import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.utils.OrderGenerator;

import org.json.JSONObject;

/**
 * A request waiting in its client's queue: higher priority first, then arrival order.
 */
public class SubStore {
    public String downloadid;
    public String appendid;
    public DownloadJobCallback callback;
    public JSONObject jsonObject;
    public int priority;
    public int order;

    public SubStore(JSONObject jsonObject, DownloadJobCallback callback) {
        this.jsonObject = jsonObject;
        this.callback = callback;
        this.downloadid = jsonObject.optString("downloadid");
        this.appendid = jsonObject.optString("appendid");
        this.priority = jsonObject.optInt("priority", 5);
        this.order = OrderGenerator.incrementAndGet();
    }

    /** Taken out of the queue unstarted: its caller hears Cancel. */
    public void cancel() {
        CancelCallbackAdapter.callbackStateWithId(downloadid, callback, ErrorState.Cancel);
        erase();
    }

    /** Drops the request body once it is no longer needed. */
    public void erase() {
        jsonObject = null;
        callback = null;
    }

    public boolean isTarget(String downloadid) {
        return identicalDownloadId(downloadid);
    }

    public boolean identicalDownloadId(String other) {
        return !TextUtils.isEmpty(downloadid) && downloadid.equals(other);
    }

    public boolean identicalDownloadId(SubStore other) {
        return other != null && identicalDownloadId(other.downloadid);
    }
}
