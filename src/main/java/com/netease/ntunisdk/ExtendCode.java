/*
 * Pairs each extend-channel reply with its numeric respCode and respMsg text: 0 is success, 1 an
 * unknown methodId and 2 an unknown error.
 */
package com.netease.ntunisdk;

/**
 * The extend channel's reply codes (respCode, respMsg).
 */
public enum ExtendCode {
    SUCCESS(0, "success"),
    NO_EXIST_METHOD(1, "methodId not exist"),
    UNKNOWN_ERROR(2, "unknown error");

    private final int code;
    private final String describe;

    ExtendCode(int code, String describe) {
        this.code = code;
        this.describe = describe;
    }

    public int getCode() {
        return code;
    }

    public String getDescribe() {
        return describe;
    }
}
