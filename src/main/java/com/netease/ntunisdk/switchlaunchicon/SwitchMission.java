/*
 * Holds a launch target and the timings at which its icon switch may run.
 */
package com.netease.ntunisdk.switchlaunchicon;

import java.util.HashSet;

public class SwitchMission {

    public String launchTarget;

    public HashSet<ExecutionTiming> executionTimings = new HashSet<>();

    public enum ExecutionTiming {
        EXIT, BACKGROUND
    }
}
