package com.dev.downloader.plugin;

import android.content.Context;

import com.dev.downloader.constant.PluginState;
import com.dev.downloader.utils.LogUtil;

/**
 * HTTP/3 engine (KnetH3). No HTTP/3 engine ships with this app, so it reports NotReady and every
 * request goes over HTTP/1.1 or HTTP/2.
 */
public class KnetH3 extends Plugin {
    private static final KnetH3 instance = new KnetH3();

    public static KnetH3 getInstance() {
        return instance;
    }

    public void init(Context context) {
        check();
    }

    @Override
    protected void check() {
        state = PluginState.NotReady;
        LogUtil.i("KnetH3", "no HTTP/3 engine, not ready");
    }
}
