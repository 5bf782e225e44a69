/*
 * Counts started and created activities through the Application's callbacks and turns edges of
 * those counts into events. started going from 0 to 1 fires onEnterFront, and started falling to 0
 * fires onEnterBackground. created falling to 0 fires onExit. The > 0 guards keep stops and
 * destroys of activities created before registration from driving a count below zero.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Tells when the app goes to the background (its last started activity stops), comes back to
 * the front, and exits (its last activity is destroyed).
 */
public abstract class ApplicationLifeListener implements Application.ActivityLifecycleCallbacks {
    private int started = 0;
    private int created = 0;

    public abstract void onEnterBackground();

    public abstract void onEnterFront();

    public abstract void onExit();

    public void registerLifecycleCallback(Application app) {
        app.registerActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        created++;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Post-increment compares the old value. The first start (0 to 1) fires onEnterFront,
        // while a second activity starting (1 to 2) fires nothing.
        if (started++ == 0) {
            onEnterFront();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Example: with two activities started, one stop leaves 1 and fires nothing; the next stop
        // leaves 0 and fires onEnterBackground.
        if (started > 0 && --started == 0) {
            onEnterBackground();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (created > 0 && --created == 0) {
            onExit();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
