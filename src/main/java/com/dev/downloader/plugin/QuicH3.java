package com.dev.downloader.plugin;

import android.content.Context;

import com.dev.downloader.constant.PluginState;
import com.dev.downloader.utils.LogUtil;

/**
 * HTTP/3 engine (QuicH3). No HTTP/3 engine ships with this app, so it reports NotReady and every
 * request goes over HTTP/1.1 or HTTP/2.
 */
public class QuicH3 extends Plugin {
    private static final QuicH3 instance = new QuicH3();

    public static QuicH3 getInstance() {
        return instance;
    }

    public void init(Context context) {
        check();
    }

    @Override
    protected void check() {
        state = PluginState.NotReady;
        LogUtil.i("QuicH3", "no HTTP/3 engine, not ready");
    }
}
