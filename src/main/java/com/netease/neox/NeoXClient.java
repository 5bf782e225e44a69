/*
 * Hosts the native engine in a NativeActivity and forwards its lifecycle callbacks to a
 * PluginManager, in most of them after the superclass handler has run. Subclasses add plugins by
 * overriding initPlugins, which onCreate calls before the manager's own onCreate so that those
 * plugins take part in creation. The rest of the class is a set of query helpers (storage paths,
 * build fields, asset listings, package version) plus terminate. On failure or no match these
 * helpers return null, "Unknown", "UnknownVersion" or 0 instead of throwing.
 */
package com.netease.neox;

import android.annotation.SuppressLint;
import android.app.NativeActivity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import com.netease.neox.nxandroid.R;

import java.io.File;
import java.io.IOException;

public abstract class NeoXClient extends NativeActivity {
    /**
     * Selector values for getBuildInfo; each one maps to a single Build field, and any other value
     * yields "Unknown".
     */
    public static final int BUILDINFO_BOARD = 0;
    public static final int BUILDINFO_BOOTLOADER = 1;
    public static final int BUILDINFO_BRAND = 2;
    public static final int BUILDINFO_DEVICE = 3;
    public static final int BUILDINFO_DISPLAY = 4;
    public static final int BUILDINFO_FINGERPRINT = 5;
    public static final int BUILDINFO_HARDWARE = 6;
    public static final int BUILDINFO_HOST = 7;
    public static final int BUILDINFO_ID = 8;
    public static final int BUILDINFO_MANUFACTURER = 9;
    public static final int BUILDINFO_MODEL = 10;
    public static final int BUILDINFO_PRODUCT = 11;
    public static final int BUILDINFO_RADIO = 12;
    public static final int BUILDINFO_TAGS = 13;
    public static final int BUILDINFO_TYPE = 14;
    public static final int BUILDINFO_USER = 15;

    /**
     * Holds the registered plugins; it is created with the instance, so it exists before onCreate
     * registers anything into it.
     */
    private PluginManager m_plugin_mgr = new PluginManager();

