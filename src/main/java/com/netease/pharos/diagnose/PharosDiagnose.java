/*
 * Runs domain diagnose probes through the native layer and hands results back on the main thread.
 * Callers either pass a full DiagnoseConfig to startDiagnose or let triggerDiagnose and the
 * host-based startDiagnose derive one from the shared global config with copyWithHost. Each run
 * gets a requestId, its URL is recorded in mDiagnoseTaskMap, a one-shot callback is registered
 * with CallbackManager and the JSON request is sent through Pharos.diagnose; handleResult later
 * matches the response by requestId, removes the entry and adds url and diagnose_host.
 * executeDiagnose does not install the default native callback that forwards results to
 * CallbackManager; init does, through registerDefaultCallbacks.
 */
package com.netease.pharos.diagnose;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.netease.pharos.CallbackManager;
import com.netease.pharos.Pharos;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 拨测入口(用于Pharos链路跟踪/域名检测)
 */
public class PharosDiagnose {

    private static final String TAG = "PharosDiagnose";
    private static final String METHOD_ID = "pharosdiagnose";
    // 全局配置实例
    private static volatile DiagnoseConfig globalConfig;
    /**
     * Serializes lazy creation in getGlobalConfig with the replacements made by updateConfig.
     */
    private static final Object configLock = new Object();
    /**
     * Maps the requestId of each run in flight to its target URL; filled by triggerDiagnose and
     * executeDiagnose, and emptied by handleResult when the response arrives or by executeDiagnose
     * when start-up fails.
     */
    private static final ConcurrentHashMap<String, String> mDiagnoseTaskMap = new ConcurrentHashMap<>();
    // 主线程Handler（用于回调分发，确保回调在主线程执行）
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    private PharosDiagnose() {
    }

