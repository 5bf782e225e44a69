// Stand-in for the Bilibili share SDK's app entity (com.bilibili.bplus.followingshare, a vendor AAR that no registry serves).
package com.bilibili.bplus.followingshare.api.entity;

/** The game's client id and secret at Bilibili. */
public class AppInfo {
    private final String clientId;
    private final String secret;

    public AppInfo(String clientId, String secret) {
        this.clientId = clientId;
        this.secret = secret;
    }

    public String getClientId() {
        return clientId;
    }

    public String getSecret() {
        return secret;
    }
}
