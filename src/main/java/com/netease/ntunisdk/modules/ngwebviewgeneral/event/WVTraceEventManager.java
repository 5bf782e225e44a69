package com.netease.ntunisdk.modules.ngwebviewgeneral.event;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import com.netease.ntunisdk.modules.ngwebviewgeneral.performance.log.PerformanceLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.NetworkMonitor;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WebView 性能监控埋点事件管理器。
 * <p>
 * 负责构建通用的埋点事件，并通过抽象方法将数据发送到具体的上报渠道。
 */
public abstract class WVTraceEventManager {

    private static final String TAG = "WVTraceEventManager";

    /**
     * 唯一的页面事务 ID，用于关联同一页面生命周期内的所有事件。
     */
    private String mUniPageTransId = null;

    private int mIsMultiProcess = 0;

    /**
     * 标识当前是否处于多进程模式。
     * @param isMultiProcess 1 表示多进程，0 表示主进程
     */
    public void setIsMultiProcess(int isMultiProcess) {
        // Any value other than 1 is stored as 0, so the reported isMultiProcess is always 0 or 1.
        this.mIsMultiProcess = (isMultiProcess == 1) ? 1 : 0;
    }

    /**
     * 获取是否处于多进程模式。
     * @return 1 表示多进程，0 表示主进程
     */
    public int getIsMultiProcess() {
        return mIsMultiProcess;
    }

    /**
     * 重置页面事务 ID，生成一个新的 pageTransId，
     * 这样可以将不同页面生命周期中发生的请求区分开来。
     */
    public void resetUniPageTransId() {
        this.mUniPageTransId = generateUniPageTransId();
    }

    private String mCurrentUrl;

    /**
     * 缓存当前正在加载的 URL，用于在埋点事件中填充 url 字段。
     *
     * @param url 当前页面的 URL
     */
    public void setCurrentUrl(String url) {
        this.mCurrentUrl = url;
    }

    /**
     * 获取当前的页面事务 ID。
     * @return 当前的 pageTransId
     */
    public String getUniPageTransId() {
        return mUniPageTransId;
    }

    /**
     * 创建新的 WebView 埋点事件。
     * 会自动填充公共参数，如页面事务 ID、URL、网络状态、多进程标识和设备信息。
     *
     * @return 一个新的 {@link WVTraceEvent} 实例。
     */
    public WVTraceEvent createEvent() {
        WVTraceEvent event = new WVTraceEvent();
        fillCommonParams(event);
        return event;
    }

    /**
     * 创建新的 WebView 埋点事件，并填充公共参数。
     *
     * @param step 步骤 ID, 表示 WebView 生命周期中的特定阶段
     * @return 一个新的 {@link WVTraceEvent} 实例。
     */
    public WVTraceEvent createEvent(String step) {
        WVTraceEvent traceEvent = createEvent();
        return traceEvent.setStep(step);
    }

    /**
     * 上报埋点事件的具体实现。
     * <p>
     * 子类需要重写此方法以将 JSON 字符串数据发送到具体的后端。
     *
     * @param eventJson 埋点事件的 JSON 字符串表示。
     */
    protected abstract void report(String eventJson);

    /**
     * 报告埋点事件。
     * <p>
     * 将事件对象序列化为 JSON 并调用抽象的 {@link #report(String)} 方法。
     *
     * @param traceEvent 要上报的埋点事件。
     */
    public void report(WVTraceEvent traceEvent) {
        if (traceEvent == null) {
            PerformanceLog.w(TAG, "埋点事件为空，跳过上报");
            return;
        }

        String eventJson = traceEvent.toJson();
        // The JSON is built even when debug is off. The check only skips the log string.
        if (PerformanceLog.isDebug()) {
            PerformanceLog.d(TAG, "上报埋点: " + eventJson);
        }
        report(eventJson);
    }

    /**
     * 填充 WebView 埋点事件的公共参数。
     *
     * @param event 要填充参数的事件对象。
     */
    private void fillCommonParams(WVTraceEvent event) {
        // The id and URL are copied when the event is created. Events made before
        // resetUniPageTransId or setCurrentUrl keep the old values. Before the first reset, the id
        // is null.
        event.setUniPageTransId(mUniPageTransId);
        event.setUrl(this.mCurrentUrl);

        // 网络状态
        NetworkMonitor.NetworkState networkState = NetworkMonitor.getInstance().getNetworkState();
        if (PerformanceLog.isDebug()) {
            PerformanceLog.d(TAG, "网络状态: " + networkState);
        }
        event.put("networkType", networkState.getNetworkTypeValue())
             .put("networkStatus", networkState.getCurrentStatusValue())
             .put("isMultiProcess", mIsMultiProcess);

        // 设备信息：静态缓存，只获取一次
        event.put("deviceInfo", getDeviceInfo());
    }

    /**
     * 设备信息缓存（静态，只获取一次）
     */
    @SuppressWarnings("java:S2444")
    private static volatile JSONObject sDeviceInfo;

    /**
     * 获取设备信息（懒加载 + 缓存）
     */
    private static JSONObject getDeviceInfo() {
        // Two threads can both see null and each build an object. The last write wins and the
        // results are equivalent, so the race only costs duplicate work. If a put throws, the
        // partly filled object is still cached and never rebuilt.
        if (sDeviceInfo == null) {
            JSONObject deviceInfo = new JSONObject();
            try {
                deviceInfo.put("systemVersion", "Android " + Build.VERSION.RELEASE);
                deviceInfo.put("sdkInt", Build.VERSION.SDK_INT);
                deviceInfo.put("manufacturer", Build.MANUFACTURER);
                deviceInfo.put("model", Build.MODEL);
                deviceInfo.put("brand", Build.BRAND);
                deviceInfo.put("webViewVersion", getWebViewVersion());
            } catch (JSONException e) {
                PerformanceLog.e(TAG, "getDeviceInfo error", e);
            }
            sDeviceInfo = deviceInfo;
        }
        return sDeviceInfo;
    }

    /**
     * 获取 WebView 版本名称
     */
    private static String getWebViewVersion() {
        // getCurrentWebViewPackage exists only from API 26. Older devices, a null package or name,
        // or any thrown error all yield "unknown".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                PackageInfo pkg = WebView.getCurrentWebViewPackage();
                if (pkg != null && pkg.versionName != null) {
                    return pkg.versionName;
                }
            } catch (Throwable ignored) {
                // 忽略异常，返回 unknown
            }
        }
        return "unknown";
    }

    /**
     * 生成一个唯一的页面事务 ID。
     * 当前实现为 "pg_" + UUID + 时间戳。
     *
     * @return 唯一的页面事务 ID。
     */
    private String generateUniPageTransId() {
        // The dashless UUID gives 32 hex characters, so the result is "pg_" + 32 hex + "_" + epoch
        // milliseconds.
        return "pg_" + UUID.randomUUID().toString().replace("-", "") + "_" + System.currentTimeMillis();
    }
}
