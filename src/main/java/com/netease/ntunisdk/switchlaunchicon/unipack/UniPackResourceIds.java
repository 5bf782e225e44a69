/*
 * Holds one mutable static int resource id for an icon layout.
 */
package com.netease.ntunisdk.switchlaunchicon.unipack;

public final class UniPackResourceIds {

    public static final class IconResourceIds {
        public static int iconLayoutId = 2131558403;
    }
}
