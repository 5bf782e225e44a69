/*
 * Robolectric test of DaemonUtil's keep-alive daemon service across both modes. In lifecycle mode
 * the service starts 200 ms after the game activity stops and stops when the activity starts
 * again. In immediate mode it starts at init. An idle timer stops it once its timeout elapses.
 */
package com.netease.ntunisdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.netease.ntunisdk.kas.DaemonService;
import com.netease.ntunisdk.kas.DaemonUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    private static String service(Intent intent) {
        // Null-tolerant, so an empty started or stopped queue reads as null.
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** One test: DaemonUtil keeps its state in statics for the whole run. */
    @Test
    public void daemonStartsAndStopsInBothModesAndOnIdleTimeout() {
        ActivityController<Activity> game = Robolectric.buildActivity(Activity.class).setup();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        String daemon = DaemonService.class.getName();

        assertTrue(DaemonUtil.init(game.get(), DaemonUtil.MODE_LIFECYCLE));
        game.pause().stop();
        // Trace: 199 ms after the stop no service has started; one more millisecond, 200 ms in
        // all, starts it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(199));
        assertNull(app.getNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(daemon, service(app.getNextStartedService()));
        game.restart().start();
        assertEquals(daemon, service(app.getNextStoppedService()));

        // The mode is switched by disabling and initialising again, after clearing the earlier
        // start records.
        DaemonUtil.disable();
        app.clearStartedServices();
        assertTrue(DaemonUtil.init(game.get(), DaemonUtil.MODE_IMMEDIATE));
        assertEquals(daemon, service(app.getNextStartedService()));

        Robolectric.buildService(DaemonService.class).create();
        // A timeout of 2 expires at 2000 ms: after 1999 ms no stop is seen, and after one more
        // millisecond it is.
        DaemonUtil.setIdleTimeout(2);
        DaemonUtil.startIdleTimer();
        // Stops recorded earlier in the test are drained, so only the timer's stop can be read
        // next.
        while (app.getNextStoppedService() != null) {
            // earlier stops
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertNull(app.getNextStoppedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(daemon, service(app.getNextStoppedService()));
    }
}
