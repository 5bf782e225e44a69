/*
 * Builds the network-change report for the game. HotspotInfo's receiver calls onNetworkChanged,
 * which lists the interfaces that are up and not loopback, together with their addresses. It then
 * adds HotspotInfo's JSON and sends the whole message through the SdkExtend given to setSdkExtend.
 * Until setSdkExtend has been called with a non-null value, every change is dropped without a log
 * entry.
 */
package com.netease.ntunisdk.extend;

import com.netease.ntunisdk.SdkExtend;
import com.netease.ntunisdk.base.UniSdkUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * The device's network cards (the interfaces that are up, with their addresses). On a network
 * change the extend channel tells the game: {"methodId":"onNetworkChanged", "cards", "hotspot"}.
 */
public class NetworkCardInfo {
    private static final NetworkCardInfo INST = new NetworkCardInfo();
    /**
     * Read and written under this instance's monitor; null means no report goes out.
     */
    private SdkExtend sdkExtend;

    public static NetworkCardInfo getInstance() {
        return INST;
    }

    public synchronized void setSdkExtend(SdkExtend sdk) {
        sdkExtend = sdk;
    }

    /**
     * Scans the interfaces again on each call, so each report shows the state at that moment. Each
     * card is {"name":..., "ips":[...]}, and an interface with no addresses still appears with an
     * empty ips array.
     */
    public JSONArray toJson() throws Exception {
        JSONArray cards = new JSONArray();
        for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            if (!nif.isUp() || nif.isLoopback()) {
                continue;
            }
            JSONArray ips = new JSONArray();
            for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                ips.put(address.getHostAddress());
            }
            cards.put(new JSONObject().put("name", nif.getName()).put("ips", ips));
        }
        return cards;
    }

    void onNetworkChanged(String action) {
        SdkExtend sdk;
        // Copies the field under the lock and works outside it, so the interface scan and the SDK
        // call never hold the monitor.
        synchronized (this) {
            sdk = sdkExtend;
        }
        if (sdk == null) {
            return;
        }
        try {
            JSONObject json = new JSONObject();
            // Example message:
            // {"methodId":"onNetworkChanged","channel":...,"action":"android.net.conn.CONNECTIVITY_CHANGE","cards":[...],"hotspot":{"state":-1,"enabled":false}}.
            json.put("methodId", "onNetworkChanged");
            json.put("channel", sdk.getChannel());
            json.put("action", action);
            json.put("cards", toJson());
            json.put("hotspot", HotspotInfo.getInstance().toJson());
            sdk.extendFuncCall(json.toString());
        } catch (Exception e) {
            UniSdkUtils.w("NetworkCardInfo", "onNetworkChanged: " + e);
        }
    }
}
