package com.dev.downloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * HTTP DNS on the failover path. Its service URL is a fixed https one on port 443 whose certificate
 * the platform's trust store must accept, and no setting of the code changes scheme, port or trust
 * (HostResolve only gives the service host's IP), so no local server can answer it: the path run
 * here is the one where nothing answers at the HostResolve address.
 */
@RunWith(RobolectricTestRunner.class)
public class DnsJobsTest {
    private final MockWebServer server = new MockWebServer();
    private final List<String> reports = new CopyOnWriteArrayList<>();
    private volatile String config = "{}";

    @Before
    public void setUp() throws Exception {
        DownloadManager.init(RuntimeEnvironment.getApplication());
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest r) {
                if (r.getPath().startsWith("/report")) {
                    reports.add(r.getBody().readUtf8());
                    return new MockResponse();
                }
                return new MockResponse().setBody(config);
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        Jobs.settle();
        server.shutdown();
    }

    private String at(MockWebServer web, String path) {
        return "http://127.0.0.1:" + web.getPort() + path;
    }

    @Test
    public void httpDnsDownEndsTheFileWithTheOriginsErrorAndReportsTheLookup() throws Exception {
        MockWebServer dead = new MockWebServer();
        dead.start();
        String url = at(dead, "/h");
        dead.shutdown();
        config = "{\"HostResolve\":{\"httpdns.downloader.example\":[\"127.0.0.1\"]},\"Report\":{\"url\":\"" + at(server, "/report") + "\"}}";
        File out = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dnsdown.bin");
        Jobs cb = new Jobs();
        DownloadManager.process(Jobs.job("dnsdown", Jobs.file(url, out, 10, "")).put("type", "patch").put("projectid", "dnsdown")
                .put("configurl", at(server, "/cfg")).toString(), cb);
        assertEquals(1, cb.await("__DOWNLOAD_END__").getInt("code"));
        // two connect retries, then the mode restart asks HTTP DNS, finds nobody there and ends the file
        JSONObject task = cb.tasks().get(0);
        assertEquals("link error", task.getString("error"));
        assertEquals(121, task.getInt("httpcode"));
        for (int i = 0; i < 100 && reports.isEmpty(); i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        JSONArray errors = new JSONArray(reports.get(0)).getJSONObject(0).getJSONArray("resolve_error");
        assertTrue(errors.toString(), errors.getString(errors.length() - 1).startsWith("httpdns.downloader.example#null#127.0.0.1#"));
    }
}
