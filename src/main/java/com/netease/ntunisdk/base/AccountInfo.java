package com.netease.ntunisdk.base;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A player account as a game service reports it.
 */
public class AccountInfo {
    private String accountId = "";
    private String nickname = "";

    public void setAccountId(String accountId) {
        this.accountId = accountId;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public static JSONObject obj2Json(AccountInfo info) {
        JSONObject json = new JSONObject();
        try {
            json.put("accountId", info.accountId);
            json.put("nickname", info.nickname);
        } catch (JSONException ignored) {
            // string values always go in
        }
        return json;
    }
}
