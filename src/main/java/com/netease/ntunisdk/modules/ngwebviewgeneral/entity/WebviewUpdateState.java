package com.netease.ntunisdk.modules.ngwebviewgeneral.entity;

/** Whether the game changed the overlay's size since it opened, and to full screen or not. */
public enum WebviewUpdateState {
    NO_UPDATE,
    UPDATE_OF_FULLSCREEN,
    UPDATE_OF_NO_FULLSCREEN
}
