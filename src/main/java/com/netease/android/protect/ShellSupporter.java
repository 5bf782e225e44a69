/*
 * Declares two native entry points, which a loaded native library must implement, and two static
 * helpers: an ART check on the VM version and a wrapper around NotifyClient.request.
 */
package com.netease.android.protect;

import com.netease.ntunisdk.network.NotifyClient;

import java.io.IOException;

public class ShellSupporter {

    public static native void initNative(String baseDir, String dexUnzipDir,
                                         String oldDexOptDir, String extAddProtectDir, int sdkInt);

    public static native int initDexOptDexLoad(int timeoutMs, int mode);

    public static boolean isArtEnable() {
        // A java.vm.version starting with 2. counts as ART, so a 1.x version gives false.
        String vmVersion = System.getProperty("java.vm.version");
        if (vmVersion.startsWith("2.")) {
            return true;
        }
        return false;
    }

    public static String notifyFunc(String msg, String packageName) {
        try {
            return NotifyClient.request(msg, packageName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "request-fail";
    }
}
