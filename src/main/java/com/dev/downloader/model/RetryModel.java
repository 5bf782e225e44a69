package com.dev.downloader.model;

/**
 * Retry counters of one file. A connect failure is retried on the same host twice; after that a
 * list or patch file switches mirror (mode retry). A body that breaks off is written again twice.
 * Mode retries are counted in retryState, resolve-mode (HTTP DNS) rounds in resolveModeRetry.
 */
public class RetryModel {
    private static final short CONNECT_RETRY = 2;
    private static final short WRITE_RETRY = 2;

    private short connectRetry = 0;
    private short writeRetry = 0;
    private boolean inRetry = false;
    private short retryState = 0;
    private boolean resolveMode = false;
    private short resolveModeRetry = 0;

    /** The connection is up and the body is coming: connect retries start again. */
    public synchronized void reset() {
        connectRetry = 0;
    }

    /** Whether a broken body may still be written again. */
    public synchronized boolean writeRetry() {
        return writeRetry < WRITE_RETRY;
    }

    public synchronized boolean shouldRetryOnWriteException() {
        writeRetry++;
        return writeRetry <= WRITE_RETRY;
    }

    public synchronized boolean shouldRetryOnConnectException() {
        connectRetry++;
        return connectRetry <= CONNECT_RETRY;
    }

    public synchronized boolean shouldModeRetryOnConnectException() {
        return connectRetry > CONNECT_RETRY;
    }

    public synchronized void markRetryState() {
        inRetry = true;
        retryState++;
    }

    public synchronized boolean inRetryState() {
        return inRetry;
    }

    public synchronized short retryState() {
        return retryState;
    }

    public synchronized boolean isResolveMode() {
        return resolveMode;
    }

    public synchronized void markResolveMode() {
        resolveMode = true;
        resolveModeRetry++;
    }

    public synchronized short resolveModeRetry() {
        return resolveModeRetry;
    }

    /** Every way is used up: the file fails and leaves the retry and resolve modes. */
    public synchronized void markRetryFailState() {
        inRetry = false;
        resolveMode = false;
    }
}
