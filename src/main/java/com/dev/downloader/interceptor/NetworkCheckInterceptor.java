package com.dev.downloader.interceptor;

import com.dev.downloader.exception.JvmNotEnoughException;
import com.dev.downloader.exception.NoNetworkException;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.utils.ConnectivityUtil;
import com.dev.downloader.utils.JvmRetryUtil;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A download request goes out only with a network (Wi-Fi for a wifionly job) and, in ram mode,
 * with enough Java heap.
 */
public class NetworkCheckInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        DownFile downFile = request.tag(DownFile.class);
        if (downFile != null) {
            BaseModel base = downFile.base;
            // no host in these messages: ItemTask reads a message naming 127.0.0.1 (the peer-CDN
            // proxy) as a lost link, which would replace the network or heap wait these errors lead to
            if (!ConnectivityUtil.isNetworkAvailable(base)) {
                throw new NoNetworkException("no network");
            }
            if (base.wifionly && !ConnectivityUtil.isWifiAvailable(base)) {
                throw new NoNetworkException("no wifi for a wifionly job");
            }
            if (base.rammode && JvmRetryUtil.getInstance().notEnoughRam()) {
                throw new JvmNotEnoughException("java heap low");
            }
        }
        return chain.proceed(request);
    }
}
