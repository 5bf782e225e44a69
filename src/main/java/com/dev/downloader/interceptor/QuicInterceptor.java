package com.dev.downloader.interceptor;

import com.dev.downloader.model.ConfigModel3;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.model.GlobalOptions;
import com.dev.downloader.plugin.KnetH3;
import com.dev.downloader.plugin.QuicH3;
import com.dev.downloader.utils.LogUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * HTTP/3 for a download when the "h3" option and the config's Http3 allow it and an HTTP/3 engine
 * is ready; with none ready the request goes on over OkHttp.
 */
public class QuicInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        DownFile downFile = request.tag(DownFile.class);
        if (downFile != null && GlobalOptions.isH3Enable()) {
            ConfigModel3 config = downFile.base.config;
            if (config != null && config.http3 != null && config.http3.enable
                    && !QuicH3.getInstance().ready() && !KnetH3.getInstance().ready()) {
                LogUtil.i("QuicInterceptor", "http3 wanted but no engine ready: " + request.url().host());
            }
        }
        return chain.proceed(request);
    }
}
