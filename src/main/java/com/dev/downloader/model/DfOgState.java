package com.dev.downloader.model;

/**
 * Whether the final file of a DownFile is on disk and right: not looked at yet, right, or not.
 */
public enum DfOgState {
    None,
    Correct,
    Invalid,
}
