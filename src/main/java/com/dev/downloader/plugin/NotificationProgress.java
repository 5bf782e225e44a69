/*
 * Shows a job's download progress as an Android notification, keyed by the hash of the job id so
 * each post replaces the same entry. Callers check ready() first. update() posts at most once per
 * interval, with a percentage and, in speed mode 1, the speed since the last post. finish() posts
 * a final entry that is no longer ongoing. The context comes from the shared ContextRef, and every
 * post goes through post(), which logs errors instead of throwing.
 */
package com.dev.downloader.plugin;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dev.downloader.utils.ContextRef;
import com.dev.downloader.utils.LogUtil;

/**
 * A job's progress in the notification bar, with its percentage (and its speed in speed mode 1).
 * It shows only when the job asks for it ("shownotificationbar") and the app may post
 * notifications.
 */
public class NotificationProgress {
    private static final String CHANNEL_ID = "orbit_progress";
    private final int notifyId;
    private final long interval;
    private final boolean show;
    private final short speedMode;
    private long lastTime = 0L;
    private long lastBytes = 0L;
    private long lastUpdate = 0L;

    public NotificationProgress(String id, long interval, boolean show, short speedMode) {
        // A null id maps to notification id 0; two ids whose hash codes match share one entry.
        this.notifyId = id == null ? 0 : id.hashCode();
        this.interval = interval;
        this.show = show;
        this.speedMode = speedMode;
    }

    private static Context ctx() {
        return ContextRef.getInstance(null).get();
    }

    private static NotificationManager manager() {
        Context c = ctx();
        return c == null ? null : (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public boolean ready() {
        if (!show || ctx() == null) {
            return false;
        }
        // From API 33 posting needs the POST_NOTIFICATIONS runtime permission; without it nothing
        // is shown.
        if (Build.VERSION.SDK_INT >= 33 && ctx().checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        NotificationManager m = manager();
        return m != null && m.areNotificationsEnabled();
    }

    public void update(long bytes, long total) {
        long now = System.currentTimeMillis();
        // Because lastUpdate starts at 0, the first call normally passes; later calls within
        // interval milliseconds of the last post are dropped.
        if (now - lastUpdate < interval) {
            return;
        }
        // Percent is capped at 100 and is 0 for an unknown total; e.g. 3,000,000 of 12,000,000
        // bytes gives 25.
        int percent = total > 0 ? (int) Math.min(100, bytes * 100 / total) : 0;
        String text = percent + "%";
        // Speed is the bytes since the last post per second, in KB/s; e.g. 2,048,000 bytes over
        // 1000 ms gives 2000 KB/s. It needs a previous post, so the first update shows only the
        // percent.
        if (speedMode == 1 && lastTime > 0 && now > lastTime) {
            text += "  " + ((bytes - lastBytes) * 1000 / (now - lastTime) / 1024) + " KB/s";
        }
        lastTime = now;
        lastBytes = bytes;
        lastUpdate = now;
        // An unknown total shows an indeterminate bar; the ongoing flag keeps the entry from being
        // swiped away.
        post(builder().setContentText(text).setProgress(100, percent, total <= 0).setOngoing(true).build());
    }

    public void finish(boolean success) {
        // Removing the bar and clearing the ongoing flag leaves a dismissible final entry; a
        // failure shows empty text.
        post(builder().setContentText(success ? "100%" : "").setProgress(0, 0, false).setOngoing(false).build());
    }

    private Notification.Builder builder() {
        Context c = ctx();
        Notification.Builder b;
        // From API 26 a notification needs a channel; creating it again with the same id does not
        // add a second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager m = manager();
            if (m != null) {
                m.createNotificationChannel(new NotificationChannel(CHANNEL_ID, CHANNEL_ID, NotificationManager.IMPORTANCE_LOW));
            }
            b = new Notification.Builder(c, CHANNEL_ID);
        } else {
            b = new Notification.Builder(c);
        }
        // The app's own icon and label serve as small icon and title; alerting only once keeps
        // later updates silent.
        return b.setSmallIcon(c.getApplicationInfo().icon)
                .setContentTitle(c.getApplicationInfo().loadLabel(c.getPackageManager()))
                .setOnlyAlertOnce(true);
    }

    private void post(Notification n) {
        try {
            NotificationManager m = manager();
            if (m != null) {
                m.notify(notifyId, n);
            }
        } catch (Throwable t) {
            LogUtil.w("NotificationProgress", "" + t);
        }
    }
}
