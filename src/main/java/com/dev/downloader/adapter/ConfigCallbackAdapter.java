/*
 * Sends standalone JSON messages to a DownloadJobCallback without a group task: a failed "job"
 * record built from an ErrorState, or an "extend" record carrying a method id, client, temporary
 * directory paths and caller-supplied pairs. Both build the object with the same pairwise append,
 * log it and catch exceptions from the callback.
 */
package com.dev.downloader.adapter;

import com.dev.downloader.callback.DownloadJobCallback;
import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.constant.HttpCodeConst;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.model.GlobalOptions;
import com.dev.downloader.utils.LogUtil;

import org.json.JSONObject;

public class ConfigCallbackAdapter {

    /**
     * Does nothing when either the callback or the error is null. Size, count and failed are -1,
     * and finished is always false.
     */
    public static void callbackState(DownloadJobCallback cb, String downloadId, ErrorState error) {
        if (cb != null && error != null) {
            try {
                final JSONObject json = new JSONObject();
                append(json, "downloadid", downloadId
                        , "code", (int) error.code
                        , "httpcode", HttpCodeConst.Extras.None.code
                        , "size", -1L
                        , "count", -1
                        , "failed", -1
                        , "filesize", -1
                        , "filename", error.fn
                        , "filepath", error.fn
                        , "finished", false
                        , "type", "job"
                        , "error", error.desc
                );
                LogUtil.i("NonSucCallbackAdapter", "onFinish - " + json);
                cb.onFinish(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void extendCallback(DownloadJobCallback cb, String downloadId, String methodId, String client
            , Object... extend_args
    ) {
        if (cb != null) {
            try {
                final JSONObject json = new JSONObject();
                append(json, "methodId", methodId
                        , "client", client
                        , "downloadid", downloadId
                        , "code", 0
                        , "type", "extend"
                        , "error", ""
                );


                // Temporary directories are set up and reported only for clients that use them. A
                // missing directory is reported as an empty string, and tmp_dir_inner is added
                // only on this branch.
                if (GlobalOptions.useTmpDir(client)) {
                    DownFile.setupTmpDir(null);
                    json.putOpt("tmp_dir", null == DownFile.extTmpDir ? "" : DownFile.extTmpDir.getPath());
                    json.putOpt("tmp_dir_inner", null == DownFile.intTmpDir ? "" : DownFile.intTmpDir.getPath());
                } else {
                    json.putOpt("tmp_dir", "");
                }

                // Extra pairs are added last, so they can overwrite the keys set above.
                append(json, extend_args);

                LogUtil.i("extendCallback", "onFinish - " + json);
                cb.onFinish(json);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Odd trailing keys are ignored, and the first exception stops the loop with earlier pairs
     * kept.
     */
    private static void append(JSONObject json, Object... strings) {
        try {
            int len = strings.length;
            for (int i = 0; i < len - 1; i += 2) {
                json.put(String.valueOf(strings[i]), strings[i + 1]);
            }
        } catch (Exception e) {
        }
    }
}
