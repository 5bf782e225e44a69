/*
 * Tests the wbDownload method of the webview_orbit channel, with MockWebServer serving the file.
 * setUp registers a package installer activity that accepts VIEW intents for content URIs of the
 * APK type, and allows package installs, so that the install intent can start. wbDownload builds
 * the download job and nests it as a string under executeJson. awaitStarted advances the shadow
 * clock and idles the main looper while the download runs. tearDown calls Jobs.settle before
 * shutting the server down.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.dev.downloader.Jobs;
import com.h73.jhqyna.MainActivity;
import com.netease.ntunisdk.base.SdkMgr;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

/** Channel webview_orbit: wbDownload downloads through the library and installs the package. */
@RunWith(RobolectricTestRunner.class)
public class WebviewOrbitTest {
    /**
     * The MIME type used both in the installer's filter and in the check on the install intent.
     */
    private static final String APK = "application/vnd.android.package-archive";
    /**
     * A new server for each test, since JUnit builds a fresh instance of the class for every test.
     */
    private final MockWebServer server = new MockWebServer();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        server.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ComponentName installer = new ComponentName("com.android.packageinstaller", "com.android.packageinstaller.InstallStart");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(installer);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("content");
        filter.addDataType(APK);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(installer, filter);
        // Lets the app request package installs, so the install step can start the installer.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
    }

    @After
    public void tearDown() throws Exception {
        Jobs.settle();
        server.shutdown();
    }

    private String wbDownload(String path, File out) throws Exception {
        // downloadid is the path, so two calls with the same path are the same download. A size of
        // 3 matches the three-byte body served.
        JSONObject job = new JSONObject().put("methodId", "download").put("projectid", "p1").put("downloadid", path)
                .put("type", "other").put("downfile", new JSONArray().put(new JSONObject()
                        .put("targeturl", server.url(path).toString()).put("filepath", out.getPath()).put("size", 3).put("md5", "")));
        // executeJson carries the job as a JSON string, not as a nested object.
        String call = new JSONObject().put("channel", "webview_orbit").put("methodId", "wbDownload")
                .put("executeJson", job.toString()).toString();
        SdkMgr.getInst().ntExtendFunc(call);
        return call;
    }

    /**
     * Runs up to 200 rounds, each advancing the shadow clock by 50 ms, idling the main looper and
     * sleeping 50 ms of real time, which is about 10 seconds in all. Returns null on timeout so
     * that the caller's assertNotNull fails.
     */
    private Intent awaitStarted() throws Exception {
        for (int i = 0; i < 200; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            shadowOf(Looper.getMainLooper()).idle();
            Intent started = shadowOf(activity).getNextStartedActivity();
            if (started != null) {
                return started;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void wbDownloadInstallsTheDownloadedPackage() throws Exception {
        // The three-byte body "apk" matches the size given in the job.
        server.enqueue(new MockResponse().setBody("apk"));
        File out = new File(activity.getExternalFilesDir(null), "game.apk");
        wbDownload("/game.apk", out);
        Intent install = awaitStarted();
        assertNotNull(install);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK, install.getType());
        // The package is handed to the installer as a content URI from the WBOrbit file provider
        // authority.
        assertEquals("com.h73.jhqyna.WBOrbit.fileprovider", install.getData().getAuthority());
        assertEquals("apk", new String(Files.readAllBytes(out.toPath())));
    }

    @Test
    public void aFailedDownloadMayBeAskedForAgain() throws Exception {
        // Two 404s are queued because the test expects two requests.
        server.enqueue(new MockResponse().setResponseCode(404));
        server.enqueue(new MockResponse().setResponseCode(404));
        File out = new File(activity.getFilesDir(), "again.apk");
        wbDownload("/again.apk", out);
        // Blocks up to 10 seconds until the first request reaches the server.
        server.takeRequest(10, TimeUnit.SECONDS);
        assertTrue("the failed download ended", Jobs.awaitIdle());
        // the same request again is downloaded again, not answered __DOWNLOADING__
        wbDownload("/again.apk", out);
        // A second request reaching the server shows that the failed download was started again.
        assertNotNull(server.takeRequest(10, TimeUnit.SECONDS));
    }
}
