package com.netease.ntunisdk.modules.ngwebviewgeneral.util;

import android.content.Context;

public class SizeUtil {
    /** The design height, in pixels, that the navigation bar's sizes are given for. */
    private static final double DESIGN_HEIGHT = 1080;

    public static int dpToPx(Context context, int dp) {
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /** A size given for a screen DESIGN_HEIGHT pixels high, scaled to this screen's height. */
    public static double getHeightPxOfG10(int screenHeight, double designPx) {
        return screenHeight * designPx / DESIGN_HEIGHT;
    }
}
