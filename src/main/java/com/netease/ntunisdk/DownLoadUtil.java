package com.netease.ntunisdk;

import android.content.Context;

import com.netease.ntunisdk.base.ShareInfo;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The share of an ngshare_extend call: its JSON as a ShareInfo, shared as BilibiliShareDownLoadUtil
 * shares (http media fetched first, then handed to the SDK's share).
 */
class DownLoadUtil {
    static ShareInfo jsonStr2Obj(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        ShareInfo info = new ShareInfo();
        info.setShareChannel(obj.optInt("shareChannel"));
        info.setType(obj.optString("type"));
        info.setText(obj.optString("text"));
        info.setImage(obj.optString("image"));
        info.setU3dshareThumb(obj.optString("u3dshareThumb"));
        info.setU3dShareBitmap(obj.optString("u3dShareBitmap"));
        info.setVideoUrl(obj.optString("videoUrl"));
        return info;
    }

    static void webShare(Context context, ShareInfo info) {
        BilibiliShareDownLoadUtil.webShare(context, info);
    }
}
