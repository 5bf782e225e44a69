/*
 * Holds a download task's settings, built only through newInstance from a JSON object, which reads
 * each field from a named key and falls back to a default when the key is missing. Some values are
 * adjusted during parsing: retry is raised to at least 1, priority is capped at 9 and mergefile at
 * 100, "br" encoding is replaced by "identity", and a configurl that is not HTTPS is cleared. The
 * rest of the downloader then reads the fields and the type predicates. fetchConfig attaches a
 * project configuration when the download type calls for one.
 */
package com.dev.downloader.model;

import android.net.Uri;
import android.text.TextUtils;

import com.dev.downloader.constant.DownloadType;
import com.dev.downloader.constant.ThreadMode;
import com.dev.downloader.utils.CpuCoreUtil;
import com.dev.downloader.utils.DownloadTypeUtil;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.Untitles;

import java.util.Locale;

import org.json.JSONObject;

public class BaseModel {
    private static final String TAG = "BaseModel";
    public String projectid;
    // 是否只允许wifi下下载
    public boolean wifionly;
    // 是否输出日志信息
    public boolean logopen;
    // 是否海外加速
    public short oversea;
    // 下载任务ID
    public String downloadid;
    // 单文件最大线程数，并发性能
    public short threadnum;
    // 是否不适用加速相关的cdn
    public boolean notusecdn;
    // 下载类型
    protected DownloadType type = DownloadType.None;
    public boolean isrenew;
    // 配置下载url
    public String configurl;
    // 文件hash算法（注意转小写再判断）
    public Chf chf;
    // 网络请求超时时间
    public int networkTimeout;
    // 网络连接超时时间
    public int connectTimeout;
    // 网络读取超时时间
    public int readTimeout;
    // dns超时时间
    public int dnsTimeout;
    // 任务优先级：默认5， 最多9
    public short priority;
    // path 根目录名称
    public String rootpath;
    // uri 根目录名称
    public Uri rooturi;
    // 回调间隔
    public int callbackInterval;
    // 默认重试次数
    public short retry;
    // failover次数
    public short failover;
    // 特殊重试模式
    public short retrymode;
    // 快速重试模式
    public boolean retryFast;
    // 下载到内存，大文件勿用
    public boolean rammode;
    // ram模式空间限制 默认32M
    public int ramlimit;
    // 业务透传
    public String env;
    // 强制刷新
    public boolean needrefresh;
    // appendmode
    public boolean appendmode;
    // 合并文件模式
    public boolean mergemode;
    // 合并的文件大小阈值
    public int mergespace;
    // 合并的文件 单文件最大值
    public int mergemax;
    // 合并的文件个数阈值
    public int mergefile;
    // 是否开启 单文件block复用 节省空间方式
    public boolean mergefileblock;
    // 完成后的回调是否做filter过滤
    public boolean callbackFinishFilter;
    // 完成后的回调频率
    public int callbackFinishInterval;
    // 完成后的回调次数
    public int callbackFinishCount;
    // 进度回调模式
    public short callbackProgressMode;
    // for patch
    public String dltFilelist = null;
    public long dltSize = 0;
    /**
     * These come from the downlist object, and ParamFileIo uses dltOffset and dltCount as the line
     * skip and the line limit.
     */
    public int dltCount = 0;
    public int dltOffset = 0;
    public boolean withBatch = false;
    // downlist解析错误
    public String dlListError = null;
    // checkout http head phase
    public short skipHead = 0;
    // multiple acceptEncodingType
    public String acceptEncodingType;
    /**
     * Keeps the lowercased value that was requested, while acceptEncodingType holds the value
     * actually used after the "br" fallback.
     */
    public String acceptEncodingTypeRaw;
    public JSONObject headers;
    public ConfigModel3 config = null;
    public int netlimit = 0;
    public String urlVerify;
    public String client = "default";

    public boolean useTmpDir = false;
    public boolean didSetCnt = false;
    public String decompressType = "";
    public String stage;
    public boolean pcdn = false;
    public boolean notificationOff = false;
    public boolean compactNotification = false;
    public short notificationSpeedMode = 1;
    public String targetNotificationId = "";
    public boolean invalidInitType = false;
    public long availableSpaceLeft;

