/*
 * Lists four launch modes, each carrying a fixed integer from 1 to 4, readable through value or
 * getValue().
 */
package com.netease.ntunisdk.switchlaunchicon.constant;

public enum LaunchMode {
    NORMAL(1),
    EXIT(2),
    DELAY(3),
    BACKGROUND(4);

    public final int value;

    LaunchMode(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
