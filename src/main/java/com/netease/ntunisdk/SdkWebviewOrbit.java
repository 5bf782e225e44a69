/*
 * Runs a webview-driven channel whose main job is downloading an APK and installing it, plus
 * answering install and storage queries. Requests arrive as JSON in extendFunc, and replies go
 * back either through extendFuncCall or through SdkMgr.ntExtendFunc, tagged for the web layer. A
 * request cache keyed by the raw executeJson keeps the same download from starting twice, and the
 * DownloadManager callback clears it again. When a task file finishes, installProcess checks the
 * unknown-sources permission and then calls installApk. Static fields (mContext, onFront,
 * isPullUpApp, installPackageName) are shared with the static lifecycle listener, which launches
 * the installed app when the game returns to the foreground.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.dev.downloader.DownloadManager;
import com.dev.downloader.callback.DownloadJobCallback;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.receiver.SystemBroadcastReceiver;
import com.netease.ntunisdk.ui.ConfirmDialog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkWebviewOrbit
extends SdkBase {

    private static final String TAG = "UniSDK SdkWebviewOrbit";




    /**
     * Makes DownloadManager.init run only on the first download request handled by this instance;
     * later requests go straight to process.
     */
    private boolean isDownloadInit = true;

    //SystemBroadcastReceiver监听应用安装卸载，动态注册
    private SystemBroadcastReceiver systemBroadcastReceiver;

    //是否拉起app
    public static boolean isPullUpApp;
    //当前前后台状态（安装包自动安装时是否拉起app）
    public static boolean onFront = true;
    //安装apk包名
    public static String installPackageName;
    //当前sdk版本号
    private static final String SDK_VERSION = "1.2(1)";
    //下载任务的安装路径
    private String targetPath;

    /**
     * The constructor requires ctx to be an Activity, because it is cast to reach the Application
     * for lifecycle callbacks, and installProcess later casts the same static mContext again.
     */
    public SdkWebviewOrbit(Context ctx) {
        super(ctx);
        setPropInt("INNER_MODE_NO_PAY", 1);
        setPropInt("INNER_MODE_SECOND_CHANNEL",1);
        mContext = ctx;
        applicationLifeListenInner(((Activity) mContext).getApplication());
    }

    private static Context mContext;

    private static ApplicationLifeListener listener;

    /**
     * Replaces the static listener on every call, so constructing a second instance registers a
     * second set of callbacks on the application. Both sets write the same static fields.
     */
    public static void applicationLifeListenInner(Application app) {

        listener = new ApplicationLifeListener() {
            @Override
            public void onEnterBackground() {
                Log.i(TAG, "onEnterBackground");
                onFront = false;
            }

            @Override
            public void onEnterFront() {
                Log.i(TAG, "onEnterFront");
                onFront = true;
                // Only when isPullUpApp is set does returning to the foreground start the launch
                // intent for installPackageName, the package of the latest wbDownload request.
                if (isPullUpApp) {
                    try {
                        Intent pullUpAppIntent = mContext.getPackageManager().getLaunchIntentForPackage(installPackageName);
                        UniSdkUtils.i(TAG, "pullUpAppIntent:" + pullUpAppIntent);
                        mContext.startActivity(pullUpAppIntent);

                    } catch (Exception e) {
                        e.printStackTrace();
                        UniSdkUtils.e(TAG, "Failed to pull up and install the app");
                    }
                    //状态重置
                    isPullUpApp = false;
                }
            }

            @Override
            public void onExit() {
                Log.i(TAG, "onExit");
            }
        };
        listener.registerLifecycleCallback(app);
    }

    @Override
    public void init(OnFinishInitListener listener) {
        UniSdkUtils.d(TAG, "init...");

        // The receiver is registered here and unregistered in exit, so exit must follow init on
        // the same myCtx.
        systemBroadcastReceiver = new SystemBroadcastReceiver();
        IntentFilter isf = new IntentFilter();
        isf.addAction(Intent.ACTION_PACKAGE_ADDED);
        isf.addAction(Intent.ACTION_PACKAGE_REMOVED);
        isf.addAction(Intent.ACTION_PACKAGE_REPLACED);
        // Package broadcasts carry a package: data URI, and an IntentFilter that declares no data
        // scheme does not match intents that carry data, so without this line none of the three
        // actions would be delivered.
        isf.addDataScheme("package");
        myCtx.registerReceiver(systemBroadcastReceiver, isf);

        listener.finishInit(0);
    }

    @Override
    public void login() {
        UniSdkUtils.d(TAG, "login...");
    }

    public String getLoginSession() {
        if (hasLogin()) {
            return getPropStr("SESSION");
        } else {
            return "not_login";
        }
    }

    public String getLoginUid() {
        if (hasLogin()) {
            return getPropStr("UIN");
        } else {
            return "";
        }
    }



    @Override
    public void checkOrder(OrderInfo orderInfo) {
        UniSdkUtils.d(TAG, "checkOrder...");

    }



    @Override
    public void logout() {
        UniSdkUtils.d(TAG, "logout...");
    }

    @Override

    public void openManager() {
    }

    @Override
    public void upLoadUserInfo() {
        UniSdkUtils.d(TAG, "upLoadUserInfo...");
    }

    //缓存请求下载接口的请求列表：用于防止重复下载
    private volatile ArrayList<String> extendfuncRequestCache = new ArrayList<>();
    @Override
    public void extendFunc(String json, Object... objs) {
        super.extendFunc(json, objs);
    }

    /**
     * Dispatches on methodId, and each branch returns when done. An unknown methodId falls through
     * and does nothing, and a parse failure is only logged.
     */
    @Override
    public void extendFunc(String json) {
        UniSdkUtils.i(TAG, "extendFunc ,json : " + json);
        try {
            JSONObject jo = new JSONObject(json);
            String methodId = jo.optString("methodId");
            String executeJson = jo.optString("executeJson");
            final String notificationTitle = jo.optString("notificationProgressTitle");
            //下载功能
            if ("wbDownload".equals(methodId)) {
                //下载去重，判断是否设置为true，如果为false则跳过下载流程
                boolean firstRequest = !extendfuncRequestCache.contains(executeJson);
                //加入缓存标记后排除该接口请求的重复调用。
                extendfuncRequestCache.add(executeJson);
                //保存需要安装的包名到全局变量，用于判断是否拉起app
                installPackageName = jo.optString("installPackageName");
                if (firstRequest) {
                    //__DOWNLOAD_START__回调给Web层
                    try {
                        jo.put("methodId", "NGWebViewCallbackToWeb");
                        jo.put("channel", "ngwebview");
                        jo.put("webviewOrbitStatus", "__DOWNLOAD_START__");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    SdkMgr.getInst().ntExtendFunc(jo.toString());
                    if (!TextUtils.isEmpty(notificationTitle))
                    SdkMgr.getInst().setPropStr("NOTIFICATION_PROGRESS_TITLE", notificationTitle);

                    // DownloadManager is initialised lazily with the static Activity context, so
                    // it is set up only once a download is actually requested.
                    if (isDownloadInit) {
                        DownloadManager.init((mContext));
                        isDownloadInit = false;
                    }
                    DownloadManager.process(executeJson, new DownloadJobCallback() {
                        @Override
                        public void onProgress(JSONObject data) {
                            UniSdkUtils.d(TAG, "onProgress data: " + data.toString());
                        }

                        @Override
                        public void onFinish(JSONObject data) {
                            UniSdkUtils.d(TAG, "onFinish data: " + data.toString());
                            boolean finished = data.optBoolean("finished");
                            String path = data.optString("filename");
                            String type = data.optString("type");
                            // A finished task stores its file as targetPath, frees the request for
                            // reuse and starts installation. A job ending with the
                            // __DOWNLOAD_END__ marker only frees the request, so the same
                            // executeJson can be sent again.
                            if (finished && "task".equals(type)) {
                                targetPath = path;
                                //下载完成后清理缓存
                                clearExtendfuncRequestCache(executeJson);
                                installProcess();
                            } else if ("job".equals(type) && "__DOWNLOAD_END__".equals(path)) {
                                // a job that ends without a finished file may be asked for again
                                clearExtendfuncRequestCache(executeJson);
                            }
                        }
                    });
                } else {
                    //__DOWNLOADING__回调给Web层
                    try {
                        jo.put("methodId", "NGWebViewCallbackToWeb");
                        jo.put("channel", "ngwebview");
                        jo.put("webviewOrbitStatus", "__DOWNLOADING__");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    SdkMgr.getInst().ntExtendFunc(jo.toString());
                }
                return;
            }
            //检测app安装结果
            if ("hasAppInstalled".equals(methodId)) {
                try {

                    String callback_mode = jo.optString("callback_mode");
                    // The appId defaults to this app's own package name, so a request without
                    // appId always reports true.
                    String appId = jo.optString("appId",myCtx.getPackageName());

                    jo.putOpt("result", hasPackageInstalled(myCtx, appId, 1));

                    UniSdkUtils.i(TAG, "callback_mode: " + callback_mode);
                    UniSdkUtils.i(TAG, "app install result: " + hasPackageInstalled(myCtx, appId, 1));

                    // The callback_mode value picks the route. Empty goes native only, a value
                    // containing "native" goes native, a value containing "web" goes to the web
                    // layer, and a value containing both goes to both with the same result.
                    if (TextUtils.isEmpty(callback_mode) || callback_mode.contains("native")) {
                        extendFuncCall(jo.toString());
                    }

                    if (!TextUtils.isEmpty(callback_mode) && callback_mode.contains("web")) {
                        jo.putOpt("methodId", "NGWebViewCallbackToWeb");
                        jo.putOpt("channel", "ngwebview");
                        SdkMgr.getInst().ntExtendFunc(jo.toString());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }

            //获取移动设备 外部存储私有目录(存放私有文件)
            if ("getExternalFilesDir".equals(methodId)) {
                try {

                    String callback_mode = jo.optString("callback_mode");
                    String appId = jo.optString("appId",myCtx.getPackageName());

                    // getExternalFilesDir may return null when shared storage is not mounted, and
                    // putOpt ignores a null value, so the reply then carries no result key.
                    jo.putOpt("result", myCtx.getExternalFilesDir(null));

                    UniSdkUtils.i(TAG, "callback_mode: " + callback_mode);
                    UniSdkUtils.i(TAG, "mobile ExternalFilesDir: " + myCtx.getExternalFilesDir(null));

                    if (TextUtils.isEmpty(callback_mode) || callback_mode.contains("native")) {
                        extendFuncCall(jo.toString());
                    }

                    if (!TextUtils.isEmpty(callback_mode) && callback_mode.contains("web")) {
                        jo.putOpt("methodId", "NGWebViewCallbackToWeb");
                        jo.putOpt("channel", "ngwebview");
                        SdkMgr.getInst().ntExtendFunc(jo.toString());
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return;
            }

        } catch (Exception e) {
            UniSdkUtils.e(TAG, "extendFunc Exception : " + e.getMessage());
        }
    }

    @Override
    public void exit() {
        UniSdkUtils.d(TAG, "exit...");
        //取消注册
        if ((systemBroadcastReceiver != null)) {
            myCtx.unregisterReceiver(systemBroadcastReceiver);
        }
    }

    @Override
    protected String getUniSDKVersion() {
        return SDK_VERSION;
    }




    @Override
    public String getSDKVersion() {
        return "1.2(1)";
    }

    @Override
    public String getChannel() {
        return "webview_orbit";
    }

    /**
     * Makes up to three attempts in total: tryTime 1 fails and recurses with 2, 2 recurses with 3,
     * and 3 returns false. A missing package raises NameNotFoundException, so it is retried and
     * then reported as not installed.
     */
    private static boolean hasPackageInstalled(Context context, String packageName, int tryTime) {
        try {
            int flag = PackageManager.GET_META_DATA;
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName, flag);
            UniSdkUtils.i(TAG, "hasPackageInstalled, info="+info);
            if (info == null) {
                return false;
            }
            return true;
        } catch (Exception e) {
            UniSdkUtils.w(TAG,"" + e.getMessage());
            if (tryTime < 3) return hasPackageInstalled(context, packageName, ++tryTime);
            return false;
        }
    }

    /**
     * Walks the list by index and steps i back after each removal, so adjacent duplicates are not
     * skipped. For the list [A, A, B] with A removed, i goes 0, then removes, back to 0, removes
     * again, and leaves [B].
     */
    private void clearExtendfuncRequestCache(String removeExecuteJson){
        UniSdkUtils.d(TAG,"clearExtendfuncRequestCache before");
        for (int i = 0; i < extendfuncRequestCache.size(); i++) {
            UniSdkUtils.d(TAG,"extendfuncRequestCache: " + extendfuncRequestCache.get(i));
        }
        UniSdkUtils.d(TAG,"removeExecuteJson: " + removeExecuteJson);
        UniSdkUtils.d(TAG,"extendfuncRequestCache.size(): " + extendfuncRequestCache.size());
        for (int i = 0; i < extendfuncRequestCache.size(); i++) {
            UniSdkUtils.d(TAG,"extendfuncRequestCache.get(" + i + "): " + extendfuncRequestCache.get(i));
            if (!TextUtils.isEmpty(extendfuncRequestCache.get(i)) && extendfuncRequestCache.get(i).equals(removeExecuteJson)){
                UniSdkUtils.d(TAG,"extendfuncRequestCache.get(" + i + ") has clear");
                extendfuncRequestCache.remove(i);
                i--;
            }
        }
        UniSdkUtils.d(TAG,"clearExtendfuncRequestCache after");
        for (int i = 0; i < extendfuncRequestCache.size(); i++) {
            UniSdkUtils.d(TAG,"extendfuncRequestCache: " + extendfuncRequestCache.get(i));
        }
    }


    /**
     * 安装apk
     */
    public static void installApk(Activity activity,String apkPath) {
        UniSdkUtils.i(TAG, "try install APK");
        try {
            // Loosens permissions on the parent folder and the file so that the system installer,
            // running as another app, can read the APK. Each chmod failure is only logged and
            // installation still proceeds.
            if (!TextUtils.isEmpty(apkPath)) {
                //修改安装包父文件夹文件权限
                String command = "chmod 755 " + apkPath.substring(0,apkPath.lastIndexOf(File.separator));
                Runtime.getRuntime().exec(command).waitFor();
            }
        } catch (InterruptedException | IOException e) {
            e.printStackTrace();
        }
        try {
            if (!TextUtils.isEmpty(apkPath)) {
                //修改安装包文件权限
                String command = "chmod 644 " + apkPath;
                Runtime.getRuntime().exec(command).waitFor();
            }
        } catch (InterruptedException | IOException e) {
            e.printStackTrace();
        }
        File file = new File(apkPath);
        if (!file.exists()) {
            UniSdkUtils.i(TAG, "apkPath is null");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri contentUri = WBOrbitFileProvider.getUriForFile(activity, activity.getPackageName() + ".WBOrbit.fileprovider", file);
                intent.setDataAndType(contentUri,
                        "application/vnd.android.package-archive");
            } else {
                intent.setDataAndType(Uri.fromFile(file),
                        "application/vnd.android.package-archive");
            }
            // The installer is started only if some activity resolves the intent; otherwise
            // nothing happens and no error is reported. NEW_TASK is added on top of the read grant
            // set above.
            List<ResolveInfo> list = activity.getPackageManager().queryIntentActivities(intent, 0);
            if (list.size() > 0) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(intent);
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * 安装apk的过程
     */
    private void installProcess() {
        //8.0起需要检查安装未知应用的权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean haveInstallPermission = mContext.getPackageManager().canRequestPackageInstalls();
            UniSdkUtils.d(TAG, "haveInstallPermission: " + haveInstallPermission);
            //没有权限
            if (!haveInstallPermission) {
                ((Activity) mContext).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        new ConfirmDialog(mContext).show();
                    }
                });
                return;
            }
        }

        SdkWebviewOrbit.installApk((Activity) mContext, targetPath);
    }

}
