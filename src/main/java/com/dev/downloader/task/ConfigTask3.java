/*
 * Fetches the project's remote config into a ConfigModel3 with a blocking OkHttp GET. A Base64
 * copy kept in SpUtil serves both as a conditional-request cache and as a fallback. start() loads
 * the cache, validates it by MD5 and sends the stored ETag as If-None-Match. onResponse() copies
 * in a fresh body or, for a 304, the cached body, and on failure hands over to failFallback(),
 * which uses the cached text if present and otherwise the built-in default from ConfigConst. Every
 * path reapplies oversea to the model at the end.
 */
package com.dev.downloader.task;

import android.text.TextUtils;
import android.util.Base64;

import com.dev.downloader.DownloadClient;
import com.dev.downloader.constant.ConfigConst;
import com.dev.downloader.constant.HttpCodeConst;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.ConfigModel3;
import com.dev.downloader.utils.HashUtil;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.SpUtil;
import com.dev.downloader.utils.Untitles;
import okhttp3.Call;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

import org.json.JSONObject;

public class ConfigTask3 {

    private static final String TAG = ConfigTask3.class.getSimpleName();
    private final ConfigModel3 config;
    private final String projectid;
    private final String configurl;
    private final String url;
    private final short oversea;

    public ConfigTask3(ConfigModel3 configModel, BaseModel base) {
        this(configModel, base.projectid, base.oversea,base.configurl, base.env);
    }

    public ConfigTask3(ConfigModel3 configModel, String projectid, short oversea,String configurl,String env) {
        this.config = configModel;
        this.projectid = projectid;
        this.oversea = oversea;
        // oversea is written into the shared model here and again after each copy, so the
        // constructor's value is the one that remains.
        this.config.oversea = oversea;
        this.configurl=configurl;
        url = getUrl(env);
    }

    private String getUrl(String env) {
        String url = configurl;
        // Without an explicit configurl, the default template is filled with the project id,
        // giving "<projectid>.cfg" under the host that Untitles chooses for oversea.
        if (TextUtils.isEmpty(configurl)){
            url = String.format(Untitles.getUrl(oversea, "https://config.update.downloader.example/orbitv3/android/%s.cfg"), projectid);
        }
        // A non-empty env inserts a label into the host, so "update.<suffix>" becomes
        // "update.<env>.<suffix>". A URL without that host is left unchanged.
        if (!TextUtils.isEmpty(env)) {
            String hostNameSuffix = Untitles.getDlDomain(oversea);
            String oldHost = "update." + hostNameSuffix;
            String newHost = "update." + env + "." + hostNameSuffix;
            url = url.replace(oldHost, newHost);
        }
        return url;
    }

