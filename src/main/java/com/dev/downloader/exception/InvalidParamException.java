package com.dev.downloader.exception;

/**
 * A bad job parameter: a file without size or hash.
 */
public class InvalidParamException extends Exception {
    public InvalidParamException(String msg) {
        super(msg);
    }
}
