/*
 * Handles JSON method calls. handleCall dispatches on the methodId field to a handler, and that
 * handler writes result, error and response status into the same object and sends it back through
 * sdk.extendFuncCall. The handlers query the current alias and all aliases, switch the icon,
 * report device support and cancel pending delayed switches. A switch can happen now, be stored on
 * IconSwitcher for exit or background, or be scheduled through DelaySwitchJobs. Each handler sends
 * its own reply; anything thrown during dispatch becomes an exception reply instead.
 */
package com.netease.ntunisdk.switchlaunchicon;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.switchlaunchicon.constant.LaunchMode;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class LaunchIconBridge {
    /**
     * Receives every reply as a JSON string.
     */
    private final SdkBase sdk;
    private final Context appContext;

    private static final String logTag = LaunchIconBridge.class.getSimpleName();

    public LaunchIconBridge(Context context, SdkBase sdkBase) {
        // Only the application context is kept, since this object is held beyond the call that
        // creates it.
        appContext = context.getApplicationContext();
        sdk = sdkBase;
    }


    /**
     * The response status is success either way. A cancel failure is reported as error 999
     * carrying the thrown error as text.
     */
    private void cancelDelayMission(JSONObject params) throws Exception {
        String cancelResult = DelaySwitchJobs.cancelAllMissions(appContext);
        if (cancelResult == null) {
            JsonResultUtils.putSuccessResult(params);
        } else {
            JsonResultUtils.putErrorResult(params, 999, cancelResult);
        }
        JsonResultUtils.putResponseSuccess(params);
        sendResult(params);
    }

    /**
     * Returns true after sending a code 2 error when checkAliasInfo reports a problem. Callers
     * must return straight away so that no second reply is sent.
     */
    private boolean replyIfUnavailable(JSONObject params) throws Exception {
        String msg = LauncherIconSwitcher.checkAliasInfo(appContext);
        if (msg != null) {
            JsonResultUtils.putErrorResult(params, 2, msg);
            JsonResultUtils.putResponseSuccess(params);
            sendResult(params);
            return true;
        }
        return false;
    }

    private void checkAppExitAfterIconChange(JSONObject params) throws Exception {
        // Below Android 10 the result is false without looking at any alias.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            params.put("result", false);
            JsonResultUtils.putSuccessResult(params);
        } else {
            if (replyIfUnavailable(params)) {
                return;
            }
            IconAliasInfo info = LauncherIconSwitcher.getCurrentLaunchIcon(appContext);
            if (info == null) {
                JsonResultUtils.putErrorResult(params, 2, "failed to parse alias");
            } else {
                // True when the enabled alias has an empty icon name.
                params.put("result", info.iconName.isEmpty());
                JsonResultUtils.putSuccessResult(params);
            }
        }
        JsonResultUtils.putResponseSuccess(params);
        sendResult(params);
    }

    private void getAllLaunchIconInfo(JSONObject params) throws Exception {
        if (replyIfUnavailable(params)) {
            return;
        }
        List<IconAliasInfo> aliasList = LauncherIconSwitcher.getAllLaunchIcons(appContext);
        if (aliasList == null) {
            JsonResultUtils.putErrorResult(params, 2, "failed to parse alias");
        } else {
            JSONArray jsonArray = new JSONArray();
            //用于兼容default_clone和default，当default_clone被启用且default未被启用,则为default赋值true
            boolean shouldSetDefaultTrue = false;
            for (IconAliasInfo aliasInfo : aliasList) {
                if ("default_clone".equals(aliasInfo.iconName) || TextUtils.isEmpty(aliasInfo.iconName)) {
                    if (aliasInfo.enabled) {
                        shouldSetDefaultTrue = true;
                    }
                }
            }

            for (IconAliasInfo aliasInfo : aliasList) {
                if ("default_clone".equals(aliasInfo.iconName)) {
                    continue;
                }

                // default_clone被启用且default未被启用
                if (TextUtils.isEmpty(aliasInfo.iconName) && shouldSetDefaultTrue) {
                    // This changes the alias objects returned by getAllLaunchIcons, not copies of
                    // them.
                    aliasInfo.enabled = true;
                }

                jsonArray.put(IconAliasInfo.toJson(aliasInfo));
            }

            params.put("result", jsonArray);
            JsonResultUtils.putSuccessResult(params);
        }
        JsonResultUtils.putResponseSuccess(params);
        sendResult(params);
    }


    /**
     * 取到当前启用中的alias
     */
    private void getCurrentLaunchIconInfo(JSONObject params) throws Exception {
        if (replyIfUnavailable(params)) {
            return;
        }

        IconAliasInfo aliasInfo = LauncherIconSwitcher.getCurrentLaunchIcon(appContext);
        if (aliasInfo == null) {
            JsonResultUtils.putErrorResult(params, 2, "failed to parse alias");
        } else {
            //替换default_clone为''
            if ("default_clone".equals(aliasInfo.iconName)) {
                // An active default_clone is reported with an empty name, the same way
                // getAllLaunchIconInfo reports the default alias.
                aliasInfo.iconName = "";
            }

            params.put("result", IconAliasInfo.toJson(aliasInfo));
            JsonResultUtils.putSuccessResult(params);
        }
        JsonResultUtils.putResponseSuccess(params);
        sendResult(params);
    }

    /**
     * Needs no alias check, so it always replies success unless a put throws.
     */
    private void getDeviceInfo(JSONObject params) throws Exception {
        params.put("brand", Build.BRAND);
        params.put("model", Build.MODEL);
        params.put("isEmulator", UniSdkUtils.isEmulator(appContext));
        params.put("systemApiVersion", Build.VERSION.SDK_INT);
        JsonResultUtils.putResponseSuccess(params);
        JsonResultUtils.putSuccessResult(params);
        sendResult(params);
    }

    private void dispatchMethod(JSONObject params) throws Throwable {
        // optString returns an empty string when methodId is missing, which falls through to the
        // code 1 reply.
        String functionName = params.optString("methodId");
        switch (functionName) {
            case "getCurrentLaunchIconInfo":
                getCurrentLaunchIconInfo(params);
                break;

            case "switchIcon":
                switchIcon(params);
                break;

            case "getAllLaunchIconInfo":
                getAllLaunchIconInfo(params);
                break;

            case "checkAppExitAfterIconChange":
                checkAppExitAfterIconChange(params);
                break;

            case "cancelDelayMission":
                cancelDelayMission(params);
                break;

            case "isSupported":
                isSupported(params);
                break;

            case "getDeviceInfo":
                getDeviceInfo(params);
                break;

            default:
                JsonResultUtils.putResponseResult(params, 1, "method does not exist");
                sendResult(params);
                break;
        }
    }

    /**
     * The checks run in order, and the first decisive one wins. The minimum API defaults to 21. A
     * maximum of 0 means no upper limit; for example, a maximum of 33 on API 34 gives false.
     * IS_DSEMULATOR=1 rejects the device before IS_MUMU is read, while IS_MUMU=1 accepts it
     * without the emulator and x86 checks.
     */
    private boolean isAvailable() {
        int api = Build.VERSION.SDK_INT;
        if (api < SdkMgr.getInst().getPropInt("SWITCH_LAUNCH_ICON_MIN_VERSION_LIMIT", Build.VERSION_CODES.LOLLIPOP)) {
            return false;
        }
        int maxv = SdkMgr.getInst().getPropInt("SWITCH_LAUNCH_ICON_MAX_VERSION_LIMIT", 0);
        if (maxv > 0 && api > maxv) {
            return false;
        }

        boolean isDsemulator = SdkMgr.getInst().getPropInt("IS_DSEMULATOR", 0) == 1;
        SliLogger.logDebug(logTag, "isAvailable", "isDsemulator: ", isDsemulator);
        if (isDsemulator) {
            return false;
        }

        boolean isMumu = SdkMgr.getInst().getPropInt("IS_MUMU", 0) == 1;
        SliLogger.logDebug(logTag, "isAvailable", "isMumu: ", isMumu);
        if (isMumu) {
            return true;
        }

        boolean isEmulator = UniSdkUtils.isEmulator(appContext);
        SliLogger.logDebug(logTag, "isAvailable", "isEmulator: ", isEmulator);
        if (isEmulator) {
            return false;
        }

        // This guard matters when the configured minimum is below 21. SUPPORTED_ABIS exists only
        // from API 21.
        if (api >= Build.VERSION_CODES.LOLLIPOP) {
            for (String cpuType : Build.SUPPORTED_ABIS) {
                //支持x86的设备视为不支持切换
                if (cpuType.contains("x86")) {
                    SliLogger.logDebug(logTag, "isAvailable", "has x86");
                    return false;
                }
            }
            return true;
        }

        return false;
    }

    private void isSupported(JSONObject params) throws Exception {
        params.put("result", isAvailable());
        JsonResultUtils.putResponseSuccess(params);
        JsonResultUtils.putSuccessResult(params);
        sendResult(params);
    }


    /**
     * Replies with code 3 on an unsupported device, code 2 on an alias problem, code 1 on an
     * unknown name and 999 on a failed switch or schedule. Every other path replies success.
     */
    private void switchIcon(JSONObject params) throws Exception {
        if (!isAvailable()) {
            JsonResultUtils.putResponseSuccess(params);
            JsonResultUtils.putErrorResult(params, 3, "unsupported device");
            sendResult(params);
            return;
        }

        if (replyIfUnavailable(params)) {
            return;
        }
        String targetName = params.optString("iconName");
        // An empty name and any name LauncherIconSwitcher treats as the default alias are both
        // normalized to "default" before validation.
        if (TextUtils.isEmpty(targetName)) {
            targetName = "default";
        }
        if (LauncherIconSwitcher.isDefaultIconName(targetName)) {
            targetName = "default";
        }

        boolean containsAliasName = LauncherIconSwitcher.containsAliasName(targetName);
        if (!containsAliasName) {
            SliLogger.logDebug(logTag, "switchIcon", "invalid iconName: ", targetName);
            JsonResultUtils.putResponseSuccess(params);
            JsonResultUtils.putErrorResult(params, 1, "invalid iconName");
            sendResult(params);
            return;
        }


        // Missing flags read as false and a missing delayTime as 0, which selects the immediate or
        // exit/background path.
        boolean executeWhenExit = params.optBoolean("executeWhenExit");
        boolean executeWhenBackground = params.optBoolean("executeWhenBackground");
        long delayTime = params.optLong("delayTime");

        IconAliasInfo currentAlias = LauncherIconSwitcher.getCurrentLaunchIcon(appContext);
        if (currentAlias == null) {
            JsonResultUtils.putErrorResult(params, 2, "failed to parse alias");
            JsonResultUtils.putResponseSuccess(params);
            sendResult(params);
            return;
        }

        boolean noNeedSwitch = LauncherIconSwitcher.isCurrentIcon(targetName, currentAlias);

        // Already on the target icon, so it replies success without touching any pending mission.
        if (noNeedSwitch) {
            SliLogger.logDebug(logTag, "switchIcon", "no need to switch icon");
            JsonResultUtils.putSuccessResult(params);
        } else {
            if (delayTime <= 0) {
                boolean executeDelay = false;
                // With a zero delay and an exit or background flag, the target is stored on
                // IconSwitcher and success is replied without switching now. A new mission
                // replaces any earlier one.
                if (executeWhenExit || executeWhenBackground) {

                    SwitchMission switchMission = new SwitchMission();
                    switchMission.launchTarget = targetName;

                    if (executeWhenExit) {
                        switchMission.executionTimings.add(SwitchMission.ExecutionTiming.EXIT);
                    }

                    if (executeWhenBackground) {
                        switchMission.executionTimings.add(SwitchMission.ExecutionTiming.BACKGROUND);
                    }

                    IconSwitcher.delaySwitchMission = switchMission;
                    executeDelay = true;
                    JsonResultUtils.putSuccessResult(params);
                }
                SliLogger.logDebug(logTag, "switchIcon", "executeDelay: ", executeDelay);

                //立即切换
                if (!executeDelay) {
                    // A switch now supersedes any pending exit/background mission.
                    IconSwitcher.delaySwitchMission = null;
                    String errorMsg = LauncherIconSwitcher.switchIcon(appContext, targetName, currentAlias, LaunchMode.NORMAL);
                    if (errorMsg == null) {
                        JsonResultUtils.putSuccessResult(params);
                    } else {
                        JsonResultUtils.putErrorResult(params, 999, errorMsg);
                    }
                }

            } else {
                // A delayed job is used only on a Pixel device or a brand listed in
                // enableDelayBrands, and only when the model is absent from modelBlacklist.
                boolean canUseDelayMission = false;

                //pixel设备或品牌在enableDelayBrands中，且机型不在modelBlacklist中，才可使用延迟任务
                if (DeviceInfo.isPixelDevice() || checkBrandEnableJudge(params)) {
                    if (checkDelayModelJudge(params)) {
                        canUseDelayMission = true;
                    }
                }

                if (canUseDelayMission) {
                    // delayTime is passed on in seconds; DelaySwitchJobs converts it to
                    // milliseconds.
                    String errorMsg = DelaySwitchJobs.postDelayMission(appContext, delayTime, targetName);
                    if (errorMsg != null) {
                        JsonResultUtils.putErrorResult(params, 999, errorMsg);
                    } else {
                        JsonResultUtils.putSuccessResult(params);
                    }
                } else {
                    JsonResultUtils.putErrorResult(params, 999, "can't use delay mission");
                }
            }
        }
        JsonResultUtils.putResponseSuccess(params);
        sendResult(params);
    }

    /**
     * Brand match ignores case, so the entry "abc" matches Build.BRAND "ABC". A missing or empty
     * list gives false.
     */
    private boolean checkBrandEnableJudge(JSONObject params) throws Exception {
        JSONArray enableDelayBrands = params.optJSONArray("enableDelayBrands");
        if (enableDelayBrands != null && enableDelayBrands.length() > 0) {
            String brand = Build.BRAND;

            for (int i = 0; i < enableDelayBrands.length(); i++) {
                if (brand.equalsIgnoreCase(enableDelayBrands.getString(i))) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Returns false only when Build.MODEL equals, ignoring case, an entry of modelBlacklist. A
     * missing or empty list allows every model.
     */
    private boolean checkDelayModelJudge(JSONObject params) throws Exception {
        JSONArray disabledDelayModel = params.optJSONArray("modelBlacklist");
        if (disabledDelayModel != null && disabledDelayModel.length() > 0) {
            String model = Build.MODEL;
            for (int i = 0; i < disabledDelayModel.length(); i++) {
                if (model.equalsIgnoreCase(disabledDelayModel.getString(i))) {
                    return false;
                }
            }
            return true;
        }
        return true;
    }

    /**
     * Failures while sending are logged, not thrown, so handlers can call this on any path.
     */
    public void sendResult(JSONObject result) {
        try {
            SliLogger.logDebug(logTag, "callback", "extendFuncCall: ", result);
            sdk.extendFuncCall(result.toString());
        } catch (Exception e) {
            SliLogger.logError(logTag, "callback", e);
        }
    }

    /**
     * If dispatch throws, an exception response is written into the same object and sent. A
     * failure while building or sending that reply is dropped.
     */
    public void handleCall(JSONObject params) {
        try {
            dispatchMethod(params);
        } catch (Throwable t) {
            try {
                if (UniSdkUtils.isDebug) {
                    t.printStackTrace();
                }
                JsonResultUtils.putResponseException(params, t);
                sendResult(params);
            } catch (Throwable ignored) {
            }
        }
    }


}
