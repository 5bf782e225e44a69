/*
 * Tests the asset-pack and in-app update functions, which are reached through ntExtendFunc without
 * a channel. Every reply is collected with its call name added under "call". call clears the list,
 * sends the JSON, idles the main looper once and returns that same shared list, so a result must
 * be read before the next call. In-app update runs against the FakeAppUpdateManager that
 * ShadowAppUpdateManagerFactory gives for the activity.
 */
package com.netease.ntunisdk.func;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.h73.jhqyna.MainActivity;
import com.h73.jhqyna.stubs.ShadowAppUpdateManagerFactory;
import com.netease.ntunisdk.base.SdkMgr;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** FuncAssetPack and FuncInAppUpdate, created by the SDK manager and reached through ntExtendFunc. */
@RunWith(RobolectricTestRunner.class)
public class FuncsTest {
    /**
     * The one shared list, returned by call and cleared on each call.
     */
    private final List<JSONObject> replies = new ArrayList<>();
    private MainActivity activity;

    @Before
    public void start() {
        SdkMgr.setResultListener((call, json) -> {
            try {
                replies.add(new JSONObject(json).put("call", call));
            } catch (Exception e) {
                throw new AssertionError(json, e);
            }
        });
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drops any replies produced while the activity starts up.
        replies.clear();
    }

    private List<JSONObject> call(String json) {
        replies.clear();
        SdkMgr.getInst().ntExtendFunc(json);
        shadowOf(Looper.getMainLooper()).idle();
        return replies;
    }

    /**
     * Each update must be onPackStateUpdate. Each becomes a "name statusText" line such as "a
     * COMPLETED".
     */
    private static List<String> statuses(List<JSONObject> updates) throws Exception {
        List<String> out = new ArrayList<>();
        for (JSONObject update : updates) {
            assertEquals("onPackStateUpdate", update.getString("methodId"));
            out.add(update.getJSONObject("result").getString("name") + " " + update.getJSONObject("result").getString("statusText"));
        }
        return out;
    }

    @Test
    public void assetPacksAreFetchedLocatedCancelledAndRemoved() throws Exception {
        // Two modules give two states in the order asked, and b reports status 8.
        JSONArray states = call("{\"methodId\":\"getPackStates\",\"modules\":[\"a\",\"b\"]}").get(0).getJSONArray("results");
        assertEquals(2, states.length());
        assertEquals("b", states.getJSONObject(1).getString("name"));
        assertEquals(8, states.getJSONObject(1).getInt("status"));
        // Without modules there is no reply at all.
        assertTrue(call("{\"methodId\":\"getPackStates\"}").isEmpty());

        // Registering the listener is what turns pack state changes into replies. The three states
        // of a arrive within one idle, in order.
        call("{\"methodId\":\"registerPackUpdateListener\"}");
        assertEquals(List.of("a PENDING", "a DOWNLOADING", "a COMPLETED"),
                statuses(call("{\"methodId\":\"fetchPack\",\"modules\":[\"a\"]}")));
        JSONObject location = call("{\"methodId\":\"getPackLocations\"}").get(0).getJSONArray("results").getJSONObject(0);
        assertEquals("a", location.getString("name"));
        assertTrue(new File(location.getString("assetsPath")).isDirectory());

        // A fetch cancelled before it runs.
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"fetchPack\",\"modules\":[\"b\"]}");
        assertEquals(List.of("b PENDING", "b CANCELED"), statuses(call("{\"methodId\":\"cancelPack\",\"modules\":[\"b\"]}")));

        call("{\"methodId\":\"unregisterPackUpdateListener\"}");
        // Removing a deletes its path. A second removal answers false.
        assertTrue(call("{\"methodId\":\"removePack\",\"module\":\"a\"}").get(0).getBoolean("result"));
        assertFalse(new File(location.getString("path")).exists());
        assertFalse(call("{\"methodId\":\"removePack\",\"module\":\"a\"}").get(0).getBoolean("result"));
        assertEquals(0, call("{\"methodId\":\"showCellularDataConfirmation\"}").get(0).getInt("resultCode"));
    }

    @Test
    public void inAppUpdateAnswersNoUpdateThenRunsAnAvailableOne() throws Exception {
        // With no update available, the reply is appUpdate with resultCode -10 and suc false.
        JSONObject none = call("{\"methodId\":\"requestAppUpdate\"}").get(0);
        assertEquals("appUpdate", none.getString("methodId"));
        assertEquals(-10, none.getInt("resultCode"));
        assertFalse(none.getBoolean("suc"));

        FakeAppUpdateManager store = ShadowAppUpdateManagerFactory.playStore(activity);
        // Once the fake store offers version code 2, the request answers nothing at once and shows
        // the confirmation dialog.
        store.setUpdateAvailable(2);
        assertTrue(call("{\"methodId\":\"requestAppUpdate\"}").isEmpty());
        assertTrue(store.isConfirmationDialogVisible());
        // The fake store is walked through acceptance and download without idling. The last two
        // replies are the progress report with 40 bytes, then appUpdateDownloaded.
        store.userAcceptsUpdate();
        store.downloadStarts();
        store.setTotalBytesToDownload(100);
        store.setBytesDownloaded(40);
        store.downloadCompletes();
        JSONObject progress = replies.get(replies.size() - 2);
        assertEquals("appUpdateDownloading", progress.getString("methodId"));
        assertEquals(40, progress.getLong("bytesDownloaded"));
        assertEquals("appUpdateDownloaded", replies.get(replies.size() - 1).getString("methodId"));

        replies.clear();
        // A cancelled result for request code 38623 answers resultCode -1.
        activity.onActivityResult(38623, Activity.RESULT_CANCELED, null);
        assertEquals(-1, replies.get(0).getInt("resultCode"));
        // completeUpdate shows the fake store's install splash screen.
        call("{\"methodId\":\"completeUpdate\"}");
        assertTrue(store.isInstallSplashScreenVisible());
    }
}
