package com.netease.ntunisdk.modules.ngwebviewgeneral.performance.base;

import com.netease.ntunisdk.modules.ngwebviewgeneral.event.WVTraceEvent;
import com.netease.ntunisdk.modules.ngwebviewgeneral.event.WVTraceEventManager;

/** A page client that makes trace events through its manager and reports them. */
public abstract class AbstractPerformanceClient {
    protected final WVTraceEventManager traceEventManager;

    protected AbstractPerformanceClient(WVTraceEventManager traceEventManager) {
        this.traceEventManager = traceEventManager;
    }

    /** A new event of this step with the common fields, or null without a manager. */
    protected WVTraceEvent createEvent(String step) {
        return traceEventManager == null ? null : traceEventManager.createEvent(step);
    }

    protected void report(WVTraceEvent event) {
        if (traceEventManager != null) {
            traceEventManager.report(event);
        }
    }
}
