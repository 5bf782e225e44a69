package com.netease.ntunisdk.modules.ngwebviewgeneral;

import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig.LayeredConfigBuilder;
import com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig.WebViewLayeredConfigJsonManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.OfflineResourceManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.entity.OfflineResourceConfig;
import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.log.OfflineResourceLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.NetworkMonitor;

import org.json.JSONObject;

/**
 * WebView 初始化入口：配置初始化、通用网络参数以及 fallback 列表地址的保存与读取。
 */
public class NgWebViewInitializer {
    private static final String TAG = "NgWebViewInitializer";
    private static final String PROP_FALLBACK_LIST_URL = "FALLBACK_LIST_URL";

    private static volatile boolean sManualInitialized = false;
    private static volatile String sJfGameId = null;
    private static volatile int sPublishArea = 0;

    /** 从 SDK prop 读取的 fallback 列表地址，为空表示使用默认地址 */
    private static volatile String sFallbackListUrl = "";

    /** 外部注入的恢复后 fallback 列表地址 */
    private static volatile String sRestoredFallbackListUrl = "";

    /** The configs this process was initialized with (handed on to the page's own process). */
    private static volatile String sInitConfig = null;
    private static volatile String sCanaryConfig = null;

    /**
     * 解析并初始化 WebView 配置（字符串 JSON；非法时按空配置处理）
     *
     * @param context              Context
     * @param initConfigJsonString 初始化配置 JSON 字符串，可为 null
     * @param canaryConfigJson     canary 配置 JSON 字符串，可为 null
     */
    public static void tryDoInitialize(Context context, String initConfigJsonString, String canaryConfigJson) {
        JSONObject initJson = null;
        if (initConfigJsonString != null) {
            try {
                initJson = new JSONObject(initConfigJsonString);
            } catch (Exception e) {
                NgWebviewLog.e(TAG, "Failed to parse initConfig", e);
            }
        }
        // A null or unparsable string reaches the JSONObject overload as null and is treated as an
        // empty config.
        tryDoInitialize(context, initJson, canaryConfigJson);
    }

    /**
     * 解析并初始化 WebView 配置（{@link JSONObject} 版本）
     *
     * @param context          Context
     * @param initConfigJson   初始化配置 JSON 对象，可为 null
     * @param canaryConfigJson canary 配置 JSON 字符串，可为 null
     */
    public static void tryDoInitialize(Context context, JSONObject initConfigJson, String canaryConfigJson) {
        NgWebviewLog.d(TAG, "tryDoInitialize start");

        try {
            // The lock serializes concurrent initializations. Because it sits inside the try, any
            // Throwable from the steps below is logged and swallowed, so the caller gets no
            // failure signal.
            synchronized (NgWebViewInitializer.class) {

                long start = System.currentTimeMillis();

                // 初始化网络监听器
                NetworkMonitor.getInstance().init(context);

                WebViewLayeredConfigJsonManager configManager = WebViewLayeredConfigJsonManager.getInstance();

                // 初始化 ConfigManager 的 applicationContext
                configManager.init(context.getApplicationContext());

                // 由初始化配置构建本地配置
                JSONObject localConfig = LayeredConfigBuilder.buildLocalConfig(initConfigJson);
                // If no local config is built, whatever local config the manager already held is
                // left unchanged.
                if (localConfig != null) {
                    configManager.setLocalConfig(localConfig);
                    NgWebviewLog.d(TAG, "Local config set");
                }

                // 处理 canary 配置
                if (canaryConfigJson != null) {
                    configManager.setCanaryConfig(canaryConfigJson);
                    NgWebviewLog.d(TAG, "Canary config set");
                }

                // 初始化离线资源模块
                OfflineResourceLog.setDebug(NgWebviewLog.isDebug);
                // This is read only after the local and canary configs are set. Offline resources
                // are initialized only when this config is enabled.
                OfflineResourceConfig offlineResourceConfig = configManager.getOfflineResourceConfig();
                if (offlineResourceConfig.isEnable()) {
                    OfflineResourceManager.getInstance().init(context.getApplicationContext(), offlineResourceConfig);
                }

                sInitConfig = initConfigJson == null ? null : initConfigJson.toString();
                sCanaryConfig = canaryConfigJson;
                sManualInitialized = true;

                // The measured cost excludes the time spent waiting for the lock, because start is
                // taken inside it.
                long cost = System.currentTimeMillis() - start;
                NgWebviewLog.d(TAG, "tryDoInitialize complete, cost: " + cost + "ms");
            }
        } catch (Throwable e) {
            NgWebviewLog.e(TAG, "tryDoInitialize failed", e);
        }
    }

