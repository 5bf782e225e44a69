/*
 * A singleton OkHttp EventListener that times each TCP connect and keeps the results per host for
 * every registered orbit id. connectStart stores a start time under a key built from the call
 * identity and the target address. connectEnd removes that time and passes the elapsed
 * milliseconds to append, while connectFailed simply drops it. register and unregister decide
 * which ids collect data, and get turns one id's table into JSON keyed by channel target. The
 * listener also stores the last IP per host name and passes the peer IP of each acquired
 * connection to the request's ReportInfo tag.
 */
package com.dev.downloader.model;

import android.text.TextUtils;

import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.Untitles;
import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.EventListener;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Route;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class OkEventListener extends EventListener {
    /**
     * Created lazily with double-checked locking; volatile makes the fully built object visible to
     * other threads.
     */
    private static volatile OkEventListener inst;

    /**
     * This keeps the longest connect time per host for each registered orbit id. hostIpMap holds
     * the last address per host name.
     */
    private final HashMap<String, HashMap<String, Long>> itemMap = new HashMap<>();
    /**
     * Concurrent maps, since connect events from different calls can arrive at the same time.
     */
    private final ConcurrentHashMap<String, Long> connectStartTimes = new ConcurrentHashMap<>();
    private final ConcurrentHashMap<String, String> hostIpMap = new ConcurrentHashMap<>();

    private OkEventListener() {
    }

    public static OkEventListener getInstance() {
        if (inst == null) {
            synchronized (OkEventListener.class) {
                if (inst == null) {
                    inst = new OkEventListener();
                }
            }
        }
        return inst;
    }
    /**
     * Registering an existing orbit id keeps its data. Only connects that end after registering
     * are recorded.
     */
    public synchronized void register(String orbitId) {
        if(itemMap.containsKey(orbitId))return;
        itemMap.put(orbitId, new HashMap<String, Long>());
    }

    public synchronized void unregister(String orbitId) {
        itemMap.remove(orbitId);
    }

    /**
     * Every registered orbit id gets the value. Negative durations count as 0, and the larger of the
     * old and new values is kept.
     */
    private synchronized void append(String host, long duration) {
        long connectCostMax = Math.max(duration, 0);
        // Runs under the instance lock, the same one that register, unregister and get hold.
        for (HashMap<String, Long> hm : itemMap.values()) {
            if (hm.containsKey(host)) {
                Long wasConnectCostMax = hm.get(host);
                hm.put(host, wasConnectCostMax == null ? connectCostMax : Math.max(wasConnectCostMax, connectCostMax));
                continue;
            } 
            hm.put(host, connectCostMax);
        }
    }

    /**
     * An unknown orbit id gives an empty object. IP-literal hosts are skipped. Hosts that map to the
     * same target overwrite each other, and the last one wins.
     */
    public synchronized JSONObject get(String orbitId) throws JSONException {
        JSONObject ret = new JSONObject();
        HashMap<String, Long> duration = itemMap.get(orbitId);
        if (duration == null) return ret;
        for (Map.Entry<String, Long> entry : duration.entrySet()) {
            String host = entry.getKey();
            Long value = entry.getValue();
            if (value == null) continue;
            if (Untitles.isIpAddress(host)) continue;
            host = Untitles.getChannelTarget(host);
            if (TextUtils.isEmpty(host)) continue;
            ret.putOpt(host, value);
        }
        return ret;
    }
    /**
     * The last IP stored by connectStart for this host name, or null.
     */
    public String getIpByHost(String host) {
        return hostIpMap.get(host);
    }

    @Override
    public void connectStart(Call call, InetSocketAddress inetSocketAddress, Proxy proxy) {
        LogUtil.i("OkEventListener", "connectStart: " + call + ", " + inetSocketAddress + ", " + proxy);
        String host = null;
        try {
            host = inetSocketAddress.getHostName();
            // The start time is stored before the IP lookup, so it survives when getAddress() is
            // null and the next line throws.
            connectStartTimes.put(startKey(call, inetSocketAddress), System.currentTimeMillis());
            hostIpMap.put(host,inetSocketAddress.getAddress().getHostAddress());
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    @Override
    public void connectionAcquired(Call call, Connection connection) {
        // This also fires when a pooled connection is reused, so the IP is recorded even when this
        // call made no connect.
        if (call == null || connection == null) {
            return;
        }
        try {
            Request request = call.request();
            ReportInfo reportInfo = request.tag(ReportInfo.class);
            // Only requests tagged with a ReportInfo are recorded.
            if (reportInfo == null) {
                return;
            }
            Route route = connection.route();
            if (route == null || route.address() == null) {
                return;
            }
            // The domain is the host the request's route asked for, not the resolved address.
            String outerDomain = route.address().url().host();
            reportInfo.recordConnectedIp(outerDomain, getPeerIp(connection.socket()));
        } catch (Throwable t) {
            LogUtil.e("OkEventListener", "connectionAcquired record failed: " + t);
        }
    }

    @Nullable
    static String getPeerIp(@Nullable Socket socket) {
        if (socket == null) {
            return null;
        }
        InetAddress address = socket.getInetAddress();
        return address == null ? null : address.getHostAddress();
    }

    @Override
    public void connectEnd(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, @Nullable Protocol protocol) {
        LogUtil.i("OkEventListener", "connectEnd: " + call + ", " + inetSocketAddress + ", " + proxy + ", " + protocol);
        String host = inetSocketAddress.getHostName();
        // Removing the entry counts each start only once. Example: a start at 1000 ms and an end
        // at 1250 ms append 250 for the host; with no stored start, nothing is recorded.
        Long start = connectStartTimes.remove(startKey(call, inetSocketAddress));
        if (start != null) {
            append(host, System.currentTimeMillis() - start);
        }
    }

    @Override
    public void connectFailed(Call call, InetSocketAddress inetSocketAddress, Proxy proxy, @Nullable Protocol protocol, IOException ioe) {
        LogUtil.e("OkEventListener", "connectFailed: " + call + ", " + inetSocketAddress + ", " + proxy + ", " + protocol + ", " + ioe);
        // Failed attempts are not timed; dropping the start keeps the map from growing.
        connectStartTimes.remove(startKey(call, inetSocketAddress));
    }

    private static String startKey(Call call, InetSocketAddress inetSocketAddress) {
        // The key combines call identity with the address string, so attempts of one call to
        // different addresses are timed separately.
        return System.identityHashCode(call) + "|" + inetSocketAddress;
    }

}
