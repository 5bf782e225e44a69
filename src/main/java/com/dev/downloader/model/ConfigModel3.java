/*
 * Holds one project's downloader configuration and keeps a static registry of these models keyed
 * by project id. copy parses a JSON object into the nested option groups. createAndFetch builds a
 * model and starts a ConfigTask3 for it; append puts a model into the registry, and after that
 * getInstance and getAll can find it. Mirror hosts are kept per source host as arrays of Items
 * sorted by score. pickIndex, changeIndex and pickHighest choose an entry, fail drops one by
 * setting its score to -1, and competeHostEntry can zero the scores of slow hosts. The registry,
 * the tScoreMap cache and the item arrays are shared state, and nothing in this class locks them.
 */
package com.dev.downloader.model;

import android.os.Build;
import android.text.TextUtils;

import com.dev.downloader.interceptor.OrbitClientDns;
import com.dev.downloader.task.ConfigTask3;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.UniBaseUtil;
import com.dev.downloader.utils.Untitles;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConfigModel3 {
    private static final String TAG = "ConfigModel3";
    /**
     * Default split limit when a FileSplit object has no "limit" key: 1024^4, which is
     * 1,099,511,627,776.
     */
    private static final long MAX_SPLIT_LIMIT = 1024L * 1024 * 1024 * 1024;
    /**
     * Registry of models by project id. It stays null until the first append, so getInstance and
     * getAll return null before then.
     */
    private static HashMap<String, ConfigModel3> configs;
    public short oversea;
    public String projectid;
    public FileSplit fileSplit;
    public HostEntry hostEntry;
    public Removable removable;
    public HostResolve hostResolve;
    public Report report;
    public MultiRange multiRange;
    public Http3 http3;
    public PCDN pcdn;
    public HostOption hostOption;

    public boolean useDefault = false;
    public boolean didStateCallback = false;

    public String etagB64;
    public String md5;

    private ConfigModel3(String projectid) {
        this.projectid = projectid;
    }

    /**
     * Replaces each option group present in jo with a new object, and leaves a field as it was
     * when its group is absent. It ends with construct, which strips URL schemes from the parsed
     * mirror hosts.
     */
    public void copy(JSONObject jo) {
        JSONObject item = jo.optJSONObject("FileSplit");
        if (item != null) {
            fileSplit = new FileSplit();
            fileSplit.limit = item.optLong("limit", MAX_SPLIT_LIMIT);
        }

        // Orders mirror items by descending score, so the highest-scored host ends up at index 0.
        Comparator<HostEntry.Item> itemComparator = new Comparator<HostEntry.Item>() {
            @Override
            public int compare(HostEntry.Item o1, HostEntry.Item o2) {
                return o2.score - o1.score;
            }
        };
        JSONObject HostEntryObj = jo.optJSONObject("HostEntry");
        if (HostEntryObj != null) {
            hostEntry = new HostEntry();
            hostEntry.unitsMap = new HashMap<String, HostEntry.Unit>();
            for (Iterator<String> it = HostEntryObj.keys(); it.hasNext(); ) {
                String key = it.next();
                JSONArray ja = HostEntryObj.optJSONArray(key);
                if (ja == null) {
                    continue;
                }
                HostEntry.Unit u = new HostEntry.Unit();

                // The first pass counts entries that are arrays whose score at position 1 is zero
                // or more; a missing score reads as 0 and counts. A key with no such entry gets no
                // Unit at all. Example: [["a",5],["b",-1],"x"] gives validCnt 1.
                int validCnt = 0;
                for (int i = 0; i != ja.length(); ++i) {
                    JSONArray temp = ja.optJSONArray(i);
                    if (temp == null) {
                        continue;
                    }
                    int score = temp.optInt(1);
                    if (score >= 0) {
                        validCnt++;
                    }
                }
                if (validCnt <= 0) {
                    continue;
                }

                // The second pass fills exactly validCnt slots, in input order, from the same
                // qualifying [host, score] entries; the break stops the pass once every counted
                // slot is filled.
                u.items = new HostEntry.Item[validCnt];
                int temp_index = 0;
                for (int i = 0; i != ja.length(); ++i) {
                    JSONArray temp = ja.optJSONArray(i);
                    if (temp == null) {
                        continue;
                    }
                    int score = temp.optInt(1);
                    if (score >= 0) {
                        u.items[temp_index] = new HostEntry.Item();
                        u.items[temp_index].host = temp.optString(0);
                        u.items[temp_index].score = temp.optInt(1);
                        temp_index++;
                        if (temp_index >= u.items.length) {
                            break;
                        }
                    }
                }
                // Sorting happens before calculateStairs, so the stairs follow the sorted order.
                if (u.items.length > 0) {
                    u.validCnt = u.items.length;
                    Arrays.sort(u.items, itemComparator);
                }
                u.calculateStairs();
                hostEntry.unitsMap.put(key, u);
            }
        }

        item = jo.optJSONObject("Removable");
        if (item != null) {
            removable = new Removable();
            removable.enable = item.optBoolean("enable");
            removable.SlowCDNPercent = (float) item.optDouble("SlowCDNPercent");
            removable.SlowCDNSpeed = item.optInt("SlowCDNSpeed");
            removable.SlowCDNTime = item.optInt("SlowCDNTime");
        }

        item = jo.optJSONObject("HostResolve");
        if (item != null) {
            hostResolve = new HostResolve();
            hostResolve.map = new HashMap<String, String[]>();
            // Each key maps to its entries read as strings; an empty JSON array is stored as an
            // empty String[].
            for (Iterator<String> it = item.keys(); it.hasNext(); ) {
                String key = it.next();
                JSONArray ja = item.optJSONArray(key);
                if (ja == null) {
                    continue;
                }
                String[] arr = new String[ja.length()];
                for (int i = 0; i != ja.length(); ++i) {
                    arr[i] = ja.optString(i);
                }
                // 简单随机一个顶上
                int idx = arr.length == 0 ? 0 : (int) (System.currentTimeMillis() % arr.length);
                LogUtil.i(TAG, "pick index: " + idx);
                // idx is the current time in milliseconds modulo the array length, and that entry
                // is swapped into slot 0. Example: 3 entries at a time ending in 1001 give idx 2,
                // so entries 0 and 2 swap. An empty array keeps idx 0 and nothing moves.
                if (idx != 0) {
                    String temp = arr[0];
                    arr[0] = arr[idx];
                    arr[idx] = temp;
                }
                hostResolve.map.put(key, arr);
            }
            // Passes the resolve table along with whatever value the oversea field holds on this
            // model at this point.
            HttpDnsServiceModel2.update(oversea, hostResolve.map);
        }

        JSONObject reporItem = jo.optJSONObject("Report");
        if (reporItem != null) {
            report = new Report();
            // Reporting stays on when the "enable" key is absent.
            report.enable = reporItem.optBoolean("enable", true);
            report.url = reporItem.optString("url");
        }

        item = jo.optJSONObject("MultiRange");
        if (item != null) {
            multiRange = new MultiRange();
            multiRange.enable = item.optBoolean("enable");
        }

        // Derives a bucket from 0 to 99 out of the CRC32 of the device UDID. CRC32 values are
        // non-negative, so Math.abs leaves them unchanged. The same UDID always gets the same
        // bucket, so gray decisions hold across parses.
        CRC32 crc32 = new CRC32();
        crc32.update(UniBaseUtil.getUDID().getBytes());
        int grayBucket = (int) (Math.abs(crc32.getValue()) % 100);

        item = jo.optJSONObject("Http3");
        if (item != null) {
            http3 = new Http3();
            http3.enable = item.optBoolean("enable", false);
            if (http3.enable) {
                // A gray of 100, the default, keeps the feature on for every bucket; otherwise it
                // stays on only when bucket <= gray. Example: with gray 30, bucket 45 turns Http3
                // off and bucket 30 keeps it on.
                int gray = item.optInt("gray", 100);
                if (gray != 100) {
                    if (grayBucket > gray) {
                        http3.enable = false;
                        LogUtil.i(TAG, "http3 gray close");
                    }
                }
            }
        }

        item = jo.optJSONObject("PCDN");
        if (item != null) {
            pcdn = new PCDN();
            pcdn.enable = item.optBoolean("enable");
            pcdn.limit = item.optLong("limit");
            pcdn.sampleTime = item.optInt("speedtimes");
            pcdn.speedThreshold = item.optLong("lowspeed");
            pcdn.buffer = item.optLong("buffer");
            // Keys read with an explicit fallback get those defaults; the others read 0 or false
            // when absent.
            pcdn.maxConcurrency = item.optInt("maxconcurrency", 0);
            pcdn.cooldown = item.optLong("cooldown", 60000);
            pcdn.peerWindow = item.optInt("peer_window", 0);
            pcdn.noPeers = item.optInt("no_peers", 0);
            pcdn.lowPeers = item.optInt("low_peers", 0);
            if (pcdn.enable) {
                int gray = item.optInt("gray", 100);
                if (gray != 100) {
                    if (grayBucket > gray) {
                        pcdn.enable = false;
                        LogUtil.i(TAG, "pcdn gray close");
                    }
                }
                // Build.VERSION_CODES.M is API 23, so PCDN is turned off on API 23 and below,
                // whatever the gray result.
                if (Build.VERSION_CODES.M >= Build.VERSION.SDK_INT) {
                    pcdn.enable = false;
                    LogUtil.i(TAG, "pcdn android version <=6 close");
                }
                // The blacklist is read whenever "enable" was true in the JSON, even if the gray
                // or API check then turned PCDN off. It fills the set of the newly created PCDN
                // object.
                JSONArray array = item.optJSONArray("blacklist");
                if (null != array && array.length() > 0) {
                    for (int i = 0, len = array.length(); i < len; i++) {
                        pcdn.versionBlacklist.add(array.optString(i));
                    }
                }
            }
        }

        item = jo.optJSONObject("HostOption");
        if (item != null) {
            hostOption = new HostOption();
            // Absent keys give strategy 0, threshold 0, timeout 10000, cooldown 180000 and resolve
            // mode 0.
            hostOption.strategy = item.optInt("strategy", 0);
            hostOption.threshold = item.optInt("threshold", 0);
            hostOption.timeout = item.optInt("timeout", 10000);
            hostOption.cooldown = item.optInt("cooldown", 180_000);
            hostOption.resolveMode = item.optInt("resolve_mode", 0);
        }

        construct();
    }

    private void construct() {
        if (hostEntry == null) {
            return;
        }
        for (HostEntry.Unit v : hostEntry.unitsMap.values()) {
            for (HostEntry.Item i : v.items) {
                if (!TextUtils.isEmpty(i.host)) {
                    i.host = i.host.replace("https://", "").replace("http://", "");
                }
            }
        }
    }

    /**
     * Returns null for an empty id, for an unknown id, or when nothing has been appended yet.
     */
    public static ConfigModel3 getInstance(String projectid) {
        if (configs == null || TextUtils.isEmpty(projectid)) {
            return null;
        }

        return configs.get(projectid);
    }

    /**
     * Returns the registry's live values view rather than a copy, so later appends show through
     * it.
     */
    public static Collection<ConfigModel3> getAll() {
        if (configs == null) {
            return null;
        }

        return configs.values();
    }

    /**
     * Registers this model under its projectid and replaces any earlier model with the same id.
     */
    public void append() {
        if (configs == null) {
            configs = new HashMap<String, ConfigModel3>();
        }
        configs.put(projectid, this);
    }

    /**
     * Any exception thrown while creating or starting the task is logged and null is returned. The
     * model is not registered here.
     */
    public static ConfigModel3 createAndFetch(BaseModel baseModel) {
        ConfigModel3 configModel = new ConfigModel3(baseModel.projectid);
        try {
            configModel.fetch(baseModel);
        } catch (Exception e) {
            LogUtil.e(TAG, "createAndFetch error: " + e);
            configModel = null;
        }

        return configModel;
    }

    /**
     * @param initialJson 内容 {"projectid":"xxx", "oversea": 0, "configurl": "xxx", "env": "xxx"}
     */
    public static ConfigModel3 createAndFetch(JSONObject initialJson) {
        // Unlike the BaseModel variant, a model whose fetch threw is still returned, because it is
        // assigned before fetch runs. Null comes back only when the failure happens before
        // construction, for example when initialJson is null. A missing "oversea" becomes -1.
        ConfigModel3 configModel = null;
        try {
            String projectid = initialJson.optString("projectid");
            short oversea = (short) initialJson.optInt("oversea", -1);
            String configurl = initialJson.optString("configurl");
            String env = initialJson.optString("env");

            configModel = new ConfigModel3(projectid);
            configModel.fetch(projectid, oversea, configurl, env);
        } catch (Exception e) {
            LogUtil.e(TAG, "createAndFetch error: " + e);
        }

        return configModel;
    }

    private void fetch(BaseModel baseModel) {
        ConfigTask3 task = new ConfigTask3(this, baseModel);
        task.start();
    }

    private void fetch(String projectid, short oversea, String configurl, String env) {
        ConfigTask3 task = new ConfigTask3(this, projectid, oversea, configurl, env);
        task.start();
    }

    /**
     * Looks up the unit by the exact host key. It returns preferedIdx when that entry has a host
     * and a non-negative score; otherwise it returns the first usable entry not marked in bit. It
     * returns -1 for an unknown host or an out-of-range preferedIdx.
     */
    public short pickIndex(String host, short preferedIdx, MirrorBit bit) {
        if (!TextUtils.isEmpty(host) && hostEntry != null) {
            HostEntry.Unit mu = hostEntry.unitsMap.get(host);
            if (mu != null && mu.items != null && preferedIdx >= 0 && preferedIdx < mu.items.length) {
                return pickIndex(mu.items, preferedIdx, mu.validCnt, bit);
            }
        }


        return -1;
    }

    /**
     * Takes a full URL and extracts the host with Untitles.simpleGetHostFromUrl before the lookup.
     * It never returns preferedIdx just because that entry is usable.
     */
    public short changeIndex(String url, int preferedIdx, MirrorBit bit) {
        if (!TextUtils.isEmpty(url) && hostEntry != null && hostEntry.unitsMap != null) {
            String host = Untitles.simpleGetHostFromUrl(url);
            HostEntry.Unit mu = hostEntry.unitsMap.get(host);
            if (mu != null && mu.items != null) {
                return changeIndex(mu.items, preferedIdx, mu.validCnt, bit);
            }
        }
        return -1;
    }


    /**
     * Returns the host at index, or null when the key, unit or index is invalid. It does not check
     * the score, so a failed entry's host still comes back.
     */
    public String pickHost(String host, int index) {
        String ret = null;
        if (!TextUtils.isEmpty(host) && hostEntry != null && hostEntry.unitsMap != null) {
            HostEntry.Unit unit = hostEntry.unitsMap.get(host);
            if (unit != null && unit.items != null && index >= 0 && index < unit.items.length) {
                ret = unit.items[index].host;
            }
        }

        return ret;
    }

    /**
     * Score -1 makes pickIndex and changeIndex skip the entry and makes calculateStairs give it
     * -1. Removing the array from tScoreMap forces the next pickHighest to recompute.
     */
    public void fail(String url, int idx) {
        if (!TextUtils.isEmpty(url) && hostEntry != null && hostEntry.unitsMap != null) {
            String host = Untitles.simpleGetHostFromUrl(url);
            HostEntry.Unit unit = hostEntry.unitsMap.get(host);
            HostEntry.Item[] items = null;
            if (unit != null && unit.items != null && idx >= 0 && idx < unit.items.length && !TextUtils.isEmpty(unit.items[idx].host)) {
                unit.items[idx].score = -1;
                items = unit.items;
                unit.calculateStairs();
            }
            if (tScoreMap != null && items != null) {
                tScoreMap.remove(items);
            }
        }
    }

    /**
     * Caches pickHighest results per array. Java arrays use identity hashing and equality, so only
     * the same array instance hits its entry.
     */
    private static HashMap<HostEntry.Item[], Short> tScoreMap;

    /**
     * Returns the first index whose score is above 0 and whose host is non-empty, or -1 when there
     * is none. The result is cached until fail removes it. A one-element array returns 0 without
     * checks. Example: scores [-1, 5, 0] after a fail give 1.
     */
    public static short pickHighest(HostEntry.Item[] items) {
        if (items == null || items.length == 0) {
            return -1;
        } else if (1 == items.length) {
            return 0;
        }

        if (tScoreMap == null) {
            tScoreMap = new HashMap<HostEntry.Item[], Short>();
        }

        Short tscore = tScoreMap.get(items);
        if (tscore == null) {
            tscore = 0;
            for (HostEntry.Item item : items) {
                if (item.score > 0 && !TextUtils.isEmpty(item.host)) {
                    break;
                }
                tscore++;
            }
            if (tscore.shortValue() >= items.length) {
                tscore = -1;
            }
            tScoreMap.put(items, tscore);
        }

        return tscore;
    }

    /**
     * Keeps index when its entry is still usable, and otherwise falls back to changeIndex's scan.
     */
    private static short pickIndex(HostEntry.Item[] items, short index, int validCnt, MirrorBit bit) {
        if (items == null) {
            LogUtil.e("Mirror", "invalid mirror item");
            return -1;
        }
        if (validCnt <= 0) {
            return -1;
        }

        if (index >= items.length || index < 0) {
            return -1;
        }

        if (!TextUtils.isEmpty(items[index].host) && items[index].score >= 0) {
            return index;
        }
        return changeIndex(items, index, validCnt, bit);
    }

    /**
     * Beyond rejecting a negative optimal, this ignores its value and scans from index 0. Example:
     * scores [-1, 8, 3] with bit marking index 1 return 2; if every entry is excluded, it returns
     * -1.
     */
    private static short changeIndex(HostEntry.Item[] items, int optimal, int validCnt, MirrorBit bit) {
        if (items == null) {
            LogUtil.e("Mirror", "invalid mirror item");
            return -1;
        }
        if (validCnt <= 0) {
            return -1;
        }

        if (optimal < 0) {
            return -1;
        }
        // first index that is neither marked in bit nor invalid
        int i = 0;
        while (true) {
            if (i >= items.length) {
                break;
            }
            if ((bit != null && bit.get((short) i))
                    || TextUtils.isEmpty(items[i].host) || items[i].score < 0) {
                ++i;
                continue;
            }
            break;
        }
        if (i >= items.length) {
            return -1;
        }

        return (short) i;
    }

    public boolean isHttpDnsResolveEmpty() {
        return hostResolve == null || hostResolve.map == null || hostResolve.map.isEmpty();
    }

    /**
     * Runs only when hostOption selects a strategy other than 0. It changes scores in place but
     * does not re-sort the items.
     */
    public void competeHostEntry() {
        if (hostOption == null || hostOption.strategy == 0) {
            return;
        }
        if (hostEntry == null || hostEntry.unitsMap == null) {
            return;
        }
        for (HostEntry.Unit unit : hostEntry.unitsMap.values()) {
            if (unit.items == null || unit.items.length < 2) {
                continue;
            }
            // For each unit of two or more items, each host's old reach records are cleared and
            // the host is looked up through OrbitClientDns. Any addresses found are appended to a
            // new record. The smallest minTimeSpend wins, and the strict < gives ties to the
            // earlier index.
            SimpleReachRecord[] records = new SimpleReachRecord[unit.items.length];
            long minSpend = Long.MAX_VALUE;
            int bestIdx = 0;
            for (int i = 0; i != unit.items.length; ++i) {
                HostEntry.Item item = unit.items[i];
                SimpleReachRecord record = new SimpleReachRecord();
                List<InetAddress> addresses;
                try {
                    SimpleReachRecord.clearRecordsByHost(item.host);
                    addresses = OrbitClientDns.instance.lookup(item.host, false);
                } catch (UnknownHostException e) {
                    e.printStackTrace();
                    // A failed lookup leaves the record with no addresses, and it competes with
                    // whatever minTimeSpend an empty SimpleReachRecord holds.
                    addresses = null;
                }
                if (addresses != null && !addresses.isEmpty()) {
                    record.append(item.host, addresses);
                }
                if (record.minTimeSpend < minSpend) {
                    minSpend = record.minTimeSpend;
                    bestIdx = i;
                }
                records[i] = record;
            }
            for (int i = 0; i != unit.items.length; ++i) {
                HostEntry.Item item = unit.items[i];
                SimpleReachRecord record = records[i];
                // Every non-best item whose minTimeSpend differs from the best by more than
                // threshold gets score 0, and the stairs are recomputed. Example: best 40 and
                // threshold 100 reset a candidate at 180 (gap 140) but keep one at 120 (gap 80).
                if (i == bestIdx) {
                    LogUtil.i(TAG, item.host + " keep this best host");
                } else if (Math.abs(record.minTimeSpend - minSpend) > hostOption.threshold) {
                    LogUtil.i(TAG, item.host + " reset score to 0");
                    item.score = 0;
                    unit.calculateStairs();
                }
            }
        }
    }

    public static final class FileSplit {
        public long limit;
    }

    public static final class HostEntry {
        public static final class Unit {
            public int validCnt = 0;
            public Item[] items;

            /**
             * stairs[i] is the running sum of non-negative scores up to i, or -1 for a failed
             * item.
             */
            public int[] stairs;

            /**
             * Allocates stairs on the first call only, so its length stays items.length. With no
             * items it logs a warning and stairs stays null. Example: scores [50, 30, -1, 20] give
             * [50, 80, -1, 100].
             */
            void calculateStairs() {
                if (stairs == null) {
                    if (items == null || items.length == 0) {
                        LogUtil.w(TAG, "calculateStairs: invalid items");
                        return;
                    } else {
                        stairs = new int[items.length];
                    }
                }
                int sum = 0;
                for (int i = 0; i < items.length; ++i) {
                    if (items[i].score < 0) {
                        stairs[i] = -1;
                    } else {
                        sum += items[i].score;
                        stairs[i] = sum;
                    }
                }
            }
        }

        public static final class Item {
            public int score;
            public String host;
        }

        /**
         * Keyed by the JSON keys of the HostEntry object.
         */
        public HashMap<String, Unit> unitsMap;
    }

    public static final class HostResolve {
        /**
         * Each array holds the time-picked entry at index 0.
         */
        public HashMap<String, String[]> map;
    }

    public static final class Removable {
        public boolean enable;
        public float SlowCDNPercent;
        public int SlowCDNSpeed;
        public int SlowCDNTime;
    }

    public static final class Report {
        public boolean enable;         // 是否打开上报
        public String url;          // 上报地址
    }

    public static final class MultiRange {
        public boolean enable;
    }

    public static final class Http3 {
        public boolean enable;
    }

    public static final class HostOption {
        // 策略：0：按脚本顺序 1：竞争策略
        public int strategy;
        // 竞争时，如果 候选host 与最快 host 的耗时差超过 阈值，则将该 候选host 的分数清零
        public int threshold;
        // 超时配置
        public int timeout;
        /**
         * copy defaults this to 180000 when the key is absent.
         */
        public int cooldown;

        // 域名解析模式
        public int resolveMode;
    }


    public static final class PCDN {
        public boolean enable = false;
        public long limit = 0;
        // 黑名单版本
        public HashSet<String> versionBlacklist = new HashSet<>();
        // 切换P2P下载的速度测定次数
        public int sampleTime = 0;
        // 切换P2P下载的速度阈值
        public long speedThreshold = 0;
        // 停止P2P下载速度缓存长度
        public long buffer = 0;
        // 最大并发下载数
        public int maxConcurrency = 0;
        // 冷却时间
        public long cooldown = 60000;
        // 失败排除peer数
        public int peerWindow = 0;
        // 获取 0 peers  时n秒后判断重试
        public int noPeers = 0;
        // 获取 小于 n<10 peer 时 n秒后判断重试
        public int lowPeers = 0;
    }
}
