package com.dev.downloader.model;

import org.json.JSONObject;

/**
 * Speed of a patch job measured over one-second periods. With a peer CDN config ("lowspeed",
 * "speedtimes") it counts the periods slower than the threshold, for the job's report.
 */
public class SpeedMonitorModel {
    private long periodStart = 0L;
    private long periodBytes = 0L;
    private int periods = 0;
    private int lowPeriods = 0;
    private long maxSpeed = 0L;
    private long threshold = 0L;
    private int sampleTime = 0;
    private long minFileSize = 0L;

    public synchronized void record(long size, long bytes) {
        if (size > 0 && size < minFileSize) {
            return;
        }
        long now = System.currentTimeMillis();
        if (periodStart == 0L) {
            periodStart = now;
        }
        periodBytes += bytes;
        long lapse = now - periodStart;
        if (lapse >= 1000L) {
            long speed = periodBytes * 1000L / lapse;
            periods++;
            maxSpeed = Math.max(maxSpeed, speed);
            if (threshold > 0 && speed < threshold) {
                lowPeriods++;
            }
            periodStart = now;
            periodBytes = 0L;
        }
    }

    /** Takes the peer CDN thresholds; list jobs are not measured against them. */
    public synchronized void setThreshold(ConfigModel3.PCDN pcdn, String client, boolean list) {
        if (pcdn == null || list) {
            return;
        }
        threshold = pcdn.speedThreshold;
        sampleTime = pcdn.sampleTime;
        minFileSize = pcdn.limit;
    }

    public synchronized void appendResults(JSONObject json) {
        try {
            JSONObject jo = new JSONObject();
            jo.put("periods", periods);
            jo.put("max_speed", maxSpeed);
            if (threshold > 0) {
                jo.put("low_periods", lowPeriods);
                jo.put("low_enough", sampleTime > 0 && lowPeriods >= sampleTime);
            }
            json.put("speed_monitor", jo);
        } catch (Exception ignored) {
        }
    }
}
