/*
 * Manages a per-process GAME_FROZE capture directory for signal-based freeze capture. enablePlugin
 * creates the directory, checks whether the device is an emulator and registers the directory and
 * the original .so path with the native handler. captureSignal then copies the current info file
 * and parameter files into that directory before asking the native handler to capture the signal
 * for a thread. If enablePlugin has not run, mDir is still empty and captureSignal only logs.
 * mLastTimeActionDir is just held for callers through its getter and setter.
 */
package com.netease.androidcrashhandler.gameFrozePlugin;

import android.content.Context;
import android.os.Process;

import com.netease.androidcrashhandler.AndroidCrashHandler;
import com.netease.androidcrashhandler.NTCrashHunterKit;
import com.netease.androidcrashhandler.entity.di.DiInfo;
import com.netease.androidcrashhandler.init.InitProxy;
import com.netease.androidcrashhandler.util.CEmulatorDetector;
import com.netease.androidcrashhandler.util.CUtil;
import com.netease.androidcrashhandler.util.LogUtils;

import java.io.File;

public class GameFrozeManager {

    private static final String FILE_TYPE_GAME_FROZE = "GAME_FROZE";
    private static final GameFrozeManager MANAGER = new GameFrozeManager();
    /**
     * An empty value means enablePlugin has not run yet, and captureSignal checks for this.
     */
    private String mDir = "";

    private String mLastTimeActionDir = "";

    private GameFrozeManager() {
    }

    public static GameFrozeManager getInstance() {
        return MANAGER;
    }

    public void captureSignal(long tid, String path) {
        if (mDir.isEmpty()) {
            LogUtils.i("trace", "GameFrozeManager [captureSignal] dir is empty");
        } else {
            CUtil.copyFile(InitProxy.sUploadFilePath + "/" + DiInfo.sCurFileName, mDir + "/" + DiInfo.sCurFileName);
            CUtil.copyParamFile(mDir);
            AndroidCrashHandler.getInstance().captureSignal(tid, path);
        }
    }

    public void enablePlugin() {
        String basePath = InitProxy.sUploadFilePath;
        int pid = Process.myPid();
        long timestamp = System.currentTimeMillis();
        // The pid in the name keeps directories from different processes apart, for example
        // GAME_FROZE_4321_12345.
        File backtraceDir = new File(basePath, FILE_TYPE_GAME_FROZE + "_" + pid + "_" + timestamp);
        if (!backtraceDir.exists()) {
            backtraceDir.mkdirs();
        }

        // Each call replaces mDir with a new directory, and earlier directories are left on disk.
        mDir = backtraceDir.getAbsolutePath();

        Context context = NTCrashHunterKit.sharedKit().getContext();
        boolean isEmulator = CEmulatorDetector.detectLocal(context);
        AndroidCrashHandler.getInstance().initCaptureSignal(isEmulator, mDir, CUtil.getOriginalSoPath());
    }

    public String getLastTimeActionDir() {
        return mLastTimeActionDir;
    }

    public void setLastTimeActionDir(String dir) {
        mLastTimeActionDir = dir;
    }
}
