/*
 * Robolectric tests of the channel named google, reached through SdkMgr once MainActivity is set
 * up, with accounts added to the shadow AccountManager. They cover login, logout and the email
 * request, and the rank, achievement, account and friend queries before and after sign-in. They
 * also check that checkOrder does not hand an order back to the channel itself. Each result is
 * recorded as its call name and JSON, and last() reads only the newest one.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import com.h73.jhqyna.MainActivity;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** The google channel, the login channel of the settings file, over the Games sign-in service. */
@RunWith(RobolectricTestRunner.class)
public class SdkGoogleXTest {
    private final List<String> results = new ArrayList<>();
    private MainActivity activity;
    private SdkBase google;

    @Before
    public void start() {
        SdkMgr.setResultListener((call, json) -> results.add(call + " " + json));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The manager's instance is the login channel itself, so it can be cast and used as a
        // channel.
        google = (SdkBase) SdkMgr.getInst();
        assertEquals("google", google.getChannel());
    }

    private void addAccount(String name) {
        // Accounts are added with this type; the signed-in tests rely on one being present.
        shadowOf(AccountManager.get(activity)).addAccount(new Account(name, "com.google"));
    }

    private JSONObject last(String call) throws Exception {
        // Only the newest result is read, and it must belong to the expected call; for example,
        // "loginDone {...}" is cut after 10 characters.
        String line = results.get(results.size() - 1);
        assertTrue(line, line.startsWith(call + " "));
        return new JSONObject(line.substring(call.length() + 1));
    }

    @Test
    public void loginGivesTheAccountAndItsEmailAndLogoutForgetsThem() throws Exception {
        google.login();
        // With no account, login must fail with code 10, and the email request must report an
        // invalid account.
        assertEquals(10, last("loginDone").getInt("code"));
        SdkMgr.getInst().ntExtendFunc("{\"channel\":\"google\",\"methodId\":\"requestEmailFromGoogleAccount\"}");
        assertEquals("invalid sign-in account", last("extendFuncCall").getString("error"));

        addAccount("player@example.com");
        google.login();
        JSONObject login = last("loginDone");
        assertEquals(0, login.getInt("code"));
        // The uid is expected as g followed by 19 digits.
        assertTrue(login.getString("uid").matches("g\\d{19}"));
        assertEquals(login.getString("uid"), google.getLoginUid());
        assertFalse(google.getLoginSession().isEmpty());
        SdkMgr.getInst().ntExtendFunc("{\"channel\":\"google\",\"methodId\":\"requestEmailFromGoogleAccount\"}");
        assertEquals("player@example.com", last("extendFuncCall").getString("email"));

        google.logout();
        assertEquals(0, last("logoutDone").getInt("code"));
        assertFalse(google.hasLogin());
        assertEquals("not_login", google.getLoginSession());
        SdkMgr.getInst().ntExtendFunc("{\"channel\":\"google\",\"methodId\":\"signOutGoogleAccount\"}");
        JSONObject signOut = last("extendFuncCall");
        // Signing out after logout is expected to complete without success.
        assertTrue(signOut.getBoolean("complete"));
        assertFalse(signOut.getBoolean("successful"));
    }

    @Test
    public void gameServicesAnswerForTheSignedInPlayerOnly() throws Exception {
        google.updateRank("board", 10);
        // Before login, the rank update must report false.
        assertFalse(last("updateRankFinished").getBoolean("result"));
        addAccount("player@example.com");
        google.login();
        google.updateRank("board", 10);
        assertTrue(last("updateRankFinished").getBoolean("result"));
        google.updateAchievement("first-win", 1);
        assertTrue(last("updateAchievementFinished").getBoolean("result"));
        google.queryMyAccount();
        JSONObject me = last("queryMyAccountFinished");
        assertEquals(google.getLoginUid(), me.getString("accountId"));
        // The expected nickname is the part of the address before the @.
        assertEquals("player", me.getString("nickname"));
        SdkMgr.getInst().ntExtendFunc("{\"channel\":\"google\",\"methodId\":\"queryFriendList\"}");
        assertEquals(0, last("extendFuncCall").getJSONArray("results").length());
        assertTrue(SdkMgr.getInst().hasFeature("FEATURE_HAS_FRIEND"));
    }

    @Test
    public void checkOrderNeverHandsTheOrderToItself() throws Exception {
        Field field = SdkBase.class.getDeclaredField("sdkInstMap");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        Map<String, SdkBase> map = (Map<String, SdkBase>) field.get(google);
        // The channel is put into its own instance map under its own name by reflection, so
        // checkOrder could find itself there. The order must still come back for gem with status 3
        // rather than being passed on.
        map.put("google", google);
        google.checkOrder(new OrderInfo("gem"));
        JSONObject done = last("checkOrderDone");
        assertEquals(3, done.getInt("orderStatus"));
        assertEquals("gem", done.getString("productId"));
    }
}
