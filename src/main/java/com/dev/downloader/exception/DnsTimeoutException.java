package com.dev.downloader.exception;

/**
 * The local DNS lookup did not answer within the job's dns_timeout.
 */
public class DnsTimeoutException extends java.net.UnknownHostException {
    public DnsTimeoutException(String msg) {
        super(msg);
    }
}
