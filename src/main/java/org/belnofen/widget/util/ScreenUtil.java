package org.belnofen.widget.util;

import android.content.Context;

public class ScreenUtil {
    /** Pixels per design unit so that a w x h design fits widthPx x heightPx. */
    public static float getScale(int w, int h, int widthPx, int heightPx) {
        return Math.min(widthPx / (float) w, heightPx / (float) h);
    }

    public static float getDpi(Context context) {
        return context.getResources().getDisplayMetrics().densityDpi;
    }
}
