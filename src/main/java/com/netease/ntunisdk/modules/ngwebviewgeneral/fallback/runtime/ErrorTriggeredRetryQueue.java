package com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;

/** The fallback domains that a page whose load fails may be retried on, in the order given. */
public class ErrorTriggeredRetryQueue {
    private static final ErrorTriggeredRetryQueue INSTANCE = new ErrorTriggeredRetryQueue();
    private final Set<String> domains = new LinkedHashSet<>();

    public static ErrorTriggeredRetryQueue getInstance() {
        return INSTANCE;
    }

    public synchronized void addDomainFallbackBatch(ArrayList<String> batch) {
        if (batch != null) {
            domains.addAll(batch);
        }
    }
}
