package com.dev.downloader.utils;

import android.content.Context;

import java.lang.ref.WeakReference;

/**
 * The context given to DownloadManager.init, held weakly (it is often the game activity, which
 * the keep-alive option needs), with its application context as fallback.
 */
public class ContextRef {
    private static volatile ContextRef instance;
    private WeakReference<Context> ref = new WeakReference<>(null);
    private Context appContext;

    public static ContextRef getInstance(Context context) {
        if (instance == null) {
            synchronized (ContextRef.class) {
                if (instance == null) {
                    instance = new ContextRef();
                }
            }
        }
        if (context != null) {
            instance.ref = new WeakReference<>(context);
            Context app = context.getApplicationContext();
            instance.appContext = app != null ? app : context;
        }
        return instance;
    }

    public Context get() {
        Context context = ref.get();
        return context != null ? context : appContext;
    }
}
