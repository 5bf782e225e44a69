/*
 * Adapts the base SDK channel contract to a Google sign-in and games backend reached through the
 * Api object from ApiManager, which the constructor fetches once and the delegating methods reuse,
 * casting the context to an Activity. init must run first: it sets the feature flags, reads two
 * string resources and passes them to mApi.init before reporting success. Most operations forward
 * to mApi with a callback that relays the outcome to the matching base-class completion method,
 * such as loginDone, logoutDone or updateRankFinished. Friend queries share one private helper
 * whose type code picks the completion path, and extendFunc dispatches JSON commands whose results
 * come back as JSON through extendFuncCall.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.netease.ntunisdk.base.AccountInfo;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.google.Api;
import com.netease.ntunisdk.google.ApiManager;
import com.netease.ntunisdk.google.CallBack;
import com.netease.ntunisdk.google.OnQueryFriendListCallBack;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkGoogleX extends SdkBase {
    private static final String TAG = "SdkGoogleX";          // Tag
    private static final String SDK_VERSION = "3.0";        // SDK 版本，请勿修改！
    private static final String CHANNEL_ID = "google";      // channel变量，请勿修改！

    /**
     * Backend fetched once in the constructor; every method that talks to the games service calls
     * into it.
     */
    private Api mApi;
    /**
     * Time in milliseconds of the last accepted leaderboard or achievement display. Both methods
     * read and update this one field, so opening either UI starts the 1200 ms cool-down for the
     * other. Starting at 0 lets the first call through.
     */
    private long preExeTime = 0L;
    /**
     * Captured once at construction from mApi.hasFriends(), so the FEATURE_HAS_FRIEND flag set in
     * init reflects the backend as it was then.
     */
    private boolean mHasFriends = false;

    public SdkGoogleX(Context c) {
        super(c);
        mApi = ApiManager.getApi();

        mHasFriends = mApi.hasFriends();
    }

    /**
     * Resolves a string resource by name in the app's own package at run time. getIdentifier
     * returns 0 when the name is unknown, and getString(0) then throws
     * Resources.NotFoundException, so init needs both named resources packaged.
     */
    private String getString(String name) {
        int resId = myCtx.getResources().getIdentifier(name, "string", myCtx.getPackageName());
        return myCtx.getString(resId);
    }

    @Override
    public String getChannel() {
        return CHANNEL_ID;
    }

    /**
     * 获取当前SDK的版本
     */
    @Override
    public String getSDKVersion() {
        return SDK_VERSION;
    }

    @Override
    public void openManager() {
    }

    //接收sdk中的onActivityResult(int requestCode, int resultCode,Intent data)
    @Override
    public void sdkOnActivityResult(int requestCode, int resultCode, Intent data){
        UniSdkUtils.i(TAG, "sdkOnActivityResult");
        UniSdkUtils.i(TAG, "requestCode=" + requestCode);
        UniSdkUtils.i(TAG, "resultCode=" + resultCode);
        // Every activity result is handed to mApi unfiltered; this class does not interpret the
        // codes itself.
        mApi.onActivityResult((Activity) myCtx, requestCode, resultCode, data);
    }


    /*
     * 完成初始化
     */

    /**
     * 完成初始化之后的回调
     *
     * @listener: 初始化完成后的回调接口
     */
    @Override
    public void init(final OnFinishInitListener listener) {
        UniSdkUtils.i(TAG, "init");

        setFeature("FEATURE_HAS_LOGOUT", true);
        setFeature("FEATURE_HAS_GOOGLEGAMESERVICE", true);
        setFeature("FEATURE_HAS_RANK", true);
        setFeature("FEATURE_HAS_ACHIEVEMENT", true);
        // Only the friend flag varies, taken from the value captured in the constructor; the other
        // features are always advertised.
        setFeature("FEATURE_HAS_FRIEND", mHasFriends);

        String channel = getChannel();
        String google_web_app_client_id = getString("google_web_app_client_id");

        String google_sc_app_id_string = getString("google_sc_app_id");
        UniSdkUtils.i(TAG, "google_sc_app_id=" + google_sc_app_id_string);
        // The parse is only a check. For example, "12345" parses and passes, while a non-numeric
        // value throws NumberFormatException, which is swallowed and leaves 0. A value of "0" also
        // ends up at 0, and either way the error log and toast follow.
        long google_sc_app_id = 0;
        try {
            google_sc_app_id = Long.parseLong(google_sc_app_id_string);
        } catch (Exception e) {

        }
        if (0 == google_sc_app_id) {
            UniSdkUtils.e(TAG, "google_app_id must be a long integer, please do modify Unipack settings");
            Toast.makeText(myCtx,
                    "ERROR: google_app_id must be a long integer",Toast.LENGTH_LONG).show();
        }

        // Init goes on even after a failed check and passes the original string, not the parsed
        // long.
        mApi.init((Activity) myCtx, google_sc_app_id_string, google_web_app_client_id, channel);

        // Reports success (0) synchronously whatever the id check found; it does not wait for any
        // callback from mApi.
        listener.finishInit(0);
    }

    /* 完成登录流程之后的回调
     *
     */
    @Override
    public void login() {
        UniSdkUtils.i(TAG, " start login");
        // Login completes in the callback: true marks the session logged in and reports code 0,
        // while false clears the common properties and reports code 10.
        mApi.login((Activity) myCtx, new CallBack<Boolean>() {
            @Override
            public void onFinish(Boolean aBoolean) {
                if(aBoolean) {
                    setLoginStat(1);
                    loginDone(0);
                } else {
                    resetCommonProp();
                    loginDone(10);
                }
            }
        });

    }


    /**
     * 获取登录之后的凭证
     */
    @Override
    public String getLoginSession() {
        // SESSION and UIN come from the shared property store, which no code in this class writes;
        // while hasLogin is false callers get the sentinel instead.
        if (hasLogin()) {
            return getPropStr("SESSION");
        } else {
            return "not_login";
        }
    }

    /**
     * 获取登录之后的用户id
     */
    @Override
    public String getLoginUid() {
        if (hasLogin()) {
            return getPropStr("UIN");
        } else {
            return "";
        }
    }


    @Override
    public void checkOrder(OrderInfo orderInfo) {
        UniSdkUtils.i(TAG, "checkOrder");
        // Delegates to the first instance in the map other than this channel itself (which would
        // recurse without end). With none, the order is failed with status 3 and reported at once,
        // instead of being left pending.
        SdkBase sdkInst = null;
        if (null != sdkInstMap) {
            for (SdkBase inst : sdkInstMap.values()) {
                if (inst != this) {
                    sdkInst = inst;
                    break;
                }
            }
        }
        if (null == sdkInst) {
            UniSdkUtils.e(TAG, "sdkInstMap为空或size()小于1");
            orderInfo.setOrderStatus(3);
            orderInfo.setOrderErrReason("sdkInstMap为空或size()小于1");
            checkOrderDone(orderInfo);
            return;
        }
        sdkInst.checkOrder(orderInfo);
    }


    @Override
    public void logout() {
        UniSdkUtils.i(TAG, "logout");
        mApi.logout((Activity) myCtx, new CallBack<Task<Void>>() {
            @Override
            public void onFinish(Task<Void> task) {
                // Properties are cleared and code 0 is reported whatever the Task outcome was.
                resetCommonProp();
                logoutDone(0);
            }
        });

    }


    @Override
    public void exit() {
        super.exit();
    }

    // 对于单渠道，返回SDK的版本即可
    @Override
    public String getUniSDKVersion() {
        return getSDKVersion();
    }


    //上报用户基本信息
    @Override
    public void upLoadUserInfo() {
    }


    @Override
    public void share(ShareInfo info) {
    }



    @Override
    public void updateRank(String leaderboardId, double score) {
        UniSdkUtils.i(TAG, "updateRank");
        UniSdkUtils.i(TAG, "id=" + leaderboardId);
        UniSdkUtils.i(TAG, "score=" + score);
        // The backend's Boolean result goes straight to updateRankFinished; the id and score are
        // only logged beforehand.
        mApi.updateRank((Activity) myCtx, leaderboardId, score, new CallBack<Boolean>() {
            @Override
            public void onFinish(Boolean aBoolean) {
                updateRankFinished(aBoolean);
            }
        });
    }

    @Override
    public void displayLeaderboard(String leaderboardId) {
        UniSdkUtils.i(TAG, "displayLeaderboard, leaderboardId:" + leaderboardId);
        // 1200 ms cool-down between UI calls
        if (1200L > System.currentTimeMillis() - preExeTime) {
            UniSdkUtils.w(TAG, "cool down.");
            return;
        }
        // The timestamp is taken only after the check passes, so rejected calls do not extend the
        // cool-down. Example: accepted at t=5000; a call at 5800 is dropped (800 < 1200); a call
        // at 6300 is accepted (1300).
        preExeTime = System.currentTimeMillis();
        mApi.displayLeaderboard((Activity) myCtx, leaderboardId, new CallBack<Boolean>() {
            @Override
            public void onFinish(Boolean aBoolean) {
                UniSdkUtils.w(TAG, "displayLeaderboard finish.");
            }
        });
    }

    @Override
    public void updateAchievement(String achieveId, int step) {
        UniSdkUtils.i(TAG, "updateAchievement");
        UniSdkUtils.i(TAG, "achievenmentId=" + achieveId);
        UniSdkUtils.i(TAG, "step=" + step);
        mApi.updateAchievement((Activity) myCtx, achieveId, step, new CallBack<Boolean>() {
            @Override
            public void onFinish(Boolean aBoolean) {
                updateAchievementFinished(aBoolean);
            }
        });
    }

    @Override
    public void displayAchievement() {
        UniSdkUtils.i(TAG, "displayAchievement");
        // 1200 ms cool-down between UI calls
        if (1200L > System.currentTimeMillis() - preExeTime) {
            UniSdkUtils.w(TAG, "cool down.");
            return;
        }
        // Same shared cool-down as displayLeaderboard. Nothing is reported back to the caller,
        // because no callback is passed.
        preExeTime = System.currentTimeMillis();
        mApi.displayAchievement((Activity) myCtx);
    }

    @Override
    public void updateEvent(String eventId, int incrementAmount) {
        UniSdkUtils.i(TAG, "updateEvent");
        UniSdkUtils.i(TAG, "eventId=" + eventId);
        UniSdkUtils.i(TAG, "incrementAmount=" + incrementAmount);
        // Fire-and-forget: mApi receives no callback, so callers get no completion signal.
        mApi.updateEvent((Activity) myCtx, eventId, incrementAmount);
    }

    /**
     * 查询好友
     * type: 0 所有好友, 1 游戏内好友, 2 可邀请的好友, 3 extendFunc（所有好友）
     */
    private void queryFriendList(final int type, final boolean setAchieveVal) {
        UniSdkUtils.i(TAG, "queryFriendList");
        // Only warns when the backend lacks friend support; the query is still issued, and the
        // outcome is left to mApi.
        if (!mApi.hasFriends()) {
            UniSdkUtils.w(TAG, "no friends api");
        }

        // The type passed in is echoed back by the callback and selects the completion path in
        // queryFriendListCallback; setAchieveVal is forwarded untouched, and every caller in this
        // class passes true.
        mApi.queryFriendList((Activity) myCtx, type, setAchieveVal, new OnQueryFriendListCallBack() {
            @Override
            public void onFinish(List<AccountInfo> friends, int type) {
                queryFriendListCallback(friends, type);
            }
        });
    }

    private void queryFriendListCallback(List<AccountInfo> friends, int type) {
        // Types 0 to 2 map to the base-class completion methods. Type 3 wraps the list as JSON
        // with methodId "queryFriendList" and a results array for the extendFunc caller. Any other
        // type is silently ignored.
        switch (type) {
            case 0:
                queryFriendListFinished(friends);
                break;
            case 1:
                queryFriendListInGameFinished(friends);
                break;
            case 2:
                queryAvailablesInviteesFinished(friends);
                break;
            case 3:
                // Any exception here, including a null list failing in the loop, is swallowed, and
                // the extendFunc caller then gets no reply.
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.putOpt("methodId", "queryFriendList");

                    JSONArray jsonArray = new JSONArray();
                    for (AccountInfo friend : friends) {
                        jsonArray.put(AccountInfo.obj2Json(friend));
                    }
                    jsonObject.putOpt("results", jsonArray);

                    extendFuncCall(jsonObject.toString());
                } catch (Exception e) {

                }
                break;
        }
    }

    /**
     * 查询游戏平台自己账号
     */
    @Override
    public void queryMyAccount() {
        UniSdkUtils.i(TAG, "queryMyAccount");
        mApi.queryMyAccount((Activity) myCtx, new CallBack<AccountInfo>() {
            @Override
            public void onFinish(AccountInfo accountInfo) {
                // The AccountInfo from the backend is passed on without any check.
                queryMyAccountFinished(accountInfo);
            }
        });
    }

    /**
     * 查询好友，仅在游戏中的好友
     */
    @Override
    public void queryFriendListInGame() {
        // The public friend queries differ only in type code: 0 for all friends, 1 for in-game
        // friends, 2 for invitable friends. Code 3 is reserved for the extendFunc route.
        queryFriendList(1, true);
    }

    /**
     * 查询好友，可邀请的好友
     */
    @Override
    public void queryAvailablesInvitees() {
        queryFriendList(2, true);
    }

    @Override
    public void queryFriendList() {
        queryFriendList(0, true);
    }

    private void showProfile(String playerId) {
        // The profile UI's result is ignored, so nothing reaches the caller.
        mApi.showProfile((Activity) myCtx, playerId, new CallBack<Boolean>() {
            @Override
            public void onFinish(Boolean success) {
                // do nothing
            }
        });
    }

    @Override
    public void extendFunc(String jsonParamsin) {
        UniSdkUtils.i(TAG, "extendFunc: " + jsonParamsin);
        JSONObject jsonobj = null;
        try {
            jsonobj = new JSONObject(jsonParamsin);
            // methodId is matched case-insensitively. A missing or unknown methodId does nothing,
            // and malformed JSON is only printed. Handled commands reply later through
            // extendFuncCall, except showProfile, which never replies.
            String methodId = jsonobj.optString("methodId");
            if ("requestEmailFromGoogleAccount".equalsIgnoreCase(methodId)) {
                requestEmailFromGoogleAccount();
            } else if ("signOutGoogleAccount".equalsIgnoreCase(methodId)) {
                signOut();
            } else if ("queryFriendList".equalsIgnoreCase(methodId)) {
                queryFriendList(3, true);
            } else if("showProfile".equalsIgnoreCase(methodId)) {
                String playerId = jsonobj.optString("playerId");
                // A missing or empty playerId is logged and dropped without sending any reply.
                if (!TextUtils.isEmpty(playerId)) {
                    showProfile(playerId);
                } else {
                    UniSdkUtils.e(TAG, "playerId invalid.");
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Email for the signed-in account.
     */
    private void requestEmailFromGoogleAccount() {
        UniSdkUtils.i(TAG, "requestEmailFromGoogleAccount");
        mApi.requestEmailFromGoogleAccount((Activity) myCtx, new CallBack<String>() {
            @Override
            public void onFinish(String email) {
                requestEmailFromGoogleAccountCallback(email);
            }
        });
    }

    private void requestEmailFromGoogleAccountCallback(String email) {
        UniSdkUtils.i(TAG, "requestEmailFromGoogleAccountCallback, " + email);
        try {
            JSONObject data = new JSONObject();
            data.putOpt("methodId", "requestEmailFromGoogleAccount");
            // The backend may deliver null; the reply then carries an error field in place of
            // email, so the caller always gets exactly one of the two.
            if(email != null) {
                data.putOpt("email", email);
            } else {
                data.putOpt("error", "invalid sign-in account");
            }

            extendFuncCall(data.toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Single-method callback taking the signed-in account.
     */
    interface CheckAccountCallback {
        void onCallback(GoogleSignInAccount account);
    }

    /**
     * Single-method callback taking the sign-out Task.
     */
    interface SignOutCallback {
        void onCallback(Task<Void> task);
    }

    /**
     * Uses the same backend call as logout but, unlike logout, keeps the login properties. It
     * reports the Task's complete, successful and canceled flags as JSON to the extendFunc caller.
     */
    private void signOut() {
        mApi.logout((Activity) myCtx, new CallBack<Task<Void>>() {
            @Override
            public void onFinish(Task<Void> task) {
                try {
                    JSONObject data = new JSONObject();
                    data.putOpt("methodId", "signOutGoogleAccount");
                    data.putOpt("complete", task.isComplete());
                    data.putOpt("successful", task.isSuccessful());
                    data.putOpt("canceled", task.isCanceled());

                    extendFuncCall(data.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
