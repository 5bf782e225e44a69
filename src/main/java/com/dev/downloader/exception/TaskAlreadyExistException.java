/*
 * An IOException raised when a download task already exists.
 */
package com.dev.downloader.exception;

import java.io.IOException;

public class TaskAlreadyExistException extends IOException {
    public TaskAlreadyExistException(String msg) {
        super(msg);
    }
}
