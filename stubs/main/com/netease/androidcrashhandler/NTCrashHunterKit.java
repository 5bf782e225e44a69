/*
 * One shared kit keeps all its state in a single object, and init must run before postFile or
 * startHuntingCrash, because the upload folder it sets is where each report is made and what each
 * send lists. Reports are sent on the caller's thread while the kit's lock is held, so postFile
 * and startHuntingCrash wait for every pending POST, up to ten seconds each for connecting and for
 * reading. The exception handler is installed only once, and after recording a crash it hands the
 * crash on to whatever handler was set before. The crash also writes a marker file; the next init
 * deletes that file, and whether the deletion succeeded is what isLastTimeCrash reports. A report
 * whose send fails stays in place and is tried again whenever pending reports are next sent.
 */
package com.netease.androidcrashhandler;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.netease.androidcrashhandler.callback.IPrePostCallBack;
import com.netease.androidcrashhandler.javacrash.JavaCrashCallBack;
import com.netease.androidcrashhandler.other.NTAssociatedFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Stand-in for the crash SDK's facade (vendor SDK, not served by any registry). It keeps the params, URL, so
 * params, branch and conditions it is given. Each posted report becomes a folder in its upload folder (the files
 * and a params.json); while hunting, the reports there are sent to the upload URL as one multipart POST each and
 * deleted once the server answers 2xx, after the IPrePostCallBack has run. A report that cannot be sent waits for
 * the next start. The param "upload_url", when set, is used instead of setUrl's URL (the setting a run uses to
 * point the kit at this machine). While hunting, an uncaught Java exception is written as a JAVA_CRASH report and
 * told to the JavaCrashCallBack; the next init sees it through isLastTimeCrash.
 */
public class NTCrashHunterKit {
    private static final String TAG = "NTCrashHunterKit";
    private static final NTCrashHunterKit sKit = new NTCrashHunterKit();

    private final ParamsInfo mParams = new ParamsInfo();
    private final JSONObject mSoParams = new JSONObject();
    private final JSONObject mConditions = new JSONObject();
    private String mBranch;
    private String mUrl;
    private JSONObject mLagMonitor;
    private File mDir;
    private File mUploadDir;
    private boolean mLastTimeCrash;
    private volatile boolean mHunting;
    private boolean mHandlerInstalled;
    private int mSeq;
    private JavaCrashCallBack mJavaCrashCallBack;
    private IPrePostCallBack mPrePostCallBack;

    public static NTCrashHunterKit sharedKit() {
        return sKit;
    }

    /** Sets up the kit's folders for this context; hunting starts with startHuntingCrash. */
    public synchronized void init(Context context) {
        mDir = new File(context.getFilesDir(), "crashhunter");
        mUploadDir = new File(mDir, "upload");
        mUploadDir.mkdirs();
        mLastTimeCrash = new File(mDir, "crashed").delete();
        mHunting = false;
    }

    public synchronized void setParam(String key, String value) {
        put(mParams.getmParamsJson(), key, value);
    }

    public synchronized void setSoParam(String key, String value) {
        put(mSoParams, key, value);
    }

    public ParamsInfo getmCurrentParamsInfo() {
        return mParams;
    }

    public synchronized void setUrl(String url) {
        mUrl = url;
    }

    public synchronized void setBranch(String branch) {
        mBranch = branch;
    }

    public void setJavaCrashCallBack(JavaCrashCallBack callBack) {
        mJavaCrashCallBack = callBack;
    }

    public void setIPrePostCallBack(IPrePostCallBack callBack) {
        mPrePostCallBack = callBack;
    }

    public synchronized String getUploadFileDir() {
        return mUploadDir == null ? null : mUploadDir.getAbsolutePath();
    }

    public synchronized boolean isLastTimeCrash() {
        return mLastTimeCrash;
    }

