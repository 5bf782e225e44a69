package com.dev.downloader.plugin;

import com.dev.downloader.constant.PluginState;

/**
 * An optional engine of the library; it checks once whether it can work.
 */
public abstract class Plugin {
    protected PluginState state;

    protected abstract void check();

    public boolean ready() {
        if (state == null) {
            check();
        }
        return PluginState.Ready == state;
    }
}
