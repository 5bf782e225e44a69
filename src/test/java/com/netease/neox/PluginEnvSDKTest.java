/*
 * Robolectric test of the env plugin's text review as the game calls it. A review answers code -1
 * before initSdk and again after an init with an empty key. After a normal init, a nickname
 * holding a listed word is refused with its hits, and words in free text are masked.
 */
package com.netease.neox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.h73.jhqyna.MainActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginEnvSDKTest {
    @Test
    public void reviewRefusesListedWordsOnceInitialised() throws Exception {
        PluginEnvSDK env = (PluginEnvSDK) Robolectric.buildActivity(MainActivity.class).setup().get().getPlugin("envsdk");
        assertEquals(-1, new JSONObject(env.reviewNickname("ann")).getInt("code"));
        env.initSdk("g7", "key", "https://env.example/ini");
        // Drained so any work initSdk queued on the main thread has run before the next review.
        shadowOf(Looper.getMainLooper()).idle();

        JSONObject refused = new JSONObject(env.reviewNickname("HackMaster"));
        assertEquals(1, refused.getInt("code"));
        assertEquals("[\"hack\"]", refused.getJSONArray("hit").toString());
        assertEquals(0, new JSONObject(env.reviewNickname("ann")).getInt("code"));
        JSONObject words = new JSONObject(env.reviewWords("u1", "a scam, a SCAM and cheats", null));
        // Matching ignores case and puts one star per letter, so "cheats" keeps its trailing s.
        assertEquals("a ****, a **** and *****s", words.getString("text"));
        assertEquals("u1", words.getString("uid"));

        env.initSdk("g7", "", "https://env.example/ini");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(-1, new JSONObject(env.reviewNickname("ann")).getInt("code"));
    }
}
