package com.netease.inner.pushclient;

import android.content.Intent;

/**
 * Stand-in for the push SDK's internal broadcasts (com.netease.inner.pushclient.PushClientReceiver):
 * the intents that hand a new registration id and a received message to the app's
 * com.netease.pushclient.PushClientReceiver (declared in the manifest with these actions).
 */
public class PushClientReceiver {
    public static final String ACTION_NEW_ID = "com.netease.pushclient.action.NEW_ID";
    public static final String ACTION_MESSAGE = "com.netease.pushclient.action.MESSAGE";

    public static Intent createNewIDIntent() {
        return new Intent(ACTION_NEW_ID);
    }

    public static Intent createMessageIntent() {
        return new Intent(ACTION_MESSAGE);
    }
}
