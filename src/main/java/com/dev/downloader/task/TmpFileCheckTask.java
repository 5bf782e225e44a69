/*
 * Handles two temp-data requests for a download client. queryAsync estimates the stored bytes and
 * the progress for a config's files and answers through the callback on the caller's thread.
 * cleanAsync, on the common executor, deletes merge leftovers and ".orbit.tmp" files and then
 * reports that it has finished.
 */
package com.dev.downloader.task;

import com.dev.downloader.adapter.ConfigCallbackAdapter;
import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.exception.InvalidParamException;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.model.GlobalOptions;
import com.dev.downloader.thread.CommonThreads;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.Untitles;

import java.io.File;
import java.io.FileFilter;
import java.util.List;

import org.json.JSONObject;

public class TmpFileCheckTask {
    private static final String TAG = "TmpFileCheckTask";

    public static void queryAsync(JSONObject config, String downloadid, String client, DownloadJobCallback callback) {
        BaseModel base = BaseModel.newInstance(config);

        // These modes are rejected with an InvalidParams code before any counting.
        if (base.rammode || base.mergemode || base.mergefileblock) {
            ConfigCallbackAdapter.extendCallback(callback, downloadid, "downloadQueryTmp", client
                    , "code", (int) ErrorState.InvalidParams.code
                    , "error", "rammode/mergemode/mergefileblock unsupported in downloadQueryTmp");
            return;
        }

        List<DownFile> files = null;
        try {
            // A parameter error leaves files null, so the size, the byte count and the progress
            // all come out as 0.
            files = DownFile.newInstances(base, config);
        } catch (InvalidParamException e) {
            e.printStackTrace();
        }

        long totalSize = 0;
        long dlBytes = 0;
        if (null != files) {
            for (DownFile file : files) {
                final boolean isPatchFile = base.isrenew || file.isListType() || base.rammode;
                totalSize += file.size();

                // Finished non-patch files count in full. Every other file counts 95% of its temp
                // length, and the compound assignment truncates the sum to long; for example, a
                // 1001-byte temp file adds 950.
                if (!isPatchFile && file.dlFinished()) {
                    // 非增量补丁文件，且下载完成，全部计入
                    dlBytes += file.size();
                } else {
                    // 其他情况，计入tmp下载字节
                    dlBytes += file.tmpFileLength() * 0.95;
                }
            }
        }

        // Guards a zero total, where 0.0/0.0 would give NaN. Example: 950 of 2000 bytes gives a
        // ratio of 0.475 before Untitles.get4.
        double progress = 0 != totalSize ? Untitles.get4((double) dlBytes / totalSize) : 0;

        ConfigCallbackAdapter.extendCallback(callback, downloadid, "downloadQueryTmp", client
                , "total_size", totalSize, "bytes", dlBytes, "progress", progress);
    }

    /**
     * The callback fires after delTmp no matter what was deleted, including when the client has no
     * temp dir.
     */
    public static void cleanAsync(final String downloadid, final String client, final DownloadJobCallback callback) {
        CommonThreads.getInstance().getExecutor().submit(new Runnable() {
            @Override
            public void run() {
                delTmp(client);
                ConfigCallbackAdapter.extendCallback(callback, downloadid, "downloadCleanTmp", client);
            }
        });
    }

    private static void delTmp(String client) {
        if (!GlobalOptions.useTmpDir(client)) {
            LogUtil.e(TAG, "no tmp dir set for client:" + client);
            return;
        }

        final File[] tmpDirs = new File[]{DownFile.extTmpDir, DownFile.intTmpDir};
        for (File tmpDir : tmpDirs) {
            if (null == tmpDir || !tmpDir.exists()) {
                continue;
            }

            final File clientTmpDir = new File(tmpDir, client);
            if (!clientTmpDir.exists()) {
                continue;
            }

            // Deletes only the direct entries of OrbitMergedFiles. A non-empty nested directory
            // fails to delete and is logged. A missing folder makes listFiles return null, and
            // this step is skipped.
            final File mergeTmpDir = new File(clientTmpDir, "OrbitMergedFiles");
            final File[] mergeFiles = mergeTmpDir.listFiles();
            if (null != mergeFiles) {
                for (File mergeFile : mergeFiles) {
                    if (mergeFile.delete()) {
                        LogUtil.i(TAG, "del " + mergeFile);
                    } else {
                        LogUtil.e(TAG, "fail to del " + mergeFile);
                    }
                }
            }

            delDirPattern(clientTmpDir);
        }
    }

    /**
     * Walks dir and every subdirectory depth-first and deletes regular files whose names end in
     * ".orbit.tmp"; the directories themselves stay.
     */
    private static void delDirPattern(File dir) {

        // files del
        final File[] patternFiles = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isFile() && pathname.getName().endsWith(".orbit.tmp");
            }
        });

        if (null != patternFiles) {
            for (File file : patternFiles) {
                if (file.delete()) {
                    LogUtil.i(TAG, "del " + file);
                } else {
                    LogUtil.e(TAG, "fail to del " + file);
                }
            }
        }

        // sub dir recursive
        final File[] subDirs = dir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        });

        if (null != subDirs) {
            for (File subDir : subDirs) {
                delDirPattern(subDir);
            }
        }
    }
}
