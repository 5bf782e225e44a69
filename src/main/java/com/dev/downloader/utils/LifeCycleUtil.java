/*
 * Counts started activities through application lifecycle callbacks and, whenever the app moves
 * between foreground and background, sets isBackground and sends MSG_APP_BACK_FRONT to the client
 * worker. Only the started and stopped callbacks act. Registration happens at most once per
 * process.
 */
package com.dev.downloader.utils;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.dev.downloader.DownloadManager;
import com.dev.downloader.thread.Worker;

/**
 * Follows whether the app is in the background (no activity started) and tells the download
 * worker (MSG_APP_BACK_FRONT) each time that changes.
 */
public class LifeCycleUtil {
    public static boolean isBackground = false;
    private static int started = 0;
    private static boolean registered = false;

    public static void registerLifeCycle(Context context) {
        if (registered) {
            return;
        }
        Context app = context.getApplicationContext();
        // When the application context is not an Application, nothing is registered and registered
        // stays false, so a later call can try again.
        if (!(app instanceof Application)) {
            return;
        }
        registered = true;
        // Registered from a running game, so the app starts in the foreground.
        started = 1;
        ((Application) app).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                // Any start means foreground; switchTo sends only on a change, so a second
                // activity starting sends nothing.
                started++;
                switchTo(false);
            }

            @Override
            public void onActivityStopped(Activity activity) {
                // Clamped at zero so a stop without a counted start cannot go negative. Example:
                // started is 1, the activity stops, the count reaches 0 and the app switches to
                // background; it starts again, the count becomes 1 and the app switches to
                // foreground.
                started = Math.max(0, started - 1);
                if (started == 0) {
                    switchTo(true);
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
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

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    private static void switchTo(boolean background) {
        if (isBackground != background) {
            isBackground = background;
            Worker.getClientInstance().sendEmptyMessage(DownloadManager.MSG_APP_BACK_FRONT);
        }
    }
}