    /**
     * 判断配置中是否要求在主进程展示 WebView（默认 true）。
     *
     * <ul>
     *   <li>{@code "1"} → true</li>
     *   <li>{@code "0"} → false</li>
     *   <li>配置为 null / 缺失 / 其它值 → true</li>
     * </ul>
     */
    private static boolean parseInMainProcess(JSONObject initConfigJson) {
        if (initConfigJson == null) return true;
        // Only a value that reads as exactly "0" gives false. Numeric 0 is read as "0" and also
        // gives false, while "false" or "" give true.
        return !"0".equals(initConfigJson.optString("inMainProcess", "1"));
    }

    /**
     * 设置通用网络参数：jfGameId 与 publishArea。
     */
    public static void setCommonNetParams(String jfGameId, int publishArea) {
        sJfGameId = jfGameId;
        sPublishArea = publishArea;
        NgWebviewLog.d(TAG, "setCommonNetParams, jfGameId: " + jfGameId + ", publishArea: " + publishArea);
    }

    public static String getJfGameId() {
        return sJfGameId;
    }

    public static int getPublishArea() {
        return sPublishArea;
    }

    /**
     * 从 SDK Prop 读取 fallback 可用列表接口地址；读取失败时仅记录日志
     */
    public static void readFallbackListUrlProp() {
        try {
            // A missing prop stores an empty string. If this call throws, the previous value is
            // left unchanged.
            String url = SdkMgr.getInst().getPropStr(PROP_FALLBACK_LIST_URL, "");
            sFallbackListUrl = url;
            if (TextUtils.isEmpty(url)) {
                NgWebviewLog.d(TAG, "fallback list url prop is empty, subprocess will use default url by publishArea");
            } else {
                NgWebviewLog.d(TAG, "fallback list url from prop: " + url);
            }
        } catch (Throwable e) {
            NgWebviewLog.w(TAG, "read fallback list url prop failed: " + e.getMessage());
        }
    }

    /** 从 Prop 读取的 fallback 列表地址；可能为空串 */
    public static String getFallbackListUrl() {
        return sFallbackListUrl;
    }

    /**
     * 注入恢复得到的可用列表 URL；{@code null} / 空串忽略。
     */
    public static void setRestoredFallbackListUrl(String url) {
        // Null or empty input is ignored so it cannot clear an earlier value. Only reset() returns
        // this to an empty string.
        if (!TextUtils.isEmpty(url)) {
            sRestoredFallbackListUrl = url;
        }
    }

    /**
     * 读取注入的可用列表 URL；未注入时为空串。
     */
    public static String getRestoredFallbackListUrl() {
        return sRestoredFallbackListUrl;
    }

    /** The init config (JSON) of the last initialization, or null. */
    public static String getInitConfig() {
        return sInitConfig;
    }

    /** The canary config (JSON) of the last initialization, or null. */
    public static String getCanaryConfig() {
        return sCanaryConfig;
    }

    /**
     * 当前进程是否已完成手动初始化。
     */
    public static boolean isManualInitialized() {
        return sManualInitialized;
    }

    /** 重置所有静态状态 */
    static void reset() {
        // This restores every static field to its declared initial value.
        sManualInitialized = false;
        sJfGameId = null;
        sPublishArea = 0;
        sFallbackListUrl = "";
        sRestoredFallbackListUrl = "";
        sInitConfig = null;
        sCanaryConfig = null;
    }
}
