package com.netease.environment;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the content-review SDK (vendor SDK; its review server can't be had). A review is computed here
 * against the word list in the stand-in's settings (WORDS, matched case-insensitively anywhere in the text): the
 * answer is a JSON object with code 0 (pass) or 1 (refused), the listed words found ("hit") and the text with them
 * masked by '*'. Before initSDK has been given a game id and a key every review answers code -1.
 */
public class EnvManager {
    /** The stand-in's settings: the words a review refuses. */
    static final String[] WORDS = {"cheat", "hack", "scam", "gamble"};

    private static volatile String sGameId;
    private static volatile boolean sLog;

    public static void initSDK(Activity activity, String gameId, String key, String iniUrl) {
        sGameId = TextUtils.isEmpty(gameId) || TextUtils.isEmpty(key) ? null : gameId;
        if (sLog) {
            Log.i("EnvManager", "init " + gameId + " from " + iniUrl + (sGameId == null ? ": refused" : ""));
        }
    }

    public static void enableLog(boolean enable) {
        sLog = enable;
    }

    public static String reviewNicknameV2(String nickname) {
        return review(nickname, null);
    }

    public static String reviewWordsV2(String uid, String words, String pic) {
        return review(words, uid);
    }

    private static String review(String text, String uid) {
        try {
            JSONObject answer = new JSONObject().put("uid", uid);
            if (sGameId == null) {
                return answer.put("code", -1).put("message", "not initialised").toString();
            }
            StringBuilder masked = new StringBuilder(text == null ? "" : text);
            JSONArray hit = new JSONArray();
            for (String word : WORDS) {
                boolean found = false;
                for (int at = 0; at + word.length() <= masked.length(); at++) {
                    if (masked.toString().regionMatches(true, at, word, 0, word.length())) {
                        masked.replace(at, at + word.length(), "*".repeat(word.length()));
                        found = true;
                    }
                }
                if (found) {
                    hit.put(word);
                }
            }
            answer.put("code", hit.length() == 0 ? 0 : 1).put("message", hit.length() == 0 ? "pass" : "refused")
                    .put("hit", hit).put("text", masked.toString());
            if (sLog) {
                Log.i("EnvManager", "review " + answer);
            }
            return answer.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
