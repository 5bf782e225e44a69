/*
 * Turns download lifecycle events into report payloads and uploads the stored reports. Worker's
 * report messages call postOnStart, postOnIng, postOnEnd or postOnAppendCancel, and each passes a
 * state to saveInner. saveInner checks the project config and the job type, picks a JSON payload
 * and hands it to ReportInfo.save. Each save then asks the logger Worker to schedule resendAll.
 * resendAll walks the subdirectories of the report folder and batches the readable JSON files of
 * each into arrays of up to ten. It posts each batch with up to three attempts and deletes a
 * batch's files only after the batch is accepted.
 */
package com.dev.downloader.task;

import android.text.TextUtils;

import com.dev.downloader.DownloadClient;
import com.dev.downloader.model.ConfigModel3;
import com.dev.downloader.model.ReportInfo;
import com.dev.downloader.plugin.PcdnDegradeManager;
import com.dev.downloader.thread.Worker;
import com.dev.downloader.utils.LogUtil;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ReportTask {
    private static final String TAG = ReportTask.class.getSimpleName();
    public ReportInfo info;

    public ReportTask(ReportInfo info) {
        this.info = info;
    }

    public void postOnStart() {
        save(ReportInfo.State.Start);
    }

    /**
     * Drains the degrade manager's entry before the End save. After saving, it queues a group
     * clean on the logger thread, which runs two seconds later only if the GroupTask is still
     * reachable.
     */
    public void postOnEnd() {
        if (null != info) {
            PcdnDegradeManager.getInstance().drainAndUnregister(info);
        }

        save(ReportInfo.State.End);

        // 清理logger handler
        if (null != info) {
            Worker.getLoggerInstance().cleanOnEnd(info.groupTask);
        }
    }

    public void postOnIng() {
        save(ReportInfo.State.Ing);
    }

    /**
     * json is a payload the caller builds; when it is null or empty, saveInner falls back to the
     * payload ReportInfo generates for AppendCancel.
     */
    public void postOnAppendCancel(String json) {
        if (null != info) {
            PcdnDegradeManager.getInstance().drainAndUnregister(info);
        }

        save(ReportInfo.State.AppendCancel, json);
    }

    private void save(ReportInfo.State state) {
        save(state, null);
    }

    /**
     * Any Throwable is logged and swallowed, and the resend is then not scheduled.
     * delayResendAllReports still runs when saveInner returns early. Because it replaces any
     * pending resend, a burst of saves leads to a single resendAll about a second after the last
     * one.
     */
    private void save(ReportInfo.State state, String jsonSetMannually) {
        try {
            saveInner(state, jsonSetMannually);

            // 检查上报
            Worker.getLoggerInstance().delayResendAllReports();
        } catch (Throwable e) {
            e.printStackTrace();
            LogUtil.e(TAG, "" + e);
        }
    }

    private void saveInner(ReportInfo.State state, String jsonSetMannually) {

        // 配置中心控制保存
        final GroupTask groupTask = info.groupTask;
        // Both flags default to true, so a report without a group task counts as a reportable job
        // and is not gated by config.
        boolean isReportTypeJob = true;
        boolean reportEnable = true;
        if (null != groupTask) {
            isReportTypeJob = !info.groupTask.base.isOtherType() && !info.groupTask.base.isListType();

            ConfigModel3 configModel = ConfigModel3.getInstance(info.project);
            // A missing config or report section leaves reporting enabled; when the section
            // exists, its URL is pushed into info.
            if (null != configModel && null != configModel.report) {
                reportEnable = configModel.report.enable;
                info.setReportUrlInConfig(configModel.report.url);
            }
        }

        if (!reportEnable) {
            LogUtil.i(TAG, "reportEnable from config is false, report will not send");
            return;
        }

        // Start reports are limited to jobs that are neither list nor other type; the other states
        // pass for every type.
        if (ReportInfo.State.Start == state) {
            if (!isReportTypeJob) {
                LogUtil.i(TAG, "only patch type job will report when start");
                return;
            }
        }

        String json2Post = jsonSetMannually;
        if (TextUtils.isEmpty(json2Post)) {
            json2Post = info.getJson2Post(state);
        }

        if (TextUtils.isEmpty(info.getUrl()) || TextUtils.isEmpty(json2Post)) {
            LogUtil.e(TAG, "invalid report info");
            return;
        }

        LogUtil.i(TAG, "save report info - " + json2Post);
        info.save(json2Post, state.code);
    }

    /**
     * Runs on the logger thread through message -306. Each report subdirectory gets its own URL
     * and batches, and the filter skips empty files.
     */
    public static void resendAll() {
        final File folder = ReportInfo.getFolder(null);
        if (null == folder) {
            LogUtil.e(TAG, "invalid folder");
            return;
        }

        // sub dirs
        final File[] subFolders = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });

        if (null == subFolders || 0 >= subFolders.length) {
            LogUtil.i(TAG, "no report sub folders");
            return;
        }

        for (File folderEach : subFolders) {
            final File[] files = folderEach.listFiles(new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.isFile() && 0 < pathname.length();
                }
            });

            if (null == files || 0 >= files.length) {
                LogUtil.i(TAG, "no report files");
                continue;
            }

            // readLeft counts files not yet visited. The last file therefore flushes the residue
            // even when that file itself failed to parse.
            int readLeft = files.length;

            int batchCount = 0;
            int batchRead = 10;
            // Set from the first parsed report in this subfolder that has a non-empty report_url,
            // and reused for every later batch here.
            String url = null;
            JSONArray jsa = new JSONArray();
            LinkedList<File> delFilesLinkedList = new LinkedList();
            try
            {
                for (File file : files) {
                    JSONObject report = null;
                    BufferedSource bs = null;
                    try {
                        bs = Okio.buffer(Okio.source(file));
                        report = new JSONObject(bs.readUtf8());
                    } catch (Exception e) {
                        LogUtil.e(TAG, "read report fail: " + file + ", " + e);
                    } finally {
                        if (null != bs) {
                            try {
                                bs.close();
                            } catch (IOException ignored) {
                            }
                        }
                    }
                    readLeft--;
                    if (null != report) {
                        if (TextUtils.isEmpty(url)) {
                            url = report.optString("report_url");
                        }

                        jsa.put(report);
                        delFilesLinkedList.add(file);
                        batchCount++;
                    }
                    // Example: 23 valid files send batches of 10, 10 and 3. If every file fails to
                    // parse, batchCount stays 0 and nothing is sent.
                    if ((0 == readLeft && 0 < batchCount) || batchRead <= batchCount) { // immediately batch send or send residue
                        boolean sentOk = false;
                        // An IOException from the call is not caught inside this loop. It leaves
                        // through the outer catch and abandons the rest of this subfolder.
                        for (int tc = 3; !sentOk && 0 < tc; tc--) { // retry
                            sentOk = syncResend(url, jsa.toString());
                        }

                        // A failed batch keeps its files on disk, but it is still cleared below so
                        // the next files start a fresh array.
                        if (sentOk) {
                            for (File delFile : delFilesLinkedList) {
                                if (!delFile.delete()) {
                                    LogUtil.e(TAG, "del fail: " + delFile);
                                }
                            }
                        }

                        jsa = new JSONArray();
                        delFilesLinkedList.clear();
                        batchCount = 0;
                    }
                }
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Blocks on the shared client and returns true only for a 2xx response. An empty URL or empty
     * JSON returns false without sending a request.
     */
    private static boolean syncResend(String url, String json) throws IOException {
        LogUtil.i(TAG, "sync send report url - " + url);
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(json)) {
            LogUtil.e(TAG, "invalid url or json");
            return false;
        }

        Request request = newReportRequest(url, json);
        Call call = DownloadClient.getClient(null).newCall(request);

        Response response = call.execute();
        boolean sentOk = response.isSuccessful();
        response.close();

        if (sentOk) {
            LogUtil.i(TAG, "sync send report suc");
        } else {
            LogUtil.e(TAG, "sync send report fail, " + response);
        }

        return sentOk;
    }

    private static Request newReportRequest(String url, String json) {
        final RequestBody requestBody = newRequestBody(json);

        // The URL is attached as a String tag, so interceptors or listeners on the client can read
        // it from the call.
        Request request = new Request.Builder().url(url).addHeader("X-Content-Type", "application/list").post(requestBody).tag(String.class, url).build();
        return request;
    }

    private static RequestBody newRequestBody(final String jsonToSend) {
        // Streams the JSON string as UTF-8. contentLength is not overridden, so OkHttp treats the
        // length as unknown.
        return new RequestBody() {
            @Override
            public MediaType contentType() {
                return MediaType.parse("application/json");
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                sink.writeUtf8(jsonToSend);
            }
        };
    }
}
