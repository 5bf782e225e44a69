package com.CCMsgSdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the CC message SDK (vendor SDK, not served): each control call that names a room queues a message
 * saying what it was given ({"roomid":..,"control":..}) and answers 0; without a room it answers -1 and queues
 * nothing. fetchMessage hands out the queued messages and empties the queue.
 */
public class CCMsgSdk {
    private static final CCMsgSdk sInstance = new CCMsgSdk();
    private final List<String> mQueue = new ArrayList<>();

    public static CCMsgSdk shareInstance() {
        return sInstance;
    }

    public synchronized int control(String roomid, int control) {
        if (roomid == null || roomid.isEmpty()) {
            return -1;
        }
        try {
            mQueue.add(new JSONObject().put("roomid", roomid).put("control", control).toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return 0;
    }

    public synchronized List<String> fetchMessage() {
        List<String> messages = new ArrayList<>(mQueue);
        mQueue.clear();
        return messages;
    }
}
