/*
 * Keeps DaemonService running while the app has no started activity, through static state shared
 * by every caller. The first init saves a weak context and builds the main-thread handler,
 * lifecycle callbacks, idle timer and notification channel. enable then starts the service at once
 * or registers KasLc. KasLc counts started activities, posts a delayed start when the count
 * reaches zero and stops the service when an activity starts again. The service reports back
 * through onServiceReady and onServiceDestroyed, and the idle timer stops it only while it is
 * ready.
 */
package com.netease.ntunisdk.kas;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.lang.ref.WeakReference;

public class DaemonUtil {

    private static final String TAG = DaemonUtil.class.getSimpleName();
    private static final String CHANNEL_ID = "orbit-kas";
    static final String ACTION_STOP_SELF = "STOP_SELF";

    /**
     * Derived from the hash of the class's simple name, so the value is the same on every run; it
     * also serves as the permission request code in init.
     */
    public static final int NOTICE_ID = Math.abs(TAG.hashCode());

    private static NotificationChannel channel;
    private static KasLc lc;
    /**
     * Each onActivityStarted adds 1 and each onActivityStopped subtracts 1. Starting at 1 covers
     * an activity that is already started when the callbacks are registered: its later stop takes
     * the count from 1 to 0 and schedules the service.
     */
    private static int layerCnt = 1;
    private static Handler mainHandler;
    /**
     * Set when a posted start has run, so the next onActivityStarted stops the service and clears
     * it again.
     */
    private static boolean didCallService = false;
    /**
     * Set when the activity held in ctxRef is destroyed; from then on, queued starts do nothing.
     * Nothing shown here resets it.
     */
    private static boolean destroyed = false;
    /**
     * Held weakly so the saved context, often an Activity, can still be collected; enable and
     * disable do nothing once it is gone.
     */
    private static WeakReference<Context> ctxRef;
    /**
     * Keeps enable from registering callbacks or starting the service twice, and keeps disable
     * from running when nothing was enabled.
     */
    private static boolean enable = false;
    static String FG_MSG = null;
    static boolean isBackgroundAudioOn = false;
    // Selects the shorter start delay until the service has been started once.
    private static boolean isFirstLifecycle = true;
    // Volatile service ready flag for synchronization between startService (async) and startIdleTimer (immediate)
    // Set to true in DaemonService.onCreate(), reset to false in onDestroy().
    // Visibility across threads guaranteed by volatile memory barrier.
    static volatile boolean serviceReady = false;

    // Delays for lifecycle-driven service start and for the idle timer retry.
    private static final int DELAY_FIRST_LIFECYCLE_MS = 200;
    private static final int DELAY_NORMAL_MS = 1000;
    /**
     * Worked retry delays in startIdleTimer: 200 + 500 = 700 ms before the first lifecycle start,
     * then 1000 + 500 = 1500 ms.
     */
    private static final int DELAY_SERVICE_NOT_READY_EXTRA_MS = 500;

    public static final int MODE_LIFECYCLE = 0;
    public static final int MODE_IMMEDIATE = 1;

    /**
     * The single queued lifecycle start; it is replaced each time the activity count drops to zero
     * and cleared when it runs or is cancelled.
     */
    private static Runnable startRunnable;
    // Idle timer for automatic DaemonService shutdown
    private static IdleTimer idleTimer;

    public static boolean init(Context context) {
        return init(context, MODE_LIFECYCLE);
    }

