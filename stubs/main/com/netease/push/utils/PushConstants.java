package com.netease.push.utils;

/**
 * Stand-in for the push SDK's constants (com.netease.push.utils.PushConstants): the bit of a day of
 * the month (1..31) in a monthly alarm's day mask.
 */
public class PushConstants {
    public static int MONTH_DAY(int day) {
        return 1 << (day - 1);
    }
}
