package com.netease.ntunisdk.visionwidget;

import org.json.JSONException;
import org.json.JSONObject;

public class VWConstant {
    /** The reply codes of the visionwidget channel (respCode / respMsg), as the other channels use them. */
    public enum VWExtendCode {
        SUCCESS(0, "success"),
        NO_EXIST_METHOD(1, "method does not exist"),
        PARAM_ERROR(2, "parameter error"),
        UNKNOWN_ERROR(999, "unknown error");

        private final int code;
        private final String describe;

        VWExtendCode(int code, String describe) {
            this.code = code;
            this.describe = describe;
        }

        public static void formatResult(JSONObject json, VWExtendCode code) {
            try {
                json.put("respCode", code.code);
                json.put("respMsg", code.describe);
            } catch (JSONException e) {
                // the keys are not null
            }
        }
    }
}
