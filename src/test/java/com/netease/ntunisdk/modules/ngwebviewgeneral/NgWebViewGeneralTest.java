/*
 * These tests drive the web-page overlay end to end through the launcher activity and the SDK
 * manager. Each test starts a local HTTP server on a free port and builds the activity, and every
 * result the SDK sends to the game is recorded in `game`. Requests go in as JSON through `toSdk`,
 * which runs queued main-looper work so page scripts and bridge replies can land. Assertions then
 * read the newest matching line of `game`, or the overlay view found among the window manager's
 * views. `tearDown` closes any overlay still shown before it stops the server.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.h73.jhqyna.MainActivity;
import com.h73.jhqyna.R;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig.WebViewLayeredConfigJsonManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.activity.NgWebviewActivityEx;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.floatview.NgWebviewProxy2;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The web page overlay through the launcher activity, the SDK manager and pages on a local server. */
@RunWith(RobolectricTestRunner.class)
public class NgWebViewGeneralTest {
    /**
     * Maps request paths to the bodies the server returns. Tests put a page here before opening
     * it, and each `open` overwrites "/p.html".
     */
    private final Map<String, String> pages = new HashMap<>();
    /**
     * Each result sent to the game, stored as "call json" in arrival order. `last` searches it
     * from the newest entry back.
     */
    private final List<String> game = new ArrayList<>();
    private HttpServer server;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which `url` reads back, so no test hard-codes
        // it. A backlog of 0 means the system default is used.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            byte[] body;
            if (path.equals("/demo.html")) {
                // The demo page comes from the test resources on the classpath and is read whole
                // on each request.
                try (InputStream in = getClass().getResourceAsStream("/ngwebview/demo.html")) {
                    body = in.readAllBytes();
                }
            } else if (path.endsWith(".png")) {
                // A fixed base64 body is served for any path that ends in ".png". This gives
                // `saveWebImage` real bytes to fetch and store.
                body = Base64.getDecoder().decode("iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
            } else {
                // An unregistered path echoes itself as the body, so "/drpf" returns "/drpf".
                // Every request therefore gets a 200 with some body.
                body = pages.getOrDefault(path, path).getBytes(StandardCharsets.UTF_8);
            }
            // The exact body length is sent as the content length before the body is written.
            // Closing the exchange ends the response.
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        server.start();
        // The listener is set before the activity is built, so results sent during startup are
        // recorded too.
        SdkMgr.setResultListener((call, json) -> game.add(call + " " + json));
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // the performance monitor's data reports go to this server, not to the settings' placeholder
        SdkMgr.getInst().setPropStr("UNISDK_DRPF_URL", url("/drpf"));
    }

