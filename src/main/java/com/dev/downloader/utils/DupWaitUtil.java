/*
 * Chooses the polling interval and retry cap used while waiting on a duplicate task, by file-size
 * band. Interval times retries gives the longest wait: unknown size 5 s × 20 = 100 s, 50 MB 5 s ×
 * 15 = 75 s, ≥1 GB 15 s × 40 = 600 s.
 */
package com.dev.downloader.utils;

public class DupWaitUtil {

    /**
     * Band edges use strict less-than, so exactly 10 MB (10485760 bytes) falls in the 10–100 MB
     * band.
     */
    private static final long MB = 1024 * 1024;
    private static final long GB = 1024 * 1024 * 1024;

    /**
     * 根据文件总大小计算重复任务轮询间隔（毫秒）
     */
    public static long calcInterval(long totalSize) {
        // 不获取到文件大小，则默认5秒间隔
        if (totalSize <= 0) return 5000;

        // <10MB: 0-10MB，耐心等待
        if (totalSize < 10 * MB) return 3 * 1000;

        // 10-100MB: 10-100MB
        if (totalSize < 100 * MB) return 5 * 1000;

        // 100MB-1GB: 100MB-1GB，小幅度累加
        if (totalSize < GB) return 10 * 1000;

        // >1GB
        return 15 * 1000;
    }

    /**
     * 根据文件总大小计算最大重试次数
     */
    public static int calcMaxRetries(long totalSize) {
        // 不获取到文件大小，则5*20秒等待，100秒最长
        if (totalSize <= 0) return 20;

        // <10MB: 0-10MB，30秒最长
        if (totalSize < 10 * MB) return 10;

        // 10-100MB: 10-100MB，75秒最长
        if (totalSize < 100 * MB) return 15;

        // 100MB-1GB: 100MB-1GB，200秒最长
        if (totalSize < GB) return 20;

        // >1GB，600秒最长，根据超大文件下载时延来判断
        return 40;
    }
}
