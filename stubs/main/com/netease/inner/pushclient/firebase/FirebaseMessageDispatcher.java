package com.netease.inner.pushclient.firebase;

import android.content.Context;

import com.netease.pushclient.PushManager;
import com.netease.pushclient.UploadUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the push SDK's FCM dispatcher
 * (com.netease.inner.pushclient.firebase.FirebaseMessageDispatcher): reports the device's FCM
 * registration id to the push server (the report URL, see UploadUtil).
 */
public class FirebaseMessageDispatcher {
    public static void dispatch(Context context, String regId) {
        try {
            UploadUtil.SendRequest(new JSONObject().put("event_type", "register").put("channel", "fcm")
                    .put("devid", PushManager.getDevId()).put("token", regId));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
