/*
 * Measures download speed per host for patch-type group tasks and periodically logs hosts that run
 * slower than the configured thresholds. register keeps an in-progress SpeedRecord per domain,
 * update folds it into a per-domain StatisticsRecord, and speed combines both kinds of record.
 * start posts message -400 to the logger Worker after SlowCDNTime. PeriodCallback then samples the
 * total speed into a short history, runs checkSpeed on every ConfigModel3, cuts the live records
 * and re-posts itself with the same delay. stop removes the pending message and posts -401, which
 * only resets. The maps and the history are only touched by static synchronized methods.
 */
package com.dev.downloader.model;

import android.os.Handler;
import android.os.Message;

import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.LogUtil;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

/**
 * For each domain.
 */
public class SpeedStatistics {

    private final static String TAG = SpeedStatistics.class.getSimpleName();
    /**
     * Number of period samples kept; a peak is reported only once this many are present.
     */
    private final static int MAX_QUEUE = 3;

    /**
     * Ensures PeriodCallback is registered on the logger worker just once.
     */
    private static boolean init = false;
    /**
     * Per-domain totals built by update; reset clears them each period.
     */
    private static HashMap<String, StatisticsRecord> records = null;
    /**
     * Records still transferring, grouped by domain; update removes a record from here, and
     * checkIngTasks drops a whole domain.
     */
    private static HashMap<String, HashSet<SpeedRecord>> ingRecords = null;
    /**
     * The last MAX_QUEUE total speeds, oldest first.
     */
    private static Queue<Long> maxSpeedHistory = null;

    public static void init() {
        if (init) {
            return;
        }
        init = true;
        Worker.registerCallback(Worker.getLoggerInstance(), new PeriodCallback());
    }

    /**
     * Returns removable.SlowCDNTime in milliseconds, but never less than 10000. For example, 3000
     * becomes 10000, and a missing config also yields 10000.
     */
    private static int getSlowCDNTime(ConfigModel3 configModel3) {
        int slowTime = (null != configModel3 && null != configModel3.removable)
                ? configModel3.removable.SlowCDNTime : 0;
        if (10000 > slowTime) {
            LogUtil.w(TAG, "SlowCDNTime should not less than 10s");
            slowTime = 10000;
        }
        return slowTime;
    }

    /**
     * Starts the periodic check only for patch-type tasks with no net limit whose average positive
     * file size reaches THRESHOLD. For example, sizes 6291456, 2097152 and 0 give cnt 2 and an
     * average of 4194304, which is not below THRESHOLD, so the check is scheduled.
     */
    public static void start(GroupTask task) {
        BaseModel baseModel = task.base;
        if (!baseModel.isPatchType()) {
            LogUtil.i(TAG, "not patch type, no statistics");
            return;
        }
        if (0 < GlobalOptions.getNetLimit(baseModel.client)) {
            LogUtil.i(TAG, "netlimit set, no statistics");
            return;
        }

        long totalSize = 0;
        long preFileSize = 0;
        int cnt = 0;
        for (ItemTask o : task.itemTasks) {
            long size = o.downFile.size();
            if (0 < size) {
                ++cnt;
                totalSize += size;
            }
        }
        if (0 < cnt) {
            preFileSize = totalSize / cnt;
        }
        if (0 >= cnt) {
            LogUtil.i(TAG, "no valid cnt calculated, no statistics");
            return;
        } else if (THRESHOLD > preFileSize) {
            LogUtil.i(TAG, "pre file size limit, no statistics");
            return;
        }

        final ConfigModel3 configModel3 = baseModel.config;
        if (null != configModel3 && null != configModel3.removable) {
            final Worker worker = Worker.getLoggerInstance();
            // Removing any pending period message first keeps repeated starts from running several
            // period chains at once.
            worker.removeMessages(-400);
            int slowTime = getSlowCDNTime(configModel3);
            // arg1 carries the delay so PeriodCallback can reuse it when re-posting.
            Message msg = Message.obtain(worker, -400, slowTime, 0);
            worker.sendMessageDelayed(msg, slowTime);
        }
    }

