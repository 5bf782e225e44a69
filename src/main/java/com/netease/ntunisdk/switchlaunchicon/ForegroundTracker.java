/*
 * Counts live and started activities per process through lifecycle callbacks, and triggers the
 * pending launcher icon switch when the app leaves the foreground or closes its last activity.
 * Each instance keeps its own process's counts. In the main process they go straight into the
 * static main-process fields; a sub-process broadcasts them to EventReceiver, which stores them in
 * the static sub-process fields. The main process decides on the combined counts: with no started
 * activity anywhere it runs the BACKGROUND switch, and when the recorded context activity is
 * destroyed with no live activity anywhere it runs the EXIT switch. listenForegroundStatus must be
 * called before any counting happens.
 */
package com.netease.ntunisdk.switchlaunchicon;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import java.util.concurrent.atomic.AtomicInteger;

public class ForegroundTracker {

    private static final String TAG = "ForegroundTracker";

    /**
     * Guards the four static counts, which are written both from lifecycle callbacks and from
     * EventReceiver.
     */
    private static final Object LOCK = new Object();

    /**
     * These are the main process's counts of created-but-not-destroyed activities and
     * started-but-not-stopped activities, as reported by that process's own instance.
     */
    private static int mainProcessActivityCount;
    private static int mainProcessFrontActivityCount;

    /**
     * These are the latest counts from a sub-process broadcast. Each keeps its last value until a
     * broadcast carrying that count arrives.
     */
    private static int subProcessActivityCount;
    private static int subProcessFrontActivityCount;

    /**
     * This process's own counters. They go up on create and start and down on destroy and stop,
     * and each new value is passed to a notify method.
     */
    private final AtomicInteger activityCount = new AtomicInteger(0);
    private final AtomicInteger frontActivityCount = new AtomicInteger(0);

    /**
     * Set in listenForegroundStatus. A sub-process uses it as the context for sending its
     * broadcasts.
     */
    private Application application;

    /**
     * Stays false until listenForegroundStatus learns the process role. It decides whether counts
     * are stored locally or broadcast.
     */
    private boolean isMainProcess;

    /**
     * Name and hash code of the activity whose destruction counts as the app exiting.
     * checkActivityDestroyed compares the destroyed activity against both values.
     */
    public static String ctxActivityName;
    public static Integer ctxActivityHashCode;

