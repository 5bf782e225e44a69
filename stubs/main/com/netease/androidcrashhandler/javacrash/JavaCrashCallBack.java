package com.netease.androidcrashhandler.javacrash;

/**
 * Stand-in for the crash SDK's callback (vendor SDK, not served): told of each uncaught Java exception while hunting.
 */
public interface JavaCrashCallBack {
    void crashCallBack(Throwable throwable);
}
