// Stand-in for the Games sign-in service's entry (com.netease.ntunisdk.google, not rebuilt).
package com.netease.ntunisdk.google;

/** Hands out the one Api of the process. */
public class ApiManager {
    private static Api api;

    public static synchronized Api getApi() {
        if (api == null) {
            api = new Api();
        }
        return api;
    }
}
