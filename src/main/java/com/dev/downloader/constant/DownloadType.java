package com.dev.downloader.constant;

/**
 * Job type given by "type" (patch/list/other) or file type read from a CDN url.
 */
public enum DownloadType {
    None(""),
    Other("other"),
    List("list"),
    Update("update"),
    Patch("patch"),
    Gdl("gdl"),
    Gph("gph"),
    Gsf("gsf"),
    ;

    public final String value;

    DownloadType(String value) {
        this.value = value;
    }
}
