/*
 * Runs as a foreground service that DaemonUtil starts while the app has no visible activity. In
 * onCreate it promotes itself with DaemonUtil's notification, reports readiness to DaemonUtil so
 * the idle timer may stop it, and can loop a raw "orbit" sound. Destruction, task removal and
 * system timeouts all report back to DaemonUtil and stop the service, so no delayed start revives
 * it.
 */
package com.netease.ntunisdk.kas;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

public class DaemonService extends Service {

    private static final String TAG = "DaemonService";

    private MediaPlayer mMediaPlayer =  null;
    /**
     * Set only after startForeground returns normally; onStartCommand reads it to retry the
     * promotion when onCreate's attempt threw.
     */
    private boolean foregroundStarted = false;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");

        // When promotion throws, onServiceReady is skipped, so serviceReady stays false and the
        // idle timer callback will not send a stop.
        if(!startMyselfAsForeground(DaemonUtil.NOTICE_ID, DaemonUtil.buildForegroundNotification(this))) {
            Log.e(TAG, "startForeground fail, fallback to a normal service which will not keep background mode alive.");
            stopSelf();
            return;
        }
        DaemonUtil.onServiceReady();

        if(DaemonUtil.isBackgroundAudioOn) {
            try {
                // The sound is looked up by name at run time; if creation throws or returns null,
                // mMediaPlayer stays null and the service runs silently.
                mMediaPlayer = MediaPlayer.create(getApplicationContext(), getResources().getIdentifier("orbit", "raw", getPackageName()));
            }catch (Exception e) {
                e.printStackTrace();
            }
            if(mMediaPlayer != null) {
                mMediaPlayer.setLooping(true);
                mMediaPlayer.start();
            }
        }
    }

    private boolean startMyselfAsForeground(int noticeId, Notification notice) {
        boolean ret = true;
        try {
            startForeground(noticeId, notice);
            foregroundStarted = true;
        } catch (Throwable t) {
            t.printStackTrace();
            ret = false;
        }
        return ret;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // On Android O and above a service started with startForegroundService must call
        // startForeground, so a failed first attempt is repeated here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !foregroundStarted) {
            Notification noti = DaemonUtil.buildForegroundNotification(this);
            startMyselfAsForeground(DaemonUtil.NOTICE_ID, noti);
        }
        String action = intent.getAction();
        // A start intent carrying the STOP_SELF action stops the service; START_NOT_STICKY means
        // the system does not recreate it after killing it.
        if(action != null && action.equalsIgnoreCase(DaemonUtil.ACTION_STOP_SELF)) {
            stopSelf();
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        // Ensure DaemonService is destroyed immediately after the main task is removed.
        DaemonUtil.cancelPendingStart();
        stopSelf();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clearing the ready flag first makes any later idle timeout skip its stop call.
        DaemonUtil.onServiceDestroyed();
        if(mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            stopForeground(true);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(DaemonUtil.NOTICE_ID);
        }
    }

    @Override
    public void onTimeout(int startId) {
        super.onTimeout(startId);
        Log.e(TAG, "onTimeout:" + startId);
        // The moment of the system timeout is saved under "last_timestamp" in the "kas_timeout"
        // preferences before the service stops.
        DaemonUtil.writeOnTimeout(this);
        stopSelf();
    }


    /**
     * Overload that also receives the foreground service type; it is handled exactly like the
     * single-argument form.
     */
    @Override
    public void onTimeout(int startId, int fgsType) {
        super.onTimeout(startId, fgsType);
        Log.e(TAG, "onTimeout:" + startId + ", " + fgsType);
        DaemonUtil.writeOnTimeout(this);
        stopSelf();
    }
}
