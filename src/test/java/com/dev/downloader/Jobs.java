package com.dev.downloader;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.SparseArray;

import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.model.DmUnit;
import com.dev.downloader.thread.Worker;

import java.io.File;
import java.time.Duration;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.json.JSONObject;

/** Test helper: a job request, and the results its callback hears. */
public class Jobs implements DownloadJobCallback {
    final LinkedBlockingQueue<JSONObject> results = new LinkedBlockingQueue<>();
    final List<JSONObject> seen = new ArrayList<>();

    @Override
    public void onProgress(JSONObject data) {
    }

    @Override
    public void onFinish(JSONObject data) {
        results.add(data);
    }

    /** Waits for the result whose filename is fn; returns it. */
    JSONObject await(String fn) throws InterruptedException {
        return await("filename", fn);
    }

    /** Waits for the result whose key has the value; returns it. */
    JSONObject await(String key, String value) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            JSONObject jo = results.poll(100, TimeUnit.MILLISECONDS);
            // delayed messages of the library's loopers run on the Robolectric clock
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            if (jo != null) {
                seen.add(jo);
                if (value.equals(jo.optString(key))) {
                    return jo;
                }
            }
        }
        assertNotNull("no " + key + "=" + value + " in " + seen, null);
        return null;
    }

    /**
     * Lets the library's jobs end before a test does: Robolectric empties the queues of the library's
     * loopers between tests, and a job whose messages are dropped stays in its client's slot for good.
     * Jobs still there after the wait are cancelled.
     */
    public static void settle() throws InterruptedException {
        if (!awaitIdle()) {
            DownloadManager.process("{\"methodId\":\"downloadcancelall\"}", new Jobs());
            assertTrue("jobs left running", awaitIdle());
        }
    }

    /** Waits, on the Robolectric clock, until no client runs or queues a job; whether it came to that. */
    public static boolean awaitIdle() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (busy()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return true;
    }

    /** Whether a client runs or queues a job, read on the library's worker thread. */
    private static boolean busy() throws InterruptedException {
        final AtomicBoolean busy = new AtomicBoolean(true);
        final CountDownLatch read = new CountDownLatch(1);
        Worker.getClientInstance().post(() -> {
            SparseArray<DmUnit> units = ReflectionHelpers.getStaticField(DownloadManager.class, "dmUnits");
            boolean any = false;
            for (int i = 0; units != null && i < units.size(); i++) {
                any |= !units.valueAt(i).ingJob.isEmpty() || !units.valueAt(i).queue.isEmpty();
            }
            busy.set(any);
            read.countDown();
        });
        return !read.await(1, TimeUnit.SECONDS) || busy.get();
    }

    /** The per-file results heard so far. */
    List<JSONObject> tasks() {
        List<JSONObject> ret = new ArrayList<>();
        for (JSONObject jo : seen) {
            if ("task".equals(jo.optString("type"))) {
                ret.add(jo);
            }
        }
        return ret;
    }

    static JSONObject file(String url, File path, long size, String md5) throws Exception {
        return new JSONObject().put("targeturl", url).put("filepath", path.getPath()).put("size", size).put("md5", md5);
    }

    static JSONObject job(String id, JSONObject... files) throws Exception {
        JSONArray arr = new JSONArray();
        for (JSONObject f : files) {
            arr.put(f);
        }
        return new JSONObject().put("methodId", "download").put("projectid", "p1").put("downloadid", id)
                .put("type", "other").put("downfile", arr);
    }

    static String md5(byte[] bytes) throws Exception {
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(bytes)));
    }
}
