package org.belnofen.widget.api;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

import org.belnofen.widget.provider.BaseProvider;

/**
 * What the game tells the widgets and asks of them. Settings and the login are kept in the
 * preferences {@link #PREFS}; the widgets are the app's enabled {@link BaseProvider} receivers.
 */
public final class WidgetApi {
    public static final String PREFS = "belnofen_widget";
    /** The activity class that a click on a widget starts (else the app's launcher activity). */
    public static final String KEY_CLICK = "click_callback";
    /** The widget config that setConfig keeps (JSON text). */
    public static final String KEY_CONFIG = "config";
    /** Extras of the click intent: the widget's app id and size (and AppWidgetManager.EXTRA_APPWIDGET_ID). */
    public static final String EXTRA_APP_ID = "widget_app_id";
    public static final String EXTRA_SIZE = "widget_size";

    private WidgetApi() {
    }

    public static void setUp(Context context, String domain, String gameId) {
        prefs(context).edit().putString("domain", domain).putString("game_id", gameId).apply();
    }

    public static void setEnv(Context context, String env) {
        prefs(context).edit().putString("env", env).apply();
    }

    public static void setLogin(Context context, String server, String roleId, String extra) {
        prefs(context).edit().putString("server", server).putString("role_id", roleId).putString("extra", extra).apply();
    }

    public static void setConfig(Context context, String json) {
        prefs(context).edit().putString(KEY_CONFIG, json).apply();
    }

    public static void setOnWidgetClickCallback(Context context, Class cls) {
        prefs(context).edit().putString(KEY_CLICK, cls.getName()).apply();
    }

    /** Hides the widget from the host: its receiver is disabled. */
    public static void banWidget(Context context, Class cls) {
        setEnabled(context, cls, PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
    }

    public static void allowWidget(Context context, Class cls) {
        setEnabled(context, cls, PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
    }

    /** Asks the host to pin a widget of this app id, of the given size when one is given. */
    public static void addWidget2Desktop(Context context, String appId, String size) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !manager.isRequestPinAppWidgetSupported()) {
            return;
        }
        for (BaseProvider provider : providers(context)) {
            if (provider.getAppId().equals(appId) && (size == null || size.isEmpty() || size.equals(provider.getSize()))) {
                manager.requestPinAppWidget(new ComponentName(context, provider.getClass()), null, null);
                return;
            }
        }
    }

    /** True when the stored login is this server and role and the host shows one of the widgets. */
    public static boolean isAdded(Context context, String server, String roleId) {
        return isAddedWithAppId(context, server, roleId, null);
    }

    public static boolean isAddedWithAppId(Context context, String server, String roleId, String appId) {
        SharedPreferences prefs = prefs(context);
        if (!server.equals(prefs.getString("server", null)) || !roleId.equals(prefs.getString("role_id", null))) {
            return false;
        }
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (BaseProvider provider : providers(context)) {
            if ((appId == null || appId.equals(provider.getAppId()))
                    && manager.getAppWidgetIds(new ComponentName(context, provider.getClass())).length > 0) {
                return true;
            }
        }
        return false;
    }

    /** Sends each widget on the host an update, so it is drawn again. */
    public static void updateAllWidget(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        for (BaseProvider provider : providers(context)) {
            ComponentName component = new ComponentName(context, provider.getClass());
            int[] ids = manager.getAppWidgetIds(component);
            if (ids.length > 0) {
                context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(component)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
            }
        }
    }

    private static void setEnabled(Context context, Class cls, int state) {
        context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, cls), state,
                PackageManager.DONT_KILL_APP);
    }

    /** The app's enabled widget receivers. */
    private static List<BaseProvider> providers(Context context) {
        List<BaseProvider> providers = new ArrayList<>();
        Intent update = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setPackage(context.getPackageName());
        for (ResolveInfo info : context.getPackageManager().queryBroadcastReceivers(update, 0)) {
            try {
                Object receiver = Class.forName(info.activityInfo.name).getDeclaredConstructor().newInstance();
                if (receiver instanceof BaseProvider) {
                    providers.add((BaseProvider) receiver);
                }
            } catch (ReflectiveOperationException e) {
                // not a class of this app's code
            }
        }
        return providers;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
