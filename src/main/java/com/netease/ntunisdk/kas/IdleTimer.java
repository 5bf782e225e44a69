package com.netease.ntunisdk.kas;

import android.os.Handler;
import android.util.Log;

/**
 * Idle timer for automatic DaemonService shutdown
 *
 * In-memory timer state only:
 *
 *   IDLE    -- not running; no scheduled check
 *   RUNNING -- timer active, waiting for timeout or end()
 *
 * On start():
 *   - schedules a Runnable to fire after timeoutMs
 *
 * On timeout (auto, via Runnable):
 *   - triggerTimeout() -> end() + invokes onTimeoutCallback
 *
 * On end() (explicit or auto):
 *   - enters IDLE, cancels the pending Runnable (if any)
 *
 * timeoutMs <= 0 disables the timer: start() is a no-op.
 */
class IdleTimer {

    private static final String TAG = "IdleTimer";

    enum State {
        IDLE,
        RUNNING
    }

    /**
     * Every check is posted to this handler, so the timeout callback runs on its looper.
     */
    private final Handler handler;
    private Runnable checkRunnable;
    private Runnable onTimeoutCallback;

    /** Timeout duration in milliseconds. 0 = disabled. */
    long timeoutMs = 0L;

    private State state = State.IDLE;

    IdleTimer(Handler handler) {
        this.handler = handler;
    }

    /**
     * Set timeout duration.
     * @param seconds timeout in seconds; 0 disables the mechanism entirely
     */
    void setTimeout(long seconds) {
        if (seconds <= 0) {
            timeoutMs = 0L;
            Log.i(TAG, "setTimeout: disabled (seconds=" + seconds + ")");
            return;
        }
        // For example, 30 seconds gives 30000 ms. This does not reschedule a check already
        // pending.
        timeoutMs = seconds * 1000L;
        Log.i(TAG, "setTimeout: " + seconds + "s (" + timeoutMs + "ms)");
    }

    /**
     * Register callback for timeout event.
     * It runs when the scheduled Runnable fires.
     */
    void setOnTimeoutCallback(Runnable callback) {
        this.onTimeoutCallback = callback;
    }

    /**
     * Get current state.
     */
    State getState() {
        return state;
    }

    /**
     * Start timer.
     * No-op if timeout not configured (timeoutMs == 0).
     */
    void start() {
        if (timeoutMs <= 0) {
            Log.w(TAG, "start: ignored, timeout not configured or disabled");
            return;
        }

        // Restarting cancels the pending check, so only one check is ever queued. The full delay
        // counts from this call.
        if (state == State.RUNNING) {
            Log.w(TAG, "start: already running, restarting");
            end();
        }

        state = State.RUNNING;
        Log.i(TAG, "start: timeout=" + (timeoutMs / 1000) + "s");

        scheduleCheck();
    }

    /**
     * End timer and cancel any pending scheduled check.
     */
    void end() {
        State prevState = state;
        // Safe to call when already IDLE: the state is set and a missing check is skipped.
        state = State.IDLE;
        Log.i(TAG, "end: previous state=" + prevState);
        cancelScheduledCheck();
    }

    private void cancelScheduledCheck() {
        if (checkRunnable != null) {
            Log.i(TAG, "cancelScheduledCheck: remove callback");
            handler.removeCallbacks(checkRunnable);
            checkRunnable = null;
        }
    }

    /**
     * Schedule a Runnable to fire when the configured timeout elapses.
     * Called from start().
     */
    private void scheduleCheck() {
        // Checks are scheduled only while RUNNING.
        if (state != State.RUNNING) return;
        checkRunnable = new Runnable() {
            @Override
            public void run() {
                triggerTimeout();
            }
        };
        handler.postDelayed(checkRunnable, timeoutMs);
    }

    private void triggerTimeout() {
        Log.w(TAG, "triggerTimeout: timeout reached after " + (timeoutMs / 1000) + "s");
        // End runs before the callback, so the callback sees IDLE and may call start() again.
        end();
        if (onTimeoutCallback != null) {
            onTimeoutCallback.run();
        }
    }
}