    @After
    public void tearDown() {
        // Only a page still shown is closed. `closePage` idles the looper, so the removal finishes
        // before the server goes away.
        if (overlay() != null) {
            closePage();
        }
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * The looper is idled six rounds, so chains of posted work (page load, script, bridge reply,
     * result) can run before the caller asserts.
     */
    private void toSdk(String json) {
        SdkMgr.getInst().ntExtendFunc(json);
        for (int i = 0; i < 6; i++) {
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Opens a page whose script is given, with more settings of the open request. */
    private void open(String script, String settings) {
        // The page defines `post(m, d, id)`, which sends `{methodId, reqData, identifier}` as a
        // JSON string through `AndroidJSBridge.postMsgToNative`. The given script follows it.
        pages.put("/p.html", "<html><script>function post(m, d, id) { AndroidJSBridge.postMsgToNative("
                + "JSON.stringify({methodId: m, reqData: d, identifier: id})); }\n" + script + "</script></html>");
        toSdk("{\"methodId\":\"NGWebViewOpenURL\",\"URLString\":\"" + url("/p.html") + "\"" + settings + "}");
    }

    private View overlay() {
        // The overlay is the window-manager view whose id is `wv_root_view`. A null return means
        // no page is shown.
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(activity.getWindowManager())).getViews()) {
            if (v.getId() == R.id.wv_root_view) {
                return v;
            }
        }
        return null;
    }

    private void closePage() {
        // Closes through the proxy directly rather than from the page, then idles once so the
        // removal runs.
        NgWebviewProxy2.getInstance().closeWebview("game");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String last(String prefix) {
        // Matches by substring, so `prefix` may occur anywhere in the line. Returns the newest
        // match, or null if none matches.
        for (int i = game.size() - 1; i >= 0; i--) {
            if (game.get(i).contains(prefix)) {
                return game.get(i);
            }
        }
        return null;
    }

    @Test
    public void demoPageTalksToTheGameAndClosesWhenTheGameAnswers() throws Exception {
        // The demo page is opened with context "t1" and a six-digit background color.
        toSdk("{\"methodId\":\"NGWebViewOpenURL\",\"URLString\":\"" + url("/demo.html")
                + "\",\"webviewCtx\":\"t1\",\"webviewBackgroundColor\":\"#112233\"}");
        // "#112233" is expected back as the opaque ARGB value 0xFF112233.
        assertEquals(0xFF112233, ((ColorDrawable) overlay().getBackground()).getColor());
        // The demo page reports that it has loaded through `nativeCall`.
        assertTrue(game.contains("nativeCall {\"action\":\"loaded\",\"data\":\"demo page\"}"));
        // The page's copy request is answered with success, and that answer also reaches the game.
        assertTrue(last("answerTo\":\"copy").contains("\"answer\":{\"result\":\"success\"}"));
        ClipboardManager clip = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("copied by the page", clip.getPrimaryClip().getItemAt(0).getText().toString());

        // The game's callback with id "close" makes the demo page close itself. The extra field
        // n:1 is passed through to the page's answer.
        toSdk("{\"methodId\":\"NGWebViewCallbackToWeb\",\"callback_id\":\"close\",\"n\":1}");
        assertTrue(last("answerTo\":\"close").contains("\"n\":1"));
        // The "extendFuncCall " prefix is cut off to leave the JSON. The close carries source "js"
        // and the context given at open.
        JSONObject closed = new JSONObject(last("NGWebViewClose").substring("extendFuncCall ".length()));
        assertEquals("js", closed.getString("closeSource"));
        assertEquals("t1", closed.getString("webviewCtx"));
        assertNotNull(last("NtCloseWebView"));
        assertNull(overlay());
        // A late answer finds no page and is dropped; the page opens again.
        toSdk("{\"methodId\":\"NGWebViewCallbackToWeb\",\"callback_id\":\"late\"}");
        open("", "");
        assertNotNull(overlay());
        closePage();
    }

    @Test
    public void eachCloseReportsItsSource() throws Exception {
        // Each row holds a page script, extra open settings, and the expected `closeSource`. The
        // "button" and "onBackPressed" rows also name the action the loop performs; the other rows
        // close from script. The `unisdk-jsbridge` row needs that scheme listed in
        // `intercept_schemes` so the navigation is caught.
        String[][] paths = {
                {"post('closeWebView', {}, '1');", "", "js"},
                {"$CallbackInterface.nativeCall('close', 'x');", "", "js"},
                {"post('navigation_bar_func', {action: 'close'}, '1');", "", "js"},
                {"location.href = 'unisdk-jsbridge://msg/close?data=d&random=1';",
                        ",\"intercept_schemes\":\"unisdk-jsbridge://\"", "js"},
                {"", ",\"closeButtonVisible\":\"1\"", "button"},
                {"", "", "onBackPressed"}};
        for (String[] path : paths) {
            // Results are cleared so `last` can find only this round's close report.
            game.clear();
            open(path[0], path[1]);
            if (path[2].equals("button")) {
                overlay().findViewById(R.id.ngwebview_close).performClick();
            } else if (path[2].equals("onBackPressed")) {
                activity.onBackPressed();
            }
            // A further idle lets a close triggered by a click or Back finish before the checks.
            shadowOf(Looper.getMainLooper()).idle();
            // The script is used as the assertion message, so a failure shows which row broke.
            assertTrue(path[0], last("NGWebViewClose").contains("\"closeSource\":\"" + path[2] + "\""));
            assertNull(overlay());
        }
    }

    @Test
    public void bridgeCallsReachTheGameTheSystemAndOtherModules() throws Exception {
        List<String> destroyed = new ArrayList<>();
        // Registers a module "webecho" for `echoToWeb`. It echoes the call back to the page as
        // `NGWebViewCallbackToWeb` with `echo` set to its source, or, for an `askPage` call, sends
        // the JSON on as a module callback to the web-view module.
        ModulesManager.getInst().register("webecho", new ModulesManager.Module() {
            @Override
            public void extendFunc(String source, String json) {
                try {
                    JSONObject call = new JSONObject(json);
                    if (call.has("askPage")) {
                        // a module asking the page: the answer comes back to this module
                        ModulesManager.getInst().callback(NgWebViewGeneralModule.NAME, "webecho", json);
                        return;
                    }
                    call.put("methodId", "NGWebViewCallbackToWeb").put("echo", source);
                    SdkMgr.getInst().ntExtendFunc(call.toString());
                } catch (Exception e) {
                    // Wraps JSON errors so they fail the test instead of being swallowed.
                    throw new AssertionError(e);
                }
            }

            @Override
            public void onDestroy() {
                // Records destruction; the test later requires that closing the page does not
                // trigger it.
                destroyed.add("webecho");
            }
        }, "echoToWeb");
        List<String> moduleAnswers = new ArrayList<>();
        // Collects callbacks from the web-view module to "webecho" as "source>target json".
        ModulesManager.getInst().addModuleCallback("webecho", NgWebViewGeneralModule.NAME,
                (source, target, json) -> moduleAnswers.add(source + ">" + target + " " + json));
        open("window.UniSDKNativeCallback = function (id, json) { post('ngwebview_notify_native', {got: json}, id); };\n"
                + "post('surveyUserAction', {action: 'a1', data: 'd1'}, '1');\n"
                + "post('surveyState', {state: 's1', data: 'd2'}, '2');\n"
                + "post('openBrowser', {webURL: '127.0.0.1/more'}, '3');\n"
                + "post('debug_js_log', {reqData: 'seen in the log only'}, '4');\n"
                + "post('execute_extend_func', {methodId: 'echoToWeb', x: 5}, 'e1');\n"
                + "post('execute_extend_func', {channel: 'extend', methodId: 'getStartupRecord'}, 'e2');\n"
                + "AndroidJSBridge.postMsgToNative(JSON.stringify({methodId: 'ngwebview_notify_native',"
                + " source: 'webecho', reqData: {askPage: 1}}));\n"
                + "post('navigation_bar_func', {action: 'show'}, '5');\n"
                + "location.href = 'ngwebview://GameMusic?play=bgm';\n"
                + "location.assign('idvurl://room/7');", ",\"navigationBarVisible\":\"1\""
                + ",\"intercept_schemes\":\"idvurl://\"");
        assertTrue(game.contains("nativeCall {\"action\":\"a1\",\"data\":\"d1\"}"));
        assertTrue(game.contains("nativeCall {\"action\":\"s1\",\"data\":\"d2\"}"));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals("http://127.0.0.1/more", browser.getDataString());
        // The `debug_js_log` text never reaches the game.
        assertFalse(String.join("\n", game).contains("seen in the log only"));
        // execute_extend_func: out to a module and back to the page as UniSDKNativeCallback, then to the game
        assertTrue(last("\"callback_id\":\"e1\"").contains("\\\"x\\\":5"));
        assertTrue(last("\"callback_id\":\"e1\"").contains("\\\"echo\\\":\\\"\\\""));
        // out to a channel, whose answer carries the page's identifier
        JSONObject record = new JSONObject(last("getStartupRecord").substring(15));
        assertEquals("e2", record.getString("callback_id"));
        assertTrue(record.getJSONObject("record").has("type"));
        // Exactly one module answer is expected, coming from the single `askPage` call.
        assertEquals(1, moduleAnswers.size());
        assertTrue(moduleAnswers.get(0).startsWith("ngWebViewGeneral>webecho {\"methodId\":\"ngwebview_notify_native\""));
        // Either bar may be the visible one, so both are checked.
        assertTrue(overlay().findViewById(R.id.top_navigation_bar).getVisibility() == View.VISIBLE
                || overlay().findViewById(R.id.right_navigation_bar).getVisibility() == View.VISIBLE);
        // One more idle lets a layout pass place the container before positions are compared.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the page lies below its bar, not over it", overlay().findViewById(R.id.webview_Container).getTop()
                >= overlay().findViewById(R.id.top_navigation_bar).getBottom());
        assertEquals("extendFuncCall {\"methodId\":\"NGWebViewOpenURL\",\"func\":\"GameMusic\",\"params\":\"play=bgm\",\"callback\":\"\"}",
                last("GameMusic"));
        assertEquals("idvurl://room/7", new JSONObject(last("idvurl").substring(15)).getString("gameHandleURL"));

        closePage();
        assertNotNull(last("NGWebViewClose"));
        assertTrue("closing a page leaves the modules alone", destroyed.isEmpty());
    }

    @Test
    public void savingAnImageAsksForThePermissionRefusedThenGranted() throws Exception {
        // `save` is an unfinished call; each use appends the id and the closing parenthesis.
        String save = "post('saveWebImage', {imageURL: '" + url("/img.png") + "'}, ";
        // The first save, with id s1, runs at load. The page callback runs a second save, s2, only
        // when the game's callback id is "again".
        open("window.UniSDKNativeCallback = function (id, json) { post('ngwebview_notify_native', {got: json}, id);"
                + " if (id === 'again') " + save + "'s2'); };\n" + save + "'s1');", "");
        // Exactly one permission is requested for saving the image.
        assertEquals(Arrays.asList(Manifest.permission.READ_MEDIA_IMAGES),
                Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        // After a denial, the test expects the storage-tips toast and a failed answer for s1.
        answerPermission(PackageManager.PERMISSION_DENIED);
        waitFor("s1");
        assertEquals(activity.getString(R.string.ng_wv_open_storage_tips), ShadowToast.getTextOfLatestToast());
        assertTrue(last("\"callback_id\":\"s1\"").contains("failed"));

        // The game's callback "again" makes the page start the second save.
        toSdk("{\"methodId\":\"NGWebViewCallbackToWeb\",\"callback_id\":\"again\"}");
        answerPermission(PackageManager.PERMISSION_GRANTED);
        waitFor("s2");
        assertTrue(last("\"callback_id\":\"s2\"").contains("success"));
        // After the granted save, exactly one file exists in DCIM/ngwebview.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "ngwebview");
        assertEquals(1, dir.listFiles().length);
        closePage();
    }

    /** The system's answer to the last permission request, as it reaches the activity. */
    private void answerPermission(int result) {
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // A single result is given, matching the single permission that was asked for.
        Intent answer = new Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, asked.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{result});
        // The "@android:requestPermissions:" who string, together with the request's code, routes
        // the result to the activity's permission callback.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode,
                Activity.RESULT_OK, answer);
    }

