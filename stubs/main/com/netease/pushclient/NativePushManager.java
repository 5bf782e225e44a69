package com.netease.pushclient;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.netease.inner.pushclient.PushClientReceiver;
import com.netease.push.utils.Crypto;
import com.netease.push.utils.NotifyMessage;
import com.netease.push.utils.NotifyMessageImpl;
import com.netease.push.utils.PushConstants;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the push SDK's local notifications (com.netease.pushclient.NativePushManager). It keeps
 * the alarms it is given (text and time rules) and sets each through the host's AlarmManager for its
 * next time; when one comes due, PushClientReceiver posts it and sets a repeating one again.
 * Time rules: a time of day (setAlarmTime), once some seconds later, once on a date (month 0-based),
 * on weekdays (bit 1 << (Calendar.DAY_OF_WEEK - 1)) or on days of the month (PushConstants.MONTH_DAY).
 */
public class NativePushManager {
    private static final String EXTRA_ALARM_ID = "ngpush_alarm_id";
    private static final String EXTRA_ALARM = "ngpush_alarm";
    private static final Map<String, JSONObject> sAlarms = new HashMap<>();

    public static void newAlarm(String alarmId, String title, String content, String payload) {
        sAlarms.put(alarmId, new JSONObject());
        put(alarmId, "title", title, "content", content, "payload", payload);
    }

    public static void setAlarmTime(String alarmId, int second, int minute, int hour, String ext) {
        put(alarmId, "sec", second, "min", minute, "hour", hour, "ext", ext);
    }

    public static void setOnceLater(String alarmId, int seconds) {
        put(alarmId, "later", seconds);
    }

    public static void setOnce(String alarmId, int hour, int month, int day) {
        put(alarmId, "hour", hour, "month", month, "day", day);
    }

    public static void setWeekRepeat(String alarmId, int weekdays) {
        put(alarmId, "week", weekdays);
    }

    public static void setMonthRepeat(String alarmId, int monthDays) {
        put(alarmId, "monthdays", monthDays);
    }

    /** Sets the alarm for its next time; false when the SDK has no context yet, the id is unknown or no time is set. */
    public static boolean startAlarm(String alarmId) {
        JSONObject alarm = sAlarms.get(alarmId);
        return PushManager.sContext != null && alarm != null && schedule(PushManager.sContext, alarmId, alarm);
    }

    public static void removeAlarm(String alarmId) {
        if (sAlarms.remove(alarmId) != null && PushManager.sContext != null) {
            alarmManager(PushManager.sContext).cancel(pending(PushManager.sContext, alarmId, null));
        }
    }

    public static void removeAllAlarms() {
        for (String alarmId : new ArrayList<>(sAlarms.keySet())) {
            removeAlarm(alarmId);
        }
    }

    /** A weekly or monthly alarm that came due is set again for its next time. */
    static void onAlarmFired(Context context, Intent intent) {
        String alarmId = intent.getStringExtra(EXTRA_ALARM_ID);
        if (alarmId == null) {
            return;
        }
        try {
            JSONObject alarm = new JSONObject(intent.getStringExtra(EXTRA_ALARM));
            if (alarm.optInt("week") != 0 || alarm.optInt("monthdays") != 0) {
                schedule(context, alarmId, alarm);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static boolean schedule(Context context, String alarmId, JSONObject alarm) {
        long now = System.currentTimeMillis();
        long at = nextTime(alarm, now);
        if (at < 0) {
            return false;
        }
        alarmManager(context).set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + at - now,
                pending(context, alarmId, alarm));
        return true;
    }

    /** The next wall-clock time after now that the alarm's rules give, or -1 when it has no time. */
    static long nextTime(JSONObject alarm, long now) {
        if (alarm.has("later")) {
            return now + alarm.optInt("later") * 1000L;
        }
        if (!alarm.has("hour")) {
            return -1;
        }
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        c.set(Calendar.HOUR_OF_DAY, alarm.optInt("hour"));
        c.set(Calendar.MINUTE, alarm.optInt("min"));
        c.set(Calendar.SECOND, alarm.optInt("sec"));
        c.set(Calendar.MILLISECOND, 0);
        if (alarm.has("month")) {
            c.set(Calendar.MONTH, alarm.optInt("month"));
            c.set(Calendar.DAY_OF_MONTH, alarm.optInt("day"));
            if (c.getTimeInMillis() <= now) {
                c.add(Calendar.YEAR, 1);
            }
            return c.getTimeInMillis();
        }
        int week = alarm.optInt("week");
        int monthDays = alarm.optInt("monthdays");
        for (int i = 0; i < 400; i++, c.add(Calendar.DAY_OF_MONTH, 1)) {
            boolean day = week == 0 && monthDays == 0
                    || (week & (1 << (c.get(Calendar.DAY_OF_WEEK) - 1))) != 0
                    || (monthDays & PushConstants.MONTH_DAY(c.get(Calendar.DAY_OF_MONTH))) != 0;
            if (day && c.getTimeInMillis() > now) {
                return c.getTimeInMillis();
            }
        }
        return -1;
    }

    private static PendingIntent pending(Context context, String alarmId, JSONObject alarm) {
        Intent intent = PushClientReceiver.createMessageIntent().setPackage(context.getPackageName());
        if (alarm != null) {
            try {
                intent.putExtra(EXTRA_ALARM_ID, alarmId).putExtra(EXTRA_ALARM, alarm.toString())
                        .putExtra(NotifyMessage.EXTRA, new NotifyMessageImpl(alarm.optString("title"),
                                alarm.optString("content"), alarm.optString("payload", null),
                                Crypto.getUniqueInteger(alarmId), null, "", "local", alarm.toString()).writeToJsonString());
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
        return PendingIntent.getBroadcast(context, Crypto.getUniqueInteger(alarmId), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void put(String alarmId, Object... keysAndValues) {
        JSONObject alarm = sAlarms.get(alarmId);
        if (alarm == null) {
            return;
        }
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                alarm.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static AlarmManager alarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }
}