    /**
     * Cancels the pending period and queues a reset; unlike start, this only requires a non-null
     * config.
     */
    public static void stop(GroupTask task) {
        BaseModel baseModel = task.base;
        if (!baseModel.isPatchType()) {
            return;
        }
        if (null != baseModel.config) {
            final Worker worker = Worker.getLoggerInstance();
            worker.removeMessages(-400);
            worker.sendEmptyMessage(-401);
        }
    }

    /**
     * A host with no totals is measured with a fresh record whose start equals its end, so it
     * reports 0 unless live records for that host add progress.
     */
    public static synchronized long speed(String hostKey) {
        StatisticsRecord record = null;
        if (null != records) {
            record = records.get(hostKey);
        }
        if (null == record) {
            record = new StatisticsRecord();
        }
        if (null != ingRecords) {
            return record.speed(ingRecords.get(hostKey));
        } else {
            return record.speed();
        }
    }

    public static synchronized void update(SpeedRecord record) {
        if (null == records) {
            records = new HashMap<>();
        }
        // Each domain gets a single totals record, created on first update.
        StatisticsRecord statisticsRecord = records.get(record.domain);
        if (null == statisticsRecord) {
            statisticsRecord = new StatisticsRecord();
            records.put(record.domain, statisticsRecord);
        }
        statisticsRecord.update(record);
        if (null != ingRecords) {
            HashSet<SpeedRecord> hashSet = ingRecords.get(record.domain);
            if (null != hashSet) {
                // Dropping the finished record from the live set keeps its bytes from being
                // counted twice by speed.
                hashSet.remove(record);
            }
        }
    }

    public static synchronized void register(SpeedRecord record) {
        if (null == ingRecords) {
            ingRecords = new HashMap<>();
        }
        HashSet<SpeedRecord> hashSet = ingRecords.get(record.domain);
        if (null == hashSet) {
            hashSet = new HashSet<>();
            ingRecords.put(record.domain, hashSet);
        }
        hashSet.add(record);
    }

    /**
     * Removes the domain's live records, so they stop counting toward its speed, and restarts each
     * task that is still reachable; tasks already collected are skipped.
     */
    public static synchronized void checkIngTasks(String domain) {
        if (null == ingRecords) {
            return;
        }
        HashSet<SpeedRecord> hashSet = ingRecords.remove(domain);
        if (null == hashSet) {
            return;
        }

        for (SpeedRecord speedRecord : hashSet) {
            WeakReference<ItemTask> weakReference = speedRecord.taskRef;
            if (null == weakReference || null == weakReference.get()) {
                continue;
            }
            ItemTask itemTask = weakReference.get();
            itemTask.restart();
        }
        hashSet.clear();
    }

    /**
     * Clears the totals and cuts every live record, so the next period measures only bytes moved
     * after this point; the live records themselves stay registered.
     */
    private static synchronized void reset() {
        if (null != records) {
            records.clear();
        }
        if (null != ingRecords) {
            for (HashSet<SpeedRecord> destSet : ingRecords.values()) {
                for (SpeedRecord record : destSet) {
                    record.cut();
                }
            }
        }
    }

    /**
     * Sums the speed of every domain with totals, including its live records, plus the per-record
     * speeds of domains that only have live records. Returns the current sum and the peak over the
     * history, where the peak stays 0 until MAX_QUEUE samples exist. For example, a history of
     * 100, 250, 180 followed by 90 drops 100 and reports a peak of 250.
     */
    private static synchronized long[] updateHistory() {
        if (null == maxSpeedHistory) {
            maxSpeedHistory = new LinkedList<>();
        }
        long speed = 0;
        if (null != records) {
            for (Map.Entry<String, StatisticsRecord> entry : records.entrySet()) {
                String domain = entry.getKey();
                StatisticsRecord record = entry.getValue();
                speed += (null != ingRecords && ingRecords.containsKey(domain))
                        ? record.speed(ingRecords.get(domain))
                        : record.speed();
            }
        }
        if (null != ingRecords) {
            for (String domain : ingRecords.keySet()) {
                if (null != records && records.containsKey(domain)) {
                    continue;
                }
                HashSet<SpeedRecord> domainRecords = ingRecords.get(domain);
                for (SpeedRecord record : domainRecords) {
                    speed += record.speed();
                }
            }
        }
        maxSpeedHistory.offer(speed);
        if (MAX_QUEUE < maxSpeedHistory.size()) {
            maxSpeedHistory.poll();
        }
        long peakSpeed = 0;
        if (MAX_QUEUE > maxSpeedHistory.size()) {
            LogUtil.i(TAG, "no result due to period num less than " + MAX_QUEUE);
        } else {
            for (long j : maxSpeedHistory) {
                peakSpeed = Math.max(peakSpeed, j);
            }
        }
        return new long[]{speed, peakSpeed};
    }

