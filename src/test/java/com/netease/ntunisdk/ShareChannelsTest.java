/*
 * Tests the bilibili_share and ngshare_extend channels end to end against a local HTTP server that
 * is started fresh for each test. The server answers .png paths with a 4x4 PNG, paths under /busy/
 * with 503, /gas3/resource_share with a link built from the posted title, and anything else with
 * 404. For every path it records the request body and X-Client-Sign header in served. SDK results
 * collect in results, game share outcomes in shares, and calls that reach the registered
 * webCapture module in webCalls. These are thread-safe collections because answers can arrive from
 * worker threads. Tests that involve fetching use waitFor, which keeps idling the main looper.
 * stop shuts the server after each test.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.os.Looper;

import com.h73.jhqyna.MainActivity;
import com.netease.ntunisdk.base.OnShareListener;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.utils.Crypto;
import com.netease.ntunisdk.modules.api.ModulesManager;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/** Channels bilibili_share and ngshare_extend, through the SDK manager as the launcher activity starts it. */
@RunWith(RobolectricTestRunner.class)
public class ShareChannelsTest {
    /**
     * Each entry is the call name and the JSON joined by a space. reply relies on that prefix.
     */
    private final List<String> results = new CopyOnWriteArrayList<>();
    private final List<Boolean> shares = new CopyOnWriteArrayList<>();
    private final List<String> webCalls = new CopyOnWriteArrayList<>();
    private final Map<String, String> served = new ConcurrentHashMap<>();
    /**
     * Held as a single instance so that assertSame can show the game's listener is put back after
     * an ngshare share swaps listeners.
     */
    private final OnShareListener gameListener = shares::add;
    private MainActivity activity;
    private HttpServer server;
    /**
     * Set only after the server starts, because the port is chosen by the system.
     */
    private String base;

