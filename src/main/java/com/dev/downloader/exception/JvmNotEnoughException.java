package com.dev.downloader.exception;

/**
 * Thrown before a ram-mode request while the Java heap is too low.
 */
public class JvmNotEnoughException extends java.io.IOException {
    public JvmNotEnoughException(String msg) {
        super(msg);
    }
}
