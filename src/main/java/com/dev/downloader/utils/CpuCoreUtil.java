package com.dev.downloader.utils;

import com.dev.downloader.constant.ThreadMode;

/**
 * Default thread count of a job from the device's cores and the CPU "mode".
 */
public class CpuCoreUtil {
    public static int getThreadNum(ThreadMode mode) {
        int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
        switch (mode) {
            case Low:
                return 1 + cores / 4;
            case Good:
                return cores;
            case Performance:
                return cores * 2;
            case Balance:
            default:
                return 1 + cores / 2;
        }
    }
}
