package com.dev.downloader.constant;

/**
 * Role of a file in a merged range request: the Parent makes the request, its Children are served
 * by it.
 */
public enum MultiRangeState {
    None,
    Parent,
    Child,
}