    /**
     * Private, so instances come only from newInstance.
     */
    private BaseModel() {
    }

    public static BaseModel newInstance(JSONObject data) {
        BaseModel m = new BaseModel();
        m.projectid = data.optString("projectid");
        // Boolean options are true only for "true" in any letter case. optString gives an empty
        // string for a missing key, so they default to false.
        m.wifionly = "true".equalsIgnoreCase(data.optString("wifionly"));
        m.logopen = "true".equalsIgnoreCase(data.optString("logopen"));
        // A missing value gives -1, and isOversea treats only positive values as enabled.
        m.oversea = (short) data.optInt("oversea", -1);
        m.downloadid = data.optString("downloadid");
        // When threadnum is absent, the default comes from the global performance mode.
        m.threadnum = (short) data.optInt("threadnum", getGlobalThreadNum());
        m.notusecdn = "true".equalsIgnoreCase(data.optString("notusecdn"));
        // parse type
        m.type = DownloadTypeUtil.parseFromString(data.optString("type"));
        // isrenew
        if (m.isListType()) {
            // The type is parsed just above because a missing isrenew counts as true for list and
            // update types and as false for all other types.
            m.isrenew = "true".equalsIgnoreCase(data.optString("isrenew", "true"));
        } else {
            m.isrenew = "true".equalsIgnoreCase(data.optString("isrenew"));
        }
        // configurl
        m.configurl = data.optString("configurl");
        // chf
        m.chf = Chf.get(data.optString("chf", Chf.MD5.name).toLowerCase(Locale.US));
        // timeout
        m.networkTimeout = data.optInt("network_timeout", 30000);
        m.connectTimeout = data.optInt("connect_timeout", 10000);
        m.readTimeout = data.optInt("read_timeout", 10000);
        m.dnsTimeout = data.optInt("dns_timeout", 5000);
        // priority
        m.priority = (short) Math.min(data.optInt("priority", getDefaultPriority()), getMaxPriority());
        // path/uri
        m.rootpath = data.optString("rootpath");

        String uri = data.optString("rooturl");
        if (!TextUtils.isEmpty(uri)) {
            m.rooturi = Uri.parse(uri);
        }

        // callbackInterval
        m.callbackInterval = data.optInt("callback_interval", 500);
        // retry
        m.retry = (short) data.optInt("retry", 2);
        // A retry of 0 or less becomes 1, so at least one attempt is always allowed.
        m.retry = (short) Math.max(1, m.retry);
        m.failover = (short) data.optInt("failover", 1);
        m.retrymode = (short) data.optInt("retrymode");
        m.retryFast = "true".equalsIgnoreCase(data.optString("retry_fast", "true"));
        // ram
        m.rammode = "true".equalsIgnoreCase(data.optString("rammode"));
        // 32 << 20 is 33554432 bytes, which is 32 MiB.
        m.ramlimit = data.optInt("ramlimit", 32 << 20);
        // env
        m.env = data.optString("env");
        m.needrefresh = "true".equalsIgnoreCase(data.optString("needrefresh"));
        // append mode
        m.appendmode = "true".equalsIgnoreCase(data.optString("appendmode"));
        m.client = data.optString("client", "default");
        m.useTmpDir = GlobalOptions.useTmpDir(m.client);
        // The shownotificationbar default is "false" for the client "unifix" and "true" for
        // others. The global per-client switch below can force notifications off whatever the
        // input says.
        m.notificationOff = !"true".equalsIgnoreCase(data.optString("shownotificationbar", getDefaultNotificationOn(m.client)));
        if (GlobalOptions.isNotificationOff(m.client)) {
            m.notificationOff = true;
        }
        m.compactNotification = "true".equalsIgnoreCase(data.optString("compactnotification"));
        m.notificationSpeedMode = (short) data.optInt("notificationspeedmode", 1);
        m.targetNotificationId = data.optString("targetnotificationid", "");

        // merge mode
        m.mergemode = "true".equalsIgnoreCase(data.optString("mergemode"));
        m.mergespace = data.optInt("mergespace", 0);
        // 500 << 10 is 512000 bytes.
        m.mergemax = data.optInt("mergemax", 500 << 10); // 单个小文件本身的最大值
        // Only an upper cap of 100 is applied, with no lower bound.
        m.mergefile = Math.min(data.optInt("mergefile", 0), 100);      // 小文件最大个数 最多100
        m.mergefileblock = "true".equalsIgnoreCase(data.optString("mergefileblock"));

        // 完成回调
        m.callbackFinishFilter = "true".equalsIgnoreCase(data.optString("callback_finish_filter"));
        // Merge mode gets group callback defaults of 1000 and 20. Otherwise both default to 0,
        // which keeps useGroupCallback false unless the input sets them.
        m.callbackFinishInterval = data.optInt("callback_finish_interval", m.mergemode ? 1000 : 0);
        m.callbackFinishCount = data.optInt("callback_finish_count", m.mergemode ? 20 : 0);
        m.callbackProgressMode = (short) data.optInt("callback_progress_mode", 0);

        // downlist
        JSONObject dlList = data.optJSONObject("downlist");
        // Without a downlist object, the dlt fields keep their defaults of null and 0.
        if (dlList != null) {
            m.dltFilelist = dlList.optString("filelist");
            m.dltSize = dlList.optLong("size");
            m.dltCount = dlList.optInt("count");
            m.dltOffset = dlList.optInt("offset");
        }

        // accept_encoding_type
        m.acceptEncodingTypeRaw = data.optString("accept_encoding_type").toLowerCase(Locale.US);
        m.acceptEncodingType = m.acceptEncodingTypeRaw;

        if (TextUtils.equals("br", m.acceptEncodingType)) {
            LogUtil.e(TAG, "android platform not support [br] at this moment, fallback to [identity]");
            m.acceptEncodingType = "identity";
        }
        // This only warns, and any other value is kept unchanged, so isAetValid can still accept
        // or reject it later.
        if (!(TextUtils.equals("gzip", m.acceptEncodingType) ||
                TextUtils.equals("system", m.acceptEncodingType) ||
                TextUtils.equals("identity", m.acceptEncodingType))) {
            LogUtil.w(TAG, "android platform only support [gzip]([system]) and [identity]");
        }

        // http_header
        m.headers = data.optJSONObject("http_header");

        // skiphead
        m.skipHead = (short) data.optInt("skiphead");

        // urlverify
        m.urlVerify = data.optString("urlverify", data.optString("url_verify"));

        m.stage = data.optString("stage");
        String tmpPcdnStr = data.optString("pcdn");
        // PCDN is enabled by "1", or by "true" in any letter case.
        m.pcdn = (
                TextUtils.equals(tmpPcdnStr, "1") ||
                        Untitles.equalsIgnoreCase(tmpPcdnStr, "true")
        );

        m.decompressType = data.optString("decompress_type", "");

        m.availableSpaceLeft = data.optLong("available_space_left", -1);
        // Marks the model when the type could not be parsed or is not a valid base type.
        m.invalidInitType = DownloadType.None == m.type ||
                !DownloadTypeUtil.isValidBaseType(m.type);


        checkUrl(m);

        return m;
    }

