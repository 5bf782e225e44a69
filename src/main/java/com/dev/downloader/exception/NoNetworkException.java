package com.dev.downloader.exception;

/**
 * Thrown before a request when there is no network, or no Wi-Fi for a wifionly job.
 */
public class NoNetworkException extends java.io.IOException {
    public NoNetworkException(String msg) {
        super(msg);
    }
}
