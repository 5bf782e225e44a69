/*
 * Plugin registered as "crashhunter" that sets up the shared NTCrashHunterKit in onCreate and then
 * exposes it to the engine. onCreate fills the kit's parameters from string resources and resolves
 * which native library the kit uses for its callback. It also hooks a Java-crash callback and a
 * pre-post callback, which call into native code and then an optional IPrePostListener. Hunting
 * starts at the end of onCreate unless the delay_start resource is set. The remaining methods post
 * reports, set parameters, or read parameters back from the kit's JSON, returning null when a key
 * is absent.
 */
package com.netease.neox;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.netease.androidcrashhandler.NTCrashHunterKit;
import com.netease.androidcrashhandler.callback.IPrePostCallBack;
import com.netease.androidcrashhandler.javacrash.JavaCrashCallBack;
import com.netease.androidcrashhandler.other.NTAssociatedFile;
import com.netease.neox.crashhunter.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class PluginCrashHunter extends PluginBase {
    public final static int ErrorType_Script = 0;
    public final static int ErrorType_Other = 1;
    /**
     * Upload endpoint reported by getUploadUrl; onCreate replaces it when the upload_url resource
     * is non-empty.
     */
    private String m_url = "https://crash-upload.example/upload";
    /**
     * Optional listener invoked after the native pre-post hook; null means there is none.
     */
    private IPrePostListener m_prePost = null;
    /**
     * Set in onCreate; postData writes its temporary file into this activity's cache directory.
     */
    private Activity m_activity = null;

    @Override
    public String getName() {
        return "crashhunter";
    }

    public interface IPrePostListener {
        /**
         * upload_path is the kit's upload directory and lastTimeCrashed tells whether the previous
         * run crashed; both are read when the pre-post callback fires.
         */
        void onPrePost(Activity context, String upload_path, boolean lastTimeCrashed);
    }

    public IPrePostListener getPrePostListener() {
        return m_prePost;
    }

    public PluginCrashHunter setPrePostListener(IPrePostListener prePost) {
        m_prePost = prePost;
        return this;
    }

    @Override
    public void onCreate(Activity context, Bundle savedInstanceState) {
        m_activity = context;
        // init comes before the setParam calls below, all of which go to the same shared kit.
        NTCrashHunterKit.sharedKit().init(m_activity);

        NTCrashHunterKit.sharedKit().setParam("project", context.getString(R.string.nxcrashhunter_project));
        NTCrashHunterKit.sharedKit().setParam("appkey", context.getString(R.string.nxcrashhunter_appkey));
        // Placeholder until setGameVersion supplies a real value.
        NTCrashHunterKit.sharedKit().setParam("res_version", "NULL");

        String url = context.getString(R.string.nxcrashhunter_upload_url);
        // An empty resource keeps the built-in endpoint for both the kit and m_url.
        if (url.length() > 0) {
            NTCrashHunterKit.sharedKit().setUrl(url);
            m_url = url;
        }

        String so = null;
        PackageManager pm = context.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            // Activities and meta-data are requested for the lib_name lookup below; a failed
            // lookup leaves packageInfo null.
            packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES | PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) { }

        String engineVersion = context.getString(R.string.nxcrashhunter_engine_version);
        // An empty engine_version resource falls back to the package versionName, or to "NULL" if
        // package info is missing.
        if (engineVersion.length() == 0) {
            if (packageInfo != null) {
                engineVersion = packageInfo.versionName;
            } else {
                engineVersion = "NULL";
            }
        }
        NTCrashHunterKit.sharedKit().setParam("engine_version", engineVersion);

        String configuredSo = context.getString(R.string.nxcrashhunter_so);
        if (configuredSo.length() == 0) {
            // Fall back to the native library declared in this activity's manifest meta-data
            String acn = context.getClass().getCanonicalName();
            if (packageInfo != null)
                for (ActivityInfo ai : packageInfo.activities) {
                    if (ai.name.equals(acn)) {
                        so = ai.metaData != null ? ai.metaData.getString("android.app.lib_name", null) : null;
                        // A bare name is expanded, so "client" becomes "libclient.so", while a
                        // value already ending in ".so" is kept as it is.
                        if (so != null && !so.endsWith(".so"))
                            so = "lib" + so + ".so";
                        break;
                    }
                }
        } else {
            so = configuredSo;
        }

        if (so != null) {
            // Tells the kit which library and which exported method to use as its native callback.
            NTCrashHunterKit.sharedKit().setSoParam("callback_so_path", so);
            NTCrashHunterKit.sharedKit().setSoParam("callback_method_name", "NativeOnNativeCrash");
            Log.i("nxcrashhunter", "Native so " + so);
        } else {
            // Without a resolved library only this error is logged; the rest of the setup still
            // goes ahead.
            Log.e("nxcrashhunter", "Failed to resolve CALLBACK_SO_PATH");
        }

        // Java crashes are relayed to the engine through NativeOnJavaCrash.
        NTCrashHunterKit.sharedKit().setJavaCrashCallBack(new JavaCrashCallBack() {
            @Override
            public void crashCallBack(Throwable throwable) {
                NativeOnJavaCrash();
            }
        });

        NTCrashHunterKit.sharedKit().setIPrePostCallBack(new IPrePostCallBack() {
            @Override
            public void prePostHandle() {
                // Both values are read when the kit runs this callback and go first to native
                // code, then to the listener if one is set.
                String upload_path = NTCrashHunterKit.sharedKit().getUploadFileDir();
                boolean lastTimeCrashed = NTCrashHunterKit.sharedKit().isLastTimeCrash();
                NativeOnPrePost(upload_path, lastTimeCrashed);
                if (m_prePost != null) {
                    m_prePost.onPrePost(m_activity, upload_path, lastTimeCrashed);
                }
            }
        });

        // When delay_start is true, hunting is not started here; the engine starts it later
        // through startHuntingCrash.
        if (!context.getResources().getBoolean(R.bool.nxcrashhunter_delay_start)) {
            NTCrashHunterKit.sharedKit().startHuntingCrash();
        }
    }

    public void startHuntingCrash() {
        NTCrashHunterKit.sharedKit().startHuntingCrash();
    }

    /**
     * A null version is stored as "unknown", replacing the "NULL" set in onCreate.
     */
    public void setGameVersion(String version) {
        if (version == null)
            version = "unknown";
        NTCrashHunterKit.sharedKit().setParam("res_version", version);
    }

    public String getEngineVersion() {
        try {
            return NTCrashHunterKit.sharedKit().getmCurrentParamsInfo().getmParamsJson().getString("engine_version");
        } catch (JSONException e) {
            return null;
        }
    }

    public void setParam(String key, String value) {
        NTCrashHunterKit.sharedKit().setParam(key, value);
    }

    /**
     * getString throws JSONException for a missing key, and that case maps to null.
     */
    public String getParam(String key) {
        try {
            return NTCrashHunterKit.sharedKit().getmCurrentParamsInfo().getmParamsJson().getString(key);
        } catch (JSONException e) {
            return null;
        }
    }

    public String getUploadUrl() {
        return m_url;
    }

    public void postOtherError(String name, String data) {
        // The name gets a ".other" suffix, so "lua" becomes "lua.other", and it is posted with the
        // data string and no file path under type OTHER.
        name = String.format("%s.other", name);
        NTAssociatedFile file = NTCrashHunterKit.sharedKit().initWithFile(name, data, null);
        NTCrashHunterKit.sharedKit().postFile(file, null, "OTHER");
    }

    public void postScriptError(String name, String data) {
        // Same as postOtherError, but with a ".script" suffix and type SCRIPT_ERROR.
        name = String.format("%s.script", name);
        NTAssociatedFile file = NTCrashHunterKit.sharedKit().initWithFile(name, data, null);
        NTCrashHunterKit.sharedKit().postFile(file, null, "SCRIPT_ERROR");
    }

    /**
     * The first path is the main file and the rest become attachments; with a single path
     * attachments stays null, and null or empty input posts nothing.
     */
    public void postFiles(String[] files, String type) {
        if (files == null || files.length == 0)
            return;
        File file = new File(files[0]);
        NTAssociatedFile mainf = NTCrashHunterKit.sharedKit().initWithFile(file.getName(), null, files[0]);
        ArrayList<NTAssociatedFile> attachments = null;
        if (files.length > 1) {
            attachments = new ArrayList<>(files.length - 1);
            for (int i = 1; i < files.length; ++i) {
                file = new File(files[i]);
                NTAssociatedFile attachment = NTCrashHunterKit.sharedKit().initWithFile(file.getName(), null, files[i]);
                attachments.add(attachment);
            }
        }
        NTCrashHunterKit.sharedKit().postFile(mainf, attachments, type);
    }

    /**
     * The bytes are written to the cache directory as name plus ".data" ("dump" gives
     * "dump.data"), and that file is posted under the given type; empty data or a failed write
     * posts nothing.
     */
    public void postData(String name, byte[] data, String type) {
        if (data == null || data.length == 0)
            return;
        boolean success = true;
        String fileName = String.format("%s.data", name);
        File tmpFile = new File(m_activity.getCacheDir(), fileName);
        FileOutputStream writer = null;
        try {
            writer = new FileOutputStream(tmpFile);
            writer.write(data);
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
            success = false;
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (Exception e) {
                }
            }
        }
        if (success) {
            NTAssociatedFile file = NTCrashHunterKit.sharedKit().initWithFile(fileName, null, tmpFile.getAbsolutePath());
            NTCrashHunterKit.sharedKit().postFile(file, null, type);
        }
    }

    /**
     * Each null argument is stored as the string "NULL".
     */
    public void postUserInfo(String uid, String urs, String username, String server) {
        NTCrashHunterKit.sharedKit().setParam("uid", uid != null ? uid : "NULL");
        NTCrashHunterKit.sharedKit().setParam("urs", urs != null ? urs : "NULL");
        NTCrashHunterKit.sharedKit().setParam("username", username != null ? username : "NULL");
        NTCrashHunterKit.sharedKit().setParam("server_name", server != null ? server : "NULL");
    }

    public String getProject() {
        try {
            return NTCrashHunterKit.sharedKit().getmCurrentParamsInfo().getmParamsJson().getString("project");
        } catch (JSONException e) {
            return null;
        }
    }

    public String getKey() {
        try {
            return NTCrashHunterKit.sharedKit().getmCurrentParamsInfo().getmParamsJson().getString("appkey");
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * A null branch is ignored.
     */
    public void setBranch(String branch) {
        if (branch != null) {
            NTCrashHunterKit.sharedKit().setBranch(branch);
        }
    }

    public boolean safelyBindCondition(String key, String values) {
        return NTCrashHunterKit.sharedKit().safelyBindCondition(key, values);
    }

    public boolean safelyUnbindCondition(String key, String values) {
        return NTCrashHunterKit.sharedKit().safelyUnbindCondition(key, values);
    }

    /**
     * A null or empty hint uses the no-argument form; otherwise the hint must be JSON text, and
     * unparsable text is logged and the monitor is not started.
     */
    public void startLagMonitor(String hint) {
        if (TextUtils.isEmpty(hint)) {
            NTCrashHunterKit.sharedKit().startLagMonitor();
        } else {
            try {
                NTCrashHunterKit.sharedKit().startLagMonitor(new JSONObject(hint));
            } catch (JSONException e) {
                NXLog.logException(e);
            }
        }
    }

    public void stopLagMonitor() {
        NTCrashHunterKit.sharedKit().stopLagMonitor();
    }

    /**
     * Implemented natively and invoked from the callbacks registered in onCreate.
     */
    private static native void NativeOnJavaCrash();
    private static native void NativeOnPrePost(String upload_path, boolean lastTimeCrashed);
}
