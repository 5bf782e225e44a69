/*
 * Robolectric tests of the launcher activity, used mainly through the NeoXClient interface. They
 * cover how lifecycle callbacks reach registered plugins, lookup of plugins by name, the engine's
 * directories, build-info selectors, asset listing, manifest version data and terminate. Recorder
 * plugins append "<name>.<callback>" to the shared static calls list. RecordingActivity adds two
 * of them after the activity's own plugins, so the order in which they are called can be compared
 * as one list.
 */
package com.h73.jhqyna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import com.netease.neox.NeoXClient;
import com.netease.neox.PluginBase;
import com.netease.neox.PluginManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Static, so every Recorder writes to one list; the test that reads it clears it first so only
     * its own activity's calls are compared.
     */
    static final List<String> calls = new ArrayList<>();

    /**
     * A plugin that records each lifecycle callback it receives; getName returns the constructor's
     * name, which is what getPlugin matches against.
     */
    static class Recorder extends PluginBase {
        private final String name;

        Recorder(String name) {
            this.name = name;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void onCreate(Activity context, Bundle savedInstanceState) {
            calls.add(name + ".onCreate");
        }

        @Override
        public void onStart(Activity context) {
            calls.add(name + ".onStart");
        }

        @Override
        public void onResume(Activity context) {
            calls.add(name + ".onResume");
        }

        @Override
        public void onPause(Activity context) {
            calls.add(name + ".onPause");
        }

        @Override
        public void onStop(Activity context) {
            calls.add(name + ".onStop");
        }

        @Override
        public void onDestroy(Activity context) {
            calls.add(name + ".onDestroy");
        }
    }

    /** The launcher activity with two recording plugins after its own. */
    public static class RecordingActivity extends MainActivity {
        @Override
        protected void initPlugins(PluginManager mgr) {
            // Calling super keeps the activity's own plugins, such as "neoxview", registered ahead
            // of "a" and "b".
            super.initPlugins(mgr);
            mgr.register(new Recorder("a"));
            mgr.register(new Recorder("b"));
        }
    }

    /**
     * Returns the activity as a NeoXClient so each test uses only that interface's methods.
     */
    private static NeoXClient launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void lifecycleReachesEveryPluginInRegistrationOrder() {
        calls.clear();
        // setup() drives the activity through create, start and resume, so the first six expected
        // entries come from here.
        ActivityController<RecordingActivity> controller = Robolectric.buildActivity(RecordingActivity.class).setup();
        // The activity's own plugin is still found by name after the two recorders were added.
        assertNotNull(controller.get().getPlugin("neoxview"));
        controller.pause().stop().destroy();
        // Each callback reaches "a" and then "b" before the next callback starts; only Recorders
        // write to calls, so the other plugins add no entries.
        assertEquals(Arrays.asList("a.onCreate", "b.onCreate", "a.onStart", "b.onStart", "a.onResume", "b.onResume",
                "a.onPause", "b.onPause", "a.onStop", "b.onStop", "a.onDestroy", "b.onDestroy"), calls);
    }

    @Test
    public void getPluginFindsByNameOnly() {
        NeoXClient activity = launch();
        Recorder late = new Recorder("late");
        // A plugin registered after launch can still be looked up, and getPlugin returns the very
        // instance that was registered.
        activity.registerPlugin(late);
        assertSame(late, activity.getPlugin("late"));
        assertNull(activity.getPlugin("unknown"));
    }

    @Test
    public void directoriesAreBuiltFromTheEngineRoot() {
        NeoXClient activity = launch();
        // The data directory is the internal files directory plus "/neox"; documents live under
        // the external files directory plus "/neox/Documents".
        assertEquals(activity.getFilesDir().getAbsolutePath() + "/neox", activity.getDataDirectory());
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath() + "/neox/Documents",
                activity.getDocumentsDirectory());
    }

    @Test
    public void buildInfoMapsSelectorsAndRadio() {
        // Set before launch, so the activity reads this radio version.
        ShadowBuild.setRadioVersion("radio-7");
        NeoXClient activity = launch();
        assertEquals(android.os.Build.BRAND, activity.getBuildInfo(NeoXClient.BUILDINFO_BRAND));
        assertEquals("radio-7", activity.getBuildInfo(NeoXClient.BUILDINFO_RADIO));
        // A selector with no mapping, here 99, yields the string "Unknown" rather than null.
        assertEquals("Unknown", activity.getBuildInfo(99));
    }

    @Test
    public void listAssetPathsGivesNullForEmptyOrMissingFolders() {
        NeoXClient activity = launch();
        // The asset root "" lists at least one entry and counts as a directory; a folder that does
        // not exist gives null and is not a directory.
        assertTrue(activity.listAssetPaths("").length > 0);
        assertTrue(activity.isAssetPathDirectory(""));
        assertNull(activity.listAssetPaths("nothing-here"));
        assertFalse(activity.isAssetPathDirectory("nothing-here"));
    }

    @Test
    public void versionComesFromTheManifest() {
        NeoXClient activity = launch();
        // These values come from the test app's manifest.
        assertEquals("com.h73.jhqyna", activity.getAppPackageName());
        assertEquals("1.0", activity.getAppVersionName());
        assertEquals(1, activity.getAppVersionCode());
    }

    @Test
    public void terminateFinishesOnTheUiThread() {
        NeoXClient activity = launch();
        activity.terminate();
        // Idling the main looper runs any work terminate queued for the UI thread before
        // isFinishing is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