    /**
     * Returns a string because the result serves as the optString default for shownotificationbar.
     */
    static String getDefaultNotificationOn(String client) {
        return Untitles.equalsIgnoreCase(client, "unifix") ? "false" : "true";
    }

    /**
     * Maps the global mode to a thread-count level, and any mode not listed uses Balance.
     */
    private static int getGlobalThreadNum() {
        switch (GlobalOptions.mode) {
            case Low: {
                return CpuCoreUtil.getThreadNum(ThreadMode.Low);
            }
            case High: {
                return CpuCoreUtil.getThreadNum(ThreadMode.Good);
            }
            case Extreme: {
                return CpuCoreUtil.getThreadNum(ThreadMode.Performance);
            }
            default: {
                return CpuCoreUtil.getThreadNum(ThreadMode.Balance);
            }
        }
    }

    static short getDefaultPriority() {
        return 5;
    }

    public static short getMaxPriority() {
        return 9;
    }

    /**
     * An empty configurl is left alone. A configurl that is not HTTPS becomes null, so later code
     * treats it as absent.
     */
    private static void checkUrl(BaseModel m) {
        if (!TextUtils.isEmpty(m.configurl) && !Untitles.isHttpsUrl(m.configurl)) {
            LogUtil.e(TAG, "invalid configurl: " + m.configurl);
            m.configurl = null;
        }
    }

