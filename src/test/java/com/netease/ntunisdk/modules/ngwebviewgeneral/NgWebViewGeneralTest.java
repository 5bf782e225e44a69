package com.netease.ntunisdk.modules.ngwebviewgeneral;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.h73.jhqyna.MainActivity;
import com.netease.ntunisdk.base.SdkMgr;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NgWebViewGeneralTest {
    private final Map<String, String> pages = new HashMap<>();
    private final List<String> game = new ArrayList<>();
    private HttpServer server;
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String page = pages.get(ex.getRequestURI().getPath());
            byte[] body = (page == null ? "" : page).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(page == null ? 404 : 200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        SdkMgr.setResultListener((call, json) -> game.add(json));
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void idle() {
        for (int i = 0; i < 5; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void smoke() {
        java.io.PrintStream o = System.out, e0 = System.err;
        java.io.PrintStream trap = new java.io.PrintStream(o) { @Override public java.io.PrintStream printf(String f, Object... a) { if (f.contains("Invalid")) new Throwable().printStackTrace(o); return super.printf(f, a);} @Override public java.io.PrintStream format(String f, Object... a) { if (f.contains("Invalid")) new Throwable().printStackTrace(o); return super.format(f, a);} };
        System.setOut(trap); System.setErr(trap);
        pages.put("/p.html", "<script>AndroidJSBridge.postMsgToNative(JSON.stringify({methodId:'ngwebview_notify_native',reqData:{hello:'page'},identifier:'1'}));"
                + "AndroidJSBridge.postMsgToNative(JSON.stringify({methodId:'closeWebView'}));</script>");
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"NGWebViewOpenURL\",\"URLString\":\"" + url("/p.html") + "\"}");
        idle();
        System.out.println(game);
        assertTrue(game.toString().contains("NGWebViewClose"));
    }
}
