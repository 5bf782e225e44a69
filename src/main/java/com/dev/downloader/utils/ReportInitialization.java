package com.dev.downloader.utils;

import com.dev.downloader.thread.Worker;

/**
 * At start, reports saved by earlier runs that were never posted are sent again.
 */
public class ReportInitialization {
    public static void doInitially() {
        Worker.getLoggerInstance().delayResendAllReports();
    }
}
