/*
 * Robolectric tests of the SDK manager as MainActivity sets it up: which channels start and in
 * what order, how ntExtendFunc calls reach one or all channels, shared props and login, extension
 * modules, DRPF uploads and alert dialogs. start() resets the per-process startup record through
 * reflection. It then registers a listener that records each result as its call name, a space and
 * its JSON, and builds the activity. Every test therefore begins from a cold start with an empty
 * results list.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.h73.jhqyna.R;

import com.h73.jhqyna.MainActivity;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.modules.api.ModulesManager;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SdkCoreTest {
    private final List<String> results = new ArrayList<>();
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // A new process for each test: the start record is per process.
        Field restartAt = ExtendStartupRecord.class.getDeclaredField("restartAt");
        // A restartAt of -1 and a pending of true put the record back in its first-start state;
        // both are statics, so without this a test would see the previous test's start.
        restartAt.setAccessible(true);
        restartAt.setLong(null, -1);
        Field pending = ExtendStartupRecord.class.getDeclaredField("pending");
        pending.setAccessible(true);
        pending.setBoolean(null, true);
        SdkMgr.setResultListener((call, json) -> results.add(call + " " + json));
        // The listener is set before the activity is built, so results from startup are recorded
        // too.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static SdkBase channel(String name) {
        for (SdkBase sdk : SdkMgr.getChannels()) {
            if (sdk.getChannel().equals(name)) {
                return sdk;
            }
        }
        throw new AssertionError("no channel " + name);
    }

    /**
     * Drains the main looper, then returns the latest dialog only if it is not the one seen before
     * the call, so null means no new dialog.
     */
    private Dialog newDialog(Dialog before) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == before ? null : dialog;
    }

    @Test
    public void startCreatesAndInitsEveryListedChannel() {
        assertEquals(Arrays.asList("extend", "download"), Arrays.asList(
                SdkMgr.getChannels().get(0).getChannel(), SdkMgr.getChannels().get(1).getChannel()));
        assertTrue(SdkMgr.getInst().hasFeature("FEATURE_HAS_SHARE"));
        // Start is expected to have written this placeholder file under the app's external files
        // directory.
        assertTrue(new File(activity.getExternalFilesDir(null), "automated/placeholder.txt").isFile());
        // Both are second channels without pay: neither logs in nor takes orders; google, listed later, logs in.
        assertEquals("google", SdkMgr.getInst().getChannel());
    }

    @Test
    public void ntExtendFuncReachesTheNamedChannelOnlyAndEveryChannelForNone() throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        // Named to extend, the call is handled by that channel alone: no dialog, and one result
        // whose respCode is 1.
        SdkMgr.getInst().ntExtendFunc("{\"channel\":\"extend\",\"methodId\":\"testOrbitV3\"}");
        assertNull(newDialog(before));
        assertEquals(1, results.size());
        // A result line is "extendFuncCall " plus the JSON, so the first 15 characters are cut
        // before parsing.
        assertEquals(1, new JSONObject(results.get(0).substring("extendFuncCall ".length())).getInt("respCode"));

        results.clear();
        // With no channel named, the test expects a dialog whose message lists the placeholder
        // path, and no result.
        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"testOrbitV3\"}");
        Dialog dialog = newDialog(before);
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf((AlertDialog) dialog).getMessage().toString().contains("automated/placeholder.txt "));
        assertTrue(results.isEmpty());
    }

    @Test
    public void propsAndLoginAreSharedAndResultsReachTheGame() throws Exception {
        SdkBase extend = channel("extend");
        SdkBase download = channel("download");
        extend.login();
        assertEquals("loginDone", results.get(0).split(" ")[0]);
        // Cutting 10 characters drops "loginDone" and its space, leaving the JSON.
        assertEquals(0, new JSONObject(results.get(0).substring(10)).getInt("code"));
        // A login through extend shows up in download, so login state and props are shared between
        // channels.
        assertTrue(download.hasLogin());
        assertEquals("SdkExtendUid", download.getPropStr("UIN"));
        // Resetting common props from one channel clears the other's uid and session too.
        download.resetCommonProp();
        assertEquals("", extend.getLoginUid());
        assertEquals("not_login", extend.getLoginSession());
    }

    @Test
    public void extendAnswersUnknownMethodsAndIgnoresBadJson() throws Exception {
        SdkMgr.getInst().ntExtendFunc("{\"channel\":\"extend\",\"methodId\":\"getStartupRecord\"}");
        JSONObject reply = new JSONObject(results.get(0).substring("extendFuncCall ".length()));
        assertEquals(0, reply.getInt("respCode"));
        // start() reset the record, so this first start must be reported as cold.
        assertEquals("cold", reply.getJSONObject("record").getString("type"));

        results.clear();
        channel("extend").extendFunc("{\"channel\":\"extend\",\"methodId\":\"nope\"}");
        reply = new JSONObject(results.get(0).substring("extendFuncCall ".length()));
        // An unknown method is answered with the NO_EXIST_METHOD code, with its methodId echoed
        // back.
        assertEquals(ExtendCode.NO_EXIST_METHOD.getCode(), reply.getInt("respCode"));
        assertEquals("nope", reply.getString("methodId"));

        // Unparsable: its channel is unknown, so nobody is answered.
        results.clear();
        channel("extend").extendFunc("{\"channel\":\"extend\",\"methodId\":");
        assertTrue(results.isEmpty());
    }

    @Test
    public void modulesServeTheGameAndEachOther() {
        List<String> calls = new ArrayList<>();
        ModulesManager mm = ModulesManager.getInst();
        // The echo module logs each call and sends the same JSON back to the caller through
        // callback.
        mm.register("echo", (source, json) -> {
            calls.add("echo<" + source + ":" + json);
            mm.callback("echo", source, json);
        }, "echoMethod");
        mm.addModuleCallback("asker", "echo", (source, target, json) -> calls.add(target + "<" + source + ":" + json));

        SdkMgr.getInst().ntExtendFunc("{\"methodId\":\"echoMethod\"}");
        mm.extendFunc("asker", "echo", "x");
        // A call from the game arrives with an empty source, while a module call carries the
        // caller's name; echo's answer then reaches asker.
        assertEquals(Arrays.asList("echo<:{\"methodId\":\"echoMethod\"}", "echo<asker:x", "asker<echo:x"), calls);
        // Echo's reply to the game's call reaches the game as one extendFuncCall result; the reply
        // to asker adds none.
        assertEquals(Arrays.asList("extendFuncCall {\"methodId\":\"echoMethod\"}"), results);
    }

    @Test
    public void drpfPostsToTheConfiguredUrl() throws Exception {
        BlockingQueue<String> got = new ArrayBlockingQueue<>(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/drpf", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                // Records the method and the body, so the test can check both.
                got.add(exchange.getRequestMethod() + " " + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            // 2 is the byte length of the "ok" body written next.
            exchange.sendResponseHeaders(200, 2);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write("ok".getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
        try {
            // With no URL set, the first DRPF must post nothing, and the polls below check that
            // only the second body arrives.
            SdkMgr.getInst().setPropStr("UNISDK_DRPF_URL", null);
            SdkMgr.getInst().DRPF("{\"a\":1}");
            SdkMgr.getInst().setPropStr("UNISDK_DRPF_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/drpf");
            SdkMgr.getInst().DRPF("{\"a\":2}");
            assertEquals("POST {\"a\":2}", got.poll(10, TimeUnit.SECONDS));
            // A 200 ms poll that finds nothing shows that no other request, such as the first one,
            // came in.
            assertNull(got.poll(200, TimeUnit.MILLISECONDS));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void alertDialogsShowTheirTextsAndCallThePressedButton() {
        List<String> pressed = new ArrayList<>();
        // Alerts.alert is expected to show the share-layout dialog with the message and both
        // button labels.
        Alerts.alert(activity, "Share now?", "Yes", (d, which) -> pressed.add("ok " + which),
                "No", (d, which) -> pressed.add("cancel " + which), true);
        Dialog twitter = ShadowDialog.getLatestDialog();
        assertEquals("Share now?", ((TextView) twitter.findViewById(R.id.share_twitter__alert_message)).getText().toString());
        assertEquals("No", ((TextView) twitter.findViewById(R.id.share_twitter__negative_button)).getText().toString());
        // Clicking the positive button must run its listener and dismiss the dialog. The listener
        // gets -1, the value of DialogInterface.BUTTON_POSITIVE.
        twitter.findViewById(R.id.share_twitter__positive_button).performClick();
        assertFalse(twitter.isShowing());

        // A one-button scanner alert hides both the negative button and its separator.
        new UniAlertDialog(activity).alert("Scan failed", "Retry", (d, which) -> pressed.add("retry " + which), false);
        shadowOf(Looper.getMainLooper()).idle();
        Dialog scanner = ShadowDialog.getLatestDialog();
        assertEquals("Scan failed", ((TextView) scanner.findViewById(R.id.ntunisdk_scanner_alert_message)).getText().toString());
        assertEquals(View.GONE, scanner.findViewById(R.id.ntunisdk_scanner_alert_btn_negative).getVisibility());
        assertEquals(View.GONE, scanner.findViewById(R.id.ntunisdk_scanner_alert_sep).getVisibility());
        scanner.findViewById(R.id.ntunisdk_scanner_alert_btn_positive).performClick();
        assertFalse(scanner.isShowing());
        assertEquals(Arrays.asList("ok -1", "retry " + AlertDialog.BUTTON_POSITIVE), pressed);
    }
}
