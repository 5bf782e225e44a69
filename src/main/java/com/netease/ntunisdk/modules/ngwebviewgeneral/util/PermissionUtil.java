/*
 * Static helpers that answer two permission questions from the platform. One decides whether
 * external-storage writing counts as allowed, based on device API level and the app's target SDK.
 * The other scans the app's manifest for fine or coarse location requests.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.util;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;

public class PermissionUtil {
    private static final String TAG = "UniSDK PermissionUtil";

    /**
     * 判断是否有读写SD卡权限
     */
    public static boolean hasWritePermission(Context context) {
        // Below API 23, permissions are granted at install time, so no runtime check is needed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.TIRAMISU) {
            // 在 Android 13 及以上版本（且 targetSdk >= 33），
            // 暂时认为有读写权限。
            return true;
        } else {
            // Reached on API 23 and above unless both device and targetSdk are 33 or higher. For
            // example, an API 33 device with targetSdk 31 still gets this runtime check.
            return context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                    PackageManager.PERMISSION_GRANTED;
        }
    }

    /**
     * 从宿主 AndroidManifest 声明中判断是否包含位置权限。
     */
    public static boolean isLocationPermissionDeclaredInManifest(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            String packageName = context.getPackageName();
            // GET_PERMISSIONS fills requestedPermissions, which shows only what the manifest
            // declares, not what the user granted.
            PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
            // Null when the manifest requests no permissions, which leads to false.
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    if (Manifest.permission.ACCESS_FINE_LOCATION.equals(permission)
                            || Manifest.permission.ACCESS_COARSE_LOCATION.equals(permission)) {
                        return true;
                    }
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A failed package lookup is logged and falls through to return false.
            NgWebviewLog.e(TAG, "isLocationPermissionDeclaredInManifest: " + e.getMessage());
        }
        return false;
    }

}
