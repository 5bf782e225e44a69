/*
 * Receives Firebase Cloud Messaging callbacks and turns them into broadcasts for the app's own
 * push receiver. A refreshed token is stored under the "fcm" channel through PushManager and then
 * broadcast as a new-id intent. An incoming data message first triggers a "receive" upload when
 * the package's version code is at least 31. Then, unless it carries the "af-uinstall-tracking"
 * key, it is folded into a NotifyMessageImpl, serialized to JSON and broadcast as a message intent
 * restricted to this package.
 */
package com.netease.inner.pushclient.firebase;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.netease.inner.pushclient.PushClientReceiver;
import com.netease.inner.pushclient.PushManager;
import com.netease.push.utils.Crypto;
import com.netease.push.utils.NotifyMessageImpl;
import com.netease.push.utils.PushLog;
import com.netease.push.utils.PushSetting;
import com.netease.pushclient.PushManagerImpl;
import com.netease.pushclient.UploadUtil;

import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "NGPush_firebase_" + MyFirebaseMessagingService.class.getSimpleName();

    /**
     * 当生成新令牌的时候会调用这个方法。
     */
    @Override
    public void onNewToken(String token) {
        Log.d(TAG, "Refreshed token: " + token);
        // The instance id and token read here are only logged; the token passed in is the one that
        // gets stored and broadcast.
        String fcmID = FirebaseInstanceId.getInstance().getId();
        String fcmToken = FirebaseInstanceId.getInstance().getToken();
        Log.d(TAG, "Refreshed token: " + fcmToken + ", id:" + fcmID);
        sendRegistrationToServer(token);
    }

    /**
     * 当服务器来了远程消息时调用这个方法。
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Map<String, String> dataMap = remoteMessage.getData();
        // 获取 data map中reqid
        String reqid = dataMap.get("reqid");
        // The receive report is sent for every message once the version code is 31 or more, before
        // the data map is checked. If "data" is missing, is not JSON or has no "system_content"
        // object, the exception is swallowed and the request still goes out with only event_type,
        // receive_channel and account.
        if (PushSetting.getVerCode(this,getPackageName()) >= 31) {
            JSONObject param = new JSONObject();
                try {
                    param.put("event_type", "receive");
                    param.put("receive_channel", "fcm");
                    param.put("account", PushManagerImpl.subscriber);
                    String message = dataMap.get("data");
                    JSONObject msg_json = new JSONObject(message);
                    JSONObject system_content_msg = msg_json.optJSONObject("system_content");
                    param.put("plan_id", system_content_msg.opt("plan_id"));
                    param.put("push_id", system_content_msg.opt("push_id"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            UploadUtil.SendRequest(param);
        }

        if (dataMap != null && dataMap.size() > 0) {
            Log.d(TAG, "Message data payload: " + dataMap);
            // Messages with this key end processing here: nothing is broadcast and the
            // notification body is not logged.
            if (dataMap.containsKey("af-uinstall-tracking")) {
                return;
            }
            handleMessage(this, dataMap, remoteMessage);
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }
    }

    /**
     * Builds the payload from the fixed data keys "title", "msg", "ext", "notify_id" and "reqid",
     * plus a JSON string (msgTitleJson) that gathers notification fields and every data entry,
     * then broadcasts it. The source passed to NotifyMessageImpl is always "fcm" and its sixth
     * argument is empty.
     */
    private void handleMessage(Context context, Map<String, String> message, RemoteMessage remoteMessage) {
        PushLog.i(TAG, "handleMessage");

        PushLog.d(TAG, "message=" + message);
        JSONObject msgTitleJson = new JSONObject();
        RemoteMessage.Notification notification = remoteMessage.getNotification();
        String title = message.get("title");
        String content = message.get("msg");
        String msgJson = message.get("ext");
        // notifyid stays 0 when "notify_id" is missing or empty. A value of "42" gives 42, while a
        // non-numeric value such as "abc" makes parseInt throw, and the id is then derived from
        // the string by Crypto.getUniqueInteger instead.
        int notifyid = 0;
        String strNotifyId = message.get("notify_id");
        String sReqId = message.get("reqid");
        if (!TextUtils.isEmpty(strNotifyId)) {
            try {
                notifyid = Integer.parseInt(strNotifyId);
                // Notification fields are copied only after notify_id has parsed as an integer;
                // with a missing, empty or non-numeric notify_id they are left out of
                // msgTitleJson.
                if (notification != null) {
                    try {
                        msgTitleJson.put("click_action", notification.getClickAction());
                        msgTitleJson.put("color", notification.getColor());
                        msgTitleJson.put("tag", notification.getTag());
                        msgTitleJson.put("icon", notification.getIcon());
                        msgTitleJson.put("link", notification.getLink());
                        msgTitleJson.put("sound", notification.getSound());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                PushLog.e(TAG, "parseInt exception:" + e.toString());
                notifyid = Crypto.getUniqueInteger(strNotifyId);
            }
        }


        PushLog.d(TAG, "title=" + title);
        PushLog.d(TAG, "msg=" + content);
        PushLog.d(TAG, "ext=" + msgJson);
        PushLog.d(TAG, "notifyid=" + notifyid);
        PushLog.d(TAG, "reqid=" + sReqId);
        Set<String> keySet = remoteMessage.getData().keySet();
        JSONObject ngPushJsonResult = null;
        // Every data entry is written into msgTitleJson after the notification fields, so a data
        // key such as "tag" replaces the notification value of the same name.
        for (String key : keySet) {
            PushLog.d(TAG, "FirebasePushMessage key=" + key + "FirebasePushMessage value=" + remoteMessage.getData().get(key));
            try {
                msgTitleJson.put(key, remoteMessage.getData().get(key));
                // A malformed "ngpush" string throws JSONException, which is caught here, leaving
                // ngPushJsonResult null so the shorter constructor without ngpush data is used.
                if ("ngpush".equals(key)) {
                    ngPushJsonResult = new JSONObject(remoteMessage.getData().get(key));
                    PushLog.d(TAG, "ngpushJson=" + ngPushJsonResult);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        NotifyMessageImpl nmsg;
        if (ngPushJsonResult != null) {
            nmsg = new NotifyMessageImpl(
                    title,
                    content, msgJson,
                    notifyid, sReqId, "",
                    "fcm", msgTitleJson.toString(),
                    ngPushJsonResult);
        } else {
            nmsg = new NotifyMessageImpl(
                    title,
                    content, msgJson,
                    notifyid, sReqId, "",
                    "fcm", msgTitleJson.toString());
        }

        String buffer = null;
        // If serialization fails the method returns, so the message is dropped without a
        // broadcast.
        try {
            buffer = nmsg.writeToJsonString();
        } catch (Exception e) {
            PushLog.e(TAG, "writeToJsonString exception:" + e);
            e.printStackTrace();
            return;
        }

        // The broadcast is limited to this app's package; "lasttime" holds the send time in whole
        // seconds since the epoch.
        Intent intent = PushClientReceiver.createMessageIntent();
        intent.putExtra("message", buffer);
        intent.putExtra("lasttime", System.currentTimeMillis() / 1000);
        intent.setPackage(context.getPackageName());
        PushLog.d(TAG, "handleMessage, sendBroadcast");
        context.sendBroadcast(intent);
    }

    @Override
    public void onDeletedMessages() {

    }


    /**
     * 刷新令牌之后，该方法会被调用，保存令牌并广播给接收者。
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token) {
        PushLog.d(TAG, "mRegId=" + token);
        PushManager.getInstance().setRegistrationID(this, "fcm", token);
        broadcastRegid(this, token);
    }

    /**
     * Sends the token under the "devid" extra, using the same new-id intent and package
     * restriction that PushClient uses.
     */
    private void broadcastRegid(Context context, String regid) {
        Intent intent = PushClientReceiver.createNewIDIntent();
        intent.putExtra("devid", regid);

        intent.setPackage(context.getPackageName());
        PushLog.d(TAG, "broadcast regid:" + regid);
        context.sendBroadcast(intent);
    }

}
