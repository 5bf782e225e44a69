/*
 * Tests the "crashhunter" plugin against a local HTTP server that queues the body of every request
 * it receives, while stdout is redirected to capture the callbacks the plugin prints for the
 * engine. start() launches an activity, takes its crashhunter plugin and points "upload_url" at
 * the server before the test posts anything. The tests check that a posted error is uploaded with
 * the user's params, that a Java crash is reported to the engine and sent on the next start, that
 * delay_start holds reports back, and that an activity without meta-data still uploads.
 */
package com.netease.neox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.h73.jhqyna.MainActivity;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PluginCrashHunterTest {
    /**
     * Filled on the server's handler thread and polled by the test with a timeout.
     */
    private final BlockingQueue<String> uploads = new LinkedBlockingQueue<>();
    private final ByteArrayOutputStream engine = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private HttpServer server;

    /** The launcher activity with delay_start true. */
    public static class DelayedActivity extends MainActivity {
        /**
         * Built once and then reused, so every call returns the same wrapped Resources.
         */
        private Resources res;

        @Override
        public Resources getResources() {
            Resources base = super.getResources();
            // Wraps the real Resources, keeping the same assets, display metrics and
            // configuration, so only the one boolean changes.
            return res != null ? res : (res = new Resources(base.getAssets(), base.getDisplayMetrics(), base.getConfiguration()) {
                @Override
                public boolean getBoolean(int id) {
                    // Reports the delay_start flag as true; every other id is answered by the real
                    // resources.
                    return id == com.netease.neox.crashhunter.R.bool.nxcrashhunter_delay_start || super.getBoolean(id);
                }
            });
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which start() reads back to build the upload
        // URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            uploads.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // Status 200 with length -1 sends the response without a body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.setOut(new PrintStream(engine, true));
    }

    @After
    public void tearDown() {
        System.setOut(stdout);
        server.stop(0);
    }

    private PluginCrashHunter start(Class<? extends MainActivity> cls) {
        PluginCrashHunter hunter = (PluginCrashHunter) Robolectric.buildActivity(cls).setup().get().getPlugin("crashhunter");
        // Set after setup and before any post, so every report in these tests goes to the local
        // server.
        hunter.setParam("upload_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/upload");
        return hunter;
    }

    private String upload() throws InterruptedException {
        // Waits up to 5 seconds and returns null if no upload arrives in that time.
        return uploads.poll(5, TimeUnit.SECONDS);
    }

    @Test
    public void postedErrorReachesTheUploadServerWithTheParams() throws Exception {
        PluginCrashHunter hunter = start(MainActivity.class);
        hunter.postUserInfo("42", null, "ann", "s1");
        hunter.postOtherError("boot", "line 7: nil");
        String body = upload();
        // The error goes up as a multipart file part named "<tag>.other" whose content is the
        // posted text.
        assertTrue(body, body.contains("filename=\"boot.other\"\r\n\r\nline 7: nil\r\n"));
        assertTrue(body, body.contains("\"type\":\"OTHER\""));
        // The null argument shows up in the body as the string "NULL".
        assertTrue(body, body.contains("\"uid\":\"42\",\"urs\":\"NULL\""));
        assertTrue(body, body.contains("\"callback_so_path\":\"libmain.so\""));
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "crashhunter/upload");
        // The engine is told the upload directory with false before the post, and afterwards that
        // directory holds no files.
        assertTrue(engine.toString().contains("[engine] NativeOnPrePost(" + dir.getAbsolutePath() + ", false)"));
        assertEquals(0, dir.list().length);
    }

    @Test
    public void javaCrashIsToldToTheEngineAndSentOnTheNextStart() throws Exception {
        start(MainActivity.class);
        // Calls the default uncaught-exception handler directly, the one the plugin installed,
        // without crashing the test thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("boom"));
        assertTrue(engine.toString().contains("[engine] NativeOnJavaCrash()"));
        // The crash is not uploaded while it happens.
        assertNull(uploads.poll());
        // A second launch plays the next start of the app, and that is when the saved crash is
        // sent.
        start(MainActivity.class);
        assertTrue(upload().contains("java.lang.IllegalStateException: boom"));
        assertTrue(engine.toString().contains("upload, true)"));
    }

    @Test
    public void delayedStartHoldsReportsUntilTheEngineStartsHunting() throws Exception {
        PluginCrashHunter hunter = start(DelayedActivity.class);
        hunter.postScriptError("ui", "bad call");
        // With delay_start true, nothing arrives within 200 ms.
        assertNull(uploads.poll(200, TimeUnit.MILLISECONDS));
        // Starting the hunt releases the held report, which is then named "<tag>.script".
        hunter.startHuntingCrash();
        assertTrue(upload().contains("filename=\"ui.script\""));
    }

    @Test
    public void activityWithoutMetaDataStillStartsTheHunter() throws Exception {
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        ActivityInfo info = pm.getActivityInfo(new ComponentName(RuntimeEnvironment.getApplication(), MainActivity.class),
                PackageManager.GET_META_DATA);
        // The manifest gives this activity "main" as its lib_name; the next two lines remove all
        // of its meta-data.
        assertEquals("main", info.metaData.getString("android.app.lib_name"));
        info.metaData = null;
        shadowOf(pm).addOrUpdateActivity(info);
        // Even without meta-data, the plugin still starts and uploads a posted error.
        start(MainActivity.class).postOtherError("e", "x");
        assertTrue(upload().contains("e.other"));
    }
}
