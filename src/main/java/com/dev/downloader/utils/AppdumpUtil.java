/*
 * Binds the downloader's version value to the crash-handler kit under the condition key "Orbit";
 * any failure is printed and swallowed.
 */
package com.dev.downloader.utils;

import com.dev.downloader.constant.Version;
import com.netease.androidcrashhandler.NTCrashHunterKit;

public class AppdumpUtil {

    public static void init() {
        try {
            // 绑定 orbit 条件
            NTCrashHunterKit.sharedKit().safelyBindCondition("Orbit", Version.value);
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }
}
