package com.netease.ntunisdk.modules.api;

/**
 * Receives a module's answer: the module that answers, the one it answers to, and the JSON.
 */
public interface ModulesCallback {
    void extendFuncCallback(String source, String target, String json);
}
