package com.netease.ntunisdk.extend;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.netease.ntunisdk.ExtendCode;
import com.netease.ntunisdk.ExtendStartupRecord;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.UniSdkUtils;

import org.json.JSONObject;

/**
 * The extend channel's functions, by methodId: getNetworkCardInfo (cards), getHotspotInfo
 * (hotspot), getStartupRecord (record). Each reply is the call's JSON with the result, respCode and
 * respMsg. An unknown methodId is answered with ExtendCode.NO_EXIST_METHOD when the call named its
 * channel (a call to every channel is left to the others).
 */
public class ExtendFuncManager {
    private static final String TAG = "ExtendFuncManager";
    private static final ExtendFuncManager INST = new ExtendFuncManager();

    public static ExtendFuncManager getInstance() {
        return INST;
    }

    public void init(SdkBase sdk) {
        UniSdkUtils.d(TAG, "extend functions ready for channel " + sdk.getChannel());
    }

    /** None of the functions keeps state across a resume. */
    public void onResume(SdkBase sdk, Context ctx) {
    }

    /** None of the functions starts an activity for a result. */
    public void onActivityResult(int requestCode, int resultCode, Intent data, SdkBase sdk, Context ctx) {
    }

    public void extendFunc(String methodId, JSONObject jo, SdkBase sdk, Context ctx, Object... extra) {
        ExtendCode code = ExtendCode.SUCCESS;
        try {
            if ("getNetworkCardInfo".equals(methodId)) {
                jo.put("cards", NetworkCardInfo.getInstance().toJson());
            } else if ("getHotspotInfo".equals(methodId)) {
                jo.put("hotspot", HotspotInfo.getInstance().toJson());
            } else if ("getStartupRecord".equals(methodId)) {
                jo.put("record", ExtendStartupRecord.toJson());
            } else if (TextUtils.isEmpty(jo.optString("channel"))) {
                return;
            } else {
                code = ExtendCode.NO_EXIST_METHOD;
            }
        } catch (Exception e) {
            UniSdkUtils.w(TAG, methodId + ": " + e);
            code = ExtendCode.UNKNOWN_ERROR;
        }
        try {
            jo.put("respCode", code.getCode());
            jo.put("respMsg", code.getDescribe());
        } catch (Exception ignored) {
            // keys and values are never null
        }
        sdk.extendFuncCall(jo.toString());
    }
}
