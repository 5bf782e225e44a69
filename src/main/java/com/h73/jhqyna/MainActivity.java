package com.h73.jhqyna;

import com.netease.neox.NeoXClient;
import com.netease.neox.PluginCCLive;
import com.netease.neox.PluginCrashHunter;
import com.netease.neox.PluginEnvSDK;
import com.netease.neox.PluginManager;

/**
 * The launcher activity: the engine's activity with the plugins of this app.
 */
public class MainActivity extends NeoXClient {
    @Override
    protected void initPlugins(PluginManager mgr) {
        super.initPlugins(mgr);
        mgr.register(new PluginCrashHunter());
        mgr.register(new PluginCCLive());
        mgr.register(new PluginEnvSDK());
    }
}
