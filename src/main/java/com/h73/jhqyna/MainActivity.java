package com.h73.jhqyna;

import android.os.Bundle;

import com.netease.neox.NeoXClient;
import com.netease.neox.PluginCCLive;
import com.netease.neox.PluginCrashHunter;
import com.netease.neox.PluginEnvSDK;
import com.netease.neox.PluginManager;
import com.netease.neox.PluginNGPush;
import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.NgWebViewGeneralModule;
import com.netease.ntunisdk.modules.permission.PermissionModule;
import com.netease.pharos.AppLifecycleListener;

/**
 * The launcher activity: the engine's activity with the plugins of this app.
 */
public class MainActivity extends NeoXClient {
    @Override
    protected void initPlugins(PluginManager mgr) {
        super.initPlugins(mgr);
        mgr.register(new PluginCrashHunter());
        mgr.register(new PluginNGPush());
        mgr.register(new PluginCCLive());
        mgr.register(new PluginEnvSDK());
        mgr.register(new PluginUniSdk());
        // The SDK modules that need the activity and its lifecycle: the web page and permissions.
        NgWebViewGeneralModule webview = new NgWebViewGeneralModule();
        PermissionModule permission = new PermissionModule();
        mgr.register(webview);
        mgr.register(permission);
        ModulesManager.getInst().register(NgWebViewGeneralModule.NAME, webview, "NGWebViewOpenURL", "NGWebViewCallbackToWeb");
        ModulesManager.getInst().register(PermissionModule.NAME, permission, "requestPermission");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Network diagnosis tells the native side whether the app is in the background.
        AppLifecycleListener.getInstance().attachApplication(getApplication());
        super.onCreate(savedInstanceState);
    }
}