    public void listenForegroundStatus(Application application) {
        try {
            SliLogger.logDebug(TAG, "listenForegroundStatus");
            this.application = application;
            IconSwitcher.setAppContext(this.application);
            // A null result means the role could not be determined. In that case no callbacks are
            // registered and nothing is counted in this process, but the app context has already
            // been stored for IconSwitcher.
            Boolean isMainProcess = ProcessUtil.isMainProcess(application);
            if (isMainProcess == null) {
                return;
            }
            this.isMainProcess = isMainProcess;

            Log.d(TAG, "Sli/listenForegroundStatus -> isMainProcess: " + this.isMainProcess);

            // Only create, start, stop and destroy change the counts; resume, pause and save-state
            // do nothing.
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    updateActivityCount(ForegroundTracker.this, getActivityCount(ForegroundTracker.this).incrementAndGet());
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    updateFrontActivityCount(ForegroundTracker.this, getFrontActivityCount(ForegroundTracker.this).incrementAndGet());
                }

                @Override
                public void onActivityResumed(Activity activity) { }

                @Override
                public void onActivityPaused(Activity activity) { }

                @Override
                public void onActivityStopped(Activity activity) {
                    handleActivityStopped(ForegroundTracker.this, activity);
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    handleActivityDestroyed(ForegroundTracker.this, activity);
                }
            });
        } catch (Throwable t) {
            SliLogger.logError(TAG, "listenForegroundStatus", t);
        }
    }

    /**
     * Runs on every destroy. Example: the main process holds one activity and the sub-process
     * reports zero. Destroying that activity drops the count to 0. If it is the recorded context
     * activity, the EXIT switch runs. A sub-process only reports its new count and stops there.
     */
    private void checkActivityDestroyed(Activity activity) {
        try {
            SliLogger.logDebug(TAG, "checkActivityDestroyed");

            // The count is reported before the role check, so that a sub-process's count still
            // reaches the main process.
            int value = activityCount.decrementAndGet();
            notifyMainProcessActivityCount(value);

            if (!isMainProcess) {
                return;
            }

            SliLogger.logDebug(TAG, "checkActivityDestroyed", "mainProcessActivityCount: ", mainProcessActivityCount);
            SliLogger.logDebug(TAG, "checkActivityDestroyed", "subProcessActivityCount: ", subProcessActivityCount);
            boolean noActivityInAnyProcess = isNoActivityInAnyProcess();
            if (!noActivityInAnyProcess) {
                return;
            }

            // If no context activity has been recorded, the EXIT switch is skipped here.
            if (ctxActivityName == null || ctxActivityHashCode == null) {
                SliLogger.logDebug(TAG, "checkActivityDestroyed", "ctxActivityName or ctxActivityHashCode is null");
                return;
            }

            String destroyActivityName = activity.getClass().getName();
            int destroyActivityHashCode = activity.hashCode();

            SliLogger.logDebug(TAG, "checkActivityDestroyed", "activityName: ", destroyActivityName);
            SliLogger.logDebug(TAG, "checkActivityDestroyed", "activityHashCode: ", destroyActivityHashCode);

            // Matching both the class name and the hash code ties the exit to that one activity
            // instance, not to any other instance of the same class.
            if (ctxActivityName.equals(destroyActivityName) && ctxActivityHashCode == destroyActivityHashCode) {
                IconSwitcher.switchIconInContext(activity, SwitchMission.ExecutionTiming.EXIT);
            }
        } catch (Throwable t) {
            SliLogger.logError(TAG, "checkActivityDestroyed", t);
        }
    }

    /**
     * Runs on every stop. Example: two started main-process activities give a front count of 2.
     * Stopping one leaves 1, and nothing happens. Stopping the second leaves 0, and if the
     * sub-process front count is also 0, the BACKGROUND switch runs.
     */
    private void checkActivityStopped(Activity activity) {
        try {
            int value = frontActivityCount.decrementAndGet();
            notifyMainProcessFrontCount(value);

            if (!isMainProcess) {
                return;
            }

            SliLogger.logDebug(TAG, "checkActivityStopped", "mainProcessFrontActivityCount: ", mainProcessFrontActivityCount);
            SliLogger.logDebug(TAG, "checkActivityStopped", "subProcessFrontActivityCount: ", subProcessFrontActivityCount);
            boolean hasFront = hasFrontActivity();
            if (hasFront) {
                return;
            }

            IconSwitcher.switchIconInContext(activity, SwitchMission.ExecutionTiming.BACKGROUND);
        } catch (Throwable t) {
            SliLogger.logError(TAG, "checkActivityStopped", t);
        }
    }

    /**
     * True only when both counts are exactly zero.
     */
    public static boolean isNoActivityInAnyProcess() {
        synchronized (LOCK) {
            return mainProcessActivityCount == 0 && subProcessActivityCount == 0;
        }
    }

    /**
     * True when either process reports at least one started activity.
     */
    public static boolean hasFrontActivity() {
        synchronized (LOCK) {
            return mainProcessFrontActivityCount > 0 || subProcessFrontActivityCount > 0;
        }
    }

    /**
     * In the main process the value is stored directly. In a sub-process it is broadcast with only
     * the activity-count extra, so the receiver leaves the front count unchanged.
     */
    private void notifyMainProcessActivityCount(int activityCount) {
        try {
            if (isMainProcess) {
                setMainProcessActivityCount(activityCount);
                return;
            }
            Intent intent = new Intent(application, EventReceiver.class);
            intent.putExtra(EventReceiver.METHOD_EXTRA, EventReceiver.METHOD_SUB_P_ACTIVITIES);
            intent.putExtra(EventReceiver.ACTIVITY_COUNT_EXTRA, activityCount);
            application.sendBroadcast(intent);

            Log.d(TAG, "Sli/notifyMainProcessActivityCount -> activityCount: " + activityCount);
        } catch (Throwable t) {
            Log.e(TAG, "Sli/notifyMainProcessActivityCount -> t: " + t);
        }
    }

    /**
     * Works the same way as notifyMainProcessActivityCount, but for the started-activity count,
     * which travels in FRONT_ACTIVITY_COUNT_EXTRA.
     */
    private void notifyMainProcessFrontCount(int frontActivityCount) {
        try {
            if (isMainProcess) {
                setMainProcessFrontActivityCount(frontActivityCount);
                return;
            }
            Intent intent = new Intent(application, EventReceiver.class);
            intent.putExtra(EventReceiver.METHOD_EXTRA, EventReceiver.METHOD_SUB_P_ACTIVITIES);
            intent.putExtra(EventReceiver.FRONT_ACTIVITY_COUNT_EXTRA, frontActivityCount);
            application.sendBroadcast(intent);

            Log.d(TAG, "Sli/notifyMainProcessFrontCount -> frontActivityCount: " + frontActivityCount);
        } catch (Throwable t) {
            Log.e(TAG, "Sli/notifyMainProcessFrontCount -> t: " + t);
        }
    }

    public static void setMainProcessActivityCount(int mainProcessActivityCount) {
        synchronized (LOCK) {
            ForegroundTracker.mainProcessActivityCount = mainProcessActivityCount;
        }
    }

    public static void setMainProcessFrontActivityCount(int mainProcessFrontActivityCount) {
        synchronized (LOCK) {
            ForegroundTracker.mainProcessFrontActivityCount = mainProcessFrontActivityCount;
        }
    }

    public static void setSubProcessActivityCount(int subProcessActivityCount) {
        synchronized (LOCK) {
            ForegroundTracker.subProcessActivityCount = subProcessActivityCount;
        }
    }

    public static void setSubProcessFrontActivityCount(int subProcessFrontActivityCount) {
        synchronized (LOCK) {
            ForegroundTracker.subProcessFrontActivityCount = subProcessFrontActivityCount;
        }
    }

    /**
     * These static helpers let the anonymous lifecycle callback reach this instance's counters and
     * its private check methods.
     */
    public static AtomicInteger getActivityCount(ForegroundTracker foregroundTracker) {
        return foregroundTracker.activityCount;
    }

    public static void updateActivityCount(ForegroundTracker foregroundTracker, int activityCount) {
        foregroundTracker.notifyMainProcessActivityCount(activityCount);
    }

    public static AtomicInteger getFrontActivityCount(ForegroundTracker foregroundTracker) {
        return foregroundTracker.frontActivityCount;
    }

    public static void updateFrontActivityCount(ForegroundTracker foregroundTracker, int frontActivityCount) {
        foregroundTracker.notifyMainProcessFrontCount(frontActivityCount);
    }

    public static void handleActivityStopped(ForegroundTracker foregroundTracker, Activity activity) {
        foregroundTracker.checkActivityStopped(activity);
    }

    public static void handleActivityDestroyed(ForegroundTracker foregroundTracker, Activity activity) {
        foregroundTracker.checkActivityDestroyed(activity);
    }

    /**
     * Checks only the name; the hash code is not consulted.
     */
    public static boolean isCtxActivitySet() {
        return !TextUtils.isEmpty(ForegroundTracker.ctxActivityName);
    }
}
