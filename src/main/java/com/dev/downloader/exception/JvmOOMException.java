package com.dev.downloader.exception;

/**
 * An OutOfMemoryError met inside a request, handed on as an IOException.
 */
public class JvmOOMException extends java.io.IOException {
    public JvmOOMException(String msg) {
        super(msg);
    }
}
