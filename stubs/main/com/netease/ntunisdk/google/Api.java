// Stand-in for the Games sign-in service (com.netease.ntunisdk.google.Api over Google Play Games, not rebuilt):
// signs in the device's first Google account (AccountManager, type com.google), sets the SDK's UIN and SESSION,
// keeps the scores, achievement steps and event counts that it is given per player, and answers from them.
package com.netease.ntunisdk.google;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.netease.ntunisdk.base.AccountInfo;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** Games sign-in, leaderboards, achievements, events and friends for one game (its app id). */
public class Api {
    private static final String TAG = "GoogleApi";
    public static final String ACCOUNT_TYPE = "com.google";

    private String appId;
    private Account signedIn;
    /** Every account that signed in here, by its player id. */
    private final Map<String, Account> players = new LinkedHashMap<>();
    private final Map<String, Double> scores = new HashMap<>();
    private final Map<String, Integer> steps = new HashMap<>();
    private final Map<String, Integer> events = new HashMap<>();

    public boolean hasFriends() {
        return true;
    }

    public void init(Activity activity, String scAppId, String webClientId, String channel) {
        appId = scAppId;
        UniSdkUtils.i(TAG, "init app " + scAppId + " for " + channel + ", server client " + webClientId);
    }

    public void login(Activity activity, CallBack<Boolean> callBack) {
        Account[] accounts = AccountManager.get(activity).getAccountsByType(ACCOUNT_TYPE);
        if (TextUtils.isEmpty(appId) || accounts.length == 0) {
            signedIn = null;
            callBack.onFinish(false);
            return;
        }
        signedIn = accounts[0];
        players.put(playerId(signedIn), signedIn);
        SdkMgr.getInst().setPropStr("UIN", playerId(signedIn));
        SdkMgr.getInst().setPropStr("SESSION", UUID.randomUUID().toString());
        callBack.onFinish(true);
    }

    public void logout(Activity activity, CallBack<Task<Void>> callBack) {
        boolean wasIn = signedIn != null;
        signedIn = null;
        callBack.onFinish(wasIn ? Tasks.<Void>forResult(null) : Tasks.<Void>forException(new IllegalStateException("not signed in")));
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        UniSdkUtils.i(TAG, "onActivityResult " + requestCode + " " + resultCode);
    }

    public void updateRank(Activity activity, String leaderboardId, double score, CallBack<Boolean> callBack) {
        if (signedIn == null) {
            callBack.onFinish(false);
            return;
        }
        // Keeps the higher score for each player and board whatever the board's order, whereas
        // Play Games leaderboards can also be set to rank lower scores as better.
        scores.merge(key(leaderboardId), score, Math::max);
        callBack.onFinish(true);
    }

    public void displayLeaderboard(Activity activity, String leaderboardId, CallBack<Boolean> callBack) {
        callBack.onFinish(signedIn != null && scores.containsKey(key(leaderboardId)));
    }

    public void updateAchievement(Activity activity, String achievementId, int step, CallBack<Boolean> callBack) {
        if (signedIn == null) {
            callBack.onFinish(false);
            return;
        }
        steps.merge(key(achievementId), step, Integer::sum);
        callBack.onFinish(true);
    }

    public void displayAchievement(Activity activity) {
        UniSdkUtils.i(TAG, "displayAchievement: " + (signedIn == null ? "not signed in" : steps.keySet()));
    }

    public void updateEvent(Activity activity, String eventId, int incrementAmount) {
        if (signedIn != null) {
            events.merge(key(eventId), incrementAmount, Integer::sum);
        }
    }

    /** The friends: the other players that signed in here. */
    public void queryFriendList(Activity activity, int type, boolean setAchieveVal, OnQueryFriendListCallBack callBack) {
        List<AccountInfo> friends = new ArrayList<>();
        if (signedIn != null) {
            for (Map.Entry<String, Account> player : players.entrySet()) {
                if (!player.getValue().equals(signedIn)) {
                    friends.add(accountInfo(player.getKey(), player.getValue()));
                }
            }
        }
        callBack.onFinish(friends, type);
    }

    public void queryMyAccount(Activity activity, CallBack<AccountInfo> callBack) {
        callBack.onFinish(signedIn == null ? null : accountInfo(playerId(signedIn), signedIn));
    }

    public void showProfile(Activity activity, String playerId, CallBack<Boolean> callBack) {
        callBack.onFinish(signedIn != null && players.containsKey(playerId));
    }

    public void requestEmailFromGoogleAccount(Activity activity, CallBack<String> callBack) {
        callBack.onFinish(signedIn == null ? null : signedIn.name);
    }

    private String key(String id) {
        return playerId(signedIn) + "/" + id;
    }

    private static AccountInfo accountInfo(String playerId, Account account) {
        AccountInfo info = new AccountInfo();
        info.setAccountId(playerId);
        info.setNickname(account.name.contains("@") ? account.name.substring(0, account.name.indexOf('@')) : account.name);
        return info;
    }

    /** The account's player id in this game: "g" and 19 digits of a hash of the app id and the account. */
    private String playerId(Account account) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((appId + "/" + account.name).getBytes(StandardCharsets.UTF_8));
            long id = 0;
            for (int i = 0; i < 8; i++) {
                id = (id << 8) | (hash[i] & 0xff);
            }
            // The id is worked out here on the device from the hash, whereas Play Games gets its
            // player ids from Google's servers.
            return String.format("g%019d", id & Long.MAX_VALUE);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
