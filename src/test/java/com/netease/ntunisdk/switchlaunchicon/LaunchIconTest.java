/*
 * These tests cover launcher-icon switching through the launcher activity and the SDK manager.
 * `call` sends a JSON request through `ntExtendFunc` and requires exactly one `extendFuncCall`
 * reply. `state` reads the enabled setting of the manifest alias `PREFIX` plus the icon name. A
 * switch can run at once, when the activity goes to the background, on exit, once sub-process
 * counts reported by broadcast fall to zero, or later in a scheduled job. The pending mission sits
 * in the static `IconSwitcher.delaySwitchMission`, which is cleared before each test.
 */
package com.netease.ntunisdk.switchlaunchicon;

import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
import static android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.h73.jhqyna.MainActivity;
import com.netease.ntunisdk.base.SdkMgr;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

/** Launcher-icon switching through the launcher activity, the SDK manager and the manifest's aliases. */
@RunWith(RobolectricTestRunner.class)
public class LaunchIconTest {
    /**
     * Alias names are this prefix plus the icon name, so "red" becomes
     * "com.h73.jhqyna.LaunchIcon_red".
     */
    private static final String PREFIX = "com.h73.jhqyna.LaunchIcon_";
    /**
     * Holds the JSON of `extendFuncCall` replies only; other results are ignored.
     */
    private final List<String> replies = new ArrayList<>();
    private Application app;
    private ActivityController<MainActivity> controller;

    @Before
    public void start() {
        // The pending mission is static, so it is cleared to make each test start with none.
        IconSwitcher.delaySwitchMission = null;
        app = RuntimeEnvironment.getApplication();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        SdkMgr.setResultListener((call, json) -> {
            if ("extendFuncCall".equals(call)) {
                replies.add(json);
            }
        });
    }

    @After
    public void stop() {
        // The listener is removed so no later test's replies are added to this list.
        SdkMgr.setResultListener(null);
    }

    private JSONObject call(String json) throws Exception {
        replies.clear();
        SdkMgr.getInst().ntExtendFunc(json);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one reply must follow a single idle; more or fewer fails here, before the reply
        // is parsed.
        assertEquals(1, replies.size());
        return new JSONObject(replies.get(0));
    }

