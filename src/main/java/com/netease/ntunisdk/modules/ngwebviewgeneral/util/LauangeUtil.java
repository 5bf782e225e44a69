package com.netease.ntunisdk.modules.ngwebviewgeneral.util;

import android.content.Context;

import com.netease.ntunisdk.modules.ngwebviewgeneral.R;
import com.netease.ntunisdk.modules.ngwebviewgeneral.WebviewParams;

/**
 * The texts of the page's permission requests and image-save tips, in the device's language
 * (res/values of the module).
 */
public class LauangeUtil {
    /** The permission-text code of storage (saving an image). */
    public static final int STORAGE = 329;

    public static String enablePermissionTip = "false";
    public static String msg = "";
    public static String sure = "";
    public static String cancel = "";
    public static String refuseTip = "";
    public static String settingTip = "";
    public static String saveImageSuccessTip = "";
    public static String saveImageFailTip = "";

    public static void init(Context context, WebviewParams params) {
        sure = context.getString(R.string.ng_wv_continue);
        cancel = context.getString(R.string.ng_wv_cancel);
        saveImageSuccessTip = context.getString(R.string.uni_wv_save_image_success_tip);
        saveImageFailTip = context.getString(R.string.uni_wv_save_image_fail_tip);
    }

    /** Sets msg, refuseTip and settingTip for the permission of this code. */
    public static void getPermissionText(Context context, int code, WebviewParams params) {
        if (code == STORAGE) {
            msg = context.getString(R.string.ng_wv_storage_description);
            refuseTip = context.getString(R.string.ng_wv_open_storage_tips);
            settingTip = context.getString(R.string.ng_wv_open_storage_tips);
        }
    }
}
