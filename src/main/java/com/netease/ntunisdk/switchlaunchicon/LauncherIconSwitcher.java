/*
 * Switches the app's launcher icon by enabling one activity-alias and resetting or disabling the
 * others. Aliases are found by a class-name prefix read from manifest meta-data, and an alias's
 * icon name is the part of its name after that prefix. checkAliasInfo must run first, since it
 * fills the static prefix, alias-name set and default icon name that the lookup and switch methods
 * read. After the target alias is enabled, the launch mode is kept in shared preferences and an
 * optional drpf JSON payload is POSTed through the SDK's "LOG" HTTP queue. When leaving the
 * default alias on Android 10 and above, the launcher may be restarted and KillSelfAfterSwitch is
 * called.
 */
package com.netease.ntunisdk.switchlaunchicon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.netease.ntunisdk.base.GamerInterface;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.utils.CachedThreadPoolUtil;
import com.netease.ntunisdk.base.utils.HTTPQueue;
import com.netease.ntunisdk.base.utils.StrUtil;
import com.netease.ntunisdk.switchlaunchicon.constant.LaunchMode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * All members are static, so the parsed alias state is shared by every caller in the process.
 */
public class LauncherIconSwitcher {
    public static final String TAG = LauncherIconSwitcher.class.getSimpleName();
    /**
     * Manifest meta-data key whose string value is the class-name prefix shared by all icon
     * aliases.
     */
    public static final String ALIAS_PREFIX_KEY = "unisdk_switchlaunchicon_alias_name_prefix";
    /**
     * Preferences file holding only the last switched icon name mapped to its launch mode value,
     * because recordSwitchWay clears it before each write.
     */
    public static final String SWITCH_PREFS_NAME = "uni_switch_icon_keeper";

    /**
     * Resource entry name of the icon on the "default" alias; stays null if that alias has no icon
     * or the lookup fails.
     */
    public static String defaultIconName;
    public static String aliasPrefix;
    /**
     * Icon-name suffixes of every alias that has the prefix and a target activity; null until
     * checkAliasInfo finds the prefix.
     */
    public static HashSet<String> aliasNames;
    /**
     * Cached result of whether a home activity resolves; null until refreshLauncher first needs
     * it, then fixed for the process.
     */
    public static Boolean canRebootLauncher;

