package com.netease.pushclient;

/**
 * Stand-in for the push SDK's PushManagerImpl (com.netease.pushclient.PushManagerImpl): the account
 * bound to this device (PushManager.bindAccount), null when none is.
 */
public class PushManagerImpl {
    public static String subscriber;
}
