/*
 * Defines string constants for intent extra keys and intent action names; a sender and receiver
 * must use the same constant, because extras are looked up by exact key.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.aidl;

public class IPCConstant {

    // Key
    public static final String INTENT_KEY_FALLBACK_DOMAINS = "FALLBACK_DOMAINS";
    public static final String INTENT_KEY_FALLBACK_LIST_URL = "FALLBACK_LIST_URL";
    public static final String INTENT_KEY_INIT_CONFIG = "INIT_CONFIG";
    public static final String INTENT_KEY_CANARY_CONFIG = "CANARY_CONFIG";
    public static final String INTENT_KEY_IS_DEBUG = "IS_DEBUG";
    public static final String INTENT_KEY_JF_GAME_ID = "JF_GAME_ID";
    public static final String INTENT_KEY_PUBLISH_AREA = "PUBLISH_AREA";
    public static final String INTENT_KEY_PRELOAD_URLS = "PRELOAD_URLS";

    // Action
    public static final String ACTION_INITIALIZE = "com.netease.ngwebview.action.INITIALIZE";
    /**
     * Actions are matched by the full string, so renaming one breaks any intent filter still
     * declaring the old value.
     */
    public static final String ACTION_PRELOAD_OFFLINE_RESOURCE = "com.netease.ngwebview.action.PRELOAD_OFFLINE_RESOURCE";
}
