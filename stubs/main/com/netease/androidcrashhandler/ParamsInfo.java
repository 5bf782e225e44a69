package com.netease.androidcrashhandler;

import org.json.JSONObject;

/**
 * Stand-in for the crash SDK's params holder (vendor SDK, not served): the params NTCrashHunterKit was given.
 */
public class ParamsInfo {
    private final JSONObject mParamsJson = new JSONObject();

    public JSONObject getmParamsJson() {
        return mParamsJson;
    }
}
