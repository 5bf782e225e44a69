/*
 * Tracks whether the app is in the foreground by counting activities between onActivityStarted and
 * onActivityStopped, and reports each change as a status string to one callback. A configuration
 * change such as a rotation stops and restarts an activity, and the isChangingConfigurations flag
 * keeps it from reporting a background and foreground pair. attachApplication must run before any
 * change is seen; until then isBackground reports false.
 */
package com.netease.pharos;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * 监听应用生命周期
 * -- 目前只用来监听应用前后台切换
 */
@SuppressWarnings("unused")
public class AppLifecycleListener {
    public static final String STATUS_FOREGROUND = "foreground";
    public static final String STATUS_BACKGROUND = "background";

    /**
     * Goes up on each start and down on each stop; 0 means no activity is started.
     */
    private int activityCount = 0; // Activity计数器
    /**
     * Updated only on stops, so the value from the last stop also governs the next start. Rotation
     * example: the stop sets it true and the count drops 1→0 with no background event; the
     * recreated activity's start raises the count 0→1, but the flag is still true, so no
     * foreground event is sent either.
     */
    private boolean isChangingConfig = false; // 配置变化标志

    /**
     * Set inside the synchronized block, so the lifecycle callbacks are registered at most once
     * however often attachApplication runs.
     */
    public boolean hasRegister = false;

    /**
     * Holds only one listener; addCallback replaces any earlier one, and passing null stops
     * notifications.
     */
    private Callback callback;

    /**
     * Starts as foreground before any lifecycle event, matching an app that is launched with a
     * visible activity.
     */
    private String mCurrentStatus = STATUS_FOREGROUND;

    private static AppLifecycleListener sInstance;

    public static AppLifecycleListener getInstance() {
        if (sInstance == null) {
            synchronized (AppLifecycleListener.class) {
                if (sInstance == null) {
                    sInstance = new AppLifecycleListener();
                }
            }
        }
        return sInstance;
    }

    /**
     * The comparison ignores case; a null status returns false.
     */
    public static boolean isForeground(String status) {
        return STATUS_FOREGROUND.equalsIgnoreCase(status);
    }

    public void addCallback(Callback callback) {
        this.callback = callback;
    }

    /**
     * 注册Activity生命周期回调，只注册一次
     * @param application Application实例
     */
    public void attachApplication(Application application) {
        synchronized (this) {
            // A null application is skipped without setting hasRegister, so a later call with a
            // real application still registers.
            if (application != null && !hasRegister) {
                hasRegister = true;
                application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    @Override
                    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    }

                    @Override
                    public void onActivityStarted(Activity activity) {
                        activityCount++;
                        // The first start after the count reaches 0 reports foreground, for
                        // example a launch taking the count 0→1.
                        if (activityCount == 1 && !isChangingConfig) {
                            onAppForeground();
                        }
                    }

                    @Override
                    public void onActivityResumed(Activity activity) {
                    }

                    @Override
                    public void onActivityPaused(Activity activity) {
                    }

                    @Override
                    public void onActivityStopped(Activity activity) {
                        // The flag is read before the decrement so the zero check below sees this
                        // stop's configuration state.
                        isChangingConfig = activity.isChangingConfigurations();
                        activityCount--;
                        if (activityCount == 0 && !isChangingConfig) {
                            onAppBackground();
                        }
                    }

                    @Override
                    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

                    }

                    @Override
                    public void onActivityDestroyed(Activity activity) {

                    }
                });
            }
        }
    }

    /**
     * 应用退到后台时的回调
     */
    private void onAppBackground() {
        mCurrentStatus = STATUS_BACKGROUND;
        if (callback != null) {
            callback.onFinish(STATUS_BACKGROUND);
        }
    }

    /**
     * 应用回到前台时的回调
     */
    private void onAppForeground() {
        mCurrentStatus = STATUS_FOREGROUND;
        if (callback != null) {
            callback.onFinish(STATUS_FOREGROUND);
        }
    }

    /**
     * Compares against the status string kept by the two handlers above.
     */
    public boolean isBackground() {
        return STATUS_BACKGROUND.equalsIgnoreCase(mCurrentStatus);
    }
}
