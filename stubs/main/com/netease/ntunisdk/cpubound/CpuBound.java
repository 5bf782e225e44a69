// Stand-in for com.netease.ntunisdk.cpubound.CpuBound, a native library that pins the calling
// thread to the device's little or big cores. Without it no thread is pinned: both answer false.
package com.netease.ntunisdk.cpubound;

public class CpuBound {
    public static boolean bindToLowerCpu() {
        return false;
    }

    public static boolean bindToHigherCpu() {
        return false;
    }
}
