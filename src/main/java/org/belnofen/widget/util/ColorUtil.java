package org.belnofen.widget.util;

public class ColorUtil {
    /** "#RRGGBB" or "#RRGGBBAA" (the design tool's order) to an Android colour int (ARGB). */
    public static int hexStr2Rgb(String hex) {
        long value = Long.parseLong(hex.substring(1), 16);
        if (hex.length() == 9) {
            return (int) ((value & 0xff) << 24 | value >>> 8);
        }
        return (int) (0xff000000L | value);
    }
}
