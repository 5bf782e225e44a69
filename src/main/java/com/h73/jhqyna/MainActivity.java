package com.h73.jhqyna;

import android.os.Bundle;

import com.netease.neox.NeoXClient;
import com.netease.neox.PluginCCLive;
import com.netease.neox.PluginCrashHunter;
import com.netease.neox.PluginEnvSDK;
import com.netease.neox.PluginManager;
import com.netease.neox.PluginNGPush;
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
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Network diagnosis tells the native side whether the app is in the background.
        AppLifecycleListener.getInstance().attachApplication(getApplication());
        super.onCreate(savedInstanceState);
    }
}
