/*
 * Watches for newly installed packages and, when one matches the name held in
 * SdkWebviewOrbit.installPackageName, starts that app at once if SdkWebviewOrbit.onFront is true.
 * Otherwise it only sets SdkWebviewOrbit.isPullUpApp, leaving the launch to whatever reads that
 * flag.
 */
package com.netease.ntunisdk.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.netease.ntunisdk.SdkWebviewOrbit;
import com.netease.ntunisdk.base.UniSdkUtils;

public class SystemBroadcastReceiver extends BroadcastReceiver {
    private static final String TAG = "SdkWebviewOrbit SystemBroadcastReceiver";

    public SystemBroadcastReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // Only package-added broadcasts are handled; any other action falls through with no
        // effect.
        if (intent.getAction().equals("android.intent.action.PACKAGE_ADDED")) {
            // Strip the "package:" scheme prefix from the data URI
            String receiverPackageName = intent.getDataString().substring(8);
            UniSdkUtils.i(TAG, "context:" + context);
            UniSdkUtils.i(TAG, "receiver packageName:" + receiverPackageName);
            UniSdkUtils.i(TAG, "installPackageName:" + SdkWebviewOrbit.installPackageName);
            // Nothing happens until a target name has been set, and the match is an exact string
            // comparison against the stripped package name.
            if (!TextUtils.isEmpty(SdkWebviewOrbit.installPackageName) && SdkWebviewOrbit.installPackageName.equals(receiverPackageName)) {
                if (SdkWebviewOrbit.onFront) {
                    try {
                        PackageManager manager = context.getPackageManager();
                        // This returns null when the package has no launcher activity; any
                        // exception from startActivity is caught and logged below.
                        Intent pullUpAppIntent = manager.getLaunchIntentForPackage(receiverPackageName);
                        UniSdkUtils.i(TAG, "pullUpAppIntent:" + pullUpAppIntent);
                        context.startActivity(pullUpAppIntent);
                    } catch (Exception e) {
                        e.printStackTrace();
                        UniSdkUtils.e(TAG, "Failed to pull up and install the app");
                    }
                } else {
                    // This receiver sets the flag but never clears it.
                    SdkWebviewOrbit.isPullUpApp = true;
                }
            }
        }
    }
}
