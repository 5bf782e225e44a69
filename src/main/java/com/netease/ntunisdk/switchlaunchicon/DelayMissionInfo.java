/*
 * Holds one pending delayed icon switch: the target icon name and its trigger time.
 */
package com.netease.ntunisdk.switchlaunchicon;

public class DelayMissionInfo {
    public String iconName;
    //预期切换的绝对时间（本地时钟）
    public long expectTriggerTime;
}
