package com.h73.jhqyna;

import com.netease.neox.NeoXClient;
import com.netease.neox.PluginManager;
import com.netease.neox.PluginNGPush;

/**
 * The launcher activity: the engine's activity with the plugins of this app.
 */
public class MainActivity extends NeoXClient {
    @Override
    protected void initPlugins(PluginManager mgr) {
        super.initPlugins(mgr);
        mgr.register(new PluginNGPush());
    }
}
