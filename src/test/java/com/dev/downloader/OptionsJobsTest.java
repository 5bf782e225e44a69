package com.dev.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dev.downloader.model.GlobalOptions;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.ContextRef;
import com.dev.downloader.utils.LifeCycleUtil;
import com.netease.ntunisdk.kas.DaemonService;
import com.netease.ntunisdk.kas.DaemonUtil;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.Protocol;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

/** What each downloadsetoptions option does to a job, and the storage and memory limits a job meets. */
@RunWith(RobolectricTestRunner.class)
public class OptionsJobsTest {
    private final MockWebServer server = new MockWebServer();
    private final CountDownLatch held = new CountDownLatch(1);
    private final CountDownLatch gate = new CountDownLatch(1);
    private final byte[] blob = new byte[768 << 10];
    private final List<String> paths = new CopyOnWriteArrayList<>();
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        DownloadManager.init(ctx);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) throws InterruptedException {
                paths.add(r.getPath());
                if (r.getPath().startsWith("/held")) {
                    held.countDown();
                    gate.await(10, TimeUnit.SECONDS);
                }
                return new MockResponse().setBody(new Buffer().write(blob));
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        gate.countDown();
        Jobs.settle();
        server.shutdown();
        // the options are global: back to what the library starts with
        options("default", "{\"netlimit\":0,\"mode\":\"default\",\"h2\":true,\"backgroundalive\":false,"
                + "\"jvm\":{\"timeout\":30000,\"left\":" + (8 << 20) + "}}");
        options("cap", "{\"netlimit\":0}");
    }

    private static void options(String client, String options) throws Exception {
        DownloadManager.process(new JSONObject().put("methodId", "downloadsetoptions").put("client", client)
                .put("options", new JSONObject(options)).toString(), new Jobs());
        Jobs.awaitIdle();
    }

    private JSONObject job(String id, String path) throws Exception {
        return Jobs.job(id, Jobs.file(server.url(path).toString(), new File(ctx.getFilesDir(), "opt/" + id), blob.length, Jobs.md5(blob)));
    }

    private static Jobs run(JSONObject job) {
        Jobs cb = new Jobs();
        DownloadManager.process(job.toString(), cb);
        return cb;
    }

    @Test
    public void netlimitHoldsTheTransferToTheCap() throws Exception {
        // the cap's floor, 512 KiB/s, is itself a valid cap
        options("cap", "{\"netlimit\":" + (512 << 10) + "}");
        long start = System.nanoTime();
        Jobs cb = run(job("capped", "/capped").put("client", "cap"));
        assertEquals(0, cb.await("__DOWNLOAD_END__").getInt("code"));
        long ms = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - start);
        // 768 KiB at 512 KiB/s take 1.5 s; only the chunks read after the regulator's last mark, within
        // the same millisecond, go unchecked: a third of the body is more than they ever are
        assertTrue(ms + " ms", ms >= 1000);
    }

    @Test
    public void modeSetsTheThreadCountOfAJobWithoutOne() throws Exception {
        int cores = Math.max(1, Runtime.getRuntime().availableProcessors());
        String[] modes = {"low", "extreme"};
        int[] threads = {1 + cores / 4, cores * 2};
        for (int i = 0; i < modes.length; i++) {
            options("default", "{\"mode\":\"" + modes[i] + "\"}");
            assertEquals(0, run(job("mode" + i, "/m").put("client", "modes")).await("__DOWNLOAD_END__").getInt("code"));
            assertEquals(modes[i], threads[i], DownloadClient.getClientMap().get("modes").dispatcher().getMaxRequests());
        }
    }

    @Test
    public void h2IsOfferedUnlessTheMarkerFileTurnsItOff() throws Exception {
        File marker = new File(ctx.getExternalFilesDir(null), "orbit_h2_close");
        assertTrue(marker.createNewFile());
        try {
            // a new process: the marker is read at init, the protocols when the first client is built
            GlobalOptions.init(ctx);
            DownloadClient.destroy();
            assertEquals(Collections.singletonList(Protocol.HTTP_1_1), DownloadClient.getClient(null).protocols());
        } finally {
            marker.delete();
        }
        options("default", "{\"h2\":true}");
        DownloadClient.destroy();
        assertTrue(DownloadClient.getClient(null).protocols().contains(Protocol.HTTP_2));
        DownloadClient.destroy();
    }

    @Test
    public void backgroundaliveKeepsTheServiceUpWhileAJobRuns() throws Exception {
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        String daemon = DaemonService.class.getName();
        // keep-alive needs the game activity, given to the library at init
        ContextRef.getInstance(game);
        resetDaemon();
        ServiceController<DaemonService> service = null;
        try {
            options("default", "{\"backgroundalive\":true,\"backgroundalive_immediate\":true}");
            assertEquals(daemon, service(app.getNextStartedService()));
            options("default", "{\"backgroundalive\":false}");
            assertEquals(daemon, service(app.getNextStoppedService()));

            options("default", "{\"backgroundalive\":true,\"backgroundalive_idle_timeout\":1}");
            service = Robolectric.buildService(DaemonService.class).create();
            Jobs cb = run(job("held", "/held"));
            assertTrue(held.await(10, TimeUnit.SECONDS));
            // the app goes to the background while the job waits for its answer
            ReflectionHelpers.callStaticMethod(LifeCycleUtil.class, "switchTo", ReflectionHelpers.ClassParameter.from(boolean.class, true));
            CountDownLatch handled = new CountDownLatch(1);
            Worker.getClientInstance().post(handled::countDown);
            assertTrue(handled.await(5, TimeUnit.SECONDS));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertNull(app.getNextStoppedService());

            gate.countDown();
            assertEquals(0, cb.await("__DOWNLOAD_END__").getInt("code"));
            assertTrue(Jobs.awaitIdle());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(daemon, service(app.getNextStoppedService()));
        } finally {
            LifeCycleUtil.isBackground = false;
            options("default", "{\"backgroundalive\":false}");
            DaemonUtil.setIdleTimeout(0);
            resetDaemon();
            if (service != null) {
                service.destroy();
            }
            ContextRef.getInstance(ctx);
        }
    }

    /** DaemonUtil as before its first init: it keeps the context and its state in statics for the whole run. */
    private static void resetDaemon() {
        ReflectionHelpers.setStaticField(DaemonUtil.class, "ctxRef", null);
        ReflectionHelpers.setStaticField(DaemonUtil.class, "enable", false);
    }

    private static String service(Intent intent) {
        return intent == null ? null : intent.getComponent().getClassName();
    }

    @Test
    public void storageAndMemoryLimitsEndTheJob() throws Exception {
        // a file does not fit the free internal storage less the reserve the job keeps: the job ends for storage
        JSONObject full = job("full", "/full").put("available_space_left", Long.MAX_VALUE / 2).put("threadnum", 1);
        full.getJSONArray("downfile").put(Jobs.file(server.url("/full2").toString(), new File(ctx.getFilesDir(), "opt/full2"), 1, ""));
        Jobs cb = run(full);
        assertEquals(5, cb.await("__DOWNLOAD_END__").getInt("code"));
        assertTrue(cb.seen.toString().contains("__DOWNLOAD_STORAGE_ERROR__"));
        assertEquals(5, cb.tasks().get(0).getInt("code"));
        assertEquals(5, cb.tasks().get(1).getInt("code"));

        // ram mode: a file larger than the job's ramlimit is not requested
        cb = run(job("ram", "/ram").put("rammode", "true").put("ramlimit", 1000));
        assertEquals(1, cb.await("__DOWNLOAD_END__").getInt("code"));
        assertEquals(9, cb.tasks().get(0).getInt("code"));

        // ram mode with the heap below the "jvm" option's reserve: the file waits its timeout, then the job ends
        options("default", "{\"jvm\":{\"timeout\":1,\"left\":" + Long.MAX_VALUE + "}}");
        cb = run(job("heap", "/heap").put("rammode", "true"));
        cb.await("__DOWNLOAD_JAVA_HEAP_LOW__");
        assertEquals(13, cb.await("__DOWNLOAD_END__").getInt("code"));
        assertEquals(9, cb.tasks().get(0).getInt("code"));
        // neither memory case sent its request
        assertFalse(paths.contains("/ram") || paths.contains("/heap"));
    }
}
