/*
 * Builds thread backtrace snapshots and hands them to the zip-and-upload step. Each snapshot is a
 * new timestamped directory under InitProxy.sUploadFilePath that holds a copy of the current info
 * file, the parameter files and a backtrace.stack file. captureThreadBackTrace has the native
 * handler write the stack for a thread id and removes the directory if that fails, while
 * sendThreadBackTrace writes a stack string supplied by the caller. callbackToUser passes event
 * codes with JSON payloads to the callback registered on the kit.
 */
package com.netease.androidcrashhandler;

import android.os.Build;

import com.netease.androidcrashhandler.callback.NTEventOccurCallBack;
import com.netease.androidcrashhandler.config.ConfigCore;
import com.netease.androidcrashhandler.entity.di.DiInfo;
import com.netease.androidcrashhandler.init.InitProxy;
import com.netease.androidcrashhandler.util.CUtil;
import com.netease.androidcrashhandler.util.LogUtils;
import com.netease.androidcrashhandler.zip.ZipProxy;

import java.io.File;

import org.json.JSONObject;

public class CrashHunterCore {
    private static final String FILE_TYPE_BACKTRACE_SNAPSHOT = "BACKTRACE_SNAPSHOT";
    /**
     * Created eagerly, and the constructor is private, so getInstance returns this one instance
     * every time.
     */
    private static CrashHunterCore sCrashHunterCore = new CrashHunterCore();
    private CrashHunterCore() {}

    public static CrashHunterCore getInstance() {
        return sCrashHunterCore;
    }

    /**
     * Does nothing when no callback is registered. Any Throwable from the callback, including the
     * NullPointerException from a null paramJsonObj, is caught and printed so it never reaches the
     * caller.
     */
    public void callbackToUser(int eventCode, JSONObject paramJsonObj)
    {
        //交给用户处理的事件回调
        NTEventOccurCallBack ntEventOccurCallBack = NTCrashHunterKit.sharedKit().getNTEventOccurCallBack();
        if(ntEventOccurCallBack != null)
        {
            try {
                ntEventOccurCallBack.onNTEventOccurCallBack(eventCode, paramJsonObj.toString());
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    public boolean captureThreadBackTrace(long tid) {
        LogUtils.i("trace", "CrashHunterProxy [captureThreadBackTrace] start");
        boolean ok ;
        // On API 21 and below it returns false without creating any directory or file.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP) {
            LogUtils.i("trace", "CrashHunterProxy [captureThreadBackTrace] not support");
            ok = false;
        } else {
            String basePath = InitProxy.sUploadFilePath;
            long timestamp = System.currentTimeMillis();
            // A timestamp of 12345 gives BACKTRACE_SNAPSHOT_12345, so two captures in the same
            // millisecond share a directory.
            File backtraceDir = new File(basePath, FILE_TYPE_BACKTRACE_SNAPSHOT + "_" + timestamp);
            if (!backtraceDir.exists()) {
                backtraceDir.mkdirs();
            }

            CUtil.copyFile(InitProxy.sUploadFilePath + "/" + DiInfo.sCurFileName, backtraceDir.getAbsolutePath() + "/" + DiInfo.sCurFileName);
            CUtil.copyParamFile(backtraceDir.getAbsolutePath());
            File stackFile = new File(backtraceDir.getAbsoluteFile(), "backtrace.stack");
            // The native capture limits the trace to the frame maximum from ConfigCore. Its
            // boolean result decides cleanup, the decode dump and the upload.
            ok = AndroidCrashHandler.getInstance().captureStackBackTrace(stackFile.getAbsolutePath(),
                tid, ConfigCore.getInstance().getThreadSnapshotFrameMax());
            if (!ok) {
                LogUtils.i("trace", "CrashHunterProxy [captureThreadBackTrace] capture fail");
                // delete() only removes an empty directory, so the copied files are removed first.
                File[] copiedFiles = backtraceDir.listFiles();
                if (copiedFiles != null) {
                    for (File copiedFile : copiedFiles) {
                        copiedFile.delete();
                    }
                }
                backtraceDir.delete();
            }

            // The decode file goes into the same directory, so it is included in the zip that
            // follows.
            if (ok && InitProxy.getInstance().isIsHardened()) {
                AndroidCrashHandler.getInstance().dumpUnisecDecodeFile(backtraceDir.getAbsolutePath());
            }

            if(ok) {
                ZipProxy.getInstance().zipAndUploadTypeFile(FILE_TYPE_BACKTRACE_SNAPSHOT, backtraceDir.getAbsolutePath(),InitProxy.sUploadFilePath);
            }
        }
        return ok;
    }

    /**
     * Unlike captureThreadBackTrace, this has no API-level check or failure path: the directory is
     * always created, filled and passed to the zip step.
     */
    public void sendThreadBackTrace(String stackTrace) {
        LogUtils.i("trace", "CrashHunterProxy [captureThreadBackTrace] start");
        String basePath = InitProxy.sUploadFilePath;
        long timestamp = System.currentTimeMillis();
        File backtraceDir = new File(basePath, FILE_TYPE_BACKTRACE_SNAPSHOT + "_" + timestamp);
        if (!backtraceDir.exists()) {
            backtraceDir.mkdirs();
        }

        if (InitProxy.getInstance().isIsHardened()) {
            AndroidCrashHandler.getInstance().dumpUnisecDecodeFile(backtraceDir.getAbsolutePath());
        }

        CUtil.copyFile(InitProxy.sUploadFilePath + "/" + DiInfo.sCurFileName, backtraceDir.getAbsolutePath() + "/" + DiInfo.sCurFileName);
        CUtil.copyParamFile(backtraceDir.getAbsolutePath());
        CUtil.str2File(stackTrace, backtraceDir.getAbsolutePath(), "backtrace.stack");

        if (InitProxy.getInstance().isIsHardened()){AndroidCrashHandler.getInstance().dumpUnisecDecodeFile(backtraceDir.getAbsolutePath());}

        ZipProxy.getInstance().zipAndUploadTypeFile(FILE_TYPE_BACKTRACE_SNAPSHOT, backtraceDir.getAbsolutePath(),InitProxy.sUploadFilePath);
    }
}
