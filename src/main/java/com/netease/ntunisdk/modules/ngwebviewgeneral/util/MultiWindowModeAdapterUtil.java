package com.netease.ntunisdk.modules.ngwebviewgeneral.util;

import android.app.Activity;
import android.os.Build;

public class MultiWindowModeAdapterUtil {
    /**
     * Whether the cutout's black border is to be left off: in split screen the game no longer
     * reaches the cutout, whichever way (reversed or not) the screen is turned.
     */
    public static boolean isCloseBlackBorderOfMultiWindow(Activity activity, boolean reversed) {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && activity.isInMultiWindowMode();
    }
}