    /**
     * Reuses the cached configuration for the project unless there is none or needrefresh is set.
     * When the type needs no configuration, it returns the current config field, which may still
     * be null.
     */
    public ConfigModel3 fetchConfig() {
        if (DownloadTypeUtil.shouldDoConfig(this)) {
            config = ConfigModel3.getInstance(projectid);
            if (config == null || needrefresh) {
                config = ConfigModel3.createAndFetch(this);
            } else {
                LogUtil.i(TAG, config.useDefault ? "user default config" : "user local config");
            }
        }

        return config;
    }

    /**
     * type 为 other，或 notusecdn/无projectid, 视为other type
     */
    public boolean isOtherType() {
        return DownloadType.Other == type || notusecdn || TextUtils.isEmpty(projectid);
    }

    public boolean isListType() {
        return DownloadType.List == type || DownloadType.Update == type;
    }

    public boolean isPatchType() {
        return DownloadType.Gdl == type || DownloadType.Gph == type ||
                DownloadType.Gsf == type || DownloadType.Patch == type;
    }

    public boolean noAcceptEncodingType() {
        return TextUtils.isEmpty(acceptEncodingType);
    }

    public boolean acceptIdentity() {
        return TextUtils.equals("identity", acceptEncodingType);
    }

    public boolean isAetValid() {
        // Besides the values newInstance keeps silently, this also accepts "compress" and
        // "deflate".
        return noAcceptEncodingType() || acceptIdentity() ||
                TextUtils.equals("gzip", acceptEncodingType) ||
                TextUtils.equals("system", acceptEncodingType) ||
                TextUtils.equals("compress", acceptEncodingType) ||
                TextUtils.equals("deflate", acceptEncodingType);
    }

    public boolean isOversea() {
        return oversea > 0;
    }

    public boolean useGroupCallback() {
        // Group callbacks are on when either the finish count or the finish interval is positive.
        return callbackFinishCount > 0 || callbackFinishInterval > 0;
    }

    public boolean needDecompress() {
        return !TextUtils.isEmpty(decompressType);
    }

    public boolean isDecompressTypeValid() {
        // An empty type counts as valid, and the only other value accepted is "zlib".
        return TextUtils.isEmpty(decompressType) || TextUtils.equals("zlib", decompressType);
    }

    public DownloadType getType() {
        return type;
    }

    public void print() {
        LogUtil.i(TAG, "Params projectid=" + projectid + ", wifionly=" + wifionly + ", logopen=" + logopen
                + ", oversea=" + oversea + ", downloadid=" + downloadid + ", threadnum=" + threadnum
                + ", isrenew=" + isrenew + ", type=" + type + ", configurl=" + configurl + ", chf=" + chf
                + ", networkTimeout=" + networkTimeout + ", connectTimeout=" + connectTimeout + ", readTimeout=" + readTimeout
                + ", dnsTimeout=" + dnsTimeout + ", priority=" + priority + ", rootpath=" + rootpath
                + ", rooturi=" + rooturi + ", callbackInterval=" + callbackInterval + ", retry=" + retry + ", failover=" + failover
                + ", rammode=" + rammode + ", ramlimit=" + ramlimit + ", env=" + env + ", needrefresh=" + needrefresh
                + ", callbackFinishFilter=" + callbackFinishFilter + ", callbackFinishInterval=" + callbackFinishInterval + ", callbackFinishCount=" + callbackFinishCount
                + ", mergemode=" + mergemode + ", mergespace=" + mergespace + ", mergemax=" + mergemax + ", mergefile=" + mergefile
                + ", dltFilelist=" + dltFilelist + ", dltSize=" + dltSize + ", dltCount=" + dltCount + ", dltOffset=" + dltOffset);
    }
}
