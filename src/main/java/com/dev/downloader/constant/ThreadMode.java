package com.dev.downloader.constant;

/**
 * How many download threads a job gets by default, from few to many.
 */
public enum ThreadMode {
    Low,
    Balance,
    Good,
    Performance,
}
