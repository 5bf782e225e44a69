/*
 * Every answer is built and delivered on the calling thread: diagnose builds one JSON result from
 * whichever dns, mtr and curl_info sections the request holds and hands it to the setCallback
 * callback, while both QoS calls report failure to the separate QoS callback.
 */
package com.h73.jhqyna.stubs;

import com.netease.pharos.Callback;
import com.netease.pharos.Pharos;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native library libpharos behind Pharos (its System.loadLibrary is skipped): it keeps the
 * properties it is given and answers a diagnose request from its input: "dns" resolves the host through the JDK,
 * "curl_info" fetches the URL, "mtr" (a traceroute, which it cannot do) answers code -1; QoS answers code -1.
 * Natives not written here do nothing.
 */
@Implements(Pharos.class)
public class ShadowPharos {
    private final Map<String, String> properties = new ConcurrentHashMap<>();
    private Callback callback;
    private Callback qosCallback;

    public String getProperty(String key) {
        return properties.get(key);
    }

    @Implementation
    protected void setProperty(String key, String value) {
        // A null value is stored as an empty string because this map refuses nulls; getProperty,
        // which the library class does not have, lets tests read back what was set.
        properties.put(key, value == null ? "" : value);
    }

    @Implementation
    protected void setCallback(Callback callback) {
        this.callback = callback;
    }

    @Implementation
    protected void setQosCallback(Callback callback) {
        qosCallback = callback;
    }

    @Implementation
    protected void queryQos(String params) {
        answerQos("queryQos", params);
    }

    @Implementation
    protected void startQos(String params) {
        answerQos("startQos", params);
    }

    private void answerQos(String call, String params) {
        if (qosCallback != null) {
            qosCallback.onFinish(put(new JSONObject(), "call", call, "params", params, "code", -1,
                    "message", "no QoS service here").toString());
        }
    }

    /** A traceroute needs raw sockets: -1. */
    @Implementation
    protected int traceroute(String[] args) {
        return -1;
    }

    @Implementation
    protected void diagnose(String params) {
        JSONObject request;
        try {
            request = new JSONObject(params);
        } catch (Exception e) {
            // A request that is not valid JSON is dropped, and no callback is made.
            return;
        }
        JSONObject result = put(new JSONObject(), "methodId", request.optString("methodId"),
                "requestId", request.optString("requestId"));
        JSONObject dns = request.optJSONObject("dns");
        if (dns != null) {
            put(result, "dns", resolve(dns.optString("host")));
        }
        JSONObject mtr = request.optJSONObject("mtr");
        if (mtr != null) {
            put(result, "mtr", put(new JSONObject(), "host", mtr.optJSONArray("host"), "code", -1,
                    "message", "traceroute not available"));
        }
        JSONObject curl = request.optJSONObject("curl_info");
        if (curl != null) {
            put(result, "curl_info", fetch(curl.optString("url")));
        }
        if (callback != null) {
            callback.onFinish(result.toString());
        }
    }

    private static JSONObject resolve(String host) {
        long start = System.currentTimeMillis();
        try {
            JSONArray ips = new JSONArray();
            for (InetAddress address : InetAddress.getAllByName(host)) {
                ips.put(address.getHostAddress());
            }
            return put(new JSONObject(), "host", host, "code", 0, "ips", ips,
                    "time_ms", System.currentTimeMillis() - start);
        } catch (Exception e) {
            return put(new JSONObject(), "host", host, "code", -1, "message", e.toString());
        }
    }

    private static JSONObject fetch(String url) {
        long start = System.currentTimeMillis();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            int status = connection.getResponseCode();
            long size = 0;
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                try (InputStream body = in) {
                    for (byte[] buf = new byte[8192]; ; ) {
                        int n = body.read(buf);
                        if (n < 0) break;
                        size += n;
                    }
                }
            }
            connection.disconnect();
            return put(new JSONObject(), "url", url, "code", 0, "http_code", status, "size", size,
                    "time_ms", System.currentTimeMillis() - start);
        } catch (Exception e) {
            return put(new JSONObject(), "url", url, "code", -1, "message", e.toString());
        }
    }

    private static JSONObject put(JSONObject json, Object... keysAndValues) {
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (Exception ignored) {
        }
        return json;
    }
}