    public void start() {
        LogUtil.i(TAG, "download config File");
        String eTag = null;
        String eTagBase64 = null;
        // The cached body, its MD5 and the ETag are stored under three keys: "<projectid>_config",
        // "<projectid>_config_md5" and "<md5>_etag".
        String contentB64 = SpUtil.getString(projectid + "_config", null);
        String fromCache = null;
        String fromCacheMd5 = null;
        if (!TextUtils.isEmpty(contentB64)) {
            fromCache = new String(Base64.decode(contentB64, Base64.NO_WRAP));
            String localContentMd5 = HashUtil.calculateMd5(fromCache);
            fromCacheMd5 = SpUtil.getString(projectid + "_config_md5", null);
            // The ETag is reused only when the cached text still hashes to the stored MD5. A 304
            // is therefore requested only for content that matches what was saved.
            if (TextUtils.equals(localContentMd5, fromCacheMd5)) {
                eTagBase64 = SpUtil.getString(fromCacheMd5 + "_etag", null);
                try {
                    if (!TextUtils.isEmpty(eTagBase64)) {
                        eTag = new String(Base64.decode(eTagBase64, Base64.NO_WRAP));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    LogUtil.e(TAG, "" + e);
                }
            }
        }
        // An ETag that fails header validation is dropped, because OkHttp's addHeader throws on
        // characters not allowed in a header value.
        if (eTag != null && !Untitles.checkHeaderValue(eTag)) {
            LogUtil.e(TAG, "invalid etag: " + eTag + ", reset it now.");
            eTag = null;
        }
        Request.Builder builder = new Request.Builder().url(url).get().tag(ConfigTask3.class, ConfigTask3.this);
        if (eTag != null) {
            builder.addHeader("If-None-Match", eTag);
        }
        Request request = builder.build();
        // The request runs synchronously on the calling thread. Only an IOException from the
        // network is caught, and it leads to the cache or default fallback.
        Call call = DownloadClient.getClient(null).newCall(request);
        try {
            Response response = call.execute();
            LogUtil.i(TAG, "onResponse: " + response);
            onResponse(response, fromCache, fromCacheMd5, eTagBase64);
            response.close();
        } catch (IOException ioe) {
            LogUtil.e(TAG, "" + ioe);
            failFallback(ioe.getMessage(),fromCache);
        }
    }


    private void failFallback(String errorMsg, String fromCache) {
        try {
            if (!TextUtils.isEmpty(fromCache)) {
                LogUtil.w(TAG, "Local Config File. Error: " + errorMsg + ", Info: " + fromCache);
                // useDefault tells callers whether the built-in config is in use; cached content
                // counts as non-default.
                config.useDefault = false;
                config.copy(new JSONObject(fromCache));
            } else {
                String defaultConfig = ConfigConst.getConfig(projectid, oversea);
                LogUtil.w(TAG, "Default Config File. " + errorMsg + ", Info: " + defaultConfig);
                config.useDefault = true;
                config.copy(new JSONObject(defaultConfig));
            }
            // As in the success and 304 paths, append() follows the copy. If parsing throws, only
            // the stack trace is printed.
            config.append();
            config.oversea = oversea;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onResponse(Response response, String responseFromCache, String fromCacheMd5,
                           String fromCacheETag) throws IOException {
        LogUtil.i(TAG, "config fetch req headers:" + response.request().headers());
        LogUtil.i(TAG, "config fetch resp headers:" + response.headers());
        boolean success = true;
        String errorMsg = null;
        if (response.isSuccessful()) {
            try {
                String content = response.body().string();
                String eTag = response.header("etag");
                // A missing ETag is stored as an empty string, which start() later treats as
                // having no ETag.
                String eTagB64 = eTag == null ?"" : Base64.encodeToString(eTag.getBytes(), Base64.NO_WRAP);
                JSONObject obj = new JSONObject(content);
                LogUtil.i(TAG, "Remote Config File. Info: " + obj);
                config.copy(obj);
                // The MD5 of the raw body text is saved next to it, and start() recomputes it on
                // the decoded cache to detect a mismatch.
                config.md5 = HashUtil.calculateMd5(content);
                config.etagB64 = eTagB64;
                config.append();
                SpUtil.append(projectid + "_config", Base64.encodeToString(content.getBytes(), Base64
                                .NO_WRAP),
                        projectid + "_config_md5", config.md5,
                        config.md5 + "_etag", eTagB64);
                response.body().close();
                config.useDefault = false;
            } catch (Exception e) {
                // A 2xx response with an unparsable body falls back in the same way as a network
                // error, and the error message carries the BadContent code.
                success = false;
                errorMsg = "httpcode=" + (int) HttpCodeConst.Extras.BadContent.code + ", parse remote config content " +
                        "exception"; // 返回成功，但解析异常
                LogUtil.w(TAG, errorMsg + " : " + e);
            }
        } else if (304 == response.code()) {
            try {
                JSONObject obj = new JSONObject(responseFromCache);
                config.copy(obj);
                config.md5 = fromCacheMd5;
                config.etagB64 = fromCacheETag;
                config.append();
                config.useDefault = false;
            } catch (Exception e) {
                success = false;
                errorMsg = "Parse cached config content exception"; // 本地解析异常
                LogUtil.w(TAG, errorMsg + " : " + e);
            }
        } else {
            // Any other status, for example 404 or 500, also falls back.
            success = false;
            errorMsg = "Request remote config error: " + response.code() + "/" + response.message();
        }
        if (!success) {
            failFallback(errorMsg,responseFromCache);
        } else {
            // competeHostEntry runs only when a remote or cached config was applied successfully,
            // not after a fallback.
            config.competeHostEntry();
        }
        config.oversea = oversea;
    }

}