    private int state(String icon) {
        // `COMPONENT_ENABLED_STATE_DEFAULT` means the alias keeps the state declared in the
        // manifest and was never set.
        return app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, PREFIX + icon));
    }

    private static void assertSuccess(JSONObject reply) {
        // `optInt` falls back to -1, so a missing code fails as well. The reply is the failure
        // message.
        assertEquals(reply.toString(), 0, reply.optInt("respCode", -1));
        assertEquals(reply.toString(), 0, reply.optInt("errorCode", -1));
        assertEquals("success", reply.optString("errorMsg"));
    }

    @Test
    public void switchIconNowThenBackToTheDefault() throws Exception {
        assertSuccess(call("{\"methodId\":\"switchIcon\",\"iconName\":\"red\"}"));
        // Switching enables the new alias and disables the default one.
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, state("red"));
        assertEquals(COMPONENT_ENABLED_STATE_DISABLED, state("default"));
        // The default icon's resource name stands for the default: its clone is enabled.
        assertSuccess(call("{\"methodId\":\"switchIcon\",\"iconName\":\"launchicon_default\"}"));
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, state("default_clone"));
        // The alias switched away from returns to its manifest default rather than to disabled.
        assertEquals(COMPONENT_ENABLED_STATE_DEFAULT, state("red"));
    }

    @Test
    public void currentIconAfterASwitch() throws Exception {
        call("{\"methodId\":\"switchIcon\",\"iconName\":\"blue\"}");
        JSONObject reply = call("{\"methodId\":\"getCurrentLaunchIconInfo\"}");
        assertSuccess(reply);
        JSONObject result = reply.getJSONObject("result");
        assertEquals(PREFIX + "blue", result.getString("name"));
        assertEquals("blue", result.getString("iconName"));
        assertTrue(result.getBoolean("isEnabled"));
        // `switchWay` is 1 after an immediate switch, while the job path below gives 3.
        assertEquals(1, result.getInt("switchWay"));
    }

    @Test
    public void allIconsFoldTheDefaultClone() throws Exception {
        call("{\"methodId\":\"switchIcon\",\"iconName\":\"red\"}");
        // An empty icon name switches back to the default.
        call("{\"methodId\":\"switchIcon\",\"iconName\":\"\"}");
        JSONObject reply = call("{\"methodId\":\"getAllLaunchIconInfo\"}");
        assertSuccess(reply);
        JSONArray all = reply.getJSONArray("result");
        // Three entries are expected: the default (with its clone folded in, named ""), then red,
        // then blue.
        assertEquals(3, all.length());
        assertEquals("", all.getJSONObject(0).getString("iconName"));
        assertTrue(all.getJSONObject(0).getBoolean("isEnabled"));
        assertEquals("red", all.getJSONObject(1).getString("iconName"));
        assertFalse(all.getJSONObject(1).getBoolean("isEnabled"));
        assertEquals("blue", all.getJSONObject(2).getString("iconName"));
    }

    @Test
    public void checkAppExitIsTrueOnlyOnTheDefault() throws Exception {
        JSONObject reply = call("{\"methodId\":\"checkAppExitAfterIconChange\"}");
        assertSuccess(reply);
        // The result is true while the default icon is current and false once another icon is
        // enabled.
        assertTrue(reply.getBoolean("result"));
        call("{\"methodId\":\"switchIcon\",\"iconName\":\"red\"}");
        assertFalse(call("{\"methodId\":\"checkAppExitAfterIconChange\"}").getBoolean("result"));
    }

    @Test
    public void supportAndDeviceInfo() throws Exception {
        JSONObject reply = call("{\"methodId\":\"isSupported\"}");
        assertSuccess(reply);
        assertTrue(reply.getBoolean("result"));
        reply = call("{\"methodId\":\"getDeviceInfo\",\"channel\":\"switchlaunchicon\"}");
        assertSuccess(reply);
        // "robolectric" and 35 are the brand and API level the test environment reports.
        assertEquals("robolectric", reply.getString("brand"));
        assertFalse(reply.getBoolean("isEmulator"));
        assertEquals(35, reply.getInt("systemApiVersion"));
    }

    @Test
    public void errorReplies() throws Exception {
        JSONObject reply = call("{\"methodId\":\"noSuchMethod\",\"channel\":\"switchlaunchicon\"}");
        // An unknown method gives `respCode` 1 with a message instead of an error code.
        assertEquals(1, reply.getInt("respCode"));
        assertEquals("method does not exist", reply.getString("respMsg"));
        reply = call("{\"methodId\":\"switchIcon\",\"iconName\":\"green\"}");
        // An icon with no alias, "green", gives `errorCode` 1.
        assertEquals(1, reply.getInt("errorCode"));
        // A delayed switch on a brand that is not allowed.
        reply = call("{\"methodId\":\"switchIcon\",\"iconName\":\"red\",\"delayTime\":60,\"enableDelayBrands\":[\"x\"]}");
        // A delayed switch whose `enableDelayBrands` does not include the device brand gives 999.
        assertEquals(999, reply.getInt("errorCode"));
        // With `IS_DSEMULATOR` set to "1", support is denied, and a switch gives `errorCode` 3 and
        // leaves the alias untouched.
        SdkMgr.getInst().setPropStr("IS_DSEMULATOR", "1");
        assertFalse(call("{\"methodId\":\"isSupported\"}").getBoolean("result"));
        reply = call("{\"methodId\":\"switchIcon\",\"iconName\":\"red\"}");
        assertEquals(3, reply.getInt("errorCode"));
        assertEquals(COMPONENT_ENABLED_STATE_DEFAULT, state("red"));
    }

    @Test
    public void switchOnBackground() throws Exception {
        assertSuccess(call("{\"methodId\":\"switchIcon\",\"iconName\":\"red\",\"executeWhenBackground\":true}"));
        // `executeWhenBackground` waits; nothing changes until the activity stops.
        assertEquals(COMPONENT_ENABLED_STATE_DEFAULT, state("red"));
        controller.pause().stop();
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, state("red"));
    }

    @Test
    public void switchOnExit() throws Exception {
        assertSuccess(call("{\"methodId\":\"switchIcon\",\"iconName\":\"red\",\"executeWhenExit\":true}"));
        controller.pause().stop();
        // `executeWhenExit` is not triggered by stopping, only by destroy.
        assertEquals(COMPONENT_ENABLED_STATE_DEFAULT, state("red"));
        controller.destroy();
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, state("red"));
    }

    private void subProcessCount(String extra, int count) {
        // Reports a sub-process's activity count or front-activity count to `EventReceiver`; the
        // idle delivers the broadcast.
        app.sendBroadcast(new Intent(app, EventReceiver.class)
                .putExtra(EventReceiver.METHOD_EXTRA, EventReceiver.METHOD_SUB_P_ACTIVITIES).putExtra(extra, count));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void aSubProcessThatEndsLastStillSwitches() throws Exception {
        subProcessCount(EventReceiver.ACTIVITY_COUNT_EXTRA, 1);
        subProcessCount(EventReceiver.FRONT_ACTIVITY_COUNT_EXTRA, 1);
        assertSuccess(call("{\"methodId\":\"switchIcon\",\"iconName\":\"red\",\"executeWhenBackground\":true}"));
        controller.pause().stop();
        // The background switch waits while the sub-process still has an activity in front.
        assertEquals(COMPONENT_ENABLED_STATE_DEFAULT, state("red"));
        subProcessCount(EventReceiver.FRONT_ACTIVITY_COUNT_EXTRA, 0);
        // Once the sub-process's front count reaches 0, the pending switch runs.
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, state("red"));
        assertSuccess(call("{\"methodId\":\"switchIcon\",\"iconName\":\"blue\",\"executeWhenExit\":true}"));
        controller.destroy();
        // The exit switch waits until the sub-process's activity count reaches 0.
        assertEquals(COMPONENT_ENABLED_STATE_DEFAULT, state("blue"));
        subProcessCount(EventReceiver.ACTIVITY_COUNT_EXTRA, 0);
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, state("blue"));
    }

    @Test
    public void aFailedSwitchKeepsTheMission() throws Exception {
        call("{\"methodId\":\"switchIcon\",\"iconName\":\"red\",\"executeWhenBackground\":true}");
        // No alias enabled: the current icon is unknown and the switch fails.
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, PREFIX + "default"),
                COMPONENT_ENABLED_STATE_DISABLED, 0);
        controller.pause().stop();
        assertEquals(COMPONENT_ENABLED_STATE_DEFAULT, state("red"));
        app.getPackageManager().setComponentEnabledSetting(new ComponentName(app, PREFIX + "default"),
                COMPONENT_ENABLED_STATE_DEFAULT, 0);
        // After the default is restored, a second trip to the background runs the kept mission.
        controller.restart().stop();
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, state("red"));
    }

    @Test
    public void cancelDelayMissionDropsAPendingMission() throws Exception {
        call("{\"methodId\":\"switchIcon\",\"iconName\":\"red\",\"executeWhenBackground\":true}");
        assertSuccess(call("{\"methodId\":\"cancelDelayMission\"}"));
        controller.pause().stop();
        assertEquals(COMPONENT_ENABLED_STATE_DEFAULT, state("red"));
    }

    @Test
    public void aLaterSwitchNowDropsAPendingMission() throws Exception {
        call("{\"methodId\":\"switchIcon\",\"iconName\":\"red\",\"executeWhenExit\":true}");
        // An immediate switch to blue drops the pending red exit mission, so red stays at its
        // default after destroy.
        call("{\"methodId\":\"switchIcon\",\"iconName\":\"blue\"}");
        controller.pause().stop().destroy();
        assertEquals(COMPONENT_ENABLED_STATE_ENABLED, state("blue"));
        assertEquals(COMPONENT_ENABLED_STATE_DEFAULT, state("red"));
    }

    private JobInfo postDelayed() throws Exception {
        // The brand is set before the delayed request; `errorReplies` shows a brand outside
        // `enableDelayBrands` is refused.
        ShadowBuild.setBrand("google");
        assertSuccess(call("{\"methodId\":\"switchIcon\",\"iconName\":\"red\",\"delayTime\":60}"));
        // The job is looked up under the fixed id the delayed switch is scheduled with.
        JobInfo job = shadowOf((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(114514);
        assertNotNull(job);
        return job;
    }

    private static JobParameters params(JobInfo job) {
        // Only the job id and extras are filled in; everything else is null or false.
        return new JobParameters(null, null, job.getId(), job.getExtras(), null, null, 0, false, false, false, null, null, null);
    }

    @Test
    public void delayedSwitchRunsInTheJobAndReports() throws Exception {
        BlockingQueue<String> posts = new ArrayBlockingQueue<>(4);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            posts.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            SdkMgr.getInst().setPropStr("UNISDK_DRPF_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/drpf");
            JobInfo job = postDelayed();
            // A `delayTime` of 60 s becomes a minimum latency of 60000 ms.
            assertEquals(60000, job.getMinLatencyMillis());
            // The job runs later in a process where the game is not in front.
            controller.pause().stop().destroy();
            // Clearing the tracked activity name means no game activity is in front when the job
            // runs.
            ForegroundTracker.ctxActivityName = null;
            DelaySwitchJobService service = Robolectric.buildService(DelaySwitchJobService.class).create().get();
            // `onStartJob` returns true, meaning the work goes on after it returns; idling 3 s
            // lets that work finish.
            assertTrue(service.onStartJob(params(job)));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            assertEquals(COMPONENT_ENABLED_STATE_ENABLED, state("red"));
            assertEquals(3, LauncherIconSwitcher.getSwitchWay(app, "red"));
            assertTrue(shadowOf(service).getIsJobFinished());
            // The saved icon name is removed once the job has switched.
            assertEquals("", app.getSharedPreferences("uni_switch_launch_icon_sp", 0).getString("icon_name", ""));
            // The report is posted to the DRPF URL set above. `poll` waits up to 10 s, and a null
            // result makes `JSONObject` throw.
            JSONObject report = new JSONObject(posts.poll(10, TimeUnit.SECONDS));
            assertEquals("switch_icon_delay", report.getString("type"));
            assertEquals("red", report.getString("iconName"));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aLateTaskStillFinishesTheJob() throws Exception {
        JobInfo job = postDelayed();
        DelaySwitchJobService service = Robolectric.buildService(DelaySwitchJobService.class).create().get();
        // A task whose start time is a second in the past still finishes its job but leaves the
        // icon unchanged.
        new DelaySwitchJobs.DelayedSwitchTask(app, params(job), service, System.currentTimeMillis() - 1000).run();
        assertTrue(shadowOf(service).getIsJobFinished());
        assertEquals(COMPONENT_ENABLED_STATE_DEFAULT, state("red"));
    }

    @Test
    public void bootRepostsTheSavedMission() throws Exception {
        postDelayed();
        JobScheduler scheduler = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // All jobs are cancelled, so only the boot receiver's repost can bring the job back.
        scheduler.cancelAll();
        // A cold process at boot: no SDK started.
        ReflectionHelpers.setStaticField(SdkMgr.class, "inst", null);
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        JobInfo job = scheduler.getPendingJob(114514);
        assertNotNull(job);
        assertEquals("red", job.getExtras().getString("icon_name"));
        // The reposted job keeps most of the 60 s delay, more than 50 s.
        assertTrue(job.getMinLatencyMillis() > 50000);
        // The mission stays saved in SharedPreferences after the repost.
        assertEquals("red", app.getSharedPreferences("uni_switch_launch_icon_sp", 0).getString("icon_name", ""));
    }
}