    /** The image is fetched and saved on a thread of its own; its answer reaches the page on the main looper. */
    private void waitFor(String id) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 s, idling each round so the posted answer can
        // run. It returns quietly on timeout and leaves the failure to the caller's assertion.
        for (int i = 0; i < 100 && last("\"callback_id\":\"" + id + "\"") == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void pageOfItsOwnProcessStartsWithTheConfigOfTheGame() throws Exception {
        // The initializer is reset so the config property set next is the one it reads.
        NgWebViewInitializer.reset();
        SdkMgr.getInst().setPropStr(NgWebViewGeneralModule.PROP_INIT_CONFIG, "{\"performanceMonitor\":{\"enable\":true},"
                + "\"fallback\":{\"enable\":true,\"domains\":[\"b.example\"]}}");
        pages.put("/own.html", "<script>console.log('own process');</script>");
        // `isSingleProcess` "0" makes opening start `NgWebviewActivityEx` instead of adding an
        // overlay to the game's window.
        toSdk("{\"methodId\":\"NGWebViewOpenURL\",\"isSingleProcess\":\"0\",\"URLString\":\"" + url("/own.html") + "\"}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(NgWebviewActivityEx.class.getName(), intent.getComponent().getClassName());
        // Both sides are parsed and printed again, so the comparison is of content rather than raw
        // text.
        assertEquals(new JSONObject(intent.getStringExtra("INIT_CONFIG")).toString(),
                new JSONObject(SdkMgr.getInst().getPropStr(NgWebViewGeneralModule.PROP_INIT_CONFIG)).toString());
        assertEquals("{\"enable\":true}", new JSONObject(intent.getStringExtra("CANARY_CONFIG"))
                .getJSONObject("performanceMonitor").toString());
        assertEquals(Arrays.asList("b.example"), intent.getStringArrayListExtra("FALLBACK_DOMAINS"));

        // What the new process knows comes from the extras only.
        WebViewLayeredConfigJsonManager.getInstance().setLocalConfig(null);
        WebViewLayeredConfigJsonManager.getInstance().setCanaryConfig("{}");
        ActivityController<NgWebviewActivityEx> page = Robolectric.buildActivity(NgWebviewActivityEx.class, intent).setup();
        // The monitor is enabled only if the activity read `CANARY_CONFIG` from its extras.
        assertTrue(WebViewLayeredConfigJsonManager.getInstance().getPerformanceMonitorConfig().isEnable());
        ViewGroup container = page.get().findViewById(R.id.webview_Container);
        // The page's WebView is the container's first child, loaded with the requested URL.
        assertEquals(url("/own.html"), ((WebView) container.getChildAt(0)).getUrl());
        page.get().findViewById(R.id.ngwebview_close).performClick();
        assertTrue(page.get().isFinishing());
        // The finishing activity is taken through its teardown, and its destroy is expected to
        // kill the current process.
        page.pause().stop().destroy();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