    /**
     * Hook for subclasses to register their plugins; it runs inside onCreate before the manager's
     * onCreate, so an override that skips super.initPlugins leaves out PluginNeoXView.
     */
    protected void initPlugins(PluginManager mgr) {
        mgr.register(new PluginNeoXView());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration must come before the manager's onCreate so that the registered plugins
        // receive it.
        initPlugins(m_plugin_mgr);
        m_plugin_mgr.onCreate(this, savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
        m_plugin_mgr.onPause(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        m_plugin_mgr.onStop(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // The native engine is told of the resume before the plugins' onResume runs.
        NativeOnResume();
        m_plugin_mgr.onResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        m_plugin_mgr.onStart(this);
    }

    @Override
    public void onRestart() {
        super.onRestart();
        m_plugin_mgr.onRestart(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        m_plugin_mgr.onActivityResult(this, requestCode, resultCode, data);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        m_plugin_mgr.onWindowFocusChanged(this, hasFocus);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        m_plugin_mgr.onConfigurationChanged(this, newConfig);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes getIntent return the new intent, so plugins and later code read it
        // instead of the intent the activity was launched with.
        setIntent(intent);
        m_plugin_mgr.onNewIntent(this, intent);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        m_plugin_mgr.onSaveInstanceState(this, outState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        m_plugin_mgr.onBackPressed(this);
    }

    @SuppressLint("Override")
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults) {
        // Results go only to the plugin manager, and unlike the other forwards no activity is
        // passed with them.
        m_plugin_mgr.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        m_plugin_mgr.onDestroy(this);
    }

    /**
     * Implemented in the engine's native library; called on each resume.
     */
    private static native void NativeOnResume();

    public IPlugin getPlugin(String name) {
        return m_plugin_mgr.getPlugin(name);
    }

    public void registerPlugin(IPlugin plugin) {
        m_plugin_mgr.register(plugin);
    }

    /**
     * Builds the internal root as the app's files dir plus the neox_root string resource; for
     * example "/data/user/0/pkg/files" and "neox" give "/data/user/0/pkg/files/neox", with no
     * trailing slash.
     */
    public String getDataDirectory() {
        StringBuilder b = new StringBuilder();
        b.append(getApplicationContext().getFilesDir().getAbsolutePath());
        b.append('/');
        b.append(getResources().getString(R.string.neox_root));
        return b.toString();
    }

    /**
     * Same layout as getDataDirectory, but rooted in the app-specific external files directory.
     */
    public String getExternalDataDirectory() {
        StringBuilder b = new StringBuilder();
        b.append(getApplicationContext().getExternalFilesDir(null).getAbsolutePath());
        b.append('/');
        b.append(getResources().getString(R.string.neox_root));
        return b.toString();
    }

    /**
     * Documents sits inside the external root, so ".../neox" becomes ".../neox/Documents".
     */
    public String getDocumentsDirectory() {
        StringBuilder b = new StringBuilder();
        b.append(getExternalDataDirectory());
        b.append("/Documents");
        return b.toString();
    }

    /**
     * Returns the OBB directory path, or null when the platform gives no directory.
     */
    public String getObbDirectory() {
        File f = getApplicationContext().getObbDir();
        if (f != null) {
            return f.getAbsolutePath();
        } else {
            return null;
        }
    }

    /**
     * The radio version is read through Build.getRadioVersion() because it is a method, not a
     * field; selectors outside 0 to 15, such as -1 or 16, fall to "Unknown".
     */
    public String getBuildInfo(int type) {
        switch (type) {
            case BUILDINFO_BOARD:
                return Build.BOARD;
            case BUILDINFO_BOOTLOADER:
                return Build.BOOTLOADER;
            case BUILDINFO_BRAND:
                return Build.BRAND;
            case BUILDINFO_DEVICE:
                return Build.DEVICE;
            case BUILDINFO_DISPLAY:
                return Build.DISPLAY;
            case BUILDINFO_FINGERPRINT:
                return Build.FINGERPRINT;
            case BUILDINFO_HARDWARE:
                return Build.HARDWARE;
            case BUILDINFO_HOST:
                return Build.HOST;
            case BUILDINFO_ID:
                return Build.ID;
            case BUILDINFO_MANUFACTURER:
                return Build.MANUFACTURER;
            case BUILDINFO_MODEL:
                return Build.MODEL;
            case BUILDINFO_PRODUCT:
                return Build.PRODUCT;
            case BUILDINFO_RADIO:
                return Build.getRadioVersion();
            case BUILDINFO_TAGS:
                return Build.TAGS;
            case BUILDINFO_TYPE:
                return Build.TYPE;
            case BUILDINFO_USER:
                return Build.USER;
            default:
                return "Unknown";
        }
    }

    /**
     * Lists the names directly under an asset path; an empty listing and an IOException both come
     * back as null, so callers test for null rather than for length.
     */
    public String[] listAssetPaths(String path) {
        try {
            String[] s = getAssets().list(path);
            return s.length > 0 ? s : null;
        } catch (IOException ex) {
            NXLog.logException(ex);
            return null;
        }
    }

    /**
     * AssetManager.list returns children only for directories, so a non-empty listing means
     * directory; plain files, empty directories, missing paths and read errors all give false.
     */
    public boolean isAssetPathDirectory(String path) {
        try {
            String[] files = getAssets().list(path);
            return files != null && files.length > 0;
        } catch (IOException e) {
            return false;
        }
    }

    public String getAppPackageName() {
        return getApplicationContext().getPackageName();
    }

    /**
     * Reads versionName for this package; if the lookup fails, the exception is logged and
     * "UnknownVersion" is returned.
     */
    public String getAppVersionName() {
        try {
            PackageManager packageManager = getApplicationContext().getPackageManager();
            String packageName = getAppPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            return packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            NXLog.logException(e);
        }
        return "UnknownVersion";
    }

    public int getAppVersionCode() {
        try {
            PackageManager packageManager = getApplicationContext().getPackageManager();
            String packageName = getAppPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            // From Android P the version code is a long; the int cast keeps the low 32 bits, which
            // hold the classic versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                return (int) packageInfo.getLongVersionCode();
            } else {
                return packageInfo.versionCode;
            }
        } catch (PackageManager.NameNotFoundException e) {
            NXLog.logException(e);
        }
        // Reached only when the package lookup failed.
        return 0;
    }

    /**
     * finish is posted to the UI thread, so this method may be called from any thread.
     */
    public void terminate() {
        final NeoXClient activity = this;
        runOnUiThread(new Runnable() {
            public void run() {
                activity.finish();
            }
        });
    }
}
