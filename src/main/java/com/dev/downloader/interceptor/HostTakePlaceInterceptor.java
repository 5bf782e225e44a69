/*
 * Moves a download request to a mirror host, and port, taken from the config when the tagged
 * DownFile qualifies. It then hands the possibly rewritten request to the peer CDN plugin and
 * marks the task when the request that went out carries a PcdnTag. Requests without a DownFile tag
 * pass straight through, skipping both the rewrite and the plugin. RequestChain exists because an
 * OkHttp Chain's request() cannot be replaced: the plugin sees the rewritten request, while
 * proceed, the connection and the timeouts still go to the real chain.
 */
package com.dev.downloader.interceptor;

import android.text.TextUtils;

import com.dev.downloader.model.ConfigModel3;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.model.PcdnTag;
import com.dev.downloader.plugin.XyVodPlugin;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.DownloadTypeUtil;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Connection;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Sends a list or patch download to the mirror its file is on: the config's HostEntry item at the
 * file's mirror index replaces the url's host (a "host:port" item replaces the port too). The
 * request then passes the peer CDN plugin, which may route it through its proxy.
 */
public class HostTakePlaceInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        DownFile downFile = request.tag(DownFile.class);
        if (downFile == null) {
            return chain.proceed(request);
        }
        ConfigModel3 config = downFile.base.config;
        // A negative mirror index means no mirror is assigned, so the url is left as it is.
        if (config != null && downFile.getMirrorIndex() >= 0 && DownloadTypeUtil.shouldUseHostConfig(downFile)) {
            String node = config.pickHost(request.url().host(), downFile.getMirrorIndex());
            if (!TextUtils.isEmpty(node)) {
                HttpUrl.Builder url = request.url().newBuilder();
                int colon = node.lastIndexOf(':');
                // For "node1:8080" the colon is at 5 and "8080" is all digits, so the host becomes
                // "node1" and the port 8080. A colon at the start or end of the item, or a
                // non-digit suffix, falls to the else branch, and the whole item becomes the host.
                if (colon > 0 && colon < node.length() - 1 && TextUtils.isDigitsOnly(node.substring(colon + 1))) {
                    url.host(node.substring(0, colon)).port(Integer.parseInt(node.substring(colon + 1)));
                } else {
                    url.host(node);
                }
                request = request.newBuilder().url(url.build()).build();
            }
        }
        // The plugin gets the rewritten request through RequestChain, since the original
        // chain.request() would still return the old url.
        Response response = XyVodPlugin.getInstance().intercept(new RequestChain(chain, request), downFile);
        ItemTask item = request.tag(ItemTask.class);
        // The tag is read from response.request(), the request that actually produced the
        // response. The pcdnCase flag is only ever set here, never cleared.
        if (item != null && response.request().tag(PcdnTag.class) != null) {
            item.pcdnBit.pcdnCase = true;
        }
        return response;
    }

    /** The chain as it is, but with this interceptor's request. */
    private static final class RequestChain implements Chain {
        private final Chain chain;
        private final Request request;

        RequestChain(Chain chain, Request request) {
            this.chain = chain;
            this.request = request;
        }

        @Override
        public Request request() {
            return request;
        }

        @Override
        public Response proceed(Request request) throws IOException {
            // The stored request is ignored here: whatever request the caller passes is forwarded.
            return chain.proceed(request);
        }

        @Override
        public Connection connection() {
            return chain.connection();
        }

        @Override
        public Call call() {
            return chain.call();
        }

        @Override
        public int connectTimeoutMillis() {
            return chain.connectTimeoutMillis();
        }

        @Override
        public Chain withConnectTimeout(int timeout, TimeUnit unit) {
            // The with*Timeout methods return the underlying chain's copy rather than a
            // RequestChain, so request() on that copy gives the original, unrewritten request.
            return chain.withConnectTimeout(timeout, unit);
        }

        @Override
        public int readTimeoutMillis() {
            return chain.readTimeoutMillis();
        }

        @Override
        public Chain withReadTimeout(int timeout, TimeUnit unit) {
            return chain.withReadTimeout(timeout, unit);
        }

        @Override
        public int writeTimeoutMillis() {
            return chain.writeTimeoutMillis();
        }

        @Override
        public Chain withWriteTimeout(int timeout, TimeUnit unit) {
            return chain.withWriteTimeout(timeout, unit);
        }
    }
}
