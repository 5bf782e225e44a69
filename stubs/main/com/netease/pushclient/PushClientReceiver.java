package com.netease.pushclient;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.netease.push.utils.NotifyMessage;
import com.netease.push.utils.PushLog;

/**
 * Stand-in for the push SDK's receiver (com.netease.pushclient.PushClientReceiver), which the app
 * extends and declares with the actions of com.netease.inner.pushclient.PushClientReceiver. A new
 * registration id goes to onGetNewDevId; a message (pushed, or a local alarm that came due) is posted
 * as a notification, and a repeating alarm is set again for its next time.
 */
public class PushClientReceiver extends BroadcastReceiver {
    private static final String TAG = "NGPush_PushClientReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (PushManager.sContext == null) {
            PushManager.sContext = context.getApplicationContext();
        }
        String action = intent.getAction();
        if (com.netease.inner.pushclient.PushClientReceiver.ACTION_NEW_ID.equals(action)) {
            String id = intent.getStringExtra("devid");
            if (!TextUtils.isEmpty(id)) {
                onGetNewDevId(context, id);
            }
        } else if (com.netease.inner.pushclient.PushClientReceiver.ACTION_MESSAGE.equals(action)) {
            String json = intent.getStringExtra(NotifyMessage.EXTRA);
            NotifyMessage msg = NotifyMessage.getFrom(intent);
            if (msg == null) {
                PushLog.e(TAG, "message without content: " + json);
                return;
            }
            PushManager.showNotification(context, msg, json);
            NativePushManager.onAlarmFired(context, intent);
        }
    }

    public void onGetNewDevId(Context context, String newDevId) {
    }
}
