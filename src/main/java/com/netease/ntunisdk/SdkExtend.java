/*
 * Acts as the "extend" channel, a thin shell around ExtendFuncManager: init hands it this
 * instance, and each extendFunc call addressed to this channel, or to no channel, is dispatched
 * there by methodId together with this instance and the context. Lifecycle hooks forward the same
 * way, to ExtendFuncManager, ExtendStartupRecord and ModulesManager, so those singletons see
 * create, resume, restart and activity results. Login is local: fixed uid and session values are
 * stored and reported with no network step, and share does nothing.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.extend.ExtendFuncManager;
import com.netease.ntunisdk.extend.HotspotInfo;
import com.netease.ntunisdk.extend.NetworkCardInfo;
import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.ntunisdk.modules.base.utils.LogModule;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkExtend extends SdkBase {
    private static final String TAG = "SdkExtend";
    private static final String SDK_VERSION = "1.2.0";
    private static final String CHANNEL = "extend";

    public SdkExtend(Context ctx) {
        super(ctx);
        this.setPropInt("INNER_MODE_SECOND_CHANNEL", 1);
        //不需要支付
        this.setPropInt("INNER_MODE_NO_PAY", 1);
    }

    /**
     * Order: the manager receives this instance first, then the hotspot receiver is registered on
     * the context and NetworkCardInfo gets this instance; success (0) is reported last, and the
     * listener must not be null.
     */
    public void init(OnFinishInitListener listener) {
        setFeature("FEATURE_HAS_SHARE", true);
        UniSdkUtils.d(TAG, "init...");

        ExtendFuncManager.getInstance().init(this);

        //注册网络监听
        HotspotInfo.getInstance().registerReceiver(myCtx);

        NetworkCardInfo.getInstance().setSdkExtend(this);
        listener.finishInit(0);
    }
    /**
     * Fixed values and LOGIN_STAT 1 are stored before loginDone; they are what getLoginUid and
     * getLoginSession return when hasLogin is true.
     */
    public void login() {
        setPropStr("UIN", "SdkExtendUid");
        this.setPropStr("SESSION", "SdkExtendSession");
        setPropInt("LOGIN_STAT", 1);
        loginDone(0);
    }

    public String getLoginSession() {
        if (hasLogin()) {
            return this.getPropStr("SESSION");
        } else {
            return "not_login";
        }
    }

    public String getLoginUid() {
        if (hasLogin()) {
            return this.getPropStr("UIN");
        } else {
            return "";
        }
    }

    public void logout() {

    }

    public void openManager() {

    }

    public void upLoadUserInfo() {

    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {

    }
    @Override
    protected String specialShareChannel(ShareInfo shareInfo) {
        // Claims only share channel code 308; share itself does nothing for this channel.
        if(shareInfo.getShareChannel() == 308)return getChannel();
        return "";
    }

    @Override
    public String getChannel() {
        return CHANNEL;
    }

    public String getSDKVersion() {
        return SDK_VERSION;
    }

    /**
     * Appends a suffix to the public version: "1.2.0" becomes "1.2.0(1)".
     */
    protected String getUniSDKVersion() {
        return SDK_VERSION + "(1)";
    }

    /**
     * ModulesManager is initialised with the context before onCreate receives the extras; debug
     * logging is then switched on in every build.
     */
    public void sdkOnCreate(Bundle clientExtra) {
        //模块对外管理中心初始化启动
        ModulesManager.getInst().init(myCtx);
        ModulesManager.getInst().onCreate(clientExtra);

        //debug模式
        LogModule.isDebug = true;
    }

    @Override
    public void sdkOnResume() {
        // The startup record is rewritten before ExtendFuncManager's resume work runs.
        ExtendStartupRecord.rewrite();
        ExtendFuncManager.getInstance().onResume(this, myCtx);
    }

    public void sdkOnRestart() {
        ExtendStartupRecord.onRestart();
    }

    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data) {
        ExtendFuncManager.getInstance().onActivityResult(requestCode, resultCode, data, this, myCtx);
    }

    /**
     * Filters on channel, ignoring case, then hands methodId and the parsed object to
     * ExtendFuncManager for handling; the UNKNOWN_ERROR reply goes out only when channel had
     * already been read, so input that is not JSON is never answered.
     */
    @Override
    public void extendFunc(String jsonMsg) {
        UniSdkUtils.i(TAG, "extendFunc: " + jsonMsg);
        String channel = "";
        try {
            JSONObject jsonObject = new JSONObject(jsonMsg);
            String methodId = jsonObject.optString("methodId");
            channel = jsonObject.optString("channel");
            if (!TextUtils.isEmpty(channel) &&
                    !getChannel().equalsIgnoreCase(channel)) {
                return;
            }
            ExtendFuncManager.getInstance().extendFunc(methodId, jsonObject, this, myCtx);
        } catch (JSONException e) {
            e.printStackTrace();
            UniSdkUtils.d(TAG, "extendFunc JSONException:" + e.getMessage());
            if (!TextUtils.isEmpty(channel)){
                try {
                    JSONObject jsonObject = new JSONObject(jsonMsg);
                    jsonObject.put("respCode", ExtendCode.UNKNOWN_ERROR.getCode());
                    jsonObject.put("respMsg", ExtendCode.UNKNOWN_ERROR.getDescribe());
                    extendFuncCall(jsonObject.toString());
                } catch (JSONException ex){
                }
            }
        }
    }

    /**
     * Same flow as the single-argument overload, except that extend is passed through to the
     * manager untouched; the two bodies must be changed together.
     */
    @Override
    public void extendFunc(String jsonMsg, Object... extend) {
        UniSdkUtils.i(TAG, "extendFunc: " + jsonMsg + ", " + Arrays.toString(extend));
        String channel = "";
        try {
            JSONObject jsonObject = new JSONObject(jsonMsg);
            String methodId = jsonObject.optString("methodId");
            channel = jsonObject.optString("channel");
            if (!TextUtils.isEmpty(channel) &&
                    !getChannel().equalsIgnoreCase(channel)) {
                return;
            }
            ExtendFuncManager.getInstance().extendFunc(methodId, jsonObject, this, myCtx, extend);
        } catch (JSONException e) {
            e.printStackTrace();
            UniSdkUtils.d(TAG, "extendFunc JSONException:" + e.getMessage());
            if (!TextUtils.isEmpty(channel)){
                try {
                    JSONObject jsonObject = new JSONObject(jsonMsg);
                    jsonObject.put("respCode", ExtendCode.UNKNOWN_ERROR.getCode());
                    jsonObject.put("respMsg", ExtendCode.UNKNOWN_ERROR.getDescribe());
                    extendFuncCall(jsonObject.toString());
                } catch (JSONException ex){
                }
            }
        }
    }

    @Override
    public void share(ShareInfo sInfo) {
    }
}
