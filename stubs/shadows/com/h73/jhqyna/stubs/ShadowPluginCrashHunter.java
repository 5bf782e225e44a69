package com.h73.jhqyna.stubs;

import com.netease.neox.PluginCrashHunter;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine side of PluginCrashHunter: its natives print what the engine is told.
 */
@Implements(PluginCrashHunter.class)
public class ShadowPluginCrashHunter {
    @Implementation
    protected static void NativeOnJavaCrash() {
        System.out.println("[engine] NativeOnJavaCrash()");
    }

    @Implementation
    protected static void NativeOnPrePost(String uploadPath, boolean lastTimeCrashed) {
        System.out.println("[engine] NativeOnPrePost(" + uploadPath + ", " + lastTimeCrashed + ")");
    }
}
