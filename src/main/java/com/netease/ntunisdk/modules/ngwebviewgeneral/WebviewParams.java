/*
 * Wraps the request JSON and reads each setting only when its getter is called, so nothing is
 * checked or cached at construction. A missing or unparsable request becomes an empty object, and
 * every getter then returns its default. Flags go through flag, strings through str, and numbers
 * through optInt or optDouble with a default of 0.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral;

import org.json.JSONObject;

/**
 * The settings of one page, read from the game's open request ({"methodId":"NGWebViewOpenURL",
 * "URLString":..., ...}). A flag is on for "1" or true; sizes and places are in pixels, 0 (the
 * default) for full screen.
 */
public class WebviewParams {
    /**
     * The reference is stored as given, so later changes to the request object show up in the
     * getters.
     */
    private final JSONObject json;

    public WebviewParams(JSONObject request) {
        // A null request becomes an empty object, so no getter needs a null check.
        json = request == null ? new JSONObject() : request;
    }

    /**
     * Text that is not a JSON object yields settings with every default instead of an exception.
     */
    public static WebviewParams parse(String request) {
        try {
            return new WebviewParams(new JSONObject(request));
        } catch (Exception e) {
            return new WebviewParams(null);
        }
    }

    private boolean flag(String key, boolean def) {
        // The default goes through the same test as a real value. For example, "1", "true",
        // "TRUE", " 1 " and a JSON true are on, while "0", "yes", "2" and 1.0 are off; a missing
        // key gives def.
        String v = json.optString(key, def ? "1" : "0").trim();
        return "1".equals(v) || "true".equalsIgnoreCase(v);
    }

    private String str(String key) {
        // A missing key reads as ""; a non-string value comes back as its text.
        return json.optString(key, "");
    }

    public String getUrl() {
        return str("URLString");
    }

    /**
     * Every flag getter in this class defaults to off except isSupportBackKey.
     */
    public boolean isEnablePermissionTip() {
        return flag("enablePermissionTip", false);
    }

    public boolean isTurnOffSensor() {
        return flag("turnOffSensor", false);
    }

    public boolean isFullScreen() {
        return flag("fullScreen", false);
    }

    public boolean isFullScreenNoAdaptive() {
        return flag("fullScreenNoAdaptive", false);
    }

    public boolean isHasCutout() {
        return flag("hasCutout", false);
    }

    public boolean isSurvey() {
        return flag("survey", false);
    }

    public boolean isSetSurveyXY() {
        return flag("setSurveyXY", false);
    }

    public boolean isDraggable() {
        return flag("draggable", false);
    }

    public boolean isShowGifLoading() {
        return flag("showGifLoading", false);
    }

    public boolean isShowProgressbBar() {
        return flag("showProgressBar", false);
    }

    public boolean isCallBackWhenClickWebview() {
        return flag("callBackWhenClickWebview", false);
    }

    public boolean isShowFullScreenBtn() {
        return flag("showFullScreenBtn", false);
    }

    public boolean isNavigationBarVisible() {
        return flag("navigationBarVisible", false);
    }

    public boolean isEnableRtl() {
        return flag("enableRtl", false);
    }

    public boolean isHasPdfView() {
        return flag("hasPdfView", false);
    }

    public boolean isAdsorbable() {
        return flag("adsorbable", false);
    }

    public boolean isGmbridge() {
        return flag("gmbridge", false);
    }

    /**
     * The only flag that defaults to on: a request without supportBackKey keeps back-key handling.
     */
    public boolean isSupportBackKey() {
        return flag("supportBackKey", true);
    }

    public boolean isSecureVerify() {
        return flag("secureVerify", false);
    }

    public boolean isCloseButtonVisible() {
        return flag("closeButtonVisible", false);
    }

    public boolean isCloseHorAndVerAdaptable() {
        return flag("closeHorAndVerAdaptable", false);
    }

    public int getWidth() {
        // optInt also accepts numeric strings and drops decimals, so "320" and 320.9 both give
        // 320; anything else gives 0.
        return json.optInt("width", 0);
    }

    public int getHeight() {
        return json.optInt("height", 0);
    }

    public int getOriginX() {
        return json.optInt("originX", 0);
    }

    public int getOriginY() {
        return json.optInt("originY", 0);
    }

    public int getCutoutWidth() {
        return json.optInt("cutoutWidth", 0);
    }

    public int getCutoutHeight() {
        return json.optInt("cutoutHeight", 0);
    }

    public int getCloseBtnWidth() {
        return json.optInt("closeBtnWidth", 0);
    }

    public int getCloseBtnHeight() {
        return json.optInt("closeBtnHeight", 0);
    }

    public int getCloseBtnOriginX() {
        return json.optInt("closeBtnOriginX", 0);
    }

    public int getCloseBtnOriginY() {
        return json.optInt("closeBtnOriginY", 0);
    }

    public float getLoadingScale() {
        // A missing or non-numeric value gives 0, then the value is cast to float.
        return (float) json.optDouble("loadingScale", 0);
    }

    /** "#rrggbb,alpha" (alpha 0..1) or just "#rrggbb". */
    public String getWebviewBackgroundColor() {
        return str("webviewBackgroundColor");
    }

    /**
     * Returned as text rather than as a flag, so the caller decides what its value means.
     */
    public String getIsFloatView() {
        return str("isFloatView");
    }

    public String getYYGameID() {
        return str("yyGameID");
    }

    public String getAppVersionName() {
        return str("appVersionName");
    }

    public String getScriptVersion() {
        return str("scriptVersion");
    }

    public String getChannelID() {
        return str("channelID");
    }

    public String getAdditionalUserAgent() {
        return str("additionalUserAgent");
    }

    /** Comma-separated URL prefixes that the game handles instead of the page. */
    public String getIntercept_schemes() {
        return str("intercept_schemes");
    }

    public String getWebviewCtx() {
        return str("webviewCtx");
    }

    public String getNavigationBarLayoutOption() {
        return str("navigationBarLayoutOption");
    }

    public String getBlackBorderColor() {
        return str("blackBorderColor");
    }

    @Override
    public String toString() {
        // The JSON text follows the class name directly, e.g. WebviewParams{"URLString":"..."}.
        return "WebviewParams" + json;
    }
}
