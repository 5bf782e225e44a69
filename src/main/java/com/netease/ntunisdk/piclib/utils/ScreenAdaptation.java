package com.netease.ntunisdk.piclib.utils;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

/** Grid sizes from the screen: media cells about 90dp wide (at least 3 a row), album cells about 120dp. */
public class ScreenAdaptation {
    public static int[] getDisplayMetrics(Resources res) {
        DisplayMetrics dm = res.getDisplayMetrics();
        return new int[]{dm.widthPixels, dm.heightPixels};
    }

    public static int getItemCount(Resources res) {
        return Math.max(3, (int) (getDisplayMetrics(res)[0] / res.getDisplayMetrics().density / 90));
    }

    /** Cells are square: the screen width shared by the cells of a row. */
    public static int getItemHeight(Resources res) {
        return getDisplayMetrics(res)[0] / getItemCount(res);
    }

    /** The screen's long side is its width in landscape, its short side in portrait. */
    public static int getBucketCount(Resources res, int orientation) {
        int[] wh = getDisplayMetrics(res);
        int width = orientation == Configuration.ORIENTATION_LANDSCAPE ? Math.max(wh[0], wh[1]) : Math.min(wh[0], wh[1]);
        return Math.max(1, (int) (width / res.getDisplayMetrics().density / 120));
    }
}
