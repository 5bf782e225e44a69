package com.h73.jhqyna.stubs;

import com.netease.neox.NeoXClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the engine side of NeoXClient: its native call prints what the engine is told.
 */
@Implements(NeoXClient.class)
public class ShadowNeoXClient extends ShadowNativeActivity {
    @Implementation
    protected static void NativeOnResume() {
        System.out.println("[engine] NativeOnResume()");
    }
}
