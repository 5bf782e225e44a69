package com.h73.jhqyna.stubs;

import com.netease.neox.PluginNGPush;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the engine side of PluginNGPush: its natives print what the engine is told, one line
 * each, and keep the lines for tests to read.
 */
@Implements(PluginNGPush.class)
public class ShadowPluginNGPush {
    public static final List<String> lines = new CopyOnWriteArrayList<>();

    private static void print(String line) {
        lines.add(line);
        System.out.println("[engine] " + line);
    }

    @Implementation
    protected static void NativeOnBind(boolean bind) {
        print("NativeOnBind(" + bind + ")");
    }

    @Implementation
    protected static void NativeOnUnbind(boolean unbind) {
        print("NativeOnUnbind(" + unbind + ")");
    }

    @Implementation
    protected static void NativeOnNotification(String title, String msg) {
        print("NativeOnNotification(" + title + ", " + msg + ")");
    }
}
