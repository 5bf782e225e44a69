package com.dev.downloader.interceptor;

import com.dev.downloader.model.HttpDnsFailure;

import java.io.IOException;

import okhttp3.Connection;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Network interceptor of the backup clients, which connect to HTTP DNS addresses: an exchange
 * that breaks off on such an address is recorded ("backup#ip#host#message") for the job's report.
 */
public class ExtraHttpDnsInterceptor implements Interceptor {
    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        try {
            return chain.proceed(request);
        } catch (IOException e) {
            Connection connection = chain.connection();
            String ip = connection == null || connection.socket() == null || connection.socket().getInetAddress() == null
                    ? "null" : connection.socket().getInetAddress().getHostAddress();
            HttpDnsFailure.getInstance().append("backup#" + ip + "#" + request.url().host() + "#" + e.getMessage());
            throw e;
        }
    }
}
