package com.h73.jhqyna.stubs;

import android.content.Context;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the Play Store's in-app update service, which the host does not have (the real
 * manager then fails every request): AppUpdateManagerFactory hands out the app-update library's own
 * FakeAppUpdateManager, one per application. It offers no update until one is published on it
 * (playStore(context).setUpdateAvailable(versionCode)), and walks the update flow as its user
 * accepts, downloads and installs.
 */
@Implements(AppUpdateManagerFactory.class)
public class ShadowAppUpdateManagerFactory {
    private static Context app;
    private static FakeAppUpdateManager store;

    @Implementation
    public static synchronized AppUpdateManager create(Context context) {
        return playStore(context);
    }

    /** The Play Store's update service for the application of this context. */
    public static synchronized FakeAppUpdateManager playStore(Context context) {
        if (store == null || app != context.getApplicationContext()) {
            app = context.getApplicationContext();
            store = new FakeAppUpdateManager(app);
        }
        return store;
    }
}
