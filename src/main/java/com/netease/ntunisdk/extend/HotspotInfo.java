/*
 * Keeps the last hotspot state seen in a broadcast and passes every hotspot or connectivity
 * broadcast on to NetworkCardInfo.onNetworkChanged, which reads the state back through toJson
 * while it builds its report. Until registerReceiver has run and a hotspot broadcast has arrived,
 * toJson reports state -1 and enabled false. The singleton's monitor guards both the receiver
 * field and apState.
 */
package com.netease.ntunisdk.extend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Listens to the network: the Wi-Fi hotspot's state and connectivity changes. Each change is
 * handed to NetworkCardInfo, which tells the game.
 */
public class HotspotInfo {
    static final String ACTION_AP_STATE = "android.net.wifi.WIFI_AP_STATE_CHANGED";
    private static final int AP_STATE_ENABLED = 13;
    private static final HotspotInfo INST = new HotspotInfo();

    private BroadcastReceiver receiver;
    /**
     * Stays -1 until the first hotspot broadcast arrives; a broadcast without a wifi_state extra
     * also sets it to -1.
     */
    private int apState = -1;

    public static HotspotInfo getInstance() {
        return INST;
    }

    public synchronized void registerReceiver(Context ctx) {
        // A second call keeps the first receiver, so one broadcast is never delivered twice.
        if (receiver != null) {
            return;
        }
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (ACTION_AP_STATE.equals(intent.getAction())) {
                    // onReceive runs on the main thread, so the write takes the same lock as
                    // toJson and the value is seen by any reader.
                    synchronized (HotspotInfo.this) {
                        apState = intent.getIntExtra("wifi_state", -1);
                    }
                }
                // Connectivity broadcasts also reach this line; they leave apState unchanged but
                // still trigger a report.
                NetworkCardInfo.getInstance().onNetworkChanged(intent.getAction());
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_AP_STATE);
        filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // Registered on the application context, so it does not depend on the lifetime of the ctx
        // passed in.
        ctx.getApplicationContext().registerReceiver(receiver, filter);
    }

    public synchronized JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("state", apState);
        // Example: a wifi_state of 13 gives {"state":13,"enabled":true}; any other value,
        // including the initial -1, gives enabled false.
        json.put("enabled", apState == AP_STATE_ENABLED);
        return json;
    }
}
