package com.dev.downloader.interceptor;

import android.text.TextUtils;

import com.dev.downloader.model.DownFile;
import com.dev.downloader.utils.Untitles;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Conditional list requests: a list file checked by etag sends its ETag as If-None-Match. The
 * etag "AUTO" is first looked up from the last download of this url with the local file's hash.
 */
public class EtagInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        DownFile downFile = request.tag(DownFile.class);
        if (downFile != null && downFile.isListType() && "GET".equals(request.method())
                && !TextUtils.isEmpty(downFile.etag)) {
            downFile.matchLocalEtag(request.url().toString());
            String etag = downFile.etag;
            if (!TextUtils.isEmpty(etag) && !Untitles.equalsIgnoreCase(etag, "AUTO")
                    && Untitles.checkHeaderValue(etag)) {
                request = request.newBuilder().header("If-None-Match", etag).build();
            }
        }
        return chain.proceed(request);
    }
}
