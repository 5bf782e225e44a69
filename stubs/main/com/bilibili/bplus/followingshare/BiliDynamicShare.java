// Stand-in for the Bilibili share SDK (com.bilibili.bplus.followingshare, a vendor AAR that no registry serves):
// checks the app info and the image files, hands them with the text to the installed Bilibili app, and tells the listener.
package com.bilibili.bplus.followingshare;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.bilibili.bplus.followingshare.api.entity.AppInfo;
import com.bilibili.bplus.followingshare.api.entity.MediaRequest;

import java.io.File;

/** Posts a dynamic (images and text) through the Bilibili app. */
public class BiliDynamicShare {
    /** The Bilibili app, which takes the post. */
    public static final String APP_PACKAGE = "tv.danmaku.bili";
    public static final String ACTION_SHARE = "com.bilibili.bplus.followingshare.SHARE";
    public static final String EXTRA_LOCAL_IMAGES = "local_images";
    public static final String EXTRA_CLIENT_ID = "client_id";

    public static final int ERROR_APP_INFO = -1;
    public static final int ERROR_NOT_INSTALLED = -2;
    public static final int ERROR_FILE_NOT_EXIST = -3;

    public static boolean hasSupportShareApp(Context ctx) {
        try {
            ctx.getPackageManager().getPackageInfo(APP_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void shareMedia(Activity activity, MediaRequest request, DynamicShareListener listener, AppInfo appInfo) {
        if (appInfo == null || TextUtils.isEmpty(appInfo.getClientId()) || TextUtils.isEmpty(appInfo.getSecret())) {
            listener.onShareFailed(ERROR_APP_INFO, "no client id or secret");
            return;
        }
        if (!hasSupportShareApp(activity)) {
            listener.onShareFailed(ERROR_NOT_INSTALLED, "the Bilibili app is not installed");
            return;
        }
        for (String path : request.getLocalImages()) {
            if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
                listener.onShareFailed(ERROR_FILE_NOT_EXIST, "file not exist: " + path);
                return;
            }
        }
        Intent share = new Intent(ACTION_SHARE).setPackage(APP_PACKAGE)
                .putExtra(EXTRA_LOCAL_IMAGES, request.getLocalImages())
                .putExtra(Intent.EXTRA_TEXT, request.getInputContent())
                .putExtra(EXTRA_CLIENT_ID, appInfo.getClientId());
        try {
            activity.startActivity(share);
        } catch (ActivityNotFoundException e) {
            listener.onShareFailed(ERROR_NOT_INSTALLED, e.getMessage());
            return;
        }
        listener.onShareSuccess();
    }
}
