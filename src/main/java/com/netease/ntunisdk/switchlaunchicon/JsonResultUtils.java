/*
 * Writes status pairs into a caller's JSONObject: errorCode/errorMsg through putErrorResult and
 * its wrappers, and respCode/respMsg through the putResponse methods. Code 0 with "success" marks
 * success. Code 999 with "exception: " followed by the throwable's text marks a failure. A later
 * call overwrites the earlier pair.
 */
package com.netease.ntunisdk.switchlaunchicon;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonResultUtils {

    /**
     * Any other code and message are written exactly as given.
     */
    public static void putErrorResult(JSONObject result, int code, String message) throws JSONException {
        result.put("errorCode", code);
        result.put("errorMsg", message);
    }

    public static void putErrorException(JSONObject result, Throwable throwable) throws JSONException {
        putErrorResult(result, 999, "exception: " + throwable);
    }

    public static void putSuccessResult(JSONObject result) throws JSONException {
        putErrorResult(result, 0, "success");
    }

    public static void putResponseResult(JSONObject result, int code, String message) throws JSONException {
        result.put("respCode", code);
        result.put("respMsg", message);
    }

    public static void putResponseException(JSONObject result, Throwable throwable) throws JSONException {
        JsonResultUtils.putResponseResult(result, 999, "exception: " + throwable);
    }

    public static void putResponseSuccess(JSONObject result) throws JSONException {
        JsonResultUtils.putResponseResult(result, 0, "success");
    }
}
