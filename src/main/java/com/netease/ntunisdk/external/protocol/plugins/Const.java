/*
 * Declares two constant string values exposed as compile-time constants.
 */
package com.netease.ntunisdk.external.protocol.plugins;

public class Const {
    public static final String DOUYIN_CLOUD_GAME_APP_ID = "";
    public static final String DOUYIN_CLOUD_GAME_APP_CHANNEL = "h73naxx2gb@google_play";
}
