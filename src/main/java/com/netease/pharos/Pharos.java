/*
 * Front end for a native network-probing library: it loads the native code, pushes device,
 * network, account and app facts into it as key/value properties through setProperty, and exposes
 * native calls for latency checks, QoS, harbor and diagnose runs. internalInit starts the native
 * side with nativeInit and then pushes the baseline properties, and init adds the channel, the
 * cache directory and two listeners on top. Network-related properties are re-published by
 * setNetworkProperty on each network-info callback and before each QoS start or harbor run.
 * Diagnose results reach CallbackManager through the default callback that
 * registerDefaultCallbacks installs once.
 */
package com.netease.pharos;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.netease.ntunisdk.modules.api.ModulesCallback;
import com.netease.pharos.network.NetworkStatus;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public class Pharos {
    static {
        // Loads the native library when the class is first used; every native method below depends
        // on it, and a missing library makes class initialization fail with UnsatisfiedLinkError.
        System.loadLibrary("pharos");
    }

    /**
     * Single shared instance, created lazily by getInstance; volatile so the double-checked
     * locking there publishes a fully constructed object to other threads.
     */
    private static volatile Pharos sInstance;

    /**
     * True between startQos and stopQos; the network-info callback in init re-sends the QoS
     * request through reqQos only while it is set.
     */
    private AtomicBoolean hasQos = new AtomicBoolean(false);
    /**
     * Account values kept on the Java side by updateAccountInfo; they reach the native side only
     * when setAccountProperty is called, and both start as empty strings.
     */
    private String roleId = "", aid = "";
    /**
     * Guards registerDefaultCallbacks so the native default callback is installed at most once;
     * read and written only inside synchronized(this).
     */
    private boolean hasRegisterDefaultCallback = false;

    private final CallbackManager callbackManager = CallbackManager.getInstance();

    private Pharos() {

    }

    public static Pharos getInstance() {
        // The unlocked check skips the lock once the instance exists; the second check inside the
        // lock stops two threads that both saw null from creating two instances.
        if (sInstance == null) {
            synchronized (Pharos.class) {
                if (sInstance == null) {
                    sInstance = new Pharos();
                }
            }
        }
        return sInstance;
    }

    public int getVersionCode() {
        return 3200;
    }

    /**
     * Starts NetworkStatus and the native side, then pushes device, locale and network properties;
     * context may be null, in which case setNetworkProperty skips is_vpn and mcc_code.
     */
    public void internalInit(Context context) {
        NetworkStatus.getInstance().init();
        // nativeInit runs before the first setProperty call, so every property below is sent after
        // native initialization.
        nativeInit();
        setNetworkProperty(context);
        setProperty("country_code", Utils.getCountryCode());
        setProperty("timezone", Utils.getTimeZone());
        setProperty("areazone", Utils.getAreaZone());
        setProperty("udid", Utils.getUnisdkDeviceId());
        setProperty("transid", Utils.getTransId());
        setProperty("os_name", "android");
        setProperty("os_ver", String.valueOf(Build.VERSION.SDK_INT));
        setProperty("mobile_type", Build.MODEL);
        setProperty("unisdk_ver", "3.21.0");
    }

    /**
     * Reads the current network name and local addresses and publishes them as properties; called
     * at start-up, on each network-info callback and before QoS starts and harbor runs, so the
     * native side sees the current network.
     */
    private void setNetworkProperty(Context context) {
        String[] ips = Utils.getLocalIpAddress();
        LogUtil.d("ips", "ips:" + Arrays.toString(ips));
        String network = NetworkStatus.getInstance().getNetwork();
        setProperty("network", network);
        setProperty("network_type", NetworkStatus.getInstance().getNetworkType());
        if (context != null)
            setProperty("is_vpn", NetworkStatus.getInstance().getVPNStatus(context));

        // Address slots depend on the network: on wifi ip_local takes ips[0] and ip_local_v6 takes
        // ips[1]; on mobile or any 2G to 5G name ip_local takes ips[3] and ip_local_v6 takes
        // ips[2]. Names compare case-insensitively, so "WIFI" counts as wifi.
        if ("wifi".equalsIgnoreCase(network)) {
            setProperty("ip_local_v6", ips[1]);
            setProperty("ip_local", ips[0]);
        } else if ("mobile".equalsIgnoreCase(network) || "2G".equalsIgnoreCase(network) || "3G".equalsIgnoreCase(network)
                || "4G".equalsIgnoreCase(network) || "5G".equalsIgnoreCase(network)) {
            setProperty("ip_local_v6", ips[2]);
            setProperty("ip_local", ips[3]);
        } else {
            // Any other network name clears both address properties, so values from an earlier
            // network do not remain.
            setProperty("ip_local_v6", "");
            setProperty("ip_local", "");
        }

        if (context != null)
            setProperty("mcc_code", Utils.getMCC(context));
    }

    public native void nativeInit();

    /**
     * Pushes the values last stored by updateAccountInfo; calling it before any update sends empty
     * strings.
     */
    public void setAccountProperty() {
        setProperty("role_id", this.roleId);
        setProperty("aid", this.aid);
    }


    /**
     * The whole set-up runs under the instance lock, so it cannot interleave with the QoS and
     * property methods that lock on this same instance.
     */
    public void init(final Context context, String channel) {
        synchronized (this) {
            internalInit(context);
            setProperty("app_channel", channel);
            try {
                // Prefers the canonical path; if that throws, falls back to the absolute path, and
                // if that also fails, for example with a null context, cache_dir is simply not
                // set.
                setProperty("cache_dir", context.getFilesDir().getCanonicalPath());
            } catch (Exception e) {
                try {
                    setProperty("cache_dir", context.getFilesDir().getAbsolutePath());
                } catch (Throwable ignored) {
                }

            }

            // On each network-info result the cached network state is refreshed, the network
            // properties are re-published, and a running QoS session gets a fresh request.
            Utils.getNetworkInfoJson(new ModulesCallback() {
                @Override
                public void extendFuncCallback(String resultCode, String methodId, String result) {
                    Log.i("Pharos", "result:" + result);
                    NetworkStatus.getInstance().onChanged();
                    setNetworkProperty(context);

                    if (hasQos.get()) {
                        reqQos();
                    }
                }
            });

            // Sets the initial foreground state; the lifecycle callback then keeps it current, "1"
            // while in background and "0" otherwise.
            setProperty("in_background", AppLifecycleListener.getInstance().isBackground() ? "1" : "0");
            AppLifecycleListener.getInstance().addCallback(new Callback() {
                @Override
                public void onFinish(String result) {
                    Log.i("Pharos", "result:" + result);
                    boolean inBackground = AppLifecycleListener.getInstance().isBackground();
                    Log.i("Pharos", "isBackground:" + inBackground);
                    setProperty("in_background", inBackground ? "1" : "0");
                }
            });
        }


    }

    /**
     * Copies each entry into the native property set, skipping entries whose key or value is null
     * or empty; params itself must not be null.
     */
    public void setExtraProperty(Map<String, String> params) {
        synchronized (this) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
                    setProperty(key, value);
                }
            }
        }
    }

    /**
     * Sets the QoS callback and issues the query under one lock, so another thread's locked QoS
     * call cannot swap the callback between the two steps.
     */
    public void queryQos(String params, Callback callback) {
        synchronized (this) {
            setQosCallback(callback);
            queryQos(params);
        }
    }

    /**
     * Only non-empty arguments replace the stored values, so passing null or "" for one keeps its
     * previous value; nothing is sent to the native side here.
     */
    public void updateAccountInfo(String roleId, String aid) {
        if (!TextUtils.isEmpty(roleId)) {
            this.roleId = roleId;
        }
        if (!TextUtils.isEmpty(aid)) {
            this.aid = aid;
        }
    }

    // service for qos
    public void startQos(Context context, String params) {
        // Marks QoS active before starting it, so a network-info callback arriving afterwards
        // re-sends the request; network properties are refreshed first so the native start sees
        // current values.
        synchronized (this) {
            hasQos.set(true);
            setNetworkProperty(context);
            startQos(params);
        }
    }

    /**
     * Installs the callback, then delegates; the nested synchronized block re-enters the same
     * lock.
     */
    public void startQos(Context context, String params, Callback callback) {
        synchronized (this) {
            setQosCallback(callback);
            startQos(context, params);
        }
    }

    public void stopQos(Context context, String params) {
        synchronized (this) {
            stopQos(params);
            hasQos.set(false);
        }
    }

    /**
     * Rejects a null context or empty hosts with only a log line and no callback; a null
     * harborCallback keeps whatever harbor callback was set earlier.
     */
    public void startHarbor(Context context, String hosts, HarborCallback harborCallback) {
        if (context == null || TextUtils.isEmpty(hosts)) {
            Log.e("Pharos", "params error!!!");
            return;
        }

        if (harborCallback != null) {
            setHarborCallback(harborCallback);
        }

        setNetworkProperty(context);
        harbor(hosts);
    }

    /**
     * Single channel for key/value context into the native side; every property in this class goes
     * through it.
     */
    public native void setProperty(String key, String value);

    public native void cancelNetlag();

    public native void netlag(String host);

    public native void setNetlagCallback(NetLagCallback callback);

    public native void cancelNetlags(String request_id);

    public native void netlags(String hosts);

    public native void setNetlagsCallback(Callback callback);

    public native void queryQos(String params);

    public native void startQos(String params);

    public native void stopQos(String params);

    public native void setClientLogCallback(ClientLogCallback callback);

    public native void setLogCallback(Callback logCallback);

    public native void setCallback(Callback netLagCallback);

    public native void setQosCallback(Callback callback);

    public native void setHarborCallback(HarborCallback callback);

    public native void harbor(String params);

    public native void setNetWorkChangedCallback(NetworkChangedCallback callback);

    public native void onNetWorkChanged(String network);


    public native void reqQos();


    public native String getVersion();

    public native void diagnose(String params);

    public native int traceroute(String[] args);

    public native void getSpeedTestConfig(String params);

    /**
     * 执行域名拨测检测
     *
     * @param url      要检测的 URL
     * @param params   检测参数
     * @param callback 检测结果回调
     */
    public void diagnose(String url, JSONObject params, Callback callback) {
        // Returns silently when callback, url or params is missing, so the caller gets no result
        // at all in that case.
        if (callback == null || TextUtils.isEmpty(url) || params == null) return;

        // The callback is registered under the requestId from params, or an empty string when
        // absent, and the default dispatcher is ensured before the native call starts, so a result
        // can be routed back to it.
        CallbackManager.getInstance().registerCallback(callback, CallbackManager.MODE_ONCE, params.optString("requestId"), params);
        registerDefaultCallbacks();
        getInstance().diagnose(params.toString());
    }


    /**
     * 注册回调
     */
    public void registerCallback(Callback callback, int mode, String requestId, JSONObject params) {
        callbackManager.registerCallback(callback, mode, requestId, params);
    }

    public void setDiagnoseClientLogCallback(ClientLogCallback callback) {
        CallbackManager.getInstance().setDiagnoseClientLogCallback(callback);
    }

    /**
     * Idempotent: the first call installs one native callback that forwards every result string to
     * callbackManager.dispatchCallback; later calls do nothing.
     */
    public void registerDefaultCallbacks() {
        synchronized (this) {
            if (!hasRegisterDefaultCallback) {
                hasRegisterDefaultCallback = true;
                this.setCallback(new Callback() {
                    @Override
                    public void onFinish(String result) {
                        LogUtil.d("PharosDefaultCallback", "onFinish:" + result);
                        callbackManager.dispatchCallback(result);
                    }
                });
            }
        }
    }
}
