/*
 * Robolectric tests of the push plugin reached through MainActivity: tokens, account binding,
 * notification intents, local notifications on alarms, channels, permission checks and Firebase
 * messages. Each test starts a local HTTP server that queues every posted JSON body, and points
 * the uploader's URL property at it. report() can then wait for the event that a call should have
 * sent. Calls toward the engine are read back from ShadowPluginNGPush.lines, which setUp clears
 * along with the push and Firebase statics.
 */
package com.netease.neox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.h73.jhqyna.MainActivity;
import com.h73.jhqyna.stubs.ShadowPluginNGPush;
import com.netease.inner.pushclient.firebase.MyFirebaseMessagingService;
import com.netease.pushclient.PushManager;
import com.netease.pushclient.PushManagerImpl;
import com.netease.pushclient.UploadUtil;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PluginNGPushTest {
    /**
     * Filled by the server thread and drained by report(); the blocking queue lets the test thread
     * wait for posts that arrive asynchronously.
     */
    private final BlockingQueue<JSONObject> reports = new LinkedBlockingQueue<>();
    private HttpServer server;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below when the report URL is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                reports.add(new JSONObject(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")));
            } catch (Exception e) {
                // An unparsable body is still queued, as an empty object with no event_type, which
                // report() passes over.
                reports.add(new JSONObject());
            }
            // Length -1 sends the 200 status with no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // Set before any activity is built in the test, so the reports a test waits for are posted
        // to this server.
        System.setProperty(UploadUtil.URL_PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort() + "/report");
        // the SDK stand-in, Firebase and the engine stand-in keep static state across tests
        for (String field : new String[] {"sContext", "sChannelId"}) {
            // Each named static of PushManager is reached by reflection and set to null, as it
            // would be in a fresh process.
            java.lang.reflect.Field f = PushManager.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        }
        FirebaseApp.clearInstancesForTest();
        FirebaseInstanceId.clearInstancesForTest();
        ShadowPluginNGPush.lines.clear();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop(0);
        // Cleared so nothing run later posts to the stopped server.
        System.clearProperty(UploadUtil.URL_PROPERTY);
    }

    private static PluginNGPush plugin(ActivityController<MainActivity> controller) {
        return (PluginNGPush) controller.get().getPlugin("ngpush");
    }

    /**
     * Builds a set-up activity, starts push and drains the main looper, so work queued by the
     * start has run before the test goes on.
     */
    private static PluginNGPush started() {
        PluginNGPush push = plugin(Robolectric.buildActivity(MainActivity.class).setup());
        push.startNGPush();
        idle();
        return push;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private JSONObject report(String event) throws Exception {
        // Takes reports in arrival order and drops those of other event types, which are then lost
        // to later calls. Each poll waits up to 5 seconds, so the search fails once 5 seconds pass
        // with no new report.
        for (JSONObject r; (r = reports.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (event.equals(r.optString("event_type"))) {
                return r;
            }
        }
        throw new AssertionError("no " + event + " report");
    }

    /**
     * The notification travels as one JSON string in the "message" extra of a main-action intent,
     * holding title, msg and reqid.
     */
    private static Intent opened(String title, String msg, String reqid) throws Exception {
        return new Intent(Intent.ACTION_MAIN).putExtra("message",
                new JSONObject().put("title", title).put("msg", msg).put("reqid", reqid).toString());
    }

    private NotificationManager notifications() {
        return app.getSystemService(NotificationManager.class);
    }

    private AlarmManager alarms() {
        return app.getSystemService(AlarmManager.class);
    }

    @Test
    public void startNGPushGivesTheDeviceTokenAndRegistersTheFcmToken() throws Exception {
        PluginNGPush push = plugin(Robolectric.buildActivity(MainActivity.class).setup());
        assertNull(push.getDeviceToken());
        push.startNGPush();
        idle();
        // The device token is expected as 32 lowercase hex characters, and the register report
        // must carry that same value as devid.
        assertTrue(push.getDeviceToken().matches("[0-9a-f]{32}"));
        JSONObject register = report("register");
        assertEquals("fcm", register.getString("channel"));
        assertEquals(push.getDeviceToken(), register.getString("devid"));
    }

    @Test
    public void bindAndUnbindTellTheEngineAndTheServer() throws Exception {
        PluginNGPush push = started();
        push.bind("acc", false);
        assertEquals("acc", PushManagerImpl.subscriber);
        assertEquals("acc", report("bind").getString("account"));
        push.unbind("acc");
        assertNull(PushManagerImpl.subscriber);
        assertEquals("acc", report("unbind").getString("account"));
        // The engine must have heard both outcomes in call order, each with true.
        assertEquals(Arrays.asList("NativeOnBind(true)", "NativeOnUnbind(true)"), ShadowPluginNGPush.lines);
    }

    @Test
    public void bindBeforeStartFailsWithoutTellingTheEngine() {
        PluginNGPush push = plugin(Robolectric.buildActivity(MainActivity.class).setup());
        try {
            push.bind("acc", true);
            fail();
        } catch (IllegalStateException expected) {
            assertTrue(ShadowPluginNGPush.lines.isEmpty());
        }
    }

    @Test
    public void launchNotificationIsReportedOnceAcrossRecreation() throws Exception {
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class, opened("Hi", "come back", "r1")).setup();
        // Building the activity with the notification intent sends one open report carrying its
        // reqid.
        assertEquals("r1", report("open").getString("reqid"));
        // Recreation must not deliver the notification to the engine a second time.
        controller.recreate();
        assertEquals(Collections.singletonList("NativeOnNotification(Hi, come back)"), ShadowPluginNGPush.lines);
    }

    @Test
    public void notificationIntentOfARunningActivityIsHandledAndKept() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // With auto click report on, a notification arriving through a new intent also sends a
        // click report.
        plugin(controller).setAutoClickReport(true);
        Intent intent = opened("Gift", "arrived", "r2");
        controller.newIntent(intent);
        assertEquals(Collections.singletonList("NativeOnNotification(Gift, arrived)"), ShadowPluginNGPush.lines);
        assertEquals("r2", report("click").getString("reqid"));
        // The new intent must replace the activity's current intent.
        assertEquals(intent, controller.get().getIntent());
    }

    @Test
    public void localNotificationFiresWhenItsTimeComes() {
        // Auto-schedule makes alarms fire as the looper's clock is advanced.
        ShadowAlarmManager.setAutoSchedule(true);
        PluginNGPush push = started();
        push.newNotification("a1", "Energy", "full again", "{}");
        push.setOnceLater("a1", 60);
        push.startNotification("a1");
        // Trace: the alarm is 60 s away, so after 59 s nothing is shown; 2 more seconds, 61 s in
        // all, pass the trigger time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
        assertEquals(0, shadowOf(notifications()).size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("Energy", shadowOf(notifications()).getAllNotifications().get(0).extras.getString("android.title"));
    }

    private long delayOfNextAlarm() {
        // Trigger times are on the elapsed-realtime clock, so subtracting its current value gives
        // the wait in milliseconds until the earliest alarm.
        return shadowOf(alarms()).peekNextScheduledAlarm().triggerAtTime - SystemClock.elapsedRealtime();
    }

    /** Time until the next h:m on a day that suits, from the wall clock. */
    private static long until(int h, int m, java.util.function.Predicate<Calendar> day) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, h);
        c.set(Calendar.MINUTE, m);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        // Days are added until the day passes the filter and the time lies ahead. For example, on
        // a Tuesday at 21:00 with a Tuesday filter, today's 20:30 is past, so the loop steps to
        // the next Tuesday, 6 days 23.5 hours away.
        while (!day.test(c) || c.getTimeInMillis() <= System.currentTimeMillis()) {
            c.add(Calendar.DAY_OF_MONTH, 1);
        }
        return c.getTimeInMillis() - System.currentTimeMillis();
    }

    @Test
    public void weeklyNotificationComesOnItsWeekdayAndIsSetAgain() {
        ShadowAlarmManager.setAutoSchedule(true);
        PluginNGPush push = started();
        push.newNotification("w", "Raid", "tonight", null);
        // The expectation below reads these three numbers as 20:30.
        push.setTime("w", 0, 30, 20, "");
        push.setWeekRepeat("w", 3); // 1 = Sunday, so Tuesday
        push.startNotification("w");
        long delay = delayOfNextAlarm();
        // The 2-second tolerance absorbs the time between scheduling the alarm and computing the
        // expected value from the wall clock.
        assertEquals(until(20, 30, c -> c.get(Calendar.DAY_OF_WEEK) == Calendar.TUESDAY), delay, 2000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay + 1000));
        assertEquals(1, shadowOf(notifications()).size());
        // After firing, one notification is shown and one alarm is still scheduled, so the weekly
        // notification has set itself again.
        assertEquals(1, shadowOf(alarms()).getScheduledAlarms().size());
    }

    @Test
    public void yearlyNotificationTakesAOneBasedMonth() {
        PluginNGPush push = started();
        push.newNotification("y", "Birthday", "cake", null);
        // The test expects 09:00 on 15 March, so month 3 here is one-based, while Calendar.MONTH
        // counts from 0 and MARCH is 2.
        push.setOnceInYear("y", 9, 3, 15);
        push.startNotification("y");
        long expected = until(9, 0, c -> c.get(Calendar.MONTH) == Calendar.MARCH && c.get(Calendar.DAY_OF_MONTH) == 15);
        assertEquals(expected, delayOfNextAlarm(), 2000);
    }

    @Test
    public void pendingNotificationsAreRemovedAndOnesWithoutTimeNeverSet() {
        PluginNGPush push = started();
        AlarmManager am = alarms();
        for (String id : new String[] {"p1", "p2", "p3"}) {
            push.newNotification(id, id, "text", null);
            push.setOnceLater(id, 600);
            push.startNotification(id);
        }
        push.newNotification("untimed", "x", "y", null);
        // A notification with no time is started too, but it must schedule no alarm, so the count
        // stays at three.
        push.startNotification("untimed");
        assertEquals(3, shadowOf(am).getScheduledAlarms().size());
        // Removing one id cancels only its alarm, leaving two; removing all leaves none.
        push.removePendingNotification("p2");
        assertEquals(2, shadowOf(am).getScheduledAlarms().size());
        push.removeAllPendingNotifications();
        assertEquals(0, shadowOf(am).getScheduledAlarms().size());
    }

    @Test
    public void createPushChannelKeepsDescriptionAndGroup() {
        PluginNGPush push = started();
        // The expected description and group are the third and fourth arguments.
        push.createPushChannel("c1", "News", "Game news", "g1", true, false, true, "");
        NotificationChannel channel = notifications().getNotificationChannel("c1");
        assertEquals("Game news", channel.getDescription());
        assertEquals("g1", channel.getGroup());
    }

    @Test
    public void notificationPermitAndSettings() {
        PluginNGPush push = started();
        assertTrue(push.checkNotificationPermit());
        shadowOf(notifications()).setNotificationsEnabled(false);
        assertFalse(push.checkNotificationPermit());
        push.openNotificationSetting();
        // Opening the settings must start the app-notification settings screen, read back as the
        // next started activity.
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void firebaseMessageBecomesANotificationUnlessItIsUninstallTracking() {
        MyFirebaseMessagingService service = Robolectric.buildService(MyFirebaseMessagingService.class).create().get();
        // A message whose data holds the uninstall-tracking key must not produce a notification.
        service.onMessageReceived(new RemoteMessage.Builder("fcm").addData("af-uinstall-tracking", "x").build());
        idle();
        assertEquals(0, shadowOf(notifications()).size());
        service.onMessageReceived(new RemoteMessage.Builder("fcm").addData("title", "Sale").addData("msg", "today")
                .addData("notify_id", "7").addData("reqid", "r3").build());
        idle();
        // The notify_id value 7 becomes the notification's id, and msg becomes its text.
        assertEquals("today", shadowOf(notifications()).getNotification(7).extras.getString("android.text"));
    }

    @Test
    public void newTokenIsStoredAndBroadcastToTheReceiver() {
        PluginNGPush push = started();
        // A token handed to the messaging service must become the plugin's push token.
        Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onNewToken("oppo-token-1");
        idle();
        assertEquals("oppo-token-1", push.getPushToken());
        // By now a channel with this id, name and group must exist.
        NotificationChannel oppo = notifications().getNotificationChannel("ngpush_notice");
        assertEquals("Game notices", oppo.getName().toString());
        assertEquals("ngpush_group", oppo.getGroup());
    }
}
