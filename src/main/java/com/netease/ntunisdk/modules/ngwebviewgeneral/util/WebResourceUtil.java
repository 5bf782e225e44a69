/*
 * Maps WebViewClient error codes to the short names that page reports use.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.util;

import android.webkit.WebViewClient;

public class WebResourceUtil {
    /** The kind of a WebViewClient error code, as the page reports name it. */
    public enum ErrorType {
        HOST_LOOKUP("host_lookup"),
        CONNECT("connect"),
        TIMEOUT("timeout"),
        SSL("ssl"),
        FILE("file"),
        OTHER("other");

        private final String value;

        ErrorType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    /**
     * Any code without a case, including unknown values, falls to OTHER.
     */
    public static ErrorType getErrorType(int errorCode) {
        switch (errorCode) {
            case WebViewClient.ERROR_HOST_LOOKUP:
                return ErrorType.HOST_LOOKUP;
            case WebViewClient.ERROR_CONNECT:
                return ErrorType.CONNECT;
            case WebViewClient.ERROR_TIMEOUT:
                return ErrorType.TIMEOUT;
            case WebViewClient.ERROR_FAILED_SSL_HANDSHAKE:
                return ErrorType.SSL;
            case WebViewClient.ERROR_FILE:
            // Both the general file error and a missing file count as FILE.
            case WebViewClient.ERROR_FILE_NOT_FOUND:
                return ErrorType.FILE;
            default:
                return ErrorType.OTHER;
        }
    }
}
