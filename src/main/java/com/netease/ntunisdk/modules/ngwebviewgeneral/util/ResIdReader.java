package com.netease.ntunisdk.modules.ngwebviewgeneral.util;

import android.content.Context;

/** Looks a resource up by name in the app's package; 0 when there is none. */
public class ResIdReader {
    public static int getId(Context context, String name) {
        return context.getResources().getIdentifier(name, "id", context.getPackageName());
    }

    public static int getDrawableId(Context context, String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }
}
