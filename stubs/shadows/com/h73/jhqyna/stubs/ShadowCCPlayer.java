/*
 * Each callback only writes its name and arguments to standard output; the handle is printed but
 * never resolved, and nothing is passed back to the player.
 */
package com.h73.jhqyna.stubs;

import com.netease.neox.CCPlayer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Arrays;

/**
 * Stand-in for the engine side of CCPlayer: its natives print what the engine is told.
 */
@Implements(CCPlayer.class)
public class ShadowCCPlayer {
    @Implementation
    protected static void nativeOnVideoComplete(long handle) {
        System.out.println("[engine] nativeOnVideoComplete(" + handle + ")");
    }

    @Implementation
    protected static void nativeOnVideoReady(long handle, int width, int height) {
        System.out.println("[engine] nativeOnVideoReady(" + handle + ", " + width + ", " + height + ")");
    }

    @Implementation
    protected static void nativeOnGetVbrList(long handle, String currentVbr, String[] vbrList) {
        System.out.println("[engine] nativeOnGetVbrList(" + handle + ", " + currentVbr + ", " + Arrays.toString(vbrList) + ")");
    }

    @Implementation
    protected static void nativeOnError(long handle) {
        System.out.println("[engine] nativeOnError(" + handle + ")");
    }

    @Implementation
    protected static void nativeOnReportStat(long handle, String statics) {
        System.out.println("[engine] nativeOnReportStat(" + handle + ", " + statics + ")");
    }

    @Implementation
    protected static void nativeOnSeekComplete(long handle) {
        System.out.println("[engine] nativeOnSeekComplete(" + handle + ")");
    }

    @Implementation
    protected static void nativeOnFreeFlow(long handle, boolean isFreeFlow) {
        System.out.println("[engine] nativeOnFreeFlow(" + handle + ", " + isFreeFlow + ")");
    }
}
