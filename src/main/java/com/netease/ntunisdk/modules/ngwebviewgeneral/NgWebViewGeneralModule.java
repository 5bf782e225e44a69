/*
 * Serves two methodIds for the modules hub and hands the game activity's lifecycle to the overlay
 * singleton NgWebviewProxy2. onCreate must run before any open request, because openUrl needs
 * gameActivity and drops the request without it. Before each open, initialize reads the init
 * config, fills the static fallback domain list and passes the config and its canary layer to
 * NgWebViewInitializer, unless NgWebViewInitializer reports that it is already initialized. The
 * request then goes either to a separate activity as JSON text or to the overlay on the UI thread.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import com.netease.neox.PluginBase;
import com.netease.ntunisdk.base.GamerInterface;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig.LayeredConfigBuilder;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.activity.NgWebviewActivity;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.activity.NgWebviewActivityEx;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.floatview.NgWebviewProxy2;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The web page module ("ngWebViewGeneral"). The game's NGWebViewOpenURL opens the page as an
 * overlay on the game activity, or with "isSingleProcess":"0" in NgWebviewActivityEx in its own
 * process; NGWebViewCallbackToWeb answers the open page's call whose identifier is callback_id.
 * As an engine plugin it knows the game activity and hands its lifecycle to the overlay.
 * The page's config is the JSON in SDK prop NGWEBVIEW_INIT_CONFIG ({"performanceMonitor":{...},
 * "offlineResource":{...},"fallback":{"enable":true,"domains":[...]}}), read at the first open.
 */
public class NgWebViewGeneralModule extends PluginBase implements ModulesManager.Module {
    public static final String NAME = "ngWebViewGeneral";
    public static final String PROP_INIT_CONFIG = "NGWEBVIEW_INIT_CONFIG";
    private static final String TAG = "UniSDK NgWebViewGeneralModule";
    /**
     * Guarded by the class monitor: the static synchronized initialize writes it and the static
     * synchronized getFallbackDomains reads it.
     */
    private static final ArrayList<String> fallbackDomains = new ArrayList<>();

    /**
     * volatile so that an activity set by a lifecycle callback is seen by extendFunc on any
     * thread.
     */
    private volatile Activity gameActivity;

    /** The fallback domains of the page's config (when its fallback is on). */
    public static synchronized ArrayList<String> getFallbackDomains() {
        // Returns a copy, so callers can iterate it or change it without the lock and without
        // touching the shared list.
        return new ArrayList<>(fallbackDomains);
    }

    @Override
    public String getName() {
        // The plugin name; it is a different string from NAME.
        return "ngwebview";
    }

    @Override
    public void extendFunc(String source, String json) {
        // Any failure, including json that is not an object, is logged and the call is dropped;
        // the caller gets no answer.
        try {
            JSONObject request = new JSONObject(json);
            String methodId = request.optString("methodId");
            if ("NGWebViewOpenURL".equals(methodId)) {
                openUrl(request);
            } else if ("NGWebViewCallbackToWeb".equals(methodId)) {
                // The whole request text is passed on; a missing callback_id becomes "".
                NgWebviewProxy2.getInstance().onJsCallback(request.optString("callback_id"), json);
            } else {
                NgWebviewLog.w(TAG, "not a call of this module: " + json);
            }
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "extendFunc failed: " + json, e);
        }
    }

    private void openUrl(final JSONObject request) {
        final Activity activity = gameActivity;
        if (activity == null) {
            NgWebviewLog.e(TAG, "no game activity to open the page on: " + request);
            return;
        }
        // Runs before either branch, so the config is set up in this process even when the page
        // opens in its own process.
        initialize(activity);
        // Only the exact string "0" chooses the separate process; a missing key, "1" or any other
        // value opens the overlay.
        if ("0".equals(request.optString("isSingleProcess", "1"))) {
            Intent intent = new Intent(activity, NgWebviewActivityEx.class);
            NgWebviewActivityEx.putIpcExtras(intent);
            // The request reaches the other activity as its JSON text.
            intent.putExtra(NgWebviewActivity.EXTRA_PARAMS, request.toString());
            activity.startActivity(intent);
            return;
        }
        // Overlay views must be built on the UI thread, and extendFunc gives no guarantee about
        // which thread it runs on.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NgWebviewProxy2 proxy = NgWebviewProxy2.getInstance();
                // init is called with the current activity on every open, before openWebView.
                proxy.init(activity);
                proxy.openWebView(new WebviewParams(request));
            }
        });
    }

    /** Once per process: the page's config from the SDK prop, its canary layer and fallback domains. */
    private static synchronized void initialize(Activity activity) {
        if (NgWebViewInitializer.isManualInitialized()) {
            return;
        }
        GamerInterface sdk = SdkMgr.getInst();
        JSONObject config = null;
        try {
            // A missing SDK or an empty prop leaves config null, the same result as text that does
            // not parse.
            String text = sdk == null ? "" : sdk.getPropStr(PROP_INIT_CONFIG, "");
            config = text.isEmpty() ? null : new JSONObject(text);
        } catch (Exception e) {
            NgWebviewLog.e(TAG, PROP_INIT_CONFIG + " is no JSON object: " + e);
        }
        JSONObject fallback = config == null ? null : config.optJSONObject("fallback");
        // Domains are taken only when fallback.enable is true. For example,
        // {"fallback":{"enable":true,"domains":["a.com","b.com"]}} gives [a.com, b.com], while a
        // false or missing enable gives an empty list.
        JSONArray domains = fallback == null || !fallback.optBoolean("enable") ? null : fallback.optJSONArray("domains");
        // Cleared before filling, so a repeated run cannot keep domains from an earlier config.
        fallbackDomains.clear();
        for (int i = 0; domains != null && i < domains.length(); i++) {
            fallbackDomains.add(domains.optString(i));
        }
        // config may be null here; the canary layer is built from that same config.
        NgWebViewInitializer.tryDoInitialize(activity.getApplicationContext(), config,
                LayeredConfigBuilder.buildCanaryConfig(config));
    }

    // ---- the game activity's lifecycle ----

    @Override
    public void onCreate(Activity context, Bundle savedInstanceState) {
        // The activity that later open requests will use.
        gameActivity = context;
    }

    @Override
    public void onResume(Activity context) {
        // Each lifecycle call is forwarded unconditionally, whether or not a page has been opened.
        NgWebviewProxy2.getInstance().onResume();
    }

    @Override
    public void onStop(Activity context) {
        NgWebviewProxy2.getInstance().onStop();
    }

    @Override
    public void onDestroy(Activity context) {
        NgWebviewProxy2.getInstance().onDestroy();
        // Only the remembered activity is cleared, so a late destroy of an old activity after a
        // newer onCreate keeps the newer one.
        if (gameActivity == context) {
            gameActivity = null;
        }
    }

    @Override
    public void onBackPressed(Activity context) {
        NgWebviewProxy2.getInstance().onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Activity context, Configuration newConfig) {
        NgWebviewProxy2.getInstance().onConfigurationChanged(newConfig);
    }

    @Override
    public void onActivityResult(Activity context, int requestCode, int resultCode, Intent data) {
        NgWebviewProxy2.getInstance().onActivityResult(requestCode, resultCode, data);
    }
}
