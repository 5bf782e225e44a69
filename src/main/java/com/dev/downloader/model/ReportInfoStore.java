package com.dev.downloader.model;

/** An append-cancel report, its JSON taken when the cancel happened. */
public class ReportInfoStore {
    public final ReportInfo info;
    public final String json;

    public ReportInfoStore(ReportInfo info) {
        this.info = info;
        this.json = info == null ? null : info.getAppendCancelJson();
    }
}
