/*
 * A channel whose only working call is extendFunc: each call it accepts is handed to a new
 * LaunchIconBridge. Login, logout, orders and the account calls are empty, and the uid and session
 * getters return null. init starts a ForegroundTracker on the Application. When the channel's
 * context is an Activity, init also records that activity's class name and hash code in the
 * tracker's static fields and counts it.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.switchlaunchicon.ForegroundTracker;
import com.netease.ntunisdk.switchlaunchicon.LaunchIconBridge;
import com.netease.ntunisdk.switchlaunchicon.constant.ChannelMethodKeys;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

/**
 * The launcher-icon switching channel: hands the game's calls to LaunchIconBridge, and at init
 * tracks the app's activities with the game activity as the one whose end is the app's exit.
 */
public class SdkSwitchLaunchIcon extends SdkBase {

    private static final String TAG = "UniSDK SdkSwitchLaunchIcon";

    /**
     * The methodIds that route here even when a call names no channel. A call with an empty
     * channel and any other methodId is ignored by this channel.
     */
    private static final List<String> METHODS = Arrays.asList(
            ChannelMethodKeys.MethodNameKeys.switchIconMethod,
            ChannelMethodKeys.MethodNameKeys.getCurrentLaunchIconInfoMethod,
            ChannelMethodKeys.MethodNameKeys.getAllLaunchIconInfoMethod,
            ChannelMethodKeys.MethodNameKeys.getDeviceInfoMethod,
            ChannelMethodKeys.MethodNameKeys.isSupportedMethod,
            ChannelMethodKeys.MethodNameKeys.cancelDelayMissionMethod,
            ChannelMethodKeys.MethodNameKeys.checkAppExitAfterIconChangeMethod);

    public SdkSwitchLaunchIcon(Context ctx) {
        super(ctx);
        // These flags go into SdkBase's static props store, so every channel reads them, not only
        // this one.
        setPropInt("INNER_MODE_SECOND_CHANNEL", 1);
        setPropInt("INNER_MODE_NO_PAY", 1);
    }

    @Override
    public void init(OnFinishInitListener listener) {
        ForegroundTracker tracker = new ForegroundTracker();
        tracker.listenForegroundStatus((Application) myCtx.getApplicationContext());
        // Only an Activity context is recorded and counted; with any other context the tracker's
        // static fields are left as they were.
        if (myCtx instanceof Activity) {
            ForegroundTracker.ctxActivityName = myCtx.getClass().getName();
            ForegroundTracker.ctxActivityHashCode = myCtx.hashCode();
            // The game activity was created before the tracker listened: count it.
            ForegroundTracker.updateActivityCount(tracker, ForegroundTracker.getActivityCount(tracker).incrementAndGet());
        }
        // Init always reports code 0, right after the tracker is set up; a null listener is
        // allowed.
        if (listener != null) {
            listener.finishInit(0);
        }
    }

    @Override
    public String getChannel() {
        return "switchlaunchicon";
    }

    /** A call that names this channel, or names none and has one of the bridge's methodIds. */
    @Override
    public void extendFunc(String json) {
        UniSdkUtils.d(TAG, "extendFunc : " + json);
        try {
            JSONObject params = new JSONObject(json);
            String channel = params.optString(ChannelMethodKeys.channel);
            // && binds tighter than ||. The call is accepted when its channel equals
            // "switchlaunchicon" ignoring case, or when the channel is empty and the methodId is
            // in METHODS. A call naming any other channel is skipped.
            if (getChannel().equalsIgnoreCase(channel)
                    || TextUtils.isEmpty(channel) && METHODS.contains(params.optString(ChannelMethodKeys.methodId))) {
                // A fresh bridge is built for each accepted call and holds the context and this
                // channel.
                new LaunchIconBridge(myCtx, this).handleCall(params);
            }
        } catch (Exception e) {
            // Any failure, bad JSON included, is only logged as a warning; the caller gets nothing
            // back from here.
            UniSdkUtils.w(TAG, "extendFunc: " + e);
        }
    }

    @Override
    public void login() {
    }

    @Override
    public String getLoginUid() {
        return null;
    }

    @Override
    public String getLoginSession() {
        return null;
    }

    @Override
    public void logout() {
    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {
    }

    @Override
    public void upLoadUserInfo() {
    }

    @Override
    public void openManager() {
    }
}