    @Before
    public void start() throws Exception {
        SdkMgr.setResultListener((call, json) -> results.add(call + " " + json));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SdkMgr.getInst().setShareListener(gameListener, 2);
        // The web page module's side: the calls that reach it.
        ModulesManager.getInst().register("webCapture", (source, json) -> webCalls.add(json),
                "NGWebViewOpenURL", "NGWebViewCallbackToWeb");
        // Port 0 lets the system pick a free port, and a backlog of 0 means the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            // Body and signature are joined by a newline so that a test can split them apart
            // again. A request without the header records "null".
            served.put(path, new String(body, StandardCharsets.UTF_8) + "\n" + exchange.getRequestHeaders().getFirst("X-Client-Sign"));
            byte[] answer;
            int status = 200;
            if (path.endsWith(".png")) {
                answer = png();
            } else if (path.startsWith("/busy/")) {
                status = 503;
                answer = "{\"code\":503,\"status\":\"busy\"}".getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/gas3/resource_share")) {
                String title;
                try {
                    // The data field is itself a JSON string, so it is parsed twice to reach
                    // title.
                    title = new JSONObject(new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("data")).getString("title");
                } catch (JSONException e) {
                    // The handler may only throw IOException, so the parse error is wrapped in
                    // one.
                    throw new IOException(e);
                }
                // For example, a title of boss yields the link base + "/v/boss".
                answer = ("{\"code\":200,\"status\":\"ok\",\"data\":{\"link_url\":\"" + base + "/v/" + title + "\"}}").getBytes(StandardCharsets.UTF_8);
            } else {
                status = 404;
                answer = new byte[0];
            }
            // A length of -1 tells HttpServer there is no body, which covers the empty 404 answer.
            exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * Builds a 4x4 ARGB bitmap compressed to PNG. Tests compare a saved file's length with the
     * length of this output.
     */
    private static byte[] png() {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /**
     * Installing a package named tv.danmaku.bili is what makes the bilibili_share platform
     * available.
     */
    private void installBilibili() {
        PackageInfo bilibili = new PackageInfo();
        bilibili.packageName = "tv.danmaku.bili";
        shadowOf(activity.getPackageManager()).installPackage(bilibili);
    }

    /**
     * Writes shot.png into the cache folder and returns its path.
     */
    private String localImage() throws Exception {
        File file = new File(activity.getCacheDir(), "shot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(png());
        }
        return file.getPath();
    }

    /**
     * Every share uses channel 309 and the text gg, and only the type and image vary.
     */
    private static ShareInfo share(String type, String image) {
        ShareInfo info = new ShareInfo();
        info.setShareChannel(309);
        info.setType(type);
        info.setImage(image);
        info.setText("gg");
        return info;
    }

    /**
     * Gives up after 10 seconds, idling the main looper before each 10 ms sleep, and fails with
     * "timed out".
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 10000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * The failure message is the entry itself, so an unexpected call name shows its whole JSON.
     */
    private JSONObject reply(int i) throws Exception {
        assertTrue(results.get(i), results.get(i).startsWith("extendFuncCall "));
        return new JSONObject(results.get(i).substring("extendFuncCall ".length()));
    }

    @Test
    public void localImageIsPostedThroughTheBilibiliApp() throws Exception {
        // The platform is not there before the app is installed. The name checked afterwards is
        // bilibili_share.
        assertFalse(SdkMgr.getInst().ntHasPlatform("bilibili"));
        installBilibili();
        assertTrue(SdkMgr.getInst().ntHasPlatform("bilibili_share"));
        String image = localImage();
        // A local image is shared synchronously, so shares already holds true without waiting.
        SdkMgr.getInst().ntShare(share("TYPE_IMAGE", image));
        assertEquals(List.of(true), shares);
        Intent posted = shadowOf(activity).getNextStartedActivity();
        assertEquals("tv.danmaku.bili", posted.getPackage());
        assertArrayEquals(new String[]{image}, posted.getStringArrayExtra("local_images"));
        assertEquals("gg", posted.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("bili-client-id-placeholder", posted.getStringExtra("client_id"));
    }

    @Test
    public void sharesThatCannotBePostedFinishFalse() throws Exception {
        installBilibili();
        // A text-only share, a missing file and a 404 URL each report false, and no activity
        // starts.
        SdkMgr.getInst().ntShare(share("TYPE_TEXT_ONLY", ""));
        SdkMgr.getInst().ntShare(share("TYPE_IMAGE", "/no/such.png"));
        // An image to fetch that the server does not have.
        SdkMgr.getInst().ntShare(share("TYPE_IMAGE", base + "/missing"));
        // The waiting is needed because the URL fetch finishes on another thread.
        waitFor(() -> shares.size() == 3);
        assertEquals(List.of(false, false, false), shares);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void webMediaIsFetchedThenSharedOnTheMainThread() throws Exception {
        installBilibili();
        // Both the image and the u3d bitmap are fetched from the server. The image is replaced by
        // a local tempShareFile.png of the same byte length, the bitmap is set, and the thumb
        // stays null.
        ShareInfo info = share("TYPE_IMAGE", base + "/pic.png");
        info.setU3dShareBitmap(base + "/bitmap.png");
        SdkMgr.getInst().ntShare(info);
        waitFor(() -> !shares.isEmpty());
        assertEquals(List.of(true), shares);
        assertTrue(info.getImage().endsWith("/tempShareFile.png"));
        assertEquals(png().length, new File(info.getImage()).length());
        assertNotNull(info.getShareBitmap());
        assertNull(info.getShareThumb());
        assertEquals(info.getImage(), shadowOf(activity).getNextStartedActivity().getStringArrayExtra("local_images")[0]);
    }

    @Test
    public void videoResourceIsPostedSignedAndItsPageOpened() throws Exception {
        String gas3 = base + "/gas3";
        // Points the GAS3 base at the local server, so the request lands on /gas3/resource_share.
        SdkMgr.getInst().setPropStr("UNISDK_JF_GAS3_URL", gas3);
        SdkMgr.getInst().ntExtendFunc("{\"channel\":\"bilibili_share\",\"methodId\":\"shareVideoResource\",\"title\":\"boss\","
                + "\"type_id\":3,\"video_material_url\":[\"v.mp4\"]}");
        waitFor(() -> !results.isEmpty());
        JSONObject reply = reply(0);
        assertTrue(reply.getBoolean("result"));
        assertEquals(0, reply.getInt("respCode"));
        assertEquals(base + "/v/boss", reply.getJSONObject("data").getString("link_url"));

        // request[0] is the posted body and request[1] the X-Client-Sign header.
        String[] request = served.get("/gas3/resource_share").split("\n");
        JSONObject body = new JSONObject(request[0]);
        assertEquals("jhqyna", body.getString("gameid"));
        assertEquals("google", body.getString("login_channel"));
        assertEquals(3, new JSONObject(body.getString("data")).getInt("type_id"));
        // The expected header is an HMAC-SHA256 signature over the sign source built from POST,
        // the full URL and the body.
        assertEquals(Crypto.hmacSHA256Signature("jf-log-key-placeholder",
                Crypto.getSignSrc("POST", gas3 + "/resource_share", request[0])), request[1]);

        // A successful post also opens the returned link through NGWebViewOpenURL.
        JSONObject open = new JSONObject(webCalls.get(0));
        assertEquals("NGWebViewOpenURL", open.getString("methodId"));
        assertEquals(base + "/v/boss", open.getString("URLString"));
    }

    @Test
    public void videoResourceErrorsAreAnswered() throws Exception {
        // The busy server's JSON comes back as errorCode 503 with errorMsg busy.
        SdkMgr.getInst().setPropStr("UNISDK_JF_GAS3_URL", base + "/busy");
        String call = "{\"channel\":\"bilibili_share\",\"methodId\":\"shareVideoResource\",\"title\":\"t\"}";
        SdkMgr.getInst().ntExtendFunc(call);
        waitFor(() -> !results.isEmpty());
        JSONObject reply = reply(0);
        assertFalse(reply.getBoolean("result"));
        assertEquals(503, reply.getInt("errorCode"));
        assertEquals("busy", reply.getString("errorMsg"));

        // A server that gives no JSON, and no server at all.
        SdkMgr.getInst().setPropStr("UNISDK_JF_GAS3_URL", base + "/nothing");
        SdkMgr.getInst().ntExtendFunc(call);
        waitFor(() -> results.size() == 2);
        assertEquals(10000, reply(1).getInt("respCode"));
        // An empty URL also answers 10000, and reply(2) is read without waiting, so that answer
        // arrives synchronously.
        SdkMgr.getInst().setPropStr("UNISDK_JF_GAS3_URL", "");
        SdkMgr.getInst().ntExtendFunc(call);
        assertEquals(10000, reply(2).getInt("respCode"));
        assertFalse(reply(2).getBoolean("result"));

        // An unknown method answers respCode 1. None of these failures reached the web module.
        SdkMgr.getInst().ntExtendFunc("{\"channel\":\"bilibili_share\",\"methodId\":\"nope\"}");
        assertEquals(1, reply(3).getInt("respCode"));
        assertTrue(webCalls.isEmpty());
    }

    @Test
    public void ngshareAnswersTheCallerAndPutsTheGamesListenerBack() throws Exception {
        installBilibili();
        // The game source gets result true and respCode 0 from the caller's reply, while the
        // game's own listener receives nothing and is set back afterwards.
        SdkMgr.getInst().ntExtendFunc("{\"channel\":\"ngshare_extend\",\"methodId\":\"ngshareExtend\",\"source\":\"game\","
                + "\"shareChannel\":309,\"type\":\"TYPE_IMAGE\",\"image\":\"" + localImage() + "\",\"text\":\"gg\"}");
        JSONObject reply = reply(0);
        assertTrue(reply.getBoolean("result"));
        assertEquals(0, reply.getInt("respCode"));
        assertTrue(shares.isEmpty());
        assertSame(gameListener, ((SdkBase) SdkMgr.getInst()).getShareListener());

        // From the web page: the answer goes back to it, through the core.
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"ngshareExtend\",\"source\":\"webview\",\"platform\":\"bilibili\","
                + "\"shareChannel\":309,\"type\":\"TYPE_IMAGE\",\"image\":\"/no/such.png\"}");
        JSONObject web = new JSONObject(webCalls.get(0));
        assertEquals("NGWebViewCallbackToWeb", web.getString("methodId"));
        assertEquals("ngwebview", web.getString("channel"));
        assertFalse(web.getBoolean("result"));
        assertTrue(web.getBoolean("hasPlatform"));
        assertEquals(1, results.size());
        assertSame(gameListener, ((SdkBase) SdkMgr.getInst()).getShareListener());

        // Unknown ngshare_extend methods answer respCode 1, which is the second entry in results.
        SdkMgr.getInst().ntExtendFunc("{\"channel\":\"ngshare_extend\",\"methodId\":\"nope\"}");
        assertEquals(1, reply(1).getInt("respCode"));

        // A second share while the first still fetches its image: the game's listener is back after both.
        String ngshare = "{\"channel\":\"ngshare_extend\",\"methodId\":\"ngshareExtend\",\"source\":\"game\","
                + "\"shareChannel\":309,\"type\":\"TYPE_IMAGE\",\"image\":\"";
        // The first share fetches its image over HTTP while the second uses a local file. results
        // already holds 2 entries, so the wait covers two more answers counted across both lists.
        SdkMgr.getInst().ntExtendFunc(ngshare + base + "/pic.png\"}");
        SdkMgr.getInst().ntExtendFunc(ngshare + localImage() + "\"}");
        waitFor(() -> shares.size() + results.size() == 4);
        assertSame(gameListener, ((SdkBase) SdkMgr.getInst()).getShareListener());
    }
}