    /** Binds a condition to the reports; false when key or values is empty. */
    public synchronized boolean safelyBindCondition(String key, String values) {
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(values)) {
            return false;
        }
        put(mConditions, key, values);
        return true;
    }

    /** False unless exactly these values are bound under the key. */
    public synchronized boolean safelyUnbindCondition(String key, String values) {
        if (key == null || values == null || !values.equals(mConditions.optString(key, null))) {
            return false;
        }
        mConditions.remove(key);
        return true;
    }

    public void startLagMonitor() {
        startLagMonitor(new JSONObject());
    }

    /** The hint goes into every later report's params until stopLagMonitor. */
    public synchronized void startLagMonitor(JSONObject hint) {
        mLagMonitor = hint;
    }

    public synchronized void stopLagMonitor() {
        mLagMonitor = null;
    }

    public NTAssociatedFile initWithFile(String name, String data, String path) {
        return new NTAssociatedFile(name, data, path);
    }

    /** Writes the report into the upload folder, then sends what is there while hunting. */
    public synchronized void postFile(NTAssociatedFile file, ArrayList<NTAssociatedFile> attachments, String type) {
        File report = newReport(type);
        try {
            JSONArray names = new JSONArray();
            for (NTAssociatedFile f : attachments == null ? new ArrayList<NTAssociatedFile>() : attachments) {
                names.put(write(f, report));
            }
            writeParams(report, type, write(file, report), names);
        } catch (IOException | JSONException e) {
            Log.e(TAG, "report not written: " + e);
            deleteAll(report);
            return;
        }
        if (mHunting) {
            sendPending();
        }
    }

    public synchronized void startHuntingCrash() {
        mHunting = true;
        if (!mHandlerInstalled) {
            mHandlerInstalled = true;
            final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
                if (mHunting) {
                    onJavaCrash(thread, e);
                }
                if (previous != null) {
                    previous.uncaughtException(thread, e);
                }
            });
        }
        sendPending();
    }

    private synchronized void onJavaCrash(Thread thread, Throwable e) {
        File report = newReport("JAVA_CRASH");
        try {
            Files.write(new File(report, "java_crash.txt").toPath(),
                    ("thread: " + thread.getName() + "\n" + Log.getStackTraceString(e)).getBytes(StandardCharsets.UTF_8));
            writeParams(report, "JAVA_CRASH", "java_crash.txt", new JSONArray());
            new File(mDir, "crashed").createNewFile();
        } catch (IOException | JSONException ex) {
            Log.e(TAG, "crash not written: " + ex);
        }
        if (mJavaCrashCallBack != null) {
            mJavaCrashCallBack.crashCallBack(e);
        }
    }

    private File newReport(String type) {
        File report = new File(mUploadDir, System.currentTimeMillis() + "_" + (mSeq++) + "_" + type);
        report.mkdirs();
        return report;
    }

    private static String write(NTAssociatedFile f, File report) throws IOException {
        String name = new File(f.name).getName();
        File out = new File(report, name);
        if (f.data == null && f.path != null) {
            Files.copy(Paths.get(f.path), out.toPath());
        } else {
            Files.write(out.toPath(), (f.data == null ? "" : f.data).getBytes(StandardCharsets.UTF_8));
        }
        return name;
    }

    private void writeParams(File report, String type, String file, JSONArray attachments)
            throws IOException, JSONException {
        JSONObject info = new JSONObject().put("type", type).put("file", file).put("attachments", attachments)
                .put("params", mParams.getmParamsJson()).put("so", mSoParams).put("conditions", mConditions)
                .put("branch", mBranch).put("lag_monitor", mLagMonitor);
        Files.write(new File(report, "params.json").toPath(), info.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void sendPending() {
        File[] reports = mUploadDir.listFiles(File::isDirectory);
        if (reports == null || reports.length == 0) {
            return;
        }
        if (mPrePostCallBack != null) {
            mPrePostCallBack.prePostHandle();
        }
        String url = mParams.getmParamsJson().optString("upload_url", mUrl);
        Arrays.sort(reports);
        for (File report : reports) {
            if (url != null && send(url, report)) {
                deleteAll(report);
            }
        }
    }

    private static boolean send(String url, File report) {
        String boundary = "crashhunter-" + report.getName();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            File[] files = report.listFiles();
            Arrays.sort(files);
            try (OutputStream out = connection.getOutputStream()) {
                for (File f : files) {
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                            + (f.getName().equals("params.json") ? "params" : "file") + "\"; filename=\"" + f.getName()
                            + "\"\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    Files.copy(f.toPath(), out);
                    out.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
                out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
            }
            int code = connection.getResponseCode();
            connection.disconnect();
            return code / 100 == 2;
        } catch (IOException e) {
            Log.w(TAG, "upload to " + url + " failed: " + e);
            return false;
        }
    }

    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Log.w(TAG, "not kept: " + key);
        }
    }

    private static void deleteAll(File dir) {
        File[] files = dir.listFiles();
        for (File f : files == null ? new File[0] : files) {
            f.delete();
        }
        dir.delete();
    }
}
