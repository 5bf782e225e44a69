package com.dev.downloader.plugin;

import com.dev.downloader.model.ConfigModel3;
import com.dev.downloader.model.ReportInfo;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Backs off from the peer CDN: a peer-CDN job that ends without a byte from the peers turns it
 * off for the config's cooldown; meanwhile at most one file at a time may try it. recordBytes
 * counts every byte downloaded.
 */
public class PcdnDegradeManager {
    private static final PcdnDegradeManager instance = new PcdnDegradeManager();

    private final Set<ReportInfo> reports = Collections.synchronizedSet(new HashSet<ReportInfo>());
    private final AtomicLong bytes = new AtomicLong();
    private volatile int maxConcurrency = 0;
    private volatile long cooldown = 60000L;
    private volatile long degradedUntil = 0L;

    public static PcdnDegradeManager getInstance() {
        return instance;
    }

    public void registerReportInfo(ReportInfo info) {
        if (info != null) {
            reports.add(info);
        }
    }

    public void drainAndUnregister(ReportInfo info) {
        if (info == null || !reports.remove(info)) {
            return;
        }
        if (info.getXyvodSize() <= 0) {
            degradedUntil = System.currentTimeMillis() + cooldown;
        }
    }

    public void recordBytes(long count) {
        bytes.addAndGet(count);
    }

    public void touchConfig(ConfigModel3.PCDN pcdn) {
        if (pcdn != null) {
            maxConcurrency = pcdn.maxConcurrency;
            cooldown = pcdn.cooldown;
        }
    }

    public int effectiveMaxConcurrency() {
        return shouldAllowPcdn() ? maxConcurrency : 1;
    }

    public boolean shouldAllowPcdn() {
        return System.currentTimeMillis() >= degradedUntil;
    }
}
