package com.netease.ntunisdk.piclib.utils;

import android.content.Context;

/** The picker has no R class: its resources are looked up by name in the host app's package. */
public class ResUtil {
    private static int getId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    public static int getLayoutId(Context context, String name) {
        return getId(context, name, "layout");
    }

    public static int getIdId(Context context, String name) {
        return getId(context, name, "id");
    }

    public static int getDrawableId(Context context, String name) {
        return getId(context, name, "drawable");
    }

    /** A resource id, like its siblings: read the colour with ContextCompat.getColor. */
    public static int getColorId(Context context, String name) {
        return getId(context, name, "color");
    }

    public static String getString(Context context, String name) {
        return context.getString(getId(context, name, "string"));
    }
}
