package com.dev.downloader.constant;

/**
 * Where a finished file came from, reported as "via".
 */
public enum Via {
    Network("network"),
    Cache("cache"),
    Disk("disk"),
    ;

    public final String value;

    Via(String value) {
        this.value = value;
    }
}
