/*
 * Appends a job's URL verification query to each request tagged with a DownFile, then passes the
 * request down the chain; requests without that tag go through unchanged.
 */
package com.dev.downloader.interceptor;

import android.text.TextUtils;

import com.dev.downloader.model.DownFile;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * URL authentication of a job ("urlverify"): its query string (such as "auth_key=...") is added
 * to every download url.
 */
public class TokenAuthInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        DownFile downFile = request.tag(DownFile.class);
        if (downFile != null && !TextUtils.isEmpty(downFile.base.urlVerify)) {
            String token = downFile.base.urlVerify;
            // Leading "?" and "&" are stripped so joining cannot give "a=1&?k=v"; a value made
            // only of these signs ends up empty and leaves the url as it is.
            while (token.startsWith("?") || token.startsWith("&")) {
                token = token.substring(1);
            }
            if (!token.isEmpty()) {
                HttpUrl url = request.url();
                String query = url.encodedQuery();
                // It is set as an encoded query so the token goes out as given; e.g. query "a=1"
                // and token "k=v" give "a=1&k=v", and no query gives "k=v".
                url = url.newBuilder().encodedQuery(TextUtils.isEmpty(query) ? token : query + "&" + token).build();
                request = request.newBuilder().url(url).build();
            }
        }
        return chain.proceed(request);
    }
}