    /**
     * Runs only when removable control is enabled and a host units map exists; each channel that
     * has items is checked.
     */
    private static void checkSpeed(ConfigModel3 config) {
        if (null == config) {
            return;
        } else if (null == config.removable || !config.removable.enable) {
            return;
        } else if (null == config.hostEntry || null == config.hostEntry.unitsMap) {
            return;
        }

        for (Map.Entry<String, ConfigModel3.HostEntry.Unit> _entry
                : config.hostEntry.unitsMap.entrySet()) {
            String channel = _entry.getKey();
            ConfigModel3.HostEntry.Unit unit = _entry.getValue();
            if (null == unit || null == unit.items || 0 >= unit.items.length) {
                continue;
            }
            check(unit.validCnt, unit.items, config, channel);
        }
    }

    /**
     * Warns about mirrors slower than both a share of the fastest mirror's speed and the absolute
     * SlowCDNSpeed. For example, speeds 1000 and 300 with SlowCDNPercent 0.5 and SlowCDNSpeed 400
     * give thresholds 500 and 400, so the 300 mirror is flagged. A zero or negative validCnt does
     * nothing.
     */
    private static void check(int validCnt,
                              ConfigModel3.HostEntry.Item[] items,
                              ConfigModel3 config,
                              String channel) {
        if (0 < validCnt) {
            // One valid mirror among several items skips the check entirely.
            if (1 == validCnt && 1 != items.length) {
                LogUtil.w(TAG, "channel [" + channel + "] with only one mirror left, low speed control will not run(1)");
                return;
            }

            long maxSpeed = 0;
            long[] speedList = new long[items.length];
            for (int i = 0; i != items.length; ++i) {
                speedList[i] = 0;
            }
            // m tracks the item position, so items without a score or host keep 0 in speedList and
            // are skipped later.
            int m = 0;
            for (ConfigModel3.HostEntry.Item item : items) {
                ++m;
                if (0 >= item.score || null == item.host) {
                    continue;
                }
                long speed = speed(item.host);
                maxSpeed = Math.max(maxSpeed, speed);
                speedList[m - 1] = speed;
            }

            long slowCDNSpeed = (long) (maxSpeed * config.removable.SlowCDNPercent);
            long SlowCDNSpeed = config.removable.SlowCDNSpeed;

            // No measured speed, or a zero or negative percent or absolute threshold, means there
            // is nothing to compare against.
            if (0 >= slowCDNSpeed || 0 >= SlowCDNSpeed) {
                return;
            }

            // Walks from the last item; with one valid mirror (only reachable when there is one
            // item) it stops after the first item that has a speed.
            for (int i = items.length - 1; i >= 0; --i) {
                ConfigModel3.HostEntry.Item item = items[i];
                if (0 >= item.score || null == item.host) {
                    continue;
                }
                long speed = speedList[i];
                if (0 >= speed) {
                    continue;
                }
                LogUtil.i(TAG, item.host + " # " + speed + " # " + slowCDNSpeed + " : " + SlowCDNSpeed);
                if (speed < slowCDNSpeed && speed < SlowCDNSpeed) {
                    LogUtil.w(TAG, "channel [" + item.host + "] speed may be lower than expected");
                }
                if (1 == validCnt) {
                    LogUtil.w(TAG, "channel [" + channel + "] with only one mirror left, low speed control will not run(2)");
                    return;
                }
            }
        }
    }

