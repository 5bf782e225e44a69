/*
 * Carries WebView module setup from the process that launches this activity into the process it
 * runs in. putIpcExtras writes the game id, publish area, fallback list URL, fallback domains,
 * init and canary configs and the debug flag into the launch Intent. doInitialize reads the same
 * keys back in onCreate before the parent activity is created. onDestroy ends the hosting process,
 * so the restored state lives only as long as one activity instance.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.activity;

import android.content.Intent;
import android.os.Bundle;

import com.netease.ntunisdk.modules.ngwebviewgeneral.NgWebViewGeneralModule;
import com.netease.ntunisdk.modules.ngwebviewgeneral.NgWebViewInitializer;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;

public class NgWebviewActivityEx extends NgWebviewActivity {

    private static final String TAG = "NgWebviewActivityEx";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate, so logging, network params, fallback state and the
        // initializer are already set when the parent's creation starts.
        doInitialize();
        super.onCreate(savedInstanceState);
    }

    private void doInitialize() {
        Intent intent = getIntent();
        if (intent != null) {
            // Clone debug setting from main process via Intent extra first
            if (intent.hasExtra("IS_DEBUG")) {
                // Only overwritten when the extra is present; otherwise this process keeps its
                // current NgWebviewLog.isDebug value.
                NgWebviewLog.setIsDebug(intent.getBooleanExtra("IS_DEBUG", false));
            }
            NgWebviewLog.d(TAG, "[doInitialize] subprocess NgWebviewLog.isDebug=" + NgWebviewLog.isDebug);

            String initConfig = intent.getStringExtra("INIT_CONFIG");
            String canaryConfig = intent.getStringExtra("CANARY_CONFIG");

            String jfGameId = intent.getStringExtra("JF_GAME_ID");
            // A missing PUBLISH_AREA gives 0, and missing string extras come back as null and are
            // passed on unchanged.
            int publishArea = intent.getIntExtra("PUBLISH_AREA", 0);

            NgWebviewLog.d(TAG, "[doInitialize] CommonNet params from Intent: jfGameId=" + jfGameId + ", publishArea=" + publishArea);
            com.netease.ntunisdk.modules.ngwebviewgeneral.NgWebViewInitializer.setCommonNetParams(jfGameId, publishArea);

            // Restore fallback list URL from Intent
            String fallbackListUrl = intent.getStringExtra("FALLBACK_LIST_URL");
            // Passed even when null, because putIpcExtras leaves this extra out when the URL is
            // empty.
            com.netease.ntunisdk.modules.ngwebviewgeneral.NgWebViewInitializer.setRestoredFallbackListUrl(fallbackListUrl);

            // Restore fallback domains from Intent
            java.util.ArrayList<String> restoredFallbackDomains = intent.getStringArrayListExtra("FALLBACK_DOMAINS");
            // A null or empty list is skipped, so the retry queue is only touched when there are
            // domains to add.
            if (restoredFallbackDomains != null && !restoredFallbackDomains.isEmpty()) {
                NgWebviewLog.d(TAG, "[doInitialize] Restoring fallback domains from Intent: " + restoredFallbackDomains.size() + " domains");
                com.netease.ntunisdk.modules.ngwebviewgeneral.fallback.runtime.ErrorTriggeredRetryQueue.getInstance().addDomainFallbackBatch(restoredFallbackDomains);
            }

            // Runs last, after the network params and fallback state above have been restored.
            NgWebViewInitializer.tryDoInitialize(getApplicationContext(), initConfig, canaryConfig);
        }
    }

    /**
     * Call this on the Intent before starting the activity; each key must match one read in
     * doInitialize. A null Intent is ignored.
     */
    public static void putIpcExtras(Intent intent) {
        if (intent == null) {
            return;
        }
        intent.putExtra("JF_GAME_ID", NgWebViewInitializer.getJfGameId());
        intent.putExtra("PUBLISH_AREA", NgWebViewInitializer.getPublishArea());
        // Read the fallback list URL property before fetching it
        NgWebViewInitializer.readFallbackListUrlProp();
        String fallbackListUrl = NgWebViewInitializer.getFallbackListUrl();
        if (!android.text.TextUtils.isEmpty(fallbackListUrl)) {
            intent.putExtra("FALLBACK_LIST_URL", fallbackListUrl);
        }
        intent.putStringArrayListExtra("FALLBACK_DOMAINS", NgWebViewGeneralModule.getFallbackDomains());
        intent.putExtra("INIT_CONFIG", NgWebViewInitializer.getInitConfig());
        intent.putExtra("CANARY_CONFIG", NgWebViewInitializer.getCanaryConfig());
        intent.putExtra("IS_DEBUG", NgWebviewLog.isDebug);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        NgWebviewLog.d(TAG, "NgWebviewActivityEx killProcess");
        // Kills this whole process after the activity is destroyed, discarding static state
        // restored in doInitialize; the next launch restores it again from extras.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
