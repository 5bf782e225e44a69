package com.netease.pushclient;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.firebase.FirebaseApp;
import com.netease.inner.pushclient.firebase.PushClient;
import com.netease.push.utils.Crypto;
import com.netease.push.utils.NotifyMessage;
import com.netease.push.utils.PushLog;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the push SDK's front (com.netease.pushclient.PushManager). It keeps the device id (made
 * once, in the SDK's preferences), the push token its channel (FCM) hands over, the bound account and
 * the notification switches; creates channels and posts notifications through the host's
 * NotificationManager; sends its reports through UploadUtil.
 */
public class PushManager {
    private static final String TAG = "NGPush_PushManager";
    private static final String DEFAULT_CHANNEL = "ngpush";

    public interface PushManagerCallback {
        void onInitSuccess();

        void onInitFailed(String err);
    }

    static Context sContext;
    private static boolean sSound = true;
    private static boolean sVibrate = true;
    private static boolean sRepeatProtect;
    private static int sRepeatProtectSeconds;
    private static String sChannelId;
    private static final Map<String, Long> sShown = new HashMap<>();

    /** Initialises FCM (FirebaseApp from the app's resource values) and the device id; answers on the main thread. */
    public static void init(Context context, final PushManagerCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        Context app = context.getApplicationContext();
        if (FirebaseApp.getApps(app).isEmpty() && FirebaseApp.initializeApp(app) == null) {
            main.post(() -> callback.onInitFailed("no Firebase options in the app's resources"));
            return;
        }
        sContext = app;
        SharedPreferences prefs = prefs(sContext);
        if (!prefs.contains("devid")) {
            prefs.edit().putString("devid", UUID.randomUUID().toString().replace("-", "")).apply();
        }
        main.post(callback::onInitSuccess);
    }

    /** Registers with the channel: its token is stored and broadcast (PushClient.registerPush). */
    public static void startService() {
        PushClient.registerPush(context());
    }

    public static String getDevId() {
        return sContext == null ? null : devId(sContext);
    }

    public static String getToken() {
        if (sContext == null) {
            return null;
        }
        SharedPreferences prefs = prefs(sContext);
        return prefs.getString("regid_" + prefs.getString("channel", ""), null);
    }

    public static String getSdkVersion() {
        // Gives a fixed string in this stub, unlike the push SDK, which returns the version of the
        // SDK in use.
        return "stand-in 1.0";
    }

    /** Notifications are posted whether the app is in front or not. */
    public static void setOnFront(boolean onFront) {
    }

    /** FCM is the only push channel here: there is no mode to choose. */
    public static void setNiepushMode(int mode) {
    }

    public static void enableSound(boolean enable) {
        sSound = enable;
    }

    public static void enableVibrate(boolean enable) {
        sVibrate = enable;
    }

    public static void enableRepeatProtect(boolean enable) {
        sRepeatProtect = enable;
    }

    public static void setRepeatProtectInterval(int seconds) {
        sRepeatProtectSeconds = seconds;
    }

    public static boolean checkNotifySetting() {
        return notificationManager(context()).areNotificationsEnabled();
    }

    public static void goToNotificationSetting() {
        Context context = context();
        context.startActivity(new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            PushLog.i(TAG, "permission " + permissions[i] + " -> " + grantResults[i]);
        }
    }

    /** Creates a notification channel (in its group when one is named); later notifications go to it. */
    public static void createPushChannel(String channelId, String channelName, String channelDescription, String group,
                                         boolean badge, boolean vibrate, boolean enableLights, String sound) {
        Context context = context();
        NotificationManager nm = notificationManager(context);
        NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription(channelDescription);
        if (!TextUtils.isEmpty(group)) {
            nm.createNotificationChannelGroup(new NotificationChannelGroup(group, group));
            channel.setGroup(group);
        }
        channel.setShowBadge(badge);
        channel.enableVibration(vibrate);
        channel.enableLights(enableLights);
        if (sound != null) {
            channel.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound), null);
        }
        nm.createNotificationChannel(channel);
        sChannelId = channelId;
    }

    public static void bindAccount(String account, boolean unbind, boolean useToken) {
        context();
        PushManagerImpl.subscriber = unbind ? null : account;
        report(sContext, unbind ? "unbind" : "bind", "account", account, useToken ? getToken() : null);
    }

    public static void reportNotificationOpened(Context context, String reqid) {
        reportNotificationOpened(context, reqid, null);
    }

    public static void reportNotificationOpened(Context context, String reqid, String extra) {
        report(context, "open", "reqid", reqid, extra);
    }

    /** Reports a click when the intent opened the app from a push notification. */
    public static void autoClickReport(Context context, Intent intent) {
        NotifyMessage msg = NotifyMessage.getFrom(intent);
        if (msg != null) {
            report(context, "click", "reqid", msg.getReqid(), null);
        }
    }

    private static void report(Context context, String event, String key, String value, String extra) {
        try {
            UploadUtil.SendRequest(new JSONObject().put("event_type", event).put("devid", devId(context))
                    .put(key, value).put("extra", extra));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Posts a received message; one equal to a message posted within the repeat-protect interval is dropped. */
    static void showNotification(Context context, NotifyMessage msg, String json) {
        String key = msg.getTitle() + "\n" + msg.getMsg();
        Long last = sShown.get(key);
        long now = SystemClock.elapsedRealtime();
        if (sRepeatProtect && last != null && now - last < sRepeatProtectSeconds * 1000L) {
            PushLog.i(TAG, "repeat dropped: " + key);
            return;
        }
        sShown.put(key, now);
        NotificationManager nm = notificationManager(context);
        if (sChannelId == null) {
            sChannelId = DEFAULT_CHANNEL;
            nm.createNotificationChannel(new NotificationChannel(DEFAULT_CHANNEL,
                    context.getApplicationInfo().loadLabel(context.getPackageManager()), NotificationManager.IMPORTANCE_DEFAULT));
        }
        int id = msg.getNotifyid() != 0 ? msg.getNotifyid() : Crypto.getUniqueInteger(json);
        Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())
                .putExtra(NotifyMessage.EXTRA, json);
        nm.notify(id, new Notification.Builder(context, sChannelId)
                .setSmallIcon(android.R.drawable.sym_def_app_icon)
                .setContentTitle(msg.getTitle())
                .setContentText(msg.getMsg())
                .setAutoCancel(true)
                .setDefaults((sSound ? Notification.DEFAULT_SOUND : 0) | (sVibrate ? Notification.DEFAULT_VIBRATE : 0))
                .setContentIntent(PendingIntent.getActivity(context, id, open,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
    }

    static Context context() {
        if (sContext == null) {
            throw new IllegalStateException("PushManager.init has not run");
        }
        return sContext;
    }

    private static String devId(Context context) {
        return prefs(context).getString("devid", null);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(com.netease.inner.pushclient.PushManager.PREFS, Context.MODE_PRIVATE);
    }

    private static NotificationManager notificationManager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
