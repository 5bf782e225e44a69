/*
 * Registers the device with Firebase on request: registerPush reads the current instance token,
 * stores it under the "fcm" channel through PushManager, and hands it to
 * FirebaseMessageDispatcher.dispatch. It then broadcasts the token to this app's own package as a
 * new-id intent with a "devid" extra, the same broadcast the messaging service sends when the
 * token is refreshed.
 */
package com.netease.inner.pushclient.firebase;

import android.content.Context;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.netease.inner.pushclient.PushClientReceiver;
import com.netease.inner.pushclient.PushManager;
import com.netease.push.utils.PushLog;

public class PushClient {
    private static final String TAG = "NGPush_Firebase_" + PushClient.class.getSimpleName();

    public PushClient() {
        PushLog.i(TAG, "PushClient constructed");
    }

    static public void registerPush(Context ctx) {
        PushLog.i(TAG, String.format("registerPush"));
        String newRegId = FirebaseInstanceId.getInstance().getToken();
        PushLog.d(TAG, "FirebaseInstanceId.getInstance().getToken()=" + newRegId);
        PushManager.getInstance().setRegistrationID(ctx, "fcm", newRegId);
        FirebaseMessageDispatcher.dispatch(ctx, newRegId);
        broadcastRegid(ctx, newRegId);
    }

    static private void broadcastRegid(Context context, String regid) {
        Intent intent = PushClientReceiver.createNewIDIntent();
        intent.putExtra("devid", regid);
        intent.setPackage(context.getPackageName());
        PushLog.d(TAG, "broadcast regid:" + regid);
        context.sendBroadcast(intent);
    }

}
