package com.netease.neox;

/**
 * The engine view's plugin, registered by every NeoXClient. The view itself is the native
 * activity's surface, which the engine draws on; this plugin only gives it a name that native
 * code can look up.
 */
public class PluginNeoXView extends PluginBase {
    @Override
    public String getName() {
        return "neoxview";
    }
}
