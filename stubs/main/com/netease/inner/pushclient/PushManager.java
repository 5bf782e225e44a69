package com.netease.inner.pushclient;

import android.content.Context;

/**
 * Stand-in for the push SDK's internal manager (com.netease.inner.pushclient.PushManager): keeps the
 * registration id (the push token) a channel hands over, in the SDK's preferences.
 */
public class PushManager {
    public static final String PREFS = "ngpush";
    private static final PushManager INSTANCE = new PushManager();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public void setRegistrationID(Context context, String channel, String id) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("channel", channel).putString("regid_" + channel, id).apply();
    }
}
