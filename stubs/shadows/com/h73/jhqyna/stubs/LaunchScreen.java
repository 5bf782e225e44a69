package com.h73.jhqyna.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.netease.neox.IPlugin;
import com.netease.neox.NeoXClient;
import com.netease.neox.PluginManager;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

/**
 * Stand-in for the engine: starts the launcher activity, prints what started, then reads JSON
 * lines from standard input and makes the calls that native code makes. {"call":"activity.m",
 * "args":[...]} calls a public method of the activity, {"call":"plugin.m", ...} one of the plugin
 * that getPlugin("plugin") returns, {"call":"sdk.m", ...} one of the game's SDK object
 * (SdkMgr.getInst()); any other JSON object goes to the SDK manager's ntExtendFunc. The system
 * property start.google.account puts a Google account of that name on the device.
 * Each reply is one line: a return value, an error, each result that the SDK hands to the game
 * ({"extendFuncCall":...}, {"loginDone":...}, ...) and each dialog that comes up ({"dialog":[its texts]}).
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchScreen {
    @Test
    public void run() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        String wanted = System.getProperty("start.activity", "");
        Class<? extends Activity> cls;
        if (wanted.isEmpty()) {
            ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
            // A launcher entry may be an activity-alias: its class is the target activity.
            String name = info.activityInfo.targetActivity != null ? info.activityInfo.targetActivity : info.activityInfo.name;
            cls = Class.forName(name).asSubclass(Activity.class);
        } else {
            cls = Class.forName(wanted).asSubclass(Activity.class);
            launch = new Intent(RuntimeEnvironment.getApplication(), cls);
        }
        String account = System.getProperty("start.google.account", "");
        if (!account.isEmpty()) {
            shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(account, "com.google"));
        }
        SdkMgr.setResultListener((call, json) -> System.out.println(resultLine(call, json)));
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, launch).setup();
        Activity activity = controller.get();
        System.out.println("=== " + cls.getName() + " resumed [title: " + activity.getTitle() + "]");
        if (activity instanceof NeoXClient) {
            System.out.println("plugins: " + pluginNames((NeoXClient) activity));
        }
        if (SdkMgr.getInst() != null) {
            StringBuilder channels = new StringBuilder();
            for (SdkBase sdk : SdkMgr.getChannels()) {
                channels.append(channels.length() == 0 ? "" : ", ").append(sdk.getChannel());
            }
            System.out.println("channels: " + channels);
            SdkMgr.getInst().setShareListener(ok -> System.out.println(resultLine("shareFinished", String.valueOf(ok))), 2);
        }
        Dialog shown = ShadowDialog.getLatestDialog();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            if (line.trim().isEmpty()) {
                continue;
            }
            String reply = answer(activity, line.trim());
            if (reply != null) {
                System.out.println(reply.replace("\\/", "/"));
            }
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != shown && dialog.isShowing()) {
                shown = dialog;
                JSONArray texts = new JSONArray();
                collectTexts(dialog.getWindow().getDecorView(), texts);
                System.out.println(new JSONObject().put("dialog", texts).toString().replace("\\/", "/"));
            }
            if (activity.isFinishing()) {
                System.out.println("=== " + cls.getName() + " finishing");
                break;
            }
        }
        // background work of the SDK (downloads) gets 2 s to finish and show its results and dialogs
        for (int i = 0; i < 20; i++) {
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
            shadowOf(Looper.getMainLooper()).idle();
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog != shown && dialog.isShowing()) {
                shown = dialog;
                JSONArray texts = new JSONArray();
                collectTexts(dialog.getWindow().getDecorView(), texts);
                System.out.println(new JSONObject().put("dialog", texts).toString().replace("\\/", "/"));
            }
            Thread.sleep(100);
        }
        controller.pause().stop().destroy();
        System.out.println("=== " + cls.getName() + " destroyed");
    }

    private static String pluginNames(NeoXClient activity) throws Exception {
        Field mgrField = NeoXClient.class.getDeclaredField("m_plugin_mgr");
        mgrField.setAccessible(true);
        Field listField = PluginManager.class.getDeclaredField("m_plugins");
        listField.setAccessible(true);
        StringBuilder names = new StringBuilder();
        for (Object plugin : (List<?>) listField.get(mgrField.get(activity))) {
            names.append(names.length() == 0 ? "" : ", ").append(((IPlugin) plugin).getName());
        }
        return names.toString();
    }

    /** One line for a result that the SDK hands to the game; its JSON inline where it is JSON. */
    static String resultLine(String call, String json) {
        Object value = json;
        try {
            value = new JSONObject(json);
        } catch (Exception notAnObject) {
            if ("true".equals(json) || "false".equals(json)) {
                value = Boolean.valueOf(json);
            }
        }
        try {
            return new JSONObject().put(call, value).toString().replace("\\/", "/");
        } catch (Exception e) {
            return "{\"error\":\"" + e + "\"}";
        }
    }

    private static void collectTexts(View view, JSONArray texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.put(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** The reply line to an input line, or null where the replies come as results. */
    static String answer(Activity activity, String line) {
        JSONObject reply = new JSONObject();
        try {
            JSONObject request = new JSONObject(line);
            if (!request.has("call")) {
                if (SdkMgr.getInst() == null) {
                    reply.put("error", "no SDK manager to take this line");
                    return reply.toString();
                }
                SdkMgr.getInst().ntExtendFunc(line);
                return null;
            }
            String call = request.getString("call");
            reply.put("call", call);
            int dot = call.lastIndexOf('.');
            String target = call.substring(0, dot);
            Object receiver = target.equals("activity") ? activity
                    : target.equals("sdk") ? SdkMgr.getInst()
                    : activity instanceof NeoXClient ? ((NeoXClient) activity).getPlugin(target) : null;
            if (receiver == null) {
                reply.put("error", "no plugin named " + target);
                return reply.toString();
            }
            JSONArray args = request.optJSONArray("args");
            Object result = invoke(receiver, call.substring(dot + 1), args == null ? new JSONArray() : args);
            reply.put("result", result == null ? JSONObject.NULL : JSONObject.wrap(result));
        } catch (InvocationTargetException e) {
            putError(reply, e.getCause());
        } catch (Exception e) {
            putError(reply, e);
        }
        return reply.toString();
    }

    private static void putError(JSONObject reply, Throwable e) {
        try {
            reply.put("error", e.toString());
        } catch (Exception ignored) {
            // a string value always goes in
        }
    }

    private static Object invoke(Object receiver, String name, JSONArray args) throws Exception {
        for (Method method : receiver.getClass().getMethods()) {
            if (!method.getName().equals(name) || method.getParameterCount() != args.length()) {
                continue;
            }
            Object[] values = new Object[args.length()];
            try {
                for (int i = 0; i < values.length; i++) {
                    values[i] = convert(args.isNull(i) ? null : args.get(i), method.getParameterTypes()[i]);
                }
            } catch (IllegalArgumentException | ClassCastException e) {
                continue;
            }
            return method.invoke(receiver, values);
        }
        throw new NoSuchMethodException(receiver.getClass().getName() + "." + name + " with " + args.length() + " arguments");
    }

    private static Object convert(Object value, Class<?> type) throws Exception {
        if (value == null) {
            if (type.isPrimitive()) {
                throw new IllegalArgumentException("null for " + type);
            }
            return null;
        }
        if (type == int.class || type == Integer.class) return ((Number) value).intValue();
        if (type == long.class || type == Long.class) return ((Number) value).longValue();
        if (type == float.class || type == Float.class) return ((Number) value).floatValue();
        if (type == double.class || type == Double.class) return ((Number) value).doubleValue();
        if (type == boolean.class || type == Boolean.class) return (Boolean) value;
        if (type == String.class) return value.toString();
        if (type == byte[].class) return value.toString().getBytes(StandardCharsets.UTF_8);
        if (type == JSONObject.class) return value instanceof JSONObject ? value : new JSONObject(value.toString());
        if (type.isArray() && value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            Object out = Array.newInstance(type.getComponentType(), array.length());
            for (int i = 0; i < array.length(); i++) {
                Array.set(out, i, convert(array.isNull(i) ? null : array.get(i), type.getComponentType()));
            }
            return out;
        }
        if (type.isInstance(value)) return value;
        throw new IllegalArgumentException(value + " is no " + type.getSimpleName());
    }
}
