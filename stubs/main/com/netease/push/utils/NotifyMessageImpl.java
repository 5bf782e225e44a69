package com.netease.push.utils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the push SDK's message implementation (com.netease.push.utils.NotifyMessageImpl): a
 * message built from a push channel's fields, written to and read from JSON.
 */
public class NotifyMessageImpl extends NotifyMessage {
    public NotifyMessageImpl(String title, String msg, String ext, int notifyid, String reqid, String attachment,
                             String channel, String data) {
        this(title, msg, ext, notifyid, reqid, attachment, channel, data, null);
    }

    public NotifyMessageImpl(String title, String msg, String ext, int notifyid, String reqid, String attachment,
                             String channel, String data, JSONObject ngpush) {
        mTitle = title;
        mMsg = msg;
        mExt = ext;
        mNotifyid = notifyid;
        mReqid = reqid;
        mAttachment = attachment;
        mChannel = channel;
        mData = data;
        mNgpush = ngpush;
    }

    public String writeToJsonString() throws JSONException {
        return new JSONObject().put("title", mTitle).put("msg", mMsg).put("ext", mExt).put("notifyid", mNotifyid)
                .put("reqid", mReqid).put("attachment", mAttachment).put("channel", mChannel).put("data", mData)
                .put("ngpush", mNgpush).toString();
    }

    static NotifyMessageImpl readFromJsonString(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        return new NotifyMessageImpl(o.optString("title", null), o.optString("msg", null), o.optString("ext", null),
                o.optInt("notifyid"), o.optString("reqid", null), o.optString("attachment", null),
                o.optString("channel", null), o.optString("data", null), o.optJSONObject("ngpush"));
    }
}