    /**
     * Handles the period message -400 and the reset message -401; it returns false for every
     * message.
     */
    private static class PeriodCallback implements Handler.Callback {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case -400: {
                    long[] result = updateHistory();
                    LogUtil.i(TAG, "updated speed for this period is " + Arrays.toString(result));
                    Collection<ConfigModel3> all = ConfigModel3.getAll();
                    if (null == all || all.isEmpty()) {
                        // With no configs the period ends here, without reset or re-post, so the
                        // periodic chain stops.
                        break;
                    }
                    for (ConfigModel3 config : all) {
                        SpeedStatistics.checkSpeed(config);
                    }
                    SpeedStatistics.reset();
                    // A new message is built because the delivered one is recycled after handling;
                    // the delay comes back from arg1.
                    Message next = Message.obtain(msg.getTarget(), msg.what, msg.arg1, msg.arg2);
                    Worker.getLoggerInstance().sendMessageDelayed(next, next.arg1);
                }
                break;
                case -401: {
                    SpeedStatistics.reset();
                }
                break;
                default: {
                }
            }
            return false;
        }
    }

    /**
     * One transfer from one domain; edSize is the cumulative byte count, and cut sets a baseline
     * for speed. The task is held weakly, so the record does not keep it alive.
     */
    public static class SpeedRecord {
        public String domain;
        public long startTime;
        public long endTime;
        public long edSize;
        public long cutTime;
        public long cutSize;
        public WeakReference<ItemTask> taskRef; // including itemTask

        public SpeedRecord(String domain, ItemTask task) {
            this.domain = domain;
            startTime = System.currentTimeMillis();
            taskRef = new WeakReference<>(task);
        }

        public void update(long size) {
            edSize = size;
            endTime = System.currentTimeMillis();
        }

        public void cut() {
            cutSize = edSize;
            cutTime = System.currentTimeMillis();
        }

        /**
         * Measures from the later of start and cut. For example, start 0, a cut at 2000 ms with
         * 1000 bytes, and 5000 bytes at 4000 ms give 4000 * 1000 / 2000 = 2000 bytes per second.
         */
        public long speed() {
            final long startTime = Math.max(this.startTime, cutTime);
            final long endTime = this.endTime;
            if (endTime <= startTime) {
                return 0L;
            }
            return (edSize - cutSize) * 1000L / (endTime - startTime);
        }
    }

    /**
     * Per-domain totals; start and end begin equal, so a record with no updates reports 0.
     */
    private static class StatisticsRecord {
        public long startTime = 0;
        public long endTime = 0;
        public long amount = 0;

        StatisticsRecord() {
            startTime = endTime = System.currentTimeMillis();
        }

        public void update(SpeedRecord record) {
            amount += (record.edSize - record.cutSize);
            // Widens the window to the earliest effective start (the later of a record's cut and
            // start) and the latest end seen.
            startTime = Math.min(startTime, Math.max(record.cutTime, record.startTime));
            endTime = Math.max(endTime, record.endTime);
        }

        public long speed() {
            final long time = endTime - startTime;
            if (0 >= time) {
                return 0L;
            }
            return amount * 1000L / time;
        }

        /**
         * Adds live records that have progressed to local copies of the totals, leaving the stored
         * totals unchanged.
         */
        public long speed(HashSet<SpeedRecord> srs) {
            if (null == srs) {
                return speed();
            }

            long amount = this.amount;
            long startTime = this.startTime;
            long endTime = this.endTime;
            for (SpeedRecord r : srs) {
                if (r.endTime <= r.startTime) {
                    continue;
                }
                startTime = Math.min(startTime, Math.max(r.startTime, r.cutTime));
                endTime = Math.max(endTime, r.endTime);
                amount += (r.edSize - r.cutSize);
            }
            if (startTime >= endTime) {
                return 0L;
            }
            return amount * 1000L / (endTime - startTime);
        }
    }

    /**
     * Minimum average size in bytes of the positive-size files before start schedules statistics.
     */
    private static final int THRESHOLD = 4194304; // ~ 4M
}
