package com.netease.ntunisdk.modules.ngwebviewgeneral.event;

import com.netease.ntunisdk.base.GamerInterface;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.modules.ngwebviewgeneral.performance.log.PerformanceLog;

/**
 * Sends the page trace events as the SDK's data reports (DRPF, to prop UNISDK_DRPF_URL); in a process
 * without the SDK (the page's own process) they go to the log.
 */
public class DrpfTraceEventManager extends WVTraceEventManager {
    private static final String TAG = "UniSDK DrpfTraceEventManager";

    @Override
    protected void report(String eventJson) {
        GamerInterface sdk = SdkMgr.getInst();
        if (sdk != null) {
            sdk.DRPF(eventJson);
        } else {
            PerformanceLog.w(TAG, "no SDK in this process, trace event logged: " + eventJson);
        }
    }
}
