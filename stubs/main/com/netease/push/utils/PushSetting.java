package com.netease.push.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Stand-in for the push SDK's settings (com.netease.push.utils.PushSetting): the version code of an
 * installed package, 0 when it is not installed.
 */
public class PushSetting {
    public static int getVerCode(Context context, String packageName) {
        try {
            return (int) context.getPackageManager().getPackageInfo(packageName, 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
