/*
 * Runs the diagnose API against a local HTTP server that answers each request with its own path as
 * the body. The server is started fresh on a free loopback port before each test and stopped after
 * it. The tests cover config parsing, host whitelists, the error codes for refused requests, the
 * callback manager's once and always modes, and the background flag that follows an activity's
 * lifecycle. Results posted to the main looper are read only after that looper is idled.
 */
package com.netease.pharos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.h73.jhqyna.MainActivity;
import com.h73.jhqyna.stubs.ShadowPharos;
import com.netease.pharos.diagnose.Callback;
import com.netease.pharos.diagnose.DiagnoseConfig;
import com.netease.pharos.diagnose.PharosDiagnose;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PharosTest {
    private HttpServer server;
    private String url;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the OS pick any free port, so repeated runs don't clash, and a backlog of 0
        // takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // Echoing the path lets the test check curl_info.size against the length of /ping,
            // which is 5 bytes.
            byte[] body = exchange.getRequestURI().getPath().getBytes();
            // The length is known up front, so it goes out as a fixed Content-Length rather than
            // chunked.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            // Closing the exchange completes the response so the client stops waiting for body.
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/ping";
    }

    @After
    public void stopServer() {
        // A delay of 0 stops the server at once without waiting for open exchanges.
        server.stop(0);
    }

    /** The README's example: a whitelisted host is diagnosed, another is refused with -3. */
    @Test
    public void readmeExample() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        PrintStream stdout = System.out;
        // Standard output is swapped for a buffer so the callback's println output can be parsed,
        // and autoflush puts each line in the buffer as soon as it is printed.
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            PharosDiagnose.init(context);
            PharosDiagnose.updateConfig("{\"enable\":true,\"modules\":[\"dns\",\"curl_info\"],"
                    + "\"domain_whitelist\":[\"127.0.0.*\"]}");
            Callback<JSONObject> print = result -> System.out.println(result);
            // Runnable::run makes the executor run each task on the calling thread rather than on
            // a pool.
            PharosDiagnose.triggerDiagnose(url, "req-1", print, Runnable::run);
            // This result is the second printed line, so the order of the two triggers decides
            // which line each check reads.
            PharosDiagnose.triggerDiagnose("https://elsewhere.example/", "req-2", print, Runnable::run);
            shadowOf(Looper.getMainLooper()).idle(); // results arrive on the main thread
        } finally {
            // Restoring in finally keeps a failing call from leaving later output captured in the
            // buffer.
            System.setOut(stdout);
        }
        // The captured text is echoed to the real output so it still shows in the test log.
        System.out.print(printed);
        // trim drops the final newline, so the split gives exactly one entry per printed result.
        String[] lines = printed.toString().trim().split("\n");
        assertEquals(2, lines.length);
        JSONObject done = new JSONObject(lines[0]);
        assertEquals("req-1", done.getString("requestId"));
        assertEquals(url, done.getString("url"));
        assertEquals("127.0.0.1", done.getString("diagnose_host"));
        assertEquals("127.0.0.1", done.getJSONObject("dns").getJSONArray("ips").getString(0));
        assertEquals(200, done.getJSONObject("curl_info").getInt("http_code"));
        // size is the body length, and the server echoes the path, so it must be 5.
        assertEquals("/ping".length(), done.getJSONObject("curl_info").getInt("size"));
        // Once its result is out, req-1 is expected to map to no host.
        assertNull(PharosDiagnose.getHostByRequestId("req-1"));
        assertEquals(-3, new JSONObject(lines[1]).getInt("code"));
    }

    @Test
    public void diagnoseErrorsAndRequestIds() throws Exception {
        PharosDiagnose.init(RuntimeEnvironment.getApplication());
        List<JSONObject> results = new ArrayList<>();
        // Results are collected in the order the callbacks fire, so the indexes below follow the
        // order of the calls.
        Callback<JSONObject> collect = results::add;
        // This config has no enable flag, so request a is expected to be answered with -2.
        PharosDiagnose.updateConfig("{\"modules\":[\"dns\"],\"domain_whitelist\":[\"*\"]}");
        PharosDiagnose.triggerDiagnose(url, "a", collect, Runnable::run);          // disabled
        // With a default config, the next two calls expect -11 for the empty host and -12 when no
        // test module is on.
        PharosDiagnose.updateConfig(new DiagnoseConfig());
        PharosDiagnose.startDiagnose("", "b", collect, Runnable::run);             // no host
        PharosDiagnose.startDiagnose("127.0.0.1", "c", collect, Runnable::run);    // no test
        // Request d still completes with its id, while its mtr part is expected to carry code -1.
        PharosDiagnose.updateConfig(new DiagnoseConfig().enable(true).dnsTest(true).traceRoute(true));
        PharosDiagnose.startDiagnose("127.0.0.1", "d", collect, Runnable::run);
        // Idling runs every task queued on the main looper, so all four results are in before they
        // are counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(4, results.size());
        assertEquals(-2, results.get(0).getInt("code"));
        assertEquals(-11, results.get(1).getInt("code"));
        assertEquals(-12, results.get(2).getInt("code"));
        assertEquals("d", results.get(3).getString("requestId"));
        assertEquals(-1, results.get(3).getJSONObject("mtr").getInt("code"));

        // Pharos.diagnose answers the callback registered under the request's id.
        List<String> answers = new ArrayList<>();
        // The params name the method and the request id and nest the URL under curl_info.
        JSONObject params = new JSONObject().put("methodId", "pharosdiagnose").put("requestId", "p-1")
                .put("curl_info", new JSONObject().put("url", url));
        Pharos.getInstance().diagnose(url, params, answers::add);
        // The answer arrives before any looper idling, so it is delivered synchronously.
        assertEquals(1, answers.size());
        assertEquals("p-1", new JSONObject(answers.get(0)).getString("requestId"));
    }

    @Test
    public void configFromJsonAndItsCopies() {
        DiagnoseConfig config = DiagnoseConfig.fromJson("{\"enable\":true,\"modules\":[\"DNS\",\"curl_info\",\"x\"],"
                + "\"domain_whitelist\":[\"*.game.example\",\"127.0.0.?\",\"\"]}");
        assertTrue(config.isEnable() && config.isDnsTest() && config.isHttpTest());
        assertFalse(config.isTraceRoute());
        assertTrue(config.isHostInWhitelist("https://a.b.game.example/x?y=1"));
        assertFalse(config.isHostInWhitelist("game.example"));
        assertTrue(config.isHostInWhitelist("127.0.0.9"));
        assertFalse(config.isHostInWhitelist("127.0.0.10"));
        assertFalse(DiagnoseConfig.fromJson("{broken").isEnable());

        config.setExtras(Collections.singletonMap("k", "v")).setLogOpen(true).lagConfig(5, 3);
        DiagnoseConfig copy = config.copyWithHost("https://a.game.example/x");
        assertEquals("a.game.example", copy.getDomain());
        assertEquals("v", copy.getExtras().get("k"));
        assertTrue(copy.isLogOpen());
        assertEquals(5, copy.getLagPks());
        assertEquals(3, copy.getLagTimeout());
    }

    @Test
    public void callbackManagerOnceAndAlways() {
        CallbackManager manager = CallbackManager.getInstance();
        // The manager is a shared singleton, so it is cleared first to drop callbacks left by
        // other tests.
        manager.clearAll();
        List<String> got = new ArrayList<>();
        manager.registerCallback(r -> got.add("once"), CallbackManager.MODE_ONCE, "r1", null);
        manager.registerCallback(r -> got.add("always"), CallbackManager.MODE_ALWAYS, "r1", null);
        manager.registerCallback(r -> got.add("untagged"), CallbackManager.MODE_ALWAYS, null, null);
        // The first r1 message reaches the once and always callbacks, and the second reaches only
        // always because the once callback is gone. Both r2 and the text that is not JSON match no
        // id and fall to the untagged callback.
        manager.dispatchCallback("{\"requestId\":\"r1\"}");
        manager.dispatchCallback("{\"requestId\":\"r1\"}");
        manager.dispatchCallback("{\"requestId\":\"r2\"}");
        manager.dispatchCallback("not json");
        assertEquals(Arrays.asList("once", "always", "always", "untagged", "untagged"), got);
        // Two remain: r1's always callback and the untagged one.
        assertEquals(2, manager.getCallbackCount());
    }

    @Test
    public void backgroundStateFollowsTheActivity() {
        // Each test has a new application: the listener attaches to this one.
        ReflectionHelpers.setStaticField(AppLifecycleListener.class, "sInstance", null);
        // setup drives the activity through create, start and resume, so it is in the foreground
        // when init runs.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        Pharos.getInstance().init(controller.get(), "test");
        // The shadow exposes the properties that init and the lifecycle listener set.
        ShadowPharos pharos = Shadow.extract(Pharos.getInstance());
        assertEquals("test", pharos.getProperty("app_channel"));
        assertEquals("0", pharos.getProperty("in_background"));
        // Stopping the only activity flips in_background to 1, and restarting and resuming it
        // flips it back to 0.
        controller.pause().stop();
        assertEquals("1", pharos.getProperty("in_background"));
        controller.restart().resume();
        assertEquals("0", pharos.getProperty("in_background"));
    }
}