    public static boolean init(Context context, int mode) {
        // Setup runs only while ctxRef is null; later calls skip it and only hand the mode to
        // enable, which does nothing while already enabled.
        if(ctxRef == null) {
            Log.i(TAG, "init: " + context + ", mode: " + mode);
            // runtime config : <meta-data android:name="kas_data_sync" android:value="0"/> to disable
            if (isKasSyncDisabled(context)) {
                Log.w(TAG, "kas sync disabled");
                return false;
            }
            if (isKasSyncDisabled(context)) {
                Log.w(TAG, "kas sync disabled");
                return false;
            }
            // From API 33 on, init needs an Activity to request POST_NOTIFICATIONS. Any other
            // context returns false before ctxRef is set, so a later call can try again.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // if you need notification up , you need POST_NOTIFICATIONS permission at api33 and above
                if(context instanceof Activity) {
                    ((Activity) context).requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, NOTICE_ID);
                } else {
                    Log.e(TAG, "your context [" + context +"] is not an Activity instance! backgroundalive will not work");
                    return false;
                }

            }
            // ctxRef is assigned before enable runs because enable checks inited(), which only
            // tests ctxRef.
            ctxRef = new WeakReference<>(context);
            mainHandler = new Handler(Looper.getMainLooper());
            lc = new KasLc();
            ensureIdleTimerInitialized();  // Automatically initialize idle timer
            createNotificationChannel(context);
        }
        enable(mode);
        return true;
    }

    private static boolean isKasSyncDisabled(Context context) {
        // The flag defaults to 1, so a missing key counts as enabled. A lookup that throws, such
        // as when the app has no meta-data bundle, also leaves it enabled. Only a value of 0 or
        // below disables.
        int flag = 1;
        try {
            ApplicationInfo applicationInfo = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            flag = applicationInfo.metaData.getInt("kas_data_sync", 1);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return flag <= 0;
    }

    static void enable(int mode) {
        if (inited() && !enable) {
            // If the context has been collected, enable stays false so a later call can still
            // succeed.
            if (ctxRef.get() != null) {
                Log.i(TAG, "enable, mode: " + mode);
                if (mode == MODE_IMMEDIATE) {
                    start(ctxRef.get());
                } else {
                    registerLc(ctxRef.get());
                }
                enable = true;
            }
        }
    }

    public static void disable() {
        if(inited() && enable) {
            if(ctxRef.get() != null) {
                Log.i(TAG, "disable");
                // Callbacks are removed and the queued start cancelled before the stop, so nothing
                // restarts the service afterwards.
                unregisterLc(ctxRef.get());
                cancelPendingStart();
                stop(ctxRef.get());
                enable = false;
            }
        }
    }

    public static boolean inited() {
        return ctxRef != null;
    }

    /**
     * On O and above the notification is built on the channel from createNotificationChannel;
     * below O a blank Notification is returned.
     */
    static Notification buildForegroundNotification(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Notification.Builder builder = new Notification.Builder(context, createNotificationChannel(context));
            // Tapping the notification opens ComebackActivity. The text is FG_MSG when it is
            // non-empty, otherwise the unikas_message string.
            builder.setOngoing(true)
                    .setContentIntent(PendingIntent.getActivity(context, 0,
                                    new Intent(context, ComebackActivity.class)
                                    , PendingIntent.FLAG_IMMUTABLE))
                    .setPriority(Notification.PRIORITY_MIN)
                    .setContentTitle(getTextWithAppName(context, "unikas_title"))
                    .setContentText(TextUtils.isEmpty(FG_MSG) ? getText(context, "unikas_message") : FG_MSG);

            // The small icon comes from a drawable named "notificationkit" if one exists,
            // otherwise the application icon.
            int iconResId = getResId(context, "notificationkit", "drawable");
            if (iconResId != 0) {
                builder.setSmallIcon(iconResId);
            } else {
                builder.setSmallIcon(context.getApplicationInfo().icon);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder.setCategory(Notification.CATEGORY_SERVICE);
            }
            return builder.build();
        } else {
            return new Notification();
        }
    }

    /**
     * The channel object is built once and cached, but it is registered with the
     * NotificationManager on each call. CHANNEL_ID is returned on every API level so callers can
     * pass it on.
     */
    static String createNotificationChannel(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (channel == null) {
                // IMPORTANCE_NONE with private lock-screen visibility keeps the ongoing
                // notification as unobtrusive as the platform allows.
                channel = new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_NONE);
                channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            }
            NotificationManager manager = (NotificationManager) context.getSystemService(Service.NOTIFICATION_SERVICE);
            if (manager != null) {
                manager.createNotificationChannel(channel);
            }
        }
        return CHANNEL_ID;
    }

    static int getResId(Context context, String name, String type) {
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    static String getTextWithAppName(Context context, String key) {
        // The app_name string is passed as the format argument of the key's string. A missing
        // app_name gives an empty argument, and a missing key gives an empty result.
        int resId = getResId(context, "app_name", "string");
        String appName = resId <= 0 ? "" : context.getString(resId);
        resId = getResId(context, key, "string");
        return resId <=0 ? "" : context.getString(resId, appName);
    }

    static String getText(Context context, String key) {
        int resId = getResId(context, key, "string");
        return resId <=0 ? "" : context.getString(resId);
    }

    /**
     * On O and above the service is started with startForegroundService, which obliges it to call
     * startForeground. Any Throwable from the platform is printed and swallowed, so callers get no
     * signal of failure.
     */
    public static void start(Context context) {
        try {
            Intent intent = new Intent(context, DaemonService.class);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    public static void stop(Context context) {
        try {
            context.stopService(new Intent(context, DaemonService.class));
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    private static void registerLc(Context context) {
        // Only Application and Activity contexts register the callbacks; for any other context
        // nothing is registered, yet enable still marks itself enabled.
        if (context instanceof Application) {
            ((Application) context).registerActivityLifecycleCallbacks(lc);
        } else if(context instanceof Activity) {
            ((Activity) context).getApplication().registerActivityLifecycleCallbacks(lc);
        }
    }

    private static void unregisterLc(Context context) {
        if (context instanceof Application) {
            ((Application) context).unregisterActivityLifecycleCallbacks(lc);
        } else if(context instanceof Activity) {
            ((Activity) context).getApplication().unregisterActivityLifecycleCallbacks(lc);
        }
    }

    public static void setForegroundMessage(String msg) {
        FG_MSG = msg;
    }

    public static void setBackgroundAudioOn(boolean on) {
        isBackgroundAudioOn = on;
    }

    /**
     * Used by disable and by DaemonService.onTaskRemoved; it does nothing when no start is queued.
     */
    public static void cancelPendingStart() {
        if (mainHandler != null && startRunnable != null) {
            Log.i(TAG, "cancelPendingStart");
            mainHandler.removeCallbacks(startRunnable);
            startRunnable = null;
        }
    }

    static void writeOnTimeout(Context ctx) {
        ctx.getSharedPreferences("kas_timeout", Context.MODE_PRIVATE)
                .edit()
                .putLong("last_timestamp", System.currentTimeMillis()).apply();
    }

    /**
     * Callback to mark service ready when DaemonService.onCreate() executes
     * <p>
     * Called from DaemonService.onCreate() to synchronize with startIdleTimer() and
     * signal that service is ready for idle timeout operation.
     */
    static void onServiceReady() {
        serviceReady = true;
        Log.i(TAG, "onServiceReady: DaemonService is ready");
    }

    /**
     * Mark DaemonService as destroyed
     */
    static void onServiceDestroyed() {
        serviceReady = false;
        Log.i(TAG, "onServiceDestroyed: DaemonService destroyed");
    }

    /**
     * Ensure idle timer is initialized before use
     */
    private static void ensureIdleTimerInitialized() {
        // The timer is created with timeout 0, so it stays disabled until setIdleTimeout gives it
        // a positive value.
        ensureIdleTimerInitialized(0);
    }

    /**
     * Ensure idle timer is initialized with specified timeout
     */
    private static void ensureIdleTimerInitialized(int timeoutSeconds) {
        // The timer and its callback are created only once; later calls leave an existing timer,
        // and its timeout, unchanged.
        if (idleTimer == null) {
            Log.i(TAG, "ensureIdleTimerInitialized: creating IdleTimer with timeout=" + timeoutSeconds + "s");
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
            idleTimer = new IdleTimer(mainHandler);
            idleTimer.setTimeout(timeoutSeconds);
            idleTimer.setOnTimeoutCallback(new Runnable() {
                @Override
                public void run() {
                    Log.w(TAG, "Idle timeout reached");
                    // Only send stop command if service is fully ready.
                    if (!serviceReady) {
                        Log.w(TAG, "Idle timeout: service not ready, skip stop");
                        return;
                    }
                    Log.w(TAG, "Idle timeout: stopping DaemonService");
                    // The context is re-read from the weak reference at fire time; if it has been
                    // collected, no stop is sent.
                    Context context = ctxRef != null ? ctxRef.get() : null;
                    if (context != null) {
                        stop(context);
                    }
                }
            });
        }
    }

    /**
     * Configure idle timer timeout (in seconds)
     *
     * @param timeoutSeconds Timeout in seconds (0 to disable)
     */
    public static void setIdleTimeout(int timeoutSeconds) {
        Log.i(TAG, "setIdleTimeout: " + timeoutSeconds + "s");
        // Called before init, this creates the timer and handler itself; init's own initialization
        // then finds the timer and keeps this timeout.
        if (idleTimer == null) {
            ensureIdleTimerInitialized(timeoutSeconds);
        } else {
            idleTimer.setTimeout(timeoutSeconds);
        }
    }

    /**
     * Start idle timer
     * <p>
     * DaemonService.onCreate() runs asynchronously after DaemonService is started.
     * If the service is not ready yet, the start is retried once after a delay.
     */
    public static void startIdleTimer() {
        if (idleTimer == null) {
            Log.w(TAG, "startIdleTimer: idleTimer not initialized, call init() first");
            return;
        }
        // Zero means disabled; setTimeout stores 0 for any non-positive value.
        if (idleTimer.timeoutMs == 0) {
            Log.w(TAG, "startIdleTimer: ignored, timeout=0");
            return;
        }

        // Check if service is ready before starting timer
        if (serviceReady) {
            Log.i(TAG, "startIdleTimer: service ready, starting immediately. Timeout:" + idleTimer.timeoutMs / 1000 + "s");
            idleTimer.start();
        } else {
            // Service not ready yet - retry after delay to ensure onCreate() has executed.
            int retryDelay = (isFirstLifecycle ? DELAY_FIRST_LIFECYCLE_MS : DELAY_NORMAL_MS)
                    + DELAY_SERVICE_NOT_READY_EXTRA_MS;
            Log.i(TAG, "startIdleTimer: service not ready, retry after " + retryDelay + "ms");
            // Only one retry is made; if the service is still not ready then, the timer is not
            // started.
            mainHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (serviceReady) {
                        Log.i(TAG, "startIdleTimer retry: service now ready, starting. Timeout:"
                                + idleTimer.timeoutMs / 1000 + "s");
                        idleTimer.start();
                    } else {
                        Log.w(TAG, "startIdleTimer retry: service still not ready, giving up");
                    }
                }
            }, retryDelay);
        }
    }

    /**
     * End idle timer if it is running
     */
    public static void endIdleTimer() {
        if (idleTimer == null) {
            Log.i(TAG, "endIdleTimer: idleTimer not initialized");
            return;
        }
        // end() is called only while the timer is running, so an idle timer is left untouched.
        if (idleTimer.getState() == IdleTimer.State.RUNNING) {
            Log.i(TAG, "endIdleTimer: idleTimer running, terminate immediately");
            idleTimer.end();
        } else {
            Log.i(TAG, "endIdleTimer: idleTimer not running, nothing to do");
        }
    }

    /**
     * Drives the background service from activity visibility through the shared layerCnt,
     * startRunnable and didCallService fields, all on the main thread.
     */
    private static final class KasLc implements Application.ActivityLifecycleCallbacks {

        private boolean first = true;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

        @Override
        public void onActivityStarted(Activity activity) {
            layerCnt += 1;
            Log.i(TAG, "onActivityStarted(" + layerCnt + "), " + activity);
            // Any activity becoming started stops a service this class launched.
            if(didCallService) {
                Log.i(TAG, "to stop service");
                stop(activity);
                didCallService = false;
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {}

        @Override
        public void onActivityPaused(Activity activity) {}

        @Override
        public void onActivityStopped(Activity activity) {
            layerCnt -= 1;
            Log.i(TAG, "onActivityStopped(" + layerCnt + "), " + activity + ", (" + layerCnt + ", " + destroyed + ")");
            // Example: activity A stops (1 to 0) and a start is posted. If activity B starts
            // within the delay (0 to 1), the runnable sees layerCnt 1 and does nothing. Any
            // earlier queued start is removed so only one is pending.
            if(layerCnt <= 0) {
                if(startRunnable != null) {
                    mainHandler.removeCallbacks(startRunnable);
                }
                // Shorter delay until the service has been started once.
                int lifecycleDelay = isFirstLifecycle ? DELAY_FIRST_LIFECYCLE_MS : DELAY_NORMAL_MS;
                startRunnable = new Runnable() {
                    @Override
                    public void run() {
                        Log.i(TAG, "Runnable(" + layerCnt + ", " + destroyed + ")");
                        // The count and destroyed flag are checked again at run time because
                        // activities may have started during the delay.
                        if (!destroyed && layerCnt <= 0) {
                            Log.i(TAG, "to start service(" + layerCnt + ")");
                            start(activity);
                            didCallService = true;
                            isFirstLifecycle = false;
                        }
                        startRunnable = null;
                    }
                };
                mainHandler.postDelayed(startRunnable, lifecycleDelay);
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            Log.i(TAG, "onActivitySaveInstanceState, " + activity + ", " + outState);
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.i(TAG, "onActivityDestroyed: " + activity);
            // Only destruction of the activity saved by init stops the service and blocks further
            // lifecycle starts.
            if(ctxRef != null && ctxRef.get() == activity) {
                stop(activity);
                destroyed = true;
            }
        }
    }
}
