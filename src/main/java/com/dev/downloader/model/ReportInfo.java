/*
 * Gathers statistics for one download group and turns them into JSON report payloads. newInstance
 * seeds the file and size counts from the group's tasks. appendOne, appendSegment and appendBatch
 * fold item tasks into cached totals. getJson2Post builds a start, end, in-progress or
 * append-cancel payload. Every payload except the start one is built on top of the start payload
 * and adds DNS, connection, PCDN, size, cost and speed figures, combining the cached totals with
 * the group's current tasks. save writes a payload to a file under a subfolder, named by the
 * report URL's hash, of the shared report folder that getFolder creates on first use.
 */
package com.dev.downloader.model;

import android.content.Context;
import android.text.TextUtils;

import com.dev.downloader.DownloadManager;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.plugin.PcdnDegradeManager;
import com.dev.downloader.plugin.XyVodPlugin;
import com.dev.downloader.task.GroupTask;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.ConnectivityUtil;
import com.dev.downloader.utils.ContextRef;
import com.dev.downloader.utils.HashUtil;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.TimeRecordUtil;
import com.dev.downloader.utils.UniBaseUtil;
import com.dev.downloader.utils.Untitles;
import okio.BufferedSink;
import okio.Okio;

import java.io.File;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportInfo {
    /**
     * Thirty seconds in milliseconds (30 * 1000 = 30000).
     */
    public static final long PERIOD_UPDATE_DELAY = 30 * 1000;

    /**
     * Default report endpoint, used when no URL has been set. getDefaultUrl passes it through
     * Untitles.getUrl together with the group's oversea flag.
     */
    private final static String REPORT_URL = "https://stats-collector.example/live";
    public final static String KEY_STORE_IDS = "store_report_ids";

    /**
     * Shared by all instances and set once by getFolder. Each constructor call makes sure it is
     * set before save needs it.
     */
    private static File folder;

    private final static String TAG = ReportInfo.class.getSimpleName();

    public String udt_ver, project, network, network_isp, unisdk_ver, app_channel;
    public int dl_files;
    public long dl_sizes;
    /**
     * -1 means no final status has been set yet. A finishing payload turns -1 into 0 before
     * reporting it.
     */
    public short status = -1;
    public String dl_params_type, dl_type;
    public String orbit_id, transid;
    public String udid, os_name, os_ver, mobile_type, mobile_brand, timezone, areazone;
    public String mobile_manufacturer, appExtPath; // mobile manufacturer
    /**
     * Zero means the start time has not been taken yet. markStartIf sets it once, so every later
     * payload reports the same begin time.
     */
    private long dl_begin_time = 0;
    public GroupTask groupTask;
    public short testlog;
    public boolean is_mumu;
    public short network_lost = 0;
    public short network_switch = 0;
    public short app_switch = 0;
    public short dl_retry = 0;
    private final PCDNInfo pcdnInfo = new PCDNInfo();
    public String bundleid;

    /**
     * The cached fields hold totals for tasks already folded in by the append methods. Payloads
     * add the group's current tasks on top of them, and resetOnAppendCancel zeroes them.
     */
    public int localCheckTime = 0;
    public int localCheckCnt = 0;

    public int appendSegmentTime = 0;
    public int cachedDlFiles = 0;
    public long cachedDlSizes = 0;
    public long cachedBytesTransfer = 0, cachedBytesTotal = 0;

    /**
     * Host-to-IP records. They are reported as localdns_ips only when the snapshot is not empty.
     */
    private final ConnectedIpRecords connectedIpRecords = new ConnectedIpRecords();

    public void recordConnectedIp(String host, String ip) {
        this.connectedIpRecords.record(host, ip);
    }

    /**
     * Payloads never append current tasks to this record directly. getIngJsonObj builds a separate
     * RtHttpCodeRecordInfo from it and appends to that one, so only the append methods add to this
     * record.
     */
    public RtHttpCodeRecordInfo record = new RtHttpCodeRecordInfo();
    public CdnStatistics cdnStatistics = new CdnStatistics();

    /**
     * Created in newInstance with this report. It supplies the file counts and the total and
     * transfer costs.
     */
    private ReportCostTimeModel rct;

    /**
     * When non-empty, this overrides the default endpoint for both posting and the save folder
     * name.
     */
    public String url;

    /**
     * Reaches getFolder without a context, so the folder comes from ContextRef if it has not been
     * set up earlier.
     */
    private ReportInfo() {
        ReportInfo.getFolder(null);
    }

    /**
     * The file and size counts come from the group's batch totals when withBatch is set; otherwise
     * they are summed from itemTasks. For example, two items of 100 and 300 bytes give dl_files 2
     * and dl_sizes 400. Each item task gets this report as its groupReport. The orbit id is
     * registered with OkEventListener so connect costs can be read later, and the end payload
     * unregisters it. PCDN groups are also registered with PcdnDegradeManager.
     */
    public static ReportInfo newInstance(GroupTask groupTask, String paramsType) {
        ReportInfo ret = new ReportInfo();
        BaseModel base = groupTask.base;
        ret.groupTask = groupTask;
        ret.orbit_id = groupTask.orbitId.value();
        OkEventListener.getInstance().register(ret.orbit_id);
        ret.project = base.projectid;
        ret.dl_params_type = paramsType;
        ret.dl_type = base.type.value;
        ret.dl_sizes = 0;
        if (base.withBatch) {
            ret.dl_files = groupTask.base.dltCount;
            ret.dl_sizes = groupTask.base.dltSize;
            for (ItemTask i : groupTask.itemTasks) {
                i.groupReport = ret;
            }
        } else if (null != groupTask.itemTasks) {
            ret.dl_files = groupTask.itemTasks.size();
            for (ItemTask i : groupTask.itemTasks) {
                ret.dl_sizes += i.downFile.size();
                i.groupReport = ret;
            }
        } else {
            // With no item list and no batch, the report starts at zero files and zero bytes.
            ret.dl_files = 0;
        }
        ret.testlog = (short) (DownloadManager.debugOpen() ? 1 : 0);
        ret.rct = new ReportCostTimeModel(ret);

        UniBaseUtil.setOnStart(ret);

        if (groupTask.base.pcdn) {
            PcdnDegradeManager.getInstance().registerReportInfo(ret);
        }

        return ret;
    }

    /**
     * Folds one task into the cached totals; a null task is ignored. All tasks add their
     * transferred bytes, but only tasks whose state is 0 add to bytesTotal. The time consumed by
     * the group's appended tasks is added to appendSegmentTime.
     */
    public void appendOne(ItemTask task) {
        if (task == null) {
            return;
        }
        this.cachedDlFiles++;
        this.cachedDlSizes += task.downFile.size();
        this.cachedBytesTransfer += task.bytesTransfer;
        if (task.state == 0) {
            this.cachedBytesTotal += task.bytesTotal;
        }
        this.record.append(task);
        this.appendSegmentTime += TimeRecordUtil.getConsumedMilSec(this.groupTask.appendedItemTasks);
    }

    /**
     * Same folding as appendOne, applied to every task in appendedItemTasks. Nothing changes,
     * including appendSegmentTime, when that collection is null or empty.
     */
    public void appendSegment() {
        Collection<ItemTask> appendedItemTasks = this.groupTask.appendedItemTasks;
        if (null != appendedItemTasks && appendedItemTasks.size() > 0) {
            this.cachedDlFiles += appendedItemTasks.size();
            for (ItemTask i : appendedItemTasks) {
                this.cachedDlSizes += i.downFile.size();
                this.cachedBytesTransfer += i.bytesTransfer;
                if (i.state == 0) {
                    this.cachedBytesTotal += i.bytesTotal;
                }
                this.record.append(i);
            }

            this.appendSegmentTime += TimeRecordUtil.getConsumedMilSec(this.groupTask.appendedItemTasks);
        }
    }

    /**
     * Folds every task in itemTasks into the cached totals in the same way, but does not add any
     * segment time.
     */
    public void appendBatch() {
        Collection<ItemTask> appendedItemTasks = this.groupTask.itemTasks;
        if (null != appendedItemTasks && appendedItemTasks.size() > 0) {
            this.cachedDlFiles += appendedItemTasks.size();
            for (ItemTask i : appendedItemTasks) {
                this.cachedDlSizes += i.downFile.size();
                this.cachedBytesTransfer += i.bytesTransfer;
                if (i.state == 0) {
                    this.cachedBytesTotal += i.bytesTotal;
                }
                this.record.append(i);
            }
        }
    }

    /**
     * Builds the common fields that every payload starts from. putOpt skips null values, so unset
     * strings are left out rather than written as null. Most numeric and boolean parameters are
     * sent as strings through concatenation with an empty string. Any exception is logged, and the
     * fields added so far are still returned.
     */
    private JSONObject getStartJsonObj() {
        JSONObject json = new JSONObject();
        try {
            if (null != this.groupTask && null != this.groupTask.base) {
                BaseModel base = this.groupTask.base;
                // The group parameters are written only when the group and its base model exist.
                // The urlVerify value is sent as an MD5 hash, never as its raw text.
                json.putOpt("dl_params_threadnum", "" + base.threadnum)
                        .putOpt("dl_params_downloadid", "" + base.downloadid)
                        .putOpt("dl_params_wifionly", "" + base.wifionly)
                        .putOpt("dl_params_oversea", "" + base.oversea)
                        .putOpt("dl_params_isrenew", "" + base.isrenew)
                        .putOpt("dl_params_type", dl_params_type)
                        .putOpt("dl_params_logopen", "" + base.logopen)
                        .putOpt("dl_params_configurl", base.configurl)
                        .putOpt("dl_params_network_timeout", "" + base.networkTimeout)
                        .putOpt("dl_params_connect_timeout", "" + base.connectTimeout)
                        .putOpt("dl_params_read_timeout", "" + base.readTimeout)
                        .putOpt("dl_params_dns_timeout", "" + base.dnsTimeout)
                        .putOpt("dl_params_priority", "" + base.priority)
                        .putOpt("dl_params_rootpath", base.rootpath)
                        .putOpt("dl_params_rooturl", base.rooturi == null ? "" : "" + base.rooturi)
                        .putOpt("dl_params_callback_interval", "" + base.callbackInterval)
                        .putOpt("dl_params_retry", "" + base.retry)
                        .putOpt("dl_params_rammode", "" + base.rammode)
                        .putOpt("dl_params_ramlimit", "" + base.ramlimit)
                        .putOpt("dl_params_env", base.env)
                        .putOpt("dl_params_needrefresh", "" + base.needrefresh)
                        .putOpt("dl_params_callback_finish_filter", "" + base.callbackFinishFilter)
                        .putOpt("dl_params_callback_finish_interval", "" + base.callbackFinishInterval)
                        .putOpt("dl_params_callback_finish_count", "" + base.callbackFinishCount)
                        .putOpt("dl_params_mergemode", "" + base.mergemode)
                        .putOpt("dl_params_mergespace", "" + base.mergespace)
                        .putOpt("dl_params_mergemax", "" + base.mergemax)
                        .putOpt("dl_params_mergefile", "" + base.mergefile)
                        .putOpt("dl_params_mergefileblock", "" + base.mergefileblock)
                        .putOpt("dl_params_appendmode", "" + base.appendmode)
                        .putOpt("dl_params_accept_encoding_type", base.acceptEncodingTypeRaw)
                        .putOpt("dl_params_retry_fast", base.retryFast)
                        .putOpt("dl_params_urlverify", TextUtils.isEmpty(base.urlVerify) ? null : HashUtil.calculateMd5(base.urlVerify))
                        .putOpt("stage", !TextUtils.isEmpty(base.stage) ? base.stage : null)
                        .putOpt("dl_options_netlimit", "" + base.netlimit)
                        .putOpt("dl_options_mode", GlobalOptions.mode.value)
                        .putOpt("dl_options_backgroundalive", "" + GlobalOptions.kasEnable)
                        .putOpt("dl_appendoptions_netlimit", "" + GlobalOptions.getNetLimit("append"))
                        .putOpt("dl_appendoptions_cache", GlobalOptions.cache2String("append"))
                        .putOpt("dl_scene", base.appendmode ? 1 : 0)
                        .putOpt("dl_client", "" + base.client)
                        .putOpt("dl_http3", null != base.config && null != base.config.http3 && base.config.http3.enable ? 1 : 0)
                        .putOpt("dl_params_pcdn", base.pcdn ? "1" : "0")
                        .putOpt("dl_params_decompress_type", base.decompressType)
                        .putOpt("report_url", this.getUrl());
            }

            // status is always -1 here. The end, in-progress and cancel payloads overwrite it
            // afterwards.
            json.putOpt("transid", transid)
                    .putOpt("udid", udid)
                    .putOpt("orbit_id", orbit_id)
                    .putOpt("os_name", os_name)
                    .putOpt("os_ver", os_ver)
                    .putOpt("mobile_type", mobile_type)
                    .putOpt("mobile_brand", mobile_brand)
                    .putOpt("mobile_manufacturer", mobile_manufacturer)
                    .putOpt("timezone", timezone)
                    .putOpt("areazone", areazone)
                    .putOpt("network", network)
                    .putOpt("network_isp", network_isp)
                    .putOpt("unisdk_ver", unisdk_ver)
                    .putOpt("app_channel", app_channel) // app渠道
                    .putOpt("udt_ver", udt_ver)//udt版本号
                    .putOpt("project", project) // 游戏id
                    .putOpt("dl_files", dl_files)
                    .putOpt("dl_sizes", dl_sizes)
                    .putOpt("dl_type", dl_type)
                    .putOpt("status", -1)
                    .putOpt("testlog", testlog)
                    .putOpt("bundleid", bundleid)
                    .putOpt("app_es_path", this.appExtPath)
                    .putOpt("is_mumu", is_mumu);

            boolean isWifiProxy = ConnectivityUtil.isWifiProxy();
            // A VPN takes priority over a Wi-Fi proxy: VPN gives 1, otherwise a Wi-Fi proxy gives
            // 2, and neither gives 0.
            int network_proxy = ConnectivityUtil.isVPN() ? 1 : isWifiProxy ? 2 : 0;
            json.putOpt("network_proxy", network_proxy);

            // Taking the start time here means the first payload built, of any kind, fixes the
            // begin time.
            markStartIf();
            json.putOpt("begin", Untitles.toISO8601(dl_begin_time));
        } catch (Exception e) {
            LogUtil.e(TAG, "getStartJsonObj exception: " + e);
        }
        return json;
    }

    private JSONObject getEndJsonObj() {
        return getIngJsonObj(true, 0);
    }

    /**
     * A finishing payload reports the stored status (with -1 promoted to 0); any other payload
     * reports errorCode as its status. Building a payload has side effects. It clears the set from
     * DnsRecords.getAllHosts and the group's ner records after reading them, drains
     * HttpDnsFailure, and on finish unregisters the orbit id. A second payload therefore lacks
     * data the first one already took. It also overwrites dl_files and dl_sizes.
     */
    private JSONObject getIngJsonObj(boolean isFinish, int errorCode) {
        JSONObject json = getStartJsonObj();
        try {
            if (isFinish) {
                if (-1 == status) {
                    status = 0;
                }
                json.putOpt("status", status);
            } else {
                json.putOpt("status", errorCode);
            }

            BaseModel base = this.groupTask.base;
            // In append mode only the appended tasks count as current; otherwise the group's full
            // task list does.
            Collection<ItemTask> applies = this.groupTask.base.appendmode ?
                    this.groupTask.appendedItemTasks :
                    this.groupTask.itemTasks;

            Set<String> allHosts = DnsRecords.getAllHosts();
            JSONObject localdns_cost = new JSONObject();
            JSONObject resolve_ips = new JSONObject();
            JSONObject resolve_cost = new JSONObject();
            for (String host : allHosts) {
                boolean isIpAddress = Untitles.isIpAddress(host);
                DnsRecords.DnsRecordInfo dnsLocal = DnsRecords.getLocal(host);
                // Local DNS time is reported only for names, not IP literals. It is keyed by the
                // channel target when Untitles.getChannelTarget gives one, and by the host
                // otherwise.
                if (null != dnsLocal && !isIpAddress) {
                    String target = Untitles.getChannelTarget(host);
                    if (!TextUtils.isEmpty(target)) {
                        localdns_cost.putOpt(target, dnsLocal.time);
                    } else {
                        localdns_cost.putOpt(host, dnsLocal.time);
                    }
                }

                DnsRecords.DnsRecordInfo dnsInfo = DnsRecords.getHttpDns(host);
                if (null != dnsInfo) {
                    JSONArray jItems = new JSONArray();
                    for (String item : dnsInfo.ips) {
                        jItems.put(item);
                    }
                    resolve_ips.putOpt(host, jItems);
                    // HTTP DNS results are listed for every host, but their resolve time is
                    // skipped for IP literals.
                    if (!isIpAddress) {
                        resolve_cost.putOpt(host, dnsInfo.time);
                    }
                }
            }
            json.putOpt("localdns_cost", localdns_cost);
            json.putOpt("resolve_ips", resolve_ips);
            json.putOpt("resolve_cost", resolve_cost);
            Map<String, List<String>> connectedIpRecordsSnapshot = this.connectedIpRecords.snapshot();
            if (!connectedIpRecordsSnapshot.isEmpty()) {
                JSONObject localdns_ips = new JSONObject();
                for (Map.Entry<String, List<String>> entry : connectedIpRecordsSnapshot.entrySet()) {
                    JSONArray jItems = new JSONArray();
                    for (String item : entry.getValue()) {
                        jItems.put(item);
                    }
                    localdns_ips.putOpt(entry.getKey(), jItems);
                }
                json.putOpt("localdns_ips", localdns_ips);
            }
            // Clearing this set here means the next payload only sees hosts recorded after this
            // one.
            allHosts.clear();

            this.groupTask.ner.getAll(json);
            // Cleared right after being read, so each payload carries only the entries gathered
            // since the previous payload.
            this.groupTask.ner.clear();

            json.putOpt("connect_cost", OkEventListener.getInstance().get(this.orbit_id));
            if (isFinish) {
                OkEventListener.getInstance().unregister(this.orbit_id);
            }

            json.putOpt("network_lost", this.network_lost);
            json.putOpt("network_switch", this.network_switch);
            json.putOpt("app_switch", this.app_switch);
            json.putOpt("dl_retry", this.dl_retry);

            RtHttpCodeRecordInfo cRecord = new RtHttpCodeRecordInfo(this.record);
            JSONObject dl_job_files = new JSONObject();
            // Index 0 is the total file count and index 1 is the transferred file count.
            int[] totalAndTrans = this.rct.getFilesCnt();
            dl_job_files.putOpt("total", totalAndTrans[0]);
            dl_job_files.putOpt("transfer", totalAndTrans[1]);
            if (null != this.cdnStatistics) {
                this.cdnStatistics.getCountIntoJson(dl_job_files);
            }
            dl_job_files.putOpt("pcdn", this.pcdnInfo.pcdnCnt);
            json.putOpt("dl_job_files", dl_job_files);
            if (base.pcdn) {
                JSONObject pcdnFiles = new JSONObject();
                int pcdnSuccessCount = 0, pcdnFailCount = 0, pcdnRevivalCount = 0;
                // For example, tasks in the states Success, Fail and Revival give success 1,
                // failed 2 and revival 1.
                for (ItemTask item : applies) {
                    switch (item.pcdnBit.getState()) {
                        case Success: pcdnSuccessCount++; break;
                        case Fail: pcdnFailCount++; break;
                        // a revived item is also counted as failed
                        case Revival: pcdnRevivalCount++; pcdnFailCount++; break;
                    }
                }
                pcdnFiles.putOpt("success", pcdnSuccessCount);
                pcdnFiles.putOpt("failed", pcdnFailCount);
                pcdnFiles.putOpt("revival", pcdnRevivalCount);
                json.putOpt("dl_pcdn_files", pcdnFiles);
            }

            JSONObject dl_job_sizes = new JSONObject();
            // Starts from the cached totals of tasks already folded in, then adds the current
            // tasks. As in the append methods, only tasks with state 0 count toward bytesTotal.
            long bytesTransfer = this.cachedBytesTransfer, bytesTotal = this.cachedBytesTotal;
            for (ItemTask i : applies) {
                bytesTransfer += i.bytesTransfer;
                if (i.state == 0) {
                    bytesTotal += i.bytesTotal;
                }
                cRecord.append(i);
            }
            dl_job_sizes.putOpt("transfer", bytesTransfer);
            dl_job_sizes.putOpt("total", bytesTotal);
            if (null != this.cdnStatistics) {
                this.cdnStatistics.getSizeIntoJson(dl_job_sizes);
            }
            long pcdnSize = this.pcdnInfo.getPcdnSize();
            // The PCDN and xyvod sizes are added only when there was some PCDN activity: a
            // non-zero PCDN size, xyvod bytes or a PCDN file count.
            if (pcdnSize > 0 || pcdnInfo.xySdkSize.get() > 0 || pcdnInfo.pcdnCnt > 0) {
                dl_job_sizes.putOpt("pcdn", pcdnSize);
                dl_job_sizes.putOpt("xyvod", pcdnInfo.xySdkSize.get());
            }
            json.putOpt("dl_job_sizes", dl_job_sizes);

            // 添加pcdn来源的大小统计
            if (!pcdnInfo.pcdnSizes.isEmpty()) {
                // One entry per source, each giving the channel it was first recorded with and its
                // accumulated byte count.
                JSONArray pcdnSizesArray = new JSONArray();
                for (PcdnSizeEntry entry : pcdnInfo.pcdnSizes.values()) {
                    JSONObject sizeItem = new JSONObject();
                    sizeItem.putOpt("channel", entry.channel);
                    sizeItem.putOpt("source", entry.source);
                    sizeItem.putOpt("size", entry.size.get());
                    pcdnSizesArray.put(sizeItem);
                }
                json.putOpt("dl_pcdn_sizes", pcdnSizesArray);
            }
            json.putOpt("pcdn_ver", base.pcdn ? XyVodPlugin.getInstance().version() : "");

            long[] totalAndTransCost = this.rct.getCost();
            long costTotal = totalAndTransCost[0];
            long costEffect = totalAndTransCost[1];

            JSONObject dl_job_cost = new JSONObject();
            dl_job_cost.putOpt("total", costTotal);
            dl_job_cost.putOpt("transfer", costEffect);
            json.putOpt("dl_job_cost", dl_job_cost);

            JSONObject dl_job_speed = new JSONObject();
            // Bytes are multiplied by 1000 before dividing by the cost. For example, 4000 bytes
            // over a cost of 2000 gives 2000. A cost of zero or below gives 0 rather than a
            // division by zero.
            long sTransSpeed = (0 >= costEffect ? 0 : 1000 * bytesTransfer / costEffect);
            dl_job_speed.putOpt("transfer", Math.max(0, sTransSpeed));
            long sTotalSpeed = (0 >= costTotal ? 0 : 1000 * bytesTotal / costTotal);
            dl_job_speed.putOpt("total", Math.max(0, sTotalSpeed));
            json.putOpt("dl_job_speed", dl_job_speed);

            // Replaces the counts set in newInstance with cached plus current values, so they grow
            // as tasks are folded in.
            this.dl_files = this.cachedDlFiles + applies.size();
            json.putOpt("dl_files", this.dl_files); // total
            long totalSize = this.cachedDlSizes;
            for (ItemTask i : applies) {
                totalSize += i.downFile.size();
            }
            this.dl_sizes = totalSize;
            json.putOpt("dl_sizes", this.dl_sizes); // total
            // Integer division. For example, 400 bytes over 3 files gives 133.
            if (this.dl_files > 0 && this.dl_sizes > 0) {
                json.putOpt("dl_average_size", this.dl_sizes / this.dl_files);
            }

            float completedRate = 0.0f;
            if (dl_files > 0) {
                // Files that finished without failing, divided by all files. For example, 10
                // finished with 2 failed out of 16 files gives 0.5.
                completedRate = 1.0f * (this.groupTask.finishCnt.get() - this.groupTask.failCnt.get()) / dl_files;
            }
            json.put("complete_rate", Untitles.get2(completedRate));

            cRecord.appendResult(json);
            json.putOpt("now", Untitles.toISO8601(0));

            // resolve_error is added only when getAllAndDel returns a non-null array.
            JSONArray errors = HttpDnsFailure.getInstance().getAllAndDel();
            if (null != errors) {
                json.putOpt("resolve_error", errors);
            }

            if (null != this.groupTask) {
                this.groupTask.speedMonitor.appendResults(json);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "getEndJsonObj exception: " + e);
        }
        return json;
    }

    public String getAppendCancelJson() {
        return getJson2Post(State.AppendCancel);
    }

    /**
     * Ing reports the InTheMiddle code and AppendCancel reports the JobCancel code, each as a
     * non-final status. The method always returns a string; if no case matched, it returns the
     * text of an empty object.
     */
    public String getJson2Post(State state) {
        JSONObject json = null;
        switch (state) {
            case Start:
                json = this.getStartJsonObj();
                break;
            case End:
                json = this.getEndJsonObj();
                break;
            case Ing:
                json = this.getIngJsonObj(false, ErrorState.InTheMiddle.code);
                break;
            case AppendCancel:
                json = this.getIngJsonObj(false, ErrorState.JobCancel.code);
                break;
        }

        json = null == json ? new JSONObject() : json;
        return json.toString();
    }

    /**
     * Only the first call records the time; later calls keep it.
     */
    public void markStartIf() {
        if (0 == this.dl_begin_time) {
            this.dl_begin_time = System.currentTimeMillis();
        }
    }

    private String getDefaultUrl() {
        if (null != this.groupTask) {
            return Untitles.getUrl(this.groupTask.base.oversea, REPORT_URL);
        }
        return REPORT_URL;
    }

    public void setReportUrlInConfig(String url) {
        this.url = url;
    }

    /**
     * An empty or null configured URL falls back to the default endpoint.
     */
    public String getUrl() {
        return TextUtils.isEmpty(this.url) ? getDefaultUrl() : this.url;
    }

    /**
     * Counts one PCDN-served file, reported as dl_job_files.pcdn. It is also one of the conditions
     * for adding PCDN sizes.
     */
    public void incrPcdnCount() {
        this.pcdnInfo.pcdnCnt++;
    }

    /**
     * Adds to the xyvod byte counter. The counter is atomic, so concurrent calls do not lose
     * updates.
     */
    public void collect(long size) {
        this.pcdnInfo.xySdkSize.addAndGet(size);
    }

    /**
     * Entries are keyed by source, and the channel recorded is the one from the first call for
     * that source. When two calls race, putIfAbsent keeps one entry and the loser adds to the
     * existing one. Calls with a non-positive size or an empty source are ignored. For example,
     * two calls with source "pcdn" and sizes 100 and 50 give 150, which getPcdnSize returns.
     */
    public void collectPcdnSizes(String channel, String source, long size) {
        if (size > 0 && !TextUtils.isEmpty(source)) {
            PcdnSizeEntry entry = this.pcdnInfo.pcdnSizes.get(source);
            if (entry == null) {
                entry = new PcdnSizeEntry(channel, source);
                PcdnSizeEntry existing = this.pcdnInfo.pcdnSizes.putIfAbsent(source, entry);
                if (existing != null) {
                    entry = existing;
                }
            }
            entry.size.addAndGet(size);
        }
    }

    public long getXyvodSize() {
        return this.pcdnInfo.xySdkSize.get();
    }

    /**
     * Splits on commas and drops empty pieces, so "a,,b" gives {a, b}. Null input gives an empty
     * set.
     */
    public static Set<String> idToSet(String storeIds) {
        Set<String> set = new HashSet<>();
        if (null == storeIds) {
            return set;
        }
        String[] ids = storeIds.split(",");
        for (String id : ids) {
            if (!TextUtils.isEmpty(id)) {
                set.add(id);
            }
        }
        return set;
    }

    /**
     * Joins the ids with commas in the set's iteration order. A null or empty set gives an empty
     * string.
     */
    public static String idToString(Set<String> storeIds) {
        StringBuilder b = new StringBuilder();
        if (null == storeIds || storeIds.isEmpty()) {
            return "";
        }
        for (String i : storeIds) {
            if (b.length() > 0) {
                b.append(",");
            }
            b.append(i);
        }
        return b.toString();
    }

    /**
     * Saves an in-progress payload with progress 1. Building it has the same clearing side effects
     * as any payload from getIngJsonObj.
     */
    public void saveSelf() {
        try {
            String json = getIngJsonObj(false, ErrorState.InTheMiddle.code).toString();
            this.save(json, 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes to folder/<hash of getUrl()>/<orbit_id>_<progress>, creating the directory when
     * needed. Okio.sink on a file replaces any earlier file of the same name. The sink is closed
     * in finally even if the write fails. Failures are printed and never rethrown.
     */
    public void save(String json, int progress) {
        try {
            int urlHash = this.getUrl().hashCode();
            File dir = new File(folder, "" + urlHash);
            if (!dir.exists()) {
                Untitles.mkdir(dir);
            }
            BufferedSink sink = Okio.buffer(Okio.sink(new File(dir, this.orbit_id + "_" + progress)));
            try {
                sink.writeUtf8(json);
            } finally {
                sink.close();
            }
            LogUtil.i(TAG, "report save");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the cached totals, the HTTP code record and the per-source PCDN sizes. The PCDN file
     * count, the xyvod bytes, the network counters and the start time are kept.
     */
    public void resetOnAppendCancel() {
        localCheckCnt = 0;
        localCheckTime = 0;
        appendSegmentTime = 0;
        cachedBytesTransfer = 0;
        cachedBytesTotal = 0;
        cachedDlFiles = 0;
        cachedDlSizes = 0;
        record.clear();
        pcdnInfo.pcdnSizes.clear();
    }

    /**
     * Bytes received from one PCDN source. Only the counter changes after creation, and it is
     * atomic.
     */
    static class PcdnSizeEntry {
        final String channel;
        final String source;
        final AtomicLong size = new AtomicLong(0);

        PcdnSizeEntry(String channel, String source) {
            this.channel = channel;
            this.source = source;
        }
    }

    /**
     * The count field is a plain int, while the byte counters are an atomic long and a concurrent
     * map of per-source entries.
     */
    static class PCDNInfo {
        int pcdnCnt = 0;
        final AtomicLong xySdkSize = new AtomicLong(0);
        final ConcurrentHashMap<String, PcdnSizeEntry> pcdnSizes = new ConcurrentHashMap<>();

        /**
         * The entry with source "pcdn" supplies this size; without it the size is 0.
         */
        long getPcdnSize() {
            PcdnSizeEntry entry = pcdnSizes.get("pcdn");
            return entry == null ? 0 : entry.size.get();
        }
    }

    /**
     * End and Ing share code 1. getJson2Post chooses the payload by the constant itself, not by
     * this code.
     */
    public enum State {
        Start(0),
        End(1),
        Ing(1),
        AppendCancel(2);

        public short code;
        State(int code) {
            this.code = (short) code;
        }
    }

    /**
     * Sets the folder only on the first call; later calls return it whatever context they pass.
     * With no context, the one held by ContextRef is used. If getFilesDir returns null, a files
     * path built from the package name is used instead. Reports go in an "orbit_reports"
     * subfolder, which is created here.
     */
    public static File getFolder(Context context) {
        if(ReportInfo.folder == null){
            Context temContext = context;
            if(temContext==null){
                temContext = ContextRef.getInstance(null).get();
            }
            ReportInfo.folder = temContext.getFilesDir();
            if (null == ReportInfo.folder) {
                ReportInfo.folder = new File("/data/data/" + temContext.getPackageName() + "/files");
            }
            ReportInfo.folder = new File(ReportInfo.folder, "orbit_reports");
            Untitles.mkdir(ReportInfo.folder);
        }
        return ReportInfo.folder;
    }
}