    /**
     * Returns null when the prefix and alias names are available, otherwise a text reason. Parsing
     * is skipped once both are filled, so the manifest is read only until it succeeds.
     */
    public static String checkAliasInfo(Context context) {
        try {
            if (TextUtils.isEmpty(aliasPrefix) || aliasNames == null || aliasNames.isEmpty()) {
                PackageInfo packageInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), PackageManager.GET_META_DATA);
                Bundle bundle = packageInfo.applicationInfo.metaData;
                // metaData is null when the manifest declares no meta-data; the resulting
                // exception is caught below and returned as the reason.
                aliasPrefix = bundle.getString(ALIAS_PREFIX_KEY);
                SliLogger.logDebug(TAG, "checkAliasInfo", "UNI_SDK_ALIAS_PREFIX: ", aliasPrefix);

                if (!TextUtils.isEmpty(aliasPrefix)) {
                    ActivityInfo[] activityInfos = getActivityInfos(context);
                    if (activityInfos != null && activityInfos.length > 0) {
                        aliasNames = new HashSet<>();
                        for (ActivityInfo aInfo : activityInfos) {
                            // An alias named prefix + "gold" yields icon name "gold"; only aliases
                            // count, so real activities that share the prefix but have no
                            // targetActivity are skipped.
                            if (aInfo.name.startsWith(aliasPrefix)) {
                                if (aInfo.targetActivity != null) {
                                    String iconName = aInfo.name.substring(aliasPrefix.length());
                                    SliLogger.logDebug(TAG, "checkAliasInfo", "iconName: ", iconName);
                                    aliasNames.add(iconName);

                                    try {
                                        // Only the "default" alias supplies defaultIconName, and
                                        // icon 0 means no icon attribute to look up.
                                        if ("default".equals(iconName) && aInfo.icon != 0) {
                                            defaultIconName = context.getResources().getResourceEntryName(aInfo.icon);
                                            SliLogger.logDebug(TAG, "checkAliasInfo", "DEFAULT_ICON_NAME: ", defaultIconName);
                                        }
                                    } catch (Exception ex) {
                                        SliLogger.logError(TAG, "checkAliasInfo", ex);
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // These checks also run when parsing was skipped, so an already cached state is
            // validated too.
            if (TextUtils.isEmpty(aliasPrefix)) {
                return "failed to parse alias_prefix";
            }
            if (aliasNames == null || aliasNames.isEmpty()) {
                return "failed to parse alias_icon_name";
            }
        } catch (Exception e) {
            SliLogger.logError(TAG, "checkAliasInfo", e);
            return String.valueOf(e);
        }
        return null;
    }

    /**
     * 记录上一次切换的方式
     */
    public static void recordSwitchWay(Context context, String iconName, LaunchMode launchMode) {
        try {
            SharedPreferences sp = context.getSharedPreferences(SWITCH_PREFS_NAME, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            // Clearing first keeps only the latest icon's mode, so getSwitchWay returns 0 for
            // every icon except the last one switched to.
            editor.clear();
            editor.putInt(iconName, launchMode.value);
            boolean commit = editor.commit();
            SliLogger.logDebug(TAG, "recordSwitchWay", "commit: ", commit);
        } catch (Throwable e) {
            SliLogger.logError(TAG, "recordSwitchWay", e);
        }
    }

    /**
     * 根据 ROM 情况及配置决定是否重启 Launcher
     */
    public static void refreshLauncher(Context context) {
        try {
            boolean rebootLauncher = false;
            String deviceBrand = Build.BRAND;
            // 应该要重启 Launcher 的情况：VIVO/IQOO 的 android 10 及以上版本
            if (("vivo".equalsIgnoreCase(deviceBrand) || "iqoo".equalsIgnoreCase(deviceBrand)) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                rebootLauncher = true;
            }

            // Without an SDK instance nothing happens, even on a brand that needs the restart.
            GamerInterface gamerInterface = SdkMgr.getInst();
            if (gamerInterface == null) {
                return;
            }
            // 可配置是否强制重启 Launcher，取值 0: 默认情况; 1:强制重启; 2: 强制不重启
            int forceRebootLauncher = gamerInterface.getPropInt("SWITCH_LAUNCH_ICON_FORCE_REBOOT_LAUNCHER", 0);
            // The property overrides the brand check: a vivo device on Android 10 with value 2
            // ends with false, and any value other than 1 or 2 keeps the brand result.
            if (forceRebootLauncher == 1) {
                rebootLauncher = true;
            }
            if (forceRebootLauncher == 2) {
                rebootLauncher = false;
            }

            SliLogger.logDebug(TAG, "refreshLauncher", "rebootLauncher: ", rebootLauncher);
            if (rebootLauncher) {
                // Starting the home activity in a new task is how the launcher restart is done
                // here.
                Intent home = new Intent(Intent.ACTION_MAIN);
                home.addCategory(Intent.CATEGORY_HOME);
                home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // 检查最终要启动的 Launcher 是否存在
                if (canRebootLauncher == null) {
                    // Resolution is checked once and cached; with no home activity startActivity
                    // would throw, so the start is skipped.
                    canRebootLauncher = home.resolveActivity(context.getPackageManager()) != null;
                }
                SliLogger.logDebug(TAG, "refreshLauncher", "canRebootLauncher: ", canRebootLauncher);

                if (canRebootLauncher) {
                    context.startActivity(home);
                }
            }
        } catch (Throwable e) {
            SliLogger.logError(TAG, "refreshLauncher", e);
        }
    }

    /**
     * Sends on the calling thread with the caller's URL, unlike dispatchDrpf, which parses and
     * sends on a pooled thread.
     */
    public static void sendDrpf(JSONObject jsonToSend, String url) {
        sendDrpfRequest(jsonToSend, url);
    }

    public static ActivityInfo[] getActivityInfos(Context context) throws PackageManager.NameNotFoundException {
        ActivityInfo[] activityInfos = null;
        PackageManager packageManager = context.getPackageManager();
        // GET_DISABLED_COMPONENTS makes currently disabled aliases appear too; without it only
        // enabled ones would be listed. Returns null when the package lists no activities.
        PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_DISABLED_COMPONENTS | PackageManager.GET_ACTIVITIES);
        if (packageInfo != null && packageInfo.activities != null) {
            activityInfos = packageInfo.activities;
        }
        return activityInfos;
    }

    /**
     * Needs aliasPrefix already set by checkAliasInfo. Each alias is listed with its enabled
     * state, and the "default" alias is reported with an empty icon name.
     */
    public static List<IconAliasInfo> getAllLaunchIcons(Context context) throws Exception {
        PackageManager packageManager = context.getPackageManager();
        ActivityInfo[] activityInfos = getActivityInfos(context);
        List<IconAliasInfo> launcherIconInfoList = new LinkedList<>();
        if (activityInfos == null) {
            return null;
        }
        for (ActivityInfo aInfo : activityInfos) {
            if (aInfo.name.startsWith(aliasPrefix)) {
                if (aInfo.targetActivity != null) {
                    IconAliasInfo iconInfo = toLaunchIconInfo(aInfo);
                    iconInfo.enabled = isComponentEnabled(packageManager, context, aInfo);
                    if ("default".equals(iconInfo.iconName)) {
                        iconInfo.iconName = "";
                    }
                    launcherIconInfoList.add(iconInfo);
                }
            }
        }
        SliLogger.logDebug(TAG, "getAllLaunchIconInfo", "list size: ", launcherIconInfoList.size());
        // Returns null rather than an empty list when no alias matches.
        return launcherIconInfoList.isEmpty() ? null : launcherIconInfoList;
    }

    /**
     * Returns the first enabled alias in manifest order together with its recorded switch way, or
     * null when none is enabled.
     */
    public static IconAliasInfo getCurrentLaunchIcon(Context context) throws Exception {
        PackageManager packageManager = context.getPackageManager();
        ActivityInfo[] activityInfos = getActivityInfos(context);
        if (activityInfos == null) {
            return null;
        }
        for (ActivityInfo aInfo : activityInfos) {
            if (aInfo.name.startsWith(aliasPrefix) && aInfo.targetActivity != null) {
                if (isComponentEnabled(packageManager, context, aInfo)) {
                    IconAliasInfo currentLauncherIconInfo = toLaunchIconInfo(aInfo);
                    currentLauncherIconInfo.enabled = true;
                    // The switch way is read before "default" is blanked, so it uses the real
                    // suffix as the preferences key.
                    currentLauncherIconInfo.switchWay = getSwitchWay(context, currentLauncherIconInfo.iconName);
                    if ("default".equals(currentLauncherIconInfo.iconName)) {
                        currentLauncherIconInfo.iconName = "";
                    }
                    return currentLauncherIconInfo;
                }
            }
        }
        return null;
    }

    public static IconAliasInfo toLaunchIconInfo(ActivityInfo aInfo) {
        IconAliasInfo iconAliasInfo = new IconAliasInfo();
        iconAliasInfo.name = aInfo.name;
        iconAliasInfo.iconName = iconAliasInfo.name.substring(aliasPrefix.length());
        return iconAliasInfo;
    }

    public static boolean isComponentEnabled(PackageManager packageManager, Context context, ActivityInfo aInfo) {
        int componentEnabledSetting = packageManager.getComponentEnabledSetting(new ComponentName(context, aInfo.name));
        // An explicit enabled state wins; the default state falls back to the manifest's enabled
        // flag, so an alias enabled in the manifest counts as enabled until code changes it.
        return componentEnabledSetting == PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                || (componentEnabledSetting == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT && aInfo.enabled);
    }

    public static int getSwitchWay(Context context, String iconName) {
        int switchWay = 0;
        try {
            SharedPreferences sp = context.getSharedPreferences(SWITCH_PREFS_NAME, Context.MODE_PRIVATE);
            switchWay = sp.getInt(iconName, 0);
        } catch (Throwable e) {
            SliLogger.logError(TAG, "checkSwitchWay", e);
        }
        return switchWay;
    }

    /**
     * True when the names are equal, or when the target is "default" and the current name is
     * "default_clone" or the blanked "". For example, target "default" with current
     * "default_clone" gives true.
     */
    public static boolean isCurrentIcon(String targetIconName, IconAliasInfo currentIconInfo) throws Exception {
        // 判读 default-default_clone 的情况
        return currentIconInfo != null && (currentIconInfo.iconName.equals(targetIconName)
                || "default_clone".equals(currentIconInfo.iconName) && "default".equals(targetIconName)
                || currentIconInfo.iconName.isEmpty() && "default".equals(targetIconName));
    }

    /**
     * Compares against the resource name taken from the default alias's icon, not against alias
     * suffixes; false while that name is unknown.
     */
    public static boolean isDefaultIconName(String iconName) {
        if (TextUtils.isEmpty(defaultIconName)) {
            return false;
        }
        return TextUtils.equals(defaultIconName, iconName);
    }

    /**
     * aliasNames must be filled by checkAliasInfo first.
     */
    public static boolean containsAliasName(String targetName) {
        for (String aliasName : aliasNames) {
            if (aliasName.equals(targetName)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 切换图标并发送drpf请求
     * @return null 表示 action go，非 null 代表错误原因
     */
    public static String switchIconWithDrpf(final Context context, String targetIcon, IconAliasInfo currentIconInfo,
                                            LaunchMode launchMode, final String stringToSendDrpf) {
        // Same as switchIcon, but passes the drpf payload, which is sent once the target alias is
        // enabled.
        return doSwitchIcon(context, targetIcon, false, currentIconInfo, launchMode, stringToSendDrpf);
    }

    /**
     * 图标切换，null 代表切换成功，非 null 代表失败的原因
     */
    public static String doSwitchIcon(Context context, String targetIcon, boolean userSwitch, IconAliasInfo currentIconInfo,
                                      LaunchMode launchMode, final String stringToSendDrpf) {
        try {
            String localTargetIcon = targetIcon;
            if (currentIconInfo == null) {
                return "invalid current icon info";
            }
            // Already showing the target counts as success, with no component changes and no drpf
            // sent.
            if (isCurrentIcon(localTargetIcon, currentIconInfo)) {
                return null;
            }

            // default-default_clone 的情况
            if ("default".equals(localTargetIcon)) {
                // Switching to "default" enables the "default_clone" alias instead; below, the
                // original default alias is only ever disabled.
                localTargetIcon = "default_clone";
            }

            // 当前为默认图标且为 Android 10 及以上时，切换后应用将退出
            boolean appWillExit = currentIconInfo.iconName.isEmpty();
            if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                appWillExit = false;
            }
            SliLogger.logDebug(TAG, "switchIcon", "appWillExit: ", appWillExit);
            PackageManager packageManager = context.getPackageManager();
            // 首先启用要切换的图标
            boolean switchedTargetIcon = false;
            boolean switched = false;
            try {
                // enableComponent returns false when the target was already enabled, so switched
                // tracks only real state changes, while switchedTargetIcon is set whenever no
                // exception occurs.
                switched = enableComponent(packageManager,
                        new ComponentName(context, aliasPrefix + localTargetIcon));
                switchedTargetIcon = true;
                // The mode is stored under the mapped name, e.g. "default_clone", which is the key
                // getCurrentLaunchIcon later reads.
                recordSwitchWay(context, localTargetIcon, launchMode);
                // 补发 drpf
                if (!TextUtils.isEmpty(stringToSendDrpf)) {
                    dispatchDrpf(context, stringToSendDrpf);
                }
            } catch (Throwable e) {
                SliLogger.logError(TAG, "switchIcon", e);
            }

            SliLogger.logDebug(TAG, "switchIcon", "switchedTargetIcon: ", switchedTargetIcon);
            // Other aliases are changed only after the target is enabled, so at least one launcher
            // alias stays enabled while the rest change.
            if (switchedTargetIcon) {
                // 再禁用或重置其他的图标
                try {
                    for (String name : aliasNames) {
                        if (!name.equals(localTargetIcon)) {
                            if ("default".equals(name)) {
                                // 禁用 default
                                ComponentName defaultLaunchIconComponent = new ComponentName(context, aliasPrefix + name);
                                // The default alias is disabled, never reset, and only when it is
                                // the current alias; otherwise it is left as it is.
                                if (currentIconInfo.iconName.isEmpty() && disableComponent(packageManager, defaultLaunchIconComponent)) {
                                    switched = true;
                                }
                                continue;
                            }
                            ComponentName componentName = new ComponentName(context, aliasPrefix + name);
                            // Each other alias goes back to its manifest state; a previous "gold"
                            // alias that was explicitly enabled becomes default and counts as a
                            // change.
                            if (resetComponent(packageManager, componentName)) {
                                switched = true;
                            }
                        }
                    }

                } catch (Throwable e) {
                    SliLogger.logError(TAG, "switchIcon", e);
                }

                SliLogger.logDebug(TAG, "switchIcon", "switched: ", switched);
                // Restart and exit happen only when some component state actually changed and the
                // app was leaving the default alias on Android 10 or above.
                if (switched && appWillExit) {
                    refreshLauncher(context);
                    KillSelfAfterSwitch.killSelfAfterSwitch(userSwitch);
                }
            } else {
                // Reached only when enabling the target threw.
                return "failed to switch target icon";
            }
        } catch (Exception e) {
            SliLogger.logError(TAG, "switchIcon", e);
            return String.valueOf(e);
        }
        return null;
    }

    /**
     * 切换图标，null 代表切换成功，非 null 代表失败的原因
     */
    public static String switchIcon(Context context, String targetIcon, IconAliasInfo currentIconInfo, LaunchMode launchMode) {
        return doSwitchIcon(context, targetIcon, false, currentIconInfo, launchMode, "");
    }

    /**
     * Returns whether a change was made: false when the component is already explicitly enabled.
     * DONT_KILL_APP asks the system not to kill the app for this change.
     */
    public static boolean enableComponent(PackageManager packageManager, ComponentName newComponent) {
        if (packageManager.getComponentEnabledSetting(newComponent) == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
            return false;
        }
        packageManager.setComponentEnabledSetting(newComponent, PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                PackageManager.DONT_KILL_APP);
        return true;
    }

    /**
     * Returns false when the component is already explicitly disabled.
     */
    public static boolean disableComponent(PackageManager packageManager, ComponentName oldComponent) {
        if (packageManager.getComponentEnabledSetting(oldComponent) == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
            return false;
        }
        packageManager.setComponentEnabledSetting(oldComponent, PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                PackageManager.DONT_KILL_APP);
        return true;
    }


    /**
     * Returns the component to its manifest-declared state; false when it is already in that
     * state.
     */
    public static boolean resetComponent(PackageManager packageManager, ComponentName pointlessComponent) {
        if (packageManager.getComponentEnabledSetting(pointlessComponent) == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) {
            return false;
        }
        packageManager.setComponentEnabledSetting(pointlessComponent, PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                PackageManager.DONT_KILL_APP);
        return true;
    }


    /**
     * Parses and sends off the caller's thread so the switch does not wait on the network; invalid
     * JSON is only logged.
     */
    public static void dispatchDrpf(final Context context, final String stringToSendDrpf) {
        if (context == null) {
            return;
        }
        CachedThreadPoolUtil.getInstance().exec(new Runnable() {
            @Override
            public void run() {
                String jsonToSend = stringToSendDrpf;
                SliLogger.logDebug(TAG, "dispatchDrpf", "jsonToSend=" + jsonToSend);
                try {
                    JSONObject jsonObject = new JSONObject(jsonToSend);
                    // The URL comes from the payload's own "url" field, which also stays in the
                    // sent body.
                    String configuredUrl = jsonObject.optString("url");
                    // An empty "{}" payload sends nothing; a payload without "url" is stopped in
                    // sendDrpfRequest.
                    if (jsonObject.length() == 0) return;
                    sendDrpfRequest(jsonObject, configuredUrl);
                } catch (Exception e) {
                    SliLogger.logError(TAG, "dispatchDrpf", e);
                }
            }
        });
    }

    /**
     * POSTs the whole JSON object as the body; the optional "drpf_headers" field is itself a JSON
     * string of header pairs, and if it cannot be parsed only the headers are dropped.
     */
    public static void sendDrpfRequest(JSONObject jsonObject, String configuredUrl) {
        String drpfHeaders = jsonObject.optString("drpf_headers");
        // 发送drpf
        if (TextUtils.isEmpty(configuredUrl)) {
            SliLogger.logDebug(TAG, "sendDrpfByBase", "null or empty url, drpf will not go on");
            return;
        }
        SliLogger.logDebug(TAG, "sendDrpfByBase", "url=" + configuredUrl);
        HTTPQueue.QueueItem queueItem = HTTPQueue.NewQueueItem();
        queueItem.method = "POST";
        queueItem.url = configuredUrl;
        queueItem.bSync = true;
        queueItem.setBody(jsonObject.toString());
        if (!TextUtils.isEmpty(drpfHeaders)) {
            try {
                JSONObject headersJson = new JSONObject(drpfHeaders);
                HashMap<String, String> headers = StrUtil.jsonToStrMap(headersJson);
                queueItem.setHeaders(headers);
            } catch (JSONException e) {
                SliLogger.logWarning(TAG, "sendDrpfByBase", "drpf_headers json parse error");
                e.printStackTrace();
            }
        }
        // The item is tagged "DRPF" and added to the queue named "LOG" right after that queue's
        // checkResend.
        queueItem.transParam = "DRPF";
        HTTPQueue.getInstance("LOG").checkResend();
        HTTPQueue.getInstance("LOG").addItem(queueItem);
    }
}
