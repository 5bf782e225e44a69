/*
 * Base of every channel, and through SdkMgr.getInst() the game's entry point. The static props,
 * features and share listener form one store shared by all channel instances, so a prop set
 * through any channel is read by all. The game's calls (ntExtendFunc, ntShare, ntHasPlatform,
 * getSDKVersion) walk SdkMgr.getChannels() to choose a target. Results go back through toGame to
 * SdkMgr.resultListener as a call name plus JSON, and share outcomes go through shareFinished.
 * Lifecycle hooks and optional features default to doing nothing, so a channel overrides only what
 * it supports.
 */
package com.netease.ntunisdk.base;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;

import com.netease.ntunisdk.base.utils.HTTPQueue;
import com.netease.ntunisdk.modules.api.ModulesManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A channel of the SDK. Every channel shares one store of props and features (the login state
 * included), and its results reach the game through SdkMgr's result listener and share listener.
 */
public abstract class SdkBase implements GamerInterface {
    private static final String TAG = "UniSDK Base";
    /**
     * Values are stored as strings: ints are written with String.valueOf and parsed back by
     * getPropInt. ConcurrentHashMap cannot hold a null value, so setPropStr removes the key rather
     * than storing null.
     */
    private static final Map<String, String> props = new ConcurrentHashMap<>();
    private static final Map<String, Boolean> features = new ConcurrentHashMap<>();
    /**
     * volatile, so a listener set on one thread is seen by shareFinished running on a reporting
     * thread.
     */
    private static volatile OnShareListener shareListener;

    /**
     * Per instance, unlike the store: the context this channel was built with. getUdid uses it for
     * the content resolver.
     */
    protected Context myCtx;
    /** The pay channels that the login channel hands orders on to (SdkMgr fills it). */
    protected Map<String, SdkBase> sdkInstMap = new LinkedHashMap<>();

    public SdkBase(Context ctx) {
        myCtx = ctx;
    }

    public abstract void init(OnFinishInitListener listener);

    public abstract String getChannel();

    public abstract void login();

    public abstract String getLoginUid();

    public abstract String getLoginSession();

    public abstract void logout();

    public abstract void checkOrder(OrderInfo orderInfo);

    public abstract void upLoadUserInfo();

    public abstract void openManager();

    /**
     * Defaults to the base version. A channel that overrides this changes what
     * getSDKVersion(String) returns for its name.
     */
    public String getSDKVersion() {
        return SdkMgr.getBaseVersion();
    }

    protected String getUniSDKVersion() {
        return getSDKVersion();
    }

    public void exit() {
    }

    public boolean openExitView() {
        return false;
    }

    public void sdkOnCreate(Bundle bundle) {
    }

    public void sdkOnResume() {
    }

    public void sdkOnRestart() {
    }

    public void sdkOnStop() {
    }

    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void share(ShareInfo shareInfo) {
    }

    public boolean hasPlatform(String platform) {
        return false;
    }

    /** The name of this channel if it serves the share's channel id, else "". */
    protected String specialShareChannel(ShareInfo shareInfo) {
        return "";
    }

    /** This channel's entry of the settings file, before init. */
    protected void doSepcialConfigVal(JSONObject config) {
    }

    public void extendFunc(String json) {
    }

    /**
     * Drops extra unless overridden. callExtendFunc uses the one-argument form when no extras
     * came, so a channel that overrides only that form still receives calls without extras.
     */
    public void extendFunc(String json, Object... extra) {
        extendFunc(json);
    }

    public void updateRank(String rankId, double score) {
    }

    public void displayLeaderboard(String rankId) {
    }

    public void updateAchievement(String achievementId, int step) {
    }

    public void displayAchievement() {
    }

    public void updateEvent(String eventId, int count) {
    }

    public void queryMyAccount() {
    }

    public void queryFriendList() {
    }

    public void queryFriendListInGame() {
    }

    public void queryAvailablesInvitees() {
    }

    // ---- the shared store ----

    static void removeProp(String key) {
        props.remove(key);
    }

    /**
     * Wipes the whole shared store, including login state and SHARE_CALLER_THREAD, and forgets the
     * share listener, for every channel at once.
     */
    static void clearStore() {
        props.clear();
        features.clear();
        shareListener = null;
    }

    public void setFeature(String key, boolean value) {
        features.put(key, value);
    }

    @Override
    public boolean hasFeature(String key) {
        Boolean value = features.get(key);
        // A feature that was never set reads as false, and the null check keeps a missing entry
        // from failing on unboxing.
        return value != null && value;
    }

    public void setPropInt(String key, int value) {
        props.put(key, String.valueOf(value));
    }

