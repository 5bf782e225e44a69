package com.netease.androidcrashhandler.callback;

/**
 * Stand-in for the crash SDK's callback (vendor SDK, not served): called by NTCrashHunterKit before it uploads.
 */
public interface IPrePostCallBack {
    void prePostHandle();
}
