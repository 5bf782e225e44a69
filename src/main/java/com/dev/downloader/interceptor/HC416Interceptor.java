package com.dev.downloader.interceptor;

import com.dev.downloader.model.DownFile;
import com.dev.downloader.utils.LogUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 416 (range not satisfiable) to a resumed request: with a complete tmp file it stands, and the
 * file is checked as it is; otherwise the tmp file is wrong, so it is deleted and the file asked
 * for whole.
 */
public class HC416Interceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        Response response = chain.proceed(request);
        DownFile downFile = request.tag(DownFile.class);
        if (416 == response.code() && downFile != null && request.header("Range") != null
                && !downFile.isFirstLastType()) {
            long tmp = downFile.tmpFileLength();
            if (!(tmp > 0 && tmp == downFile.size())) {
                LogUtil.w("HC416Interceptor", "416 with tmp " + tmp + " of " + downFile.size() + ", start again: " + downFile);
                response.close();
                downFile.tryDeleteTmp();
                return chain.proceed(request.newBuilder().removeHeader("Range").build());
            }
        }
        return response;
    }
}
