/*
 * Schedules a one-shot JobScheduler job that switches the launcher icon after a delay, and carries
 * out that switch when the job runs. postDelayMission cancels any earlier job and packs the icon
 * name, the expected wall-clock trigger time and a report JSON string into the job extras. Once
 * scheduling succeeds, it records the icon name and trigger time in shared preferences. When the
 * job starts, executeSwitchIcon posts a DelayedSwitchTask to the main thread 3000 ms later. That
 * task drops the switch if it runs 300 ms or more late; otherwise trySwitchIcon switches only when
 * ForegroundTracker shows no activity in front. The job callback is called after the attempt ends,
 * whether it switched, skipped or failed, and the preferences are cleared on cancel and after a
 * switch is made.
 */
package com.netease.ntunisdk.switchlaunchicon;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PersistableBundle;
import android.text.TextUtils;

import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.utils.NetConnectivity;
import com.netease.ntunisdk.switchlaunchicon.constant.LaunchMode;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class DelaySwitchJobs {

    private static final String logTag = DelaySwitchJobs.class.getName();

    public static String getLogTag() {
        return logTag;
    }

    /**
     * Name of the preferences file that holds the pending mission. clearJobSp wipes the whole
     * file, so it must not hold anything unrelated.
     */
    private static final String SP_NAME = "uni_switch_launch_icon_sp";

    /**
     * Fixed job id used both to schedule and to cancel, so at most one delayed switch job is
     * pending at a time.
     */
    private static final int JOB_ID = 114514;

    /**
     * Key used both in the preferences and in the job extras bundle.
     */
    private static final String SP_KEY_ICON_NAME = "icon_name";

    private static final String SP_KEY_TRIGGER_TIME = "expect_trigger_time";

    /**
     * Key used only in the job extras; the report string is never saved to preferences.
     */
    private static final String SP_KEY_DRPF = "drpf_string";

    /**
     * Wait after the job starts before switching. It is also the base from which DelayedSwitchTask
     * measures how late it ran.
     */
    private static final long DELAY_MS = 3000;

    /**
     * Called with the job's own parameters when work for that job has ended.
     */
    public interface JobCallback {
        void onJobDone(JobParameters params);
    }

    /**
     * If trySwitchIcon throws, the callback is not reached here, so the caller's catch must finish
     * the job.
     */
    private static void runScheduledSwitch(Context context, JobParameters jobParams, JobCallback callback) throws Throwable {
        trySwitchIcon(context, jobParams);
        if (callback != null) {
            callback.onJobDone(jobParams);
        }
    }

    /**
     * Ends the job without switching. Unlike runScheduledSwitch, any exception thrown by the
     * callback is swallowed.
     */
    public static void finishJob(JobParameters params, JobCallback callback) {
        invokeCallback(params, callback);
    }

    /**
     * Exceptions from the switch propagate to the caller; on a normal return the callback has
     * already been called.
     */
    public static void runSwitchIcon(Context context, JobParameters jobParams, JobCallback callback) throws Throwable {
        runScheduledSwitch(context, jobParams, callback);
    }

    /**
     * Drops both kinds of pending mission: the in-memory exit or background mission on
     * IconSwitcher, and the scheduled job together with its preferences.
     */
    public static String cancelAllMissions(Context ctx) {
        IconSwitcher.delaySwitchMission = null;
        return cancelMission(ctx, null);
    }


    /**
     * Returns null when the job is cancelled and the preferences are cleared. Otherwise it returns
     * a message on Android below 5, or the thrown error as text. A null scheduler is looked up
     * from the context.
     */
    public static String cancelMission(Context ctx, JobScheduler scheduler) {
        try {
            // JobScheduler only exists from API 21, so older devices stop here.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return "devices below Android 5 are not supported";
            }

            if (scheduler == null) {
                scheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            }
            scheduler.cancel(JOB_ID);
            clearJobSp(ctx);
            return null;
        } catch (Throwable t) {
            SliLogger.logError(logTag, "cancelMission", t);
            return String.valueOf(t);
        }
    }

    /**
     * Returns false when ForegroundTracker reports a context activity set or an activity in front,
     * and true otherwise.
     */
    private static boolean isTimeAllowed() {
        if (ForegroundTracker.isCtxActivitySet()) return false;
        return !ForegroundTracker.hasFrontActivity();
    }

    /**
     * Removes every key in the file. apply updates the in-memory values at once and writes to disk
     * later, so a read straight after sees the cleared state.
     */
    public static void clearJobSp(Context ctx) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.clear();
            editor.apply();
        } catch (Throwable t) {
            SliLogger.logError(logTag, "clearJobSp", t);
        }
    }

    /**
     * Splits milliseconds into hours, minutes, seconds and a millisecond remainder. For example,
     * 3723456 gives 1 h, 123 s left so 2 min, 3 s and 456 ms, printed as 01:02:03:456. A negative
     * input yields negative fields, for example -1500 gives 00:00:-1:-500.
     */
    private static String formatDeviation(long diffTime) {
        long hours = diffTime / 1000 / 3600;
        long minutes = diffTime / 1000 % 3600 / 60;
        long seconds = diffTime / 1000 % 3600 % 60;
        long mm = diffTime % 1000;

        return String.format(Locale.ROOT, "%02d:%02d:%02d:%02d", hours, minutes, seconds, mm);
    }

    /**
     * Entry point when the job starts. It passes triggerTime = start + 3000 so the task can tell
     * how late it actually ran. If posting throws, the job is finished at once without switching.
     */
    public static void executeSwitchIcon(Context context, final JobParameters jobParams, final JobCallback jobCallback) {
        try {
            long taskStartTime = System.currentTimeMillis();
            SliLogger.logAlways(logTag, "executeSwitchIcon", taskStartTime);
            // The handler is bound to the main looper, so the task runs on the main thread
            // whatever thread starts the job.
            new Handler(Looper.getMainLooper()).postDelayed(
                    new DelayedSwitchTask(context, jobParams, jobCallback, taskStartTime + DelaySwitchJobs.DELAY_MS),
                    DelaySwitchJobs.DELAY_MS
            );
        } catch (Throwable t) {
            invokeCallback(jobParams, jobCallback);
            SliLogger.logError(logTag, "executeSwitchIcon", t);
        }
    }

    /**
     * Keeps the application context rather than the passed one, since the task outlives the call
     * that posted it.
     */
    public static class DelayedSwitchTask implements Runnable {
        public final Context appContext;
        public final JobParameters jobParams;
        public final JobCallback callback;
        public final long triggerTime;

        public DelayedSwitchTask(Context context, JobParameters params, JobCallback cb, long trigger) {
            this.appContext = context.getApplicationContext();
            this.jobParams = params;
            this.callback = cb;
            this.triggerTime = trigger;
        }

        @Override
        public void run() {
            try {
                // Measured on the wall clock, so a clock change during the wait shifts it. A
                // negative offset (an early run) still counts as on time.
                long offset = System.currentTimeMillis() - triggerTime;
                SliLogger.logAlways(getLogTag(), "offset", offset);
                // A run 300 ms or more past triggerTime finishes the job without switching.
                // Example: a run at start + 3350 has offset 350 and is skipped.
                if (offset >= 300L) {
                    finishJob(jobParams, callback);
                    return;
                }
                runSwitchIcon(appContext, jobParams, callback);
            } catch (Throwable throwable) {
                finishJob(jobParams, callback);
                SliLogger.logError(getLogTag(), "executeSwitchIcon", throwable);
            }
        }
    }

    /**
     * A null callback is ignored, and an exception from the callback is swallowed so the caller's
     * own cleanup and logging still run.
     */
    private static void invokeCallback(JobParameters params, JobCallback cb) {
        if (cb != null) {
            try {
                cb.onJobDone(params);
            } catch (Throwable t) {
                //ignore
            }
        }
    }

    /**
     * 定时切换专用
     *
     * @param context   上下文
     * @param iconLabel 使用的图标的标签
     * @return report json
     */
    public static JSONObject buildReportJson(Context context, String iconLabel) {
        JSONObject report;

        // Local time with a numeric zone offset, printed with US digits whatever the device locale
        // is.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US);
        final String time = dateFormat.format(new Date());
        final String deviceModel = UniSdkUtils.getMobileModel();
        final String osVer = UniSdkUtils.getMobileVersion();
        final String mac_addr = UniSdkUtils.getMacAddress(context);
        final String idfa = UniSdkUtils.getMobileIMSI(context);
        final String imei = UniSdkUtils.getMobileIMEI(context);
        final String app_channel = SdkMgr.getInst().getAppChannel();
        final String dr_sdk_v = SdkMgr.getInst().getSDKVersion(SdkMgr.getInst().getChannel());
        final String network = NetConnectivity.getNetworkType(context);
        final String unisdk_deviceid = UniSdkUtils.getUnisdkDeviceId(context);
        final String oaid = UniSdkUtils.getOAID(context);
        final String msaOaid = SdkMgr.getInst().getPropStr("MSA_OAID");
        final String vaid = SdkMgr.getInst().getPropStr("VAID");
        final String aaid = SdkMgr.getInst().getPropStr("AAID");
        final String transidTmp = UniSdkUtils.getTransid(context);
        final int is_root = UniSdkUtils.isDeviceRooted() ? 1 : 0;
        final int is_emulator = UniSdkUtils.isEmulator(context) ? 1 : 0;
        final String engineVer = SdkMgr.getInst().getPropStr("ENGINE_VERSION");
        final String jfGameid = SdkMgr.getInst().getPropStr("JF_GAMEID");
        final String commonSdkVer = SdkMgr.getBaseVersion();
        final String ntesid = SdkMgr.getInst().getPropStr("ntes_id");
        final String timezone = UniSdkUtils.getSystemTimeZone();
        final String sysLanguage = UniSdkUtils.getSystemLanguage();
        final String wifiInfoList = SdkMgr.getInst().getPropStr("WIFI_INFO_LIST");
        // If WIFI_INFO_LIST is not a valid JSON array, wifiArray stays null and the wifiArray key
        // is left out of the report.
        JSONArray wifiArray = null;
        try {
            wifiArray = new JSONArray(wifiInfoList);
        } catch (Exception e) {
        }
        String first_deviceid = SdkMgr.getInst().getPropStr("UNISDK_FIRST_DEVICE_ID");

        // The project falls back to the XM_GAMEID property when UNISDK_DRPF_PROJECT is not set.
        String project = SdkMgr.getInst().getPropStr("UNISDK_DRPF_PROJECT", SdkMgr.getInst().getPropStr("XM_GAMEID"));
        String url = SdkMgr.getInst().getPropStr("UNISDK_DRPF_URL");
        // When no URL is configured, one is built from the project name, with a different host
        // when the EB feature is on.
        if (TextUtils.isEmpty(url)) {
            if (SdkMgr.getInst().hasFeature("EB")) {
                url = "https://drpf-" + project + ".collector-global.example";
            } else {
                url = "https://drpf-" + project + ".collector.example";
            }
        }
        UniSdkUtils.d(logTag, "project=" + project);
        UniSdkUtils.d(logTag, "url=" + url);

        try {
            // The object starts empty and each key is written once, so every !report.has test
            // passes. Only the fields guarded by an isEmpty test, plus an empty wifiArray, are
            // left out.
            report = new JSONObject();
            report.put("source", "vendor_p1");
            report.put("type", "switch_icon_delay");
            report.put("project", project);
            report.put("url", url);
            report.put("iconName", iconLabel);

            report.put("os_name", "android");

            if (!report.has("time")) report.put("time", time);
            if (!report.has("device_model")) report.put("device_model", deviceModel);
            if (!report.has("os_ver")) report.put("os_ver", osVer);
            if (!report.has("mac_addr")) report.put("mac_addr", mac_addr);
            if (!report.has("idfa")) report.put("idfa", idfa);
            report.put("imei", imei);
            if (!report.has("app_channel")) report.put("app_channel", app_channel);
            if (!report.has("sdk_ver")) report.put("sdk_ver", dr_sdk_v);
            if (!report.has("common_sdk_ver")) report.putOpt("common_sdk_ver", commonSdkVer);
            if (!report.has("network")) report.put("network", network);
            if (!report.has("unisdk_deviceid")) report.putOpt("unisdk_deviceid", unisdk_deviceid);
            if (!report.has("oaid") && !TextUtils.isEmpty(oaid)) report.putOpt("oaid", oaid);
            if (!report.has("msa_oaid") && !TextUtils.isEmpty(msaOaid)) report.putOpt("msa_oaid", msaOaid);
            if (!report.has("vaid") && !TextUtils.isEmpty(vaid)) report.putOpt("vaid", vaid);
            if (!report.has("aaid") && !TextUtils.isEmpty(aaid)) report.putOpt("aaid", aaid);
            report.put("transid", transidTmp);
            report.put("is_root", is_root);
            report.put("is_emulator", is_emulator);
            if (!report.has("jf_gameid")) report.put("jf_gameid", jfGameid);
            if (!report.has("engine_ver")) report.put("engine_ver", engineVer);
            if (!report.has("ntesid") && !TextUtils.isEmpty(ntesid)) report.putOpt("ntesid", ntesid);
            if (!report.has("timezone")) report.putOpt("timezone", timezone);
            if (!report.has("sys_language")) report.putOpt("sys_language", sysLanguage);
            if (!report.has("wifiArray") && wifiArray != null && wifiArray.length() > 0)
                report.putOpt("wifiArray", wifiArray);
            if (!report.has("first_deviceid"))
                report.put("first_deviceid", first_deviceid);

        } catch (Exception e) {
            // Any JSON error yields an empty object instead of a partly filled report.
            report = new JSONObject();
            e.printStackTrace();
        }
        return report;
    }

    /**
     * Reads the mission back from preferences, not from the scheduler. It returns null when the
     * icon name is empty, the time is 0 or less, or reading throws.
     */
    public static DelayMissionInfo loadPendingMission(Context ctx) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            String iconName = sp.getString(SP_KEY_ICON_NAME, "");
            if (TextUtils.isEmpty(iconName)) {
                return null;
            }
            long expectTime = sp.getLong(SP_KEY_TRIGGER_TIME, 0);
            if (expectTime <= 0) {
                return null;
            }
            DelayMissionInfo info = new DelayMissionInfo();
            info.iconName = iconName;
            info.expectTriggerTime = expectTime;
            return info;
        } catch (Throwable t) {
            SliLogger.logError(logTag, "loadJobSp", t);
        }
        return null;
    }

    /**
     * customDelay is in seconds: for example, 60 becomes a 60000 ms minimum latency and trigger =
     * now + 60000. Returns null on success, otherwise an error text.
     */
    public static String postDelayMission(Context ctx, long customDelay, String iconName) {
        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                return "devices below Android 5 are not supported";
            }

            final JobScheduler scheduler = (JobScheduler) ctx.getSystemService(Context.JOB_SCHEDULER_SERVICE);
            // Cancelling first also clears the preferences, so if scheduling below fails, neither
            // the old mission nor the new one remains.
            cancelMission(ctx, scheduler);
            long delay = customDelay * 1000;

            PersistableBundle bundle = new PersistableBundle();
            bundle.putString(SP_KEY_ICON_NAME, iconName);
            // The wall-clock trigger time is kept only for the deviation log and
            // loadPendingMission. The scheduler itself gets just the relative latency.
            long trigger = System.currentTimeMillis() + delay;
            bundle.putLong(SP_KEY_TRIGGER_TIME, trigger);
            // PersistableBundle cannot hold a JSONObject, so the report is stored as its string
            // form.
            // A cold process (a boot) has no SDK instance and so no report settings: no report.
            bundle.putString(SP_KEY_DRPF, // 将 json 转换为 String 存入 bundle
                    SdkMgr.getInst() == null ? "{}" : buildReportJson(ctx, iconName).toString());
            // The job is delivered to DelaySwitchJobService.
            final ComponentName componentName = new ComponentName(ctx, DelaySwitchJobService.class);
            final JobInfo jobInfo = new JobInfo.Builder(JOB_ID, componentName)
                    .setMinimumLatency(delay)
                    .setExtras(bundle)
                    .build();

            int jobResult = scheduler.schedule(jobInfo);
            // The mission is saved only when scheduling succeeds.
            if (JobScheduler.RESULT_SUCCESS == jobResult) {
                saveJobSp(ctx, iconName, trigger);
            } else {
                return "failed to schedule";
            }

            return null;
        } catch (Throwable t) {
            SliLogger.logError(logTag, "postDelayMission", t);
            return String.valueOf(t);
        }
    }

    /**
     * Stores only the icon name and trigger time; the report string exists only in the job extras.
     */
    public static void saveJobSp(Context ctx, String iconName, long trigger) {
        try {
            SharedPreferences sp = ctx.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(SP_KEY_ICON_NAME, iconName);
            editor.putLong(SP_KEY_TRIGGER_TIME, trigger);
            editor.apply();
        } catch (Throwable t) {
            SliLogger.logError(logTag, "saveJobSp", t);
        }
    }

    /**
     * When the app is not in the background, it returns without switching and without clearing
     * preferences, so the saved mission remains even though the job ends.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static void trySwitchIcon(Context context, JobParameters jobParams) throws Throwable {
        if (!isTimeAllowed()) {
            SliLogger.logAlways(logTag, "trySwitchIcon", "not the right time");
            return;
        }

        PersistableBundle bundle = jobParams.getExtras();
        final String iconName = bundle.getString(SP_KEY_ICON_NAME);
        final String drpf = bundle.getString(SP_KEY_DRPF);
        final long expectTime = bundle.getLong(SP_KEY_TRIGGER_TIME);

        // Deviation is now minus the expected time. For example, a run 3350 ms after the expected
        // time logs 00:00:03:350.
        SliLogger.logAlways(logTag, "trySwitchIcon", "deviation time: ", formatDeviation(System.currentTimeMillis() - expectTime));
        switchIconIfNeeded(context, iconName, drpf);
    }

    /**
     * The switch is made only if the alias setup checks out, the name is a known alias, and it is
     * not already the current icon. Each early return leaves the preferences in place.
     */
    public static void switchIconIfNeeded(Context context, String iconName, String drpf) throws Throwable {
        String msg = LauncherIconSwitcher.checkAliasInfo(context);
        if (msg != null) {
            SliLogger.logAlways(logTag, "trySwitchIcon", msg);
            return;
        }

        if (!LauncherIconSwitcher.containsAliasName(iconName)) {
            SliLogger.logAlways(logTag, "trySwitchIcon", "invalid icon name");
            return;
        }

        IconAliasInfo currentAlias = LauncherIconSwitcher.getCurrentLaunchIcon(context);
        if (LauncherIconSwitcher.isCurrentIcon(iconName, currentAlias)) {
            SliLogger.logAlways(logTag, "trySwitchIcon", "no need to switch");
            return;
        }

        //延迟任务的切换带上drpf参数
        LauncherIconSwitcher.switchIconWithDrpf(context, iconName, currentAlias, LaunchMode.DELAY, drpf);
        // Clearing here makes loadPendingMission return null once the switch has been made.
        clearJobSp(context);
    }
}