    /**
     * 构建诊断请求JSON
     */
    private static JSONObject buildRequest(DiagnoseConfig config) throws Exception {

        JSONObject request = new JSONObject();
        request.put("methodId", METHOD_ID);// 该方法对应的id
        request.put("requestId", config.getRequestId());// 本次请求的id
        request.put("project", config.getProject());// 调用方的项目名称
        request.put("area", config.getArea());// 检测区域
        request.put("logopen", config.isLogOpen() ? "true" : "false");// 默认为false
        request.put("from", "httpdns");// 调用类型
        request.put("intern_use", config.isInternUse() ? "true" : "false");// 内部使用标识
        for (Map.Entry<String, String> entry : config.getExtras().entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                request.put(key, value); // 扩展字段
            }
        }
        String url = config.getUrl();
        String domain = config.getDomain();
        // DNS 解析
        if (config.isDnsTest() && !TextUtils.isEmpty(domain)) {
            JSONObject dns = new JSONObject();
            dns.put("host", domain);
            request.put("dns", dns);
        }
        // MTR 路由跟踪
        if (config.isTraceRoute() && !TextUtils.isEmpty(domain)) {
            JSONObject mtr = new JSONObject();
            JSONArray hostArray = new JSONArray();
            hostArray.put(domain);
            mtr.put("host", hostArray);
            mtr.put("lag_pks", config.getLagPks());
            mtr.put("lag_timeout", config.getLagTimeout());
            request.put("mtr", mtr);
        }
        // HTTP Curl 诊断
        if (config.isHttpTest() && !TextUtils.isEmpty(url)) {
            JSONObject curl = new JSONObject();
            curl.put("url", url);
            request.put("curl_info", curl);
        }
        return request;
    }

    /**
     * 创建错误结果
     */
    private static JSONObject createErrorResult(int code, String message) {
        JSONObject result = new JSONObject();
        try {
            result.put("success", false);
            result.put("code", code);
            result.put("status", 1);
            result.put("message", message);
        } catch (Exception ignore) {
        }
        return result;
    }

    /**
     * 执行诊断
     */
    private static void executeDiagnose(final DiagnoseConfig config,
                                        final Callback<JSONObject> callback) {
        // Uses the caller's requestId when present; otherwise a UUID is generated and stored in
        // the config, so buildRequest, the map entry and the registered callback all share one id.
        String currentRequestId = config.getRequestId();
        if (TextUtils.isEmpty(config.getRequestId())) {// 如果还没有requestId，生成一个
            currentRequestId = UUID.randomUUID().toString();
            config.setRequestId(currentRequestId);
        }

        final String finalRequestId = currentRequestId;
        // 记录诊断开始日志
        logDiagnoseStart(config);
        // Stores the URL, which handleResult reports as url and, reduced to its host, as
        // diagnose_host.
        mDiagnoseTaskMap.put(currentRequestId, config.getUrl());
        try {
            JSONObject request = buildRequest(config);
            // The one-shot callback is registered, together with the request object, before
            // Pharos.diagnose starts, so it is in place before a response can be dispatched.
            CallbackManager.getInstance().registerCallback(new com.netease.pharos.Callback() {
                @Override
                public void onFinish(String result) {
                    handleResult(finalRequestId, result, callback);
                }
            }, CallbackManager.MODE_ONCE, finalRequestId, request);
            Pharos.getInstance().diagnose(request.toString());
        } catch (Exception e) {
            // On any failure the map entry is removed, so a later response with this id is treated
            // as invalid, and the caller gets code -13.
            mDiagnoseTaskMap.remove(finalRequestId);
            notifyCallback(callback, createErrorResult(-13, "Start diagnose failed: " + e.getMessage()));
        }
    }

    /**
     * Never returns null: creates a default config, disabled and with no probes, on first use or
     * after updateConfig(null).
     */
    public static DiagnoseConfig getGlobalConfig() {
        synchronized (configLock) {
            if (globalConfig == null) {
                globalConfig = new DiagnoseConfig();
            }
            return globalConfig;
        }
    }

    /**
     * Returns the URL stored for a run still in flight, or null for an unknown id or once
     * handleResult has removed the entry.
     */
    public static String getHostByRequestId(String requestId) {
        return mDiagnoseTaskMap.get(requestId);
    }

    /**
     * 处理诊断结果
     */
    private static void handleResult(String requestId, String result, Callback<JSONObject> callback) {
        // The map entry is looked up with the requestId from the response itself. A response
        // carrying another methodId reaches no callback at all, and an id with no entry, for
        // example one already answered, gives -15.
        if (TextUtils.isEmpty(result)) {
            notifyCallback(callback, createErrorResult(-14, "Empty response"));
            return;
        }
        try {
            JSONObject response = new JSONObject(result);
            String methodId = response.optString("methodId");
            if (METHOD_ID.equals(methodId)) {
                String responseRequestId = response.optString("requestId");
                // 从 Map 中移除并验证 requestId
                String url = mDiagnoseTaskMap.remove(responseRequestId);
                if (TextUtils.isEmpty(url)) {
                    notifyCallback(callback, createErrorResult(-15, "Invalid requestId"));
                    return;
                }
                response.put("diagnose_host", DiagnoseConfig.parseDomain(url));
                response.put("url", url);
                notifyCallback(callback, response);
            }
        } catch (Exception e) {
            notifyCallback(callback, createErrorResult(-16, "Parse response failed"));
        }
    }

    /**
     * 初始化拨测模块
     *
     * @param context Android Context
     */
    public static void init(Context context) {
        // Initializes the native side and the device properties without the app channel and
        // listeners that Pharos.init adds, then installs the default callback that forwards native
        // results to CallbackManager.
        Pharos.getInstance().internalInit(context);
        Pharos.getInstance().registerDefaultCallbacks();
    }

    /**
     * 检查诊断功能是否启用
     */
    public static boolean isEnabled() {
        // getGlobalConfig creates a disabled default when none exists, so this returns false until
        // a config enables it.
        DiagnoseConfig config = getGlobalConfig();
        return config != null && config.isEnable();
    }

    /**
     * 记录诊断开始日志
     */
    private static void logDiagnoseStart(DiagnoseConfig config) {
        // Reports the start as a client log event through CallbackManager; any exception while
        // building or sending it is swallowed so the run continues.
        try {
            JSONObject log = new JSONObject();
            log.put("step", "pharos_diagnose_start");
            log.put("url", config.getUrl());
            log.put("requestId", config.getRequestId());
            log.put("diagnose_host", config.getDomain());
            log.put("start_time", System.currentTimeMillis());
            CallbackManager.getInstance().onDiagnoseClientLog("pharos_diagnose_start", log.toString());
        } catch (Exception ignore) {
        }
    }

    /**
     * 通知回调
     */
    private static void notifyCallback(final Callback<JSONObject> callback, final JSONObject result) {
        // A null callback gets nothing, not even the client log entry. Otherwise the result is
        // posted through mainHandler, so callbacks run on the main thread even when this is called
        // from the executor's thread.
        if (callback != null) {
            try {
                // The client log receives a round-tripped copy whose step is forced to
                // pharos_diagnose, so the object handed to the callback keeps its own fields.
                JSONObject copy = new JSONObject(result.toString());
                if (copy.has("step")) {
                    copy.remove("step");
                }
                copy.put("step", "pharos_diagnose");
                CallbackManager.getInstance().onDiagnoseClientLog("pharos_diagnose_start", copy.toString());
            } catch (Exception ignore) {
            }
            // 在主线程执行回调
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish(result);
                }
            });
        }
    }

    /**
     * 运行拨测任务
     *
     * @param config        诊断配置
     * @param callback      诊断结果回调
     * @param executorProxy 执行诊断任务的执行器
     */
    public static void startDiagnose(final DiagnoseConfig config, final Callback<JSONObject> callback, ExecutorProxy executorProxy) {
        // These checks run on the caller's thread: -11 for a null config or empty url, -12 when no
        // probe is enabled; enable and the whitelist are not consulted here. executorProxy must
        // not be null.
        if (config == null || TextUtils.isEmpty(config.getUrl())) {
            notifyCallback(callback, createErrorResult(-11, "Host is empty"));
            return;
        }
        if (!config.hasAnyTest()) {
            notifyCallback(callback, createErrorResult(-12, "No test enabled"));
            return;
        }
        // 提交给执行器执行
        executorProxy.run(new Runnable() {
            @Override
            public void run() {
                // Request building and the native call run on whatever thread executorProxy.run
                // uses.
                executeDiagnose(config, callback);
            }
        });
    }

    /**
     * 域名检测
     *
     * @param host 需要诊断/检测的域名
     */
    public static void startDiagnose(String host, String requestId, Callback<JSONObject> callback, ExecutorProxy executorProxy) {
        // Unlike triggerDiagnose, this path skips the enable and whitelist checks and only copies
        // the global config for the host, so the global probe flags still decide whether -12 is
        // returned.
        DiagnoseConfig config = getGlobalConfig();
        if (config == null) {
            config = new DiagnoseConfig()
                    .enable(true)
                    .dnsTest(true)
                    .traceRoute(false)
                    .httpTest(false);
        }
        // The copy gets the caller's requestId; a null or empty one is replaced by a UUID in
        // executeDiagnose.
        DiagnoseConfig requestConfig = config.copyWithHost(host);
        requestConfig.setRequestId(requestId);
        startDiagnose(requestConfig, callback, executorProxy);
    }

    /**
     * 触发诊断（快捷方法）
     *
     * @param url      URL 或域名
     * @param callback 回调，被过滤时收到错误结果
     */
    public static void triggerDiagnose(String url, String requestId, Callback<JSONObject> callback, ExecutorProxy executorProxy) {
        // Filters in order: a disabled config gives -2, and a url outside the whitelist, or any
        // url when the whitelist is empty, gives -3; only then is a run started.
        DiagnoseConfig config = getGlobalConfig();
        if (config == null) {
            notifyCallback(callback, createErrorResult(-1, "Config not initialized"));
            return;
        }
        if (!config.isEnable()) {
            notifyCallback(callback, createErrorResult(-2, "Diagnose disabled"));
            return;
        }
        if (!config.isHostInWhitelist(url)) {
            notifyCallback(callback, createErrorResult(-3, "Host not in whitelist"));
            return;
        }
        if (!TextUtils.isEmpty(requestId)) {
            // A known requestId is recorded before the run is queued, so getHostByRequestId can
            // answer at once; executeDiagnose writes the same entry again.
            mDiagnoseTaskMap.put(requestId, url);
        }
        DiagnoseConfig requestConfig = config.copyWithHost(url);
        requestConfig.setRequestId(requestId);
        startDiagnose(requestConfig, callback, executorProxy);
    }

    /**
     * 更新全局配置
     */
    public static void updateConfig(DiagnoseConfig config) {
        // Replaces the shared config; copies already made by copyWithHost keep their old settings,
        // and null makes the next getGlobalConfig create a default.
        synchronized (configLock) {
            globalConfig = config;
        }
    }

    /**
     * 更新配置（从 JSON 字符串）
     */
    public static void updateConfig(String configJson) {
        synchronized (configLock) {
            // fromJson never returns null, so empty or invalid JSON installs a disabled config
            // with no probes.
            globalConfig = DiagnoseConfig.fromJson(configJson);
        }
    }

    /**
     * 更新配置（从 JSONObject）
     */
    public static void updateConfig(JSONObject configJson) {
        synchronized (configLock) {
            // Same as the string form; a null object also installs the defaults.
            globalConfig = DiagnoseConfig.fromJson(configJson);
        }
    }

}
