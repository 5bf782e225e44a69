package com.dev.downloader.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The library's key-value store (configs, their ETags, list ETags).
 */
public class SpUtil {
    private static SharedPreferences sp;

    public static void init(Context context) {
        if (sp == null) {
            sp = context.getSharedPreferences("orbit_sp", Context.MODE_PRIVATE);
        }
    }

    public static String getString(String key, String defValue) {
        return sp == null ? defValue : sp.getString(key, defValue);
    }

    /**
     * Takes key/value pairs; a null value removes its key, a trailing odd key is ignored.
     */
    public static void append(String... kv) {
        if (sp == null) {
            return;
        }
        SharedPreferences.Editor editor = sp.edit();
        for (int i = 0; i + 1 < kv.length; i += 2) {
            if (kv[i + 1] == null) {
                editor.remove(kv[i]);
            } else {
                editor.putString(kv[i], kv[i + 1]);
            }
        }
        editor.apply();
    }
}
