package com.netease.ntunisdk.modules.ngwebviewgeneral.util.device;

import android.content.Context;

public class DeviceUtil {
    /** The SDK level the app was built for (from its manifest). */
    public static int getTargetSdkVersion(Context context) {
        return context.getApplicationInfo().targetSdkVersion;
    }
}
