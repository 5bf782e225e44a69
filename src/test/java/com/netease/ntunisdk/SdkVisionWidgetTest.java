/*
 * Tests the visionwidget channel of the SDK manager under Robolectric, with the launcher activity
 * started for real. Each call goes in as JSON through ntExtendFunc, and its reply comes back
 * through the static result listener into replies. call waits for a new reply and reduces it to
 * "respCode errorCode result", so every check compares one string. Widgets are bound, created and
 * pinned through the shadow AppWidgetManager held in host. Ban and allow are checked by reading
 * component enabled states from the package manager. start must see the 3843967424 provider
 * enabled before any test body runs.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.h73.jhqyna.MainActivity;
import com.h73.jhqyna.WidgetProvider3842619056;
import com.h73.jhqyna.WidgetProvider3843967424;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.visionwidget.OnVisionWidgetClick;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.belnofen.widget.api.WidgetApi;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowAppWidgetManager;

@RunWith(RobolectricTestRunner.class)
public class SdkVisionWidgetTest {
    /**
     * Filled by the result listener and read by call, which waits on its size growing; the list is
     * never cleared, so call always reads the newest entry.
     */
    private final List<JSONObject> replies = new ArrayList<>();
    private MainActivity activity;
    /**
     * Shadow of the application's AppWidgetManager, which lets the tests bind, create and pin
     * widgets without a launcher.
     */
    private ShadowAppWidgetManager host;

    @Before
    public void start() throws Exception {
        // FileProvider keeps its roots per process; each test has a data folder of its own
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        host = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        // A reply that is not valid JSON raises an AssertionError that carries the raw text, so a
        // malformed reply is never recorded as a normal entry.
        SdkMgr.setResultListener((call, json) -> {
            try {
                replies.add(new JSONObject(json));
            } catch (Exception e) {
                throw new AssertionError(json, e);
            }
        });
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // a click's report is not sent: the settings' report URL is a placeholder
        SdkMgr.getInst().setPropStr("UNISDK_DRPF_URL", null);
        // init allows the widgets (API 31 and up) from its own thread
        await(() -> state(WidgetProvider3843967424.class) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    /**
     * Polls at most 500 times, 10 ms apart, which is about 5 seconds. Each round idles the main
     * looper so that work posted to the main thread can run. A condition that is already true
     * returns before any sleep, and the final assertTrue fails the test on timeout.
     */
    private void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Returns the package manager's enabled setting for the given class in this app's package,
     * which lets ban and allow be checked without calling the widget code.
     */
    private int state(Class<?> cls) {
        return activity.getPackageManager().getComponentEnabledSetting(new ComponentName(activity, cls));
    }

    /** The reply to a call of the game, as "respCode errorCode [result]". */
    private String call(String json) throws Exception {
        // Taking the count before the call means an older reply cannot satisfy the wait.
        int before = replies.size();
        SdkMgr.getInst().ntExtendFunc(json);
        await(() -> replies.size() > before);
        JSONObject reply = replies.get(replies.size() - 1);
        // opt yields null when result is missing, and null prints as "null", so a call without a
        // result reads "0 0 null".
        return (reply.getInt("respCode") + " " + reply.getInt("errorCode") + " " + reply.opt("result")).trim();
    }

    @Test
    public void eachMethodReplies() throws Exception {
        // The org.json parser accepts single quotes, so the prefix stays open and each call
        // appends its method and fields.
        String vw = "{'channel':'visionwidget','methodId':";
        assertEquals("0 0 null", call(vw + "'setUp','domain':'http://127.0.0.1','gameId':'g1'}"));
        assertEquals("0 0 null", call(vw + "'setEnv','env':'test'}"));
        assertEquals("0 0 null", call(vw + "'setLogin','roleId':'r','server':'s','extra':'{}'}"));
        // No widget is bound yet, so isAdded answers false.
        assertEquals("0 0 false", call(vw + "'isAdded','roleId':'r','server':'s'}"));
        assertEquals("0 0 null", call(vw + "'refresh'}"));
        // Binding id 1 to the 3842619056 provider makes isAdded true for role r only.
        // isAddedWithAppId then tells the two providers apart by appId.
        host.bindAppWidgetId(1, new ComponentName(activity, WidgetProvider3842619056.class));
        assertEquals("0 0 true", call(vw + "'isAdded','roleId':'r','server':'s'}"));
        assertEquals("0 0 false", call(vw + "'isAdded','roleId':'other','server':'s'}"));
        assertEquals("0 0 true", call(vw + "'isAddedWithAppId','roleId':'r','server':'s','appId':'3842619056'}"));
        assertEquals("0 0 false", call(vw + "'isAddedWithAppId','roleId':'r','server':'s','appId':'3843967424'}"));
        // With pinning supported, addWidget2Desktop places exactly one widget for the 3843967424
        // provider, which the id count below confirms.
        host.setRequestPinAppWidgetSupported(true);
        assertEquals("0 0 null", call(vw + "'addWidget2Desktop','appId':'3843967424','size':'small'}"));
        assertEquals(1, AppWidgetManager.getInstance(activity)
                .getAppWidgetIds(new ComponentName(activity, WidgetProvider3843967424.class)).length);

        // Each of these methods, sent without its fields, answers respCode 2 and errorCode 1.
        for (String method : new String[] {"setUp", "setEnv", "setLogin", "isAdded", "isAddedWithAppId", "addWidget2Desktop"}) {
            assertEquals(method, "2 1 null", call(vw + "'" + method + "'}"));
        }
        // An unknown method on the visionwidget channel answers respCode 1 and errorCode 1.
        assertEquals("1 1 null", call(vw + "'noSuchMethod'}"));
        // Without a channel there is no reply at all. The count is compared right away, without
        // waiting.
        int before = replies.size();
        SdkMgr.getInst().ntExtendFunc("{'methodId':'noSuchMethod'}");
        assertEquals(before, replies.size());
    }

    @Test
    public void banThenAllow() throws Exception {
        // banWidget disables the 3842619056 provider and allowWidget enables it again, both seen
        // through the package manager.
        assertEquals("0 0 null", call("{'channel':'visionwidget','methodId':'banWidget'}"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, state(WidgetProvider3842619056.class));
        assertEquals("0 0 null", call("{'channel':'visionwidget','methodId':'allowWidget'}"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, state(WidgetProvider3842619056.class));
    }

    @Test
    public void aClickAfterSetUpOpensTheGameThroughTheChannel() throws Exception {
        // setUp runs first so that the click below has a channel to go through.
        call("{'channel':'visionwidget','methodId':'setUp','domain':'http://127.0.0.1','gameId':'g1'}");
        // The widget starts with a system layout, and the wait below holds until the provider has
        // swapped in the view whose root is widget_small_root.
        int id = host.createWidget(WidgetProvider3843967424.class, android.R.layout.simple_list_item_1);
        await(() -> host.getViewFor(id).getId() == org.belnofen.widget.R.id.widget_small_root);
        host.getViewFor(id).performClick();
        // The click starts OnVisionWidgetClick, carrying the widget's app id as an extra.
        Intent click = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(OnVisionWidgetClick.class.getName(), click.getComponent().getClassName());
        assertEquals("3843967424", click.getStringExtra(WidgetApi.EXTRA_APP_ID));
        // Built from the click intent, the activity finishes at once and starts the component of
        // the app's own launch intent.
        OnVisionWidgetClick onClick = Robolectric.buildActivity(OnVisionWidgetClick.class, click).create().get();
        assertTrue(onClick.isFinishing());
        assertEquals(activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName()).getComponent(),
                shadowOf(activity.getApplication()).getNextStartedActivity().getComponent());
    }
}
