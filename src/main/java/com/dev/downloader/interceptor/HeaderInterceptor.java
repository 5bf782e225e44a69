package com.dev.downloader.interceptor;

import android.text.TextUtils;

import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.constant.Version;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.DownloadTypeUtil;
import com.dev.downloader.utils.Untitles;

import java.io.IOException;
import java.util.Iterator;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Headers of a download request: the library's User-Agent, the job's "http_header" values, its
 * Accept-Encoding ("identity", "compress" or "deflate" are sent as given; otherwise OkHttp asks for
 * gzip and unpacks it), and the Range: a merged request's ranges, a file's first/last range, or
 * the rest of a file after the bytes already in its tmp file.
 */
public class HeaderInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Request.Builder builder = request.newBuilder().header("User-Agent", Version.UA);
        DownFile downFile = request.tag(DownFile.class);
        if (downFile != null) {
            BaseModel base = downFile.base;
            if (base.headers != null) {
                for (Iterator<String> it = base.headers.keys(); it.hasNext(); ) {
                    String key = it.next();
                    String value = base.headers.optString(key);
                    if (!TextUtils.isEmpty(key) && Untitles.checkHeaderValue(value)) {
                        builder.header(key, value);
                    }
                }
            }
            if (base.acceptIdentity() || TextUtils.equals("compress", base.acceptEncodingType)
                    || TextUtils.equals("deflate", base.acceptEncodingType)) {
                builder.header("Accept-Encoding", base.acceptEncodingType);
            }
            ItemTask item = request.tag(ItemTask.class);
            if (item != null && "GET".equals(request.method())) {
                String range = range(item, downFile);
                if (range != null) {
                    builder.header("Range", "bytes=" + range);
                    item.range = "[" + range + "]";
                }
            }
        }
        return chain.proceed(builder.build());
    }

    private static String range(ItemTask item, DownFile downFile) {
        if (MultiRangeState.Parent == item.multiRangeState && !TextUtils.isEmpty(item.multiRange)) {
            return item.multiRange;
        }
        long done = DownloadTypeUtil.shouldContinueFromBreakPoint(downFile) ? downFile.tmpFileLength() : 0L;
        if (downFile.isFirstLastType()) {
            return (Math.max(0L, downFile.first) + done) + "-" + (downFile.last - 1);
        }
        if (done > 0) {
            return done + "-";
        }
        return null;
    }
}
