package com.netease.push.utils;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the push SDK's message (com.netease.push.utils.NotifyMessage): what a push
 * notification carries, read back from the intent that opened the app.
 */
public class NotifyMessage {
    /** The extra holding the message as JSON, on the SDK's broadcasts and on a notification's launch intent. */
    public static final String EXTRA = "message";

    String mTitle;
    String mMsg;
    String mExt;
    int mNotifyid;
    String mReqid;
    String mAttachment;
    String mChannel;
    String mData;
    JSONObject mNgpush;

    /** The message of the intent that started the activity, or null. */
    public static NotifyMessage getFrom(Activity activity) {
        return getFrom(activity.getIntent());
    }

    /** The message an intent carries, or null when it carries none (or none that parses). */
    public static NotifyMessage getFrom(Intent intent) {
        String json = intent == null ? null : intent.getStringExtra(EXTRA);
        if (json == null) {
            return null;
        }
        try {
            return NotifyMessageImpl.readFromJsonString(json);
        } catch (JSONException e) {
            PushLog.e("NGPush_NotifyMessage", "bad message: " + e);
            return null;
        }
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMsg() {
        return mMsg;
    }

    public String getExt() {
        return mExt;
    }

    public String getReqid() {
        return mReqid;
    }

    public JSONObject getNgpushJson() {
        return mNgpush;
    }

    public int getNotifyid() {
        return mNotifyid;
    }
}