    @Override
    public int getPropInt(String key, int def) {
        try {
            String value = props.get(key);
            // The value is trimmed before parsing, so " 1 " reads as 1. A missing key or a
            // non-numeric value returns def.
            return value == null ? def : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    @Override
    public void setPropStr(String key, String value) {
        // A null value means remove, so afterwards getPropStr(key, def) returns def.
        if (value == null) {
            props.remove(key);
        } else {
            props.put(key, value);
        }
    }

    @Override
    public String getPropStr(String key) {
        return props.get(key);
    }

    @Override
    public String getPropStr(String key, String def) {
        String value = props.get(key);
        return value == null ? def : value;
    }

    /** Copies a key of this channel's settings into the props. */
    protected void doConfigVal(JSONObject config, String key) {
        // A key absent from config leaves any existing prop untouched. A present key is copied
        // through optString, so a number 5 becomes "5".
        if (config != null && config.has(key)) {
            setPropStr(key, config.optString(key));
        }
    }

    public boolean hasLogin() {
        // Logged in only when LOGIN_STAT parses as exactly 1; a missing or unparsable value counts
        // as logged out.
        return getPropInt("LOGIN_STAT", 0) == 1;
    }

    public void setLoginStat(int stat) {
        setPropInt("LOGIN_STAT", stat);
    }

    /** Forgets the login: UIN, SESSION and LOGIN_STAT. */
    public void resetCommonProp() {
        props.remove("UIN");
        props.remove("SESSION");
        // Because the store is shared, removing LOGIN_STAT makes hasLogin false on every channel.
        props.remove("LOGIN_STAT");
    }

    // ---- results to the game ----

    static void toGame(String call, Object data) {
        // String.valueOf lets callers pass a JSONObject or a ready JSON string alike; null becomes
        // "null".
        String json = String.valueOf(data);
        UniSdkUtils.i(TAG, call + ": " + json);
        // The listener is read once into a local. With no result listener set, the result is only
        // logged.
        OnResultListener listener = SdkMgr.resultListener;
        if (listener != null) {
            listener.onResult(call, json);
        }
    }

    private static JSONObject obj(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            // Arguments come as key, value pairs, so the count must be even; with an odd count the
            // last index i + 1 falls outside the array.
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException ignored) {
            // keys are never null
        }
        return json;
    }

    public void loginDone(int code) {
        // uid is the shared UIN prop, or "" when unset, so a channel should store UIN before it
        // calls loginDone.
        toGame("loginDone", obj("code", code, "uid", getPropStr("UIN", ""), "channel", getChannel()));
    }

    public void logoutDone(int code) {
        toGame("logoutDone", obj("code", code, "channel", getChannel()));
    }

    public void checkOrderDone(OrderInfo order) {
        toGame("checkOrderDone", obj("productId", order.getProductId(), "orderStatus", order.getOrderStatus(),
                "orderErrReason", order.getOrderErrReason(), "channel", getChannel()));
    }

    public void updateRankFinished(boolean success) {
        toGame("updateRankFinished", obj("result", success));
    }

    public void updateAchievementFinished(boolean success) {
        toGame("updateAchievementFinished", obj("result", success));
    }

    private static JSONArray accounts(List<AccountInfo> list) {
        JSONArray array = new JSONArray();
        // A null list gives an empty "results" array, not a missing key.
        if (list != null) {
            for (AccountInfo info : list) {
                array.put(AccountInfo.obj2Json(info));
            }
        }
        return array;
    }

    public void queryFriendListFinished(List<AccountInfo> list) {
        toGame("queryFriendListFinished", obj("results", accounts(list)));
    }

    public void queryFriendListInGameFinished(List<AccountInfo> list) {
        toGame("queryFriendListInGameFinished", obj("results", accounts(list)));
    }

    public void queryAvailablesInviteesFinished(List<AccountInfo> list) {
        toGame("queryAvailablesInviteesFinished", obj("results", accounts(list)));
    }

    public void queryMyAccountFinished(AccountInfo info) {
        // A null account reaches the game as "{}".
        toGame("queryMyAccountFinished", info == null ? obj() : AccountInfo.obj2Json(info));
    }

    /** Tells the game's share listener, on the thread that setShareListener asked for. */
    public void shareFinished(final boolean success) {
        // Copied to a local so that the null check and the call use the same listener even if
        // setShareListener runs meanwhile.
        final OnShareListener listener = shareListener;
        UniSdkUtils.i(TAG, "shareFinished: " + success);
        if (listener == null) {
            return;
        }
        // SHARE_CALLER_THREAD defaults to 2, meaning the reporting thread. Only 1 posts to the
        // main looper, and only when the caller is off it. Example: callerThread 1 on a network
        // thread is posted, while on the main thread the listener is called directly.
        if (getPropInt("SHARE_CALLER_THREAD", 2) == 1 && Looper.myLooper() != Looper.getMainLooper()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onShareFinished(success);
                }
            });
        } else {
            listener.onShareFinished(success);
        }
    }

    public void extendFuncCall(String json) {
        toGame("extendFuncCall", json);
    }

    public OnShareListener getShareListener() {
        return shareListener;
    }

    // ---- the game's calls, routed over the started channels ----

    @Override
    public void setShareListener(OnShareListener listener, int callerThread) {
        shareListener = listener;
        // Stored in the shared props, so it governs shareFinished on every channel.
        setPropInt("SHARE_CALLER_THREAD", callerThread);
    }

    @Override
    public String getPlatform() {
        return "android";
    }

    @Override
    public String getAppChannel() {
        // An APP_CHANNEL prop wins; otherwise the call falls back to this instance's own channel
        // name.
        return getPropStr("APP_CHANNEL", getChannel());
    }

    @Override
    public String getSDKVersion(String channel) {
        for (SdkBase sdk : SdkMgr.getChannels()) {
            // The match ignores case and the first matching started channel wins; an unknown name
            // falls back to the base version. The null check skips channels whose getChannel is
            // null.
            if (sdk.getChannel() != null && sdk.getChannel().equalsIgnoreCase(channel)) {
                return sdk.getSDKVersion();
            }
        }
        return SdkMgr.getBaseVersion();
    }

    @Override
    public String getUdid() {
        String udid = getPropStr("UDID");
        // A non-empty UDID prop wins; otherwise the ANDROID_ID from Settings.Secure is read
        // through myCtx.
        if (TextUtils.isEmpty(udid)) {
            udid = Settings.Secure.getString(myCtx.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        return udid;
    }

    @Override
    public void ntExtendFunc(String json) {
        // The cast passes a null array, not an array holding null, so callExtendFunc chooses the
        // one-argument extendFunc.
        ntExtendFunc(json, (Object[]) null);
    }

    /**
     * Hands the call to the started channel(s) that its "channel" names; with no such channel, to
     * the module that serves its methodId; with neither and an empty channel, to every channel.
     */
    public void ntExtendFunc(String json, Object... extra) {
        String channel = "";
        String methodId = "";
        try {
            JSONObject call = new JSONObject(json);
            channel = call.optString("channel");
            methodId = call.optString("methodId");
        } catch (JSONException e) {
            UniSdkUtils.w(TAG, "ntExtendFunc: not JSON, handed to every channel: " + json);
        }
        boolean named = false;
        // Every started channel whose name matches gets the call, not just the first; any match
        // ends routing here.
        if (!TextUtils.isEmpty(channel)) {
            for (SdkBase sdk : SdkMgr.getChannels()) {
                if (channel.equalsIgnoreCase(sdk.getChannel())) {
                    named = true;
                    sdk.callExtendFunc(json, extra);
                }
            }
            if (named) {
                return;
            }
        }
        // Reached when the channel is empty or names no started channel; a module found for the
        // methodId takes precedence over broadcasting to the channels.
        String module = ModulesManager.getInst().moduleOf(methodId);
        if (module != null) {
            ModulesManager.getInst().extendFunc("", module, json);
        } else if (TextUtils.isEmpty(channel)) {
            for (SdkBase sdk : SdkMgr.getChannels()) {
                sdk.callExtendFunc(json, extra);
            }
        } else {
            UniSdkUtils.w(TAG, "ntExtendFunc: no channel " + channel + " and no module for " + methodId);
        }
    }

    private void callExtendFunc(String json, Object[] extra) {
        // A null extra means the call came without extras, so the one-argument extendFunc is used.
        if (extra == null) {
            extendFunc(json);
        } else {
            extendFunc(json, extra);
        }
    }

    @Override
    public void ntShare(ShareInfo shareInfo) {
        for (SdkBase sdk : SdkMgr.getChannels()) {
            // The first channel, in SdkMgr.getChannels() order, whose specialShareChannel returns
            // a non-empty name takes the share alone; otherwise it goes to SdkMgr.getInst().
            if (!TextUtils.isEmpty(sdk.specialShareChannel(shareInfo))) {
                sdk.share(shareInfo);
                return;
            }
        }
        ((SdkBase) SdkMgr.getInst()).share(shareInfo);
    }

    @Override
    public boolean ntHasPlatform(String platform) {
        for (SdkBase sdk : SdkMgr.getChannels()) {
            // Returns true as soon as any started channel claims the platform, and false when
            // there are no channels.
            if (sdk.hasPlatform(platform)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void DRPF(String json) {
        String url = getPropStr("UNISDK_DRPF_URL", "");
        // Without a UNISDK_DRPF_URL prop, the report is logged and dropped rather than kept for
        // later.
        if (TextUtils.isEmpty(url)) {
            UniSdkUtils.w(TAG, "DRPF: no UNISDK_DRPF_URL, report dropped: " + json);
            return;
        }
        HTTPQueue.QueueItem item = HTTPQueue.NewQueueItem();
        item.method = "POST";
        item.url = url;
        item.setBody(json);
        // The POST is added to the HTTPQueue named "DRPF"; this method neither waits for nor sees
        // the response.
        HTTPQueue.getInstance("DRPF").addItem(item);
    }
}
