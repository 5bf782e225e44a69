/*
 * Holds one process-wide folder for offline page resources under the app's files directory. Each
 * init call points the folder at the config's current dir and creates it if needed.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource;

import android.content.Context;

import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.entity.OfflineResourceConfig;
import com.netease.ntunisdk.modules.ngwebviewgeneral.offlineresource.log.OfflineResourceLog;

import java.io.File;

/** Keeps the folder of the pages' offline resources that its config names, under the app's files. */
public class OfflineResourceManager {
    private static final OfflineResourceManager INSTANCE = new OfflineResourceManager();
    private File root;

    public static OfflineResourceManager getInstance() {
        return INSTANCE;
    }

    public synchronized void init(Context context, OfflineResourceConfig config) {
        root = new File(context.getFilesDir(), config.getDir());
        // isDirectory is checked first because mkdirs returns false for a folder that already
        // exists. The ready result is only logged.
        boolean ready = root.isDirectory() || root.mkdirs();
        OfflineResourceLog.d("UniSDK OfflineResource", "offline resources in " + root + ", ready: " + ready);
    }
}
