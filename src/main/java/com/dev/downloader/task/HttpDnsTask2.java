/*
 * Resolves one domain through an HTTP DNS service and caches the answer. The constructor picks the
 * service URL, switching to an alternative host when the project's hostResolve map lists only that
 * one, and reduces a URL argument to its host. syncReqIfNecessary() returns at once if
 * HttpDnsModel2 already holds addresses; otherwise it sends a blocking GET, and onResponse()
 * stores the IPs in HttpDnsModel2 and DnsRecords. Any recorded error is reported to HttpDnsFailure
 * together with the serving IP and a shortened message.
 */
package com.dev.downloader.task;

import android.text.TextUtils;

import com.dev.downloader.DownloadClient;
import com.dev.downloader.constant.HttpCodeConst;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.ConfigModel3;
import com.dev.downloader.model.DnsRecords;
import com.dev.downloader.model.HttpDnsFailure;
import com.dev.downloader.model.HttpDnsModel2;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.RealConIpUtil;
import com.dev.downloader.utils.UniBaseUtil;
import com.dev.downloader.utils.Untitles;
import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 域名 httpDNS解析
 */
public class HttpDnsTask2 {
    private final String toGetDomain;
    private final BaseModel base;
    private String urlPrefix;
    private String exceptionMsg;
    private String httpDnsServIp;

    public HttpDnsTask2(BaseModel base, String toGetDomain) {
        this.base = base;
        this.urlPrefix = Untitles.getUrl(base, "https://httpdns.downloader.example/v2/");
        String _host = Untitles.simpleGetHostFromUrl(urlPrefix);
        ConfigModel3 configModel3 = ConfigModel3.getInstance(this.base.projectid);
        // The alternative URL is used only when the default host is missing from hostResolve and
        // the alternative host is present. Otherwise the default stays, for example when no config
        // is loaded.
        if (configModel3 != null && configModel3.hostResolve != null &&
                !configModel3.hostResolve.map.containsKey(_host)) {
            String alt = Untitles.getUrl(UniBaseUtil.isEB(), "https://httpdns.downloader.example/v2/");
            String altHost = Untitles.simpleGetHostFromUrl(alt);
            if (configModel3.hostResolve.map.containsKey(altHost)) {
                this.urlPrefix = alt;
            }
        }
        // Input starting with "http" that parses as a URL is reduced to its host; anything else is
        // used as the domain.
        HttpUrl parsedUrl = toGetDomain.startsWith("http") ? HttpUrl.parse(toGetDomain) : null;
        if (parsedUrl != null) {
            this.toGetDomain = parsedUrl.host();
        } else {
            this.toGetDomain = toGetDomain;
        }
    }

    public boolean syncReqIfNecessary() {
        final Queue<InetAddress> addressQueue = HttpDnsModel2.get(toGetDomain);
        boolean success;
        // A non-empty cached address queue counts as success without any network call.
        if (addressQueue != null && !addressQueue.isEmpty()) {
            success = true;
        } else {
            try {
                long reqStart = System.currentTimeMillis();
                Call call = DownloadClient.getClient(base).newCall(request());
                Response response = call.execute();
                try {
                    onResponse(call, response, reqStart);
                } finally {
                    response.close();
                }
                // success only means that a response arrived. A non-2xx status or an invalid body
                // still returns true but leaves exceptionMsg set, and the failure is reported
                // below.
                success = true;
            } catch (IOException io) {
                LogUtil.w("syncReqIfNecessary", "" + io);
                success = false;
                exceptionMsg = io.getMessage();
            }
        }
        // The failure record has the form "serviceHost#serverIp#domain#message". The server IP is
        // written as "null" when it is unknown, for example when the connection failed before any
        // response.
        if (!TextUtils.isEmpty(exceptionMsg)) {
            HttpDnsFailure.getInstance().append(Untitles.simpleGetHostFromUrl(urlPrefix) + "#" +
                    (TextUtils.isEmpty(httpDnsServIp) ? "null" : httpDnsServIp) + "#" + toGetDomain + "#" +
                    getFilteredExceptionMsg());
        }
        return success;
    }

    private Request request() {
        String getUrl = urlPrefix + "?domain=" + toGetDomain;
        Request request = (new Request.Builder())
                .url(getUrl)
                .get()
                .addHeader("AUTH-TOKEN", "YOUR_AUTH_TOKEN")
                .addHeader("AUTH-PROJECT", "YOUR_AUTH_PROJECT")
                .addHeader("X-NTES-PROJECT", base.projectid)
                .addHeader("X-NTES-SDK", "orbit")
                .build();
        LogUtil.i("HttpDnsTask2", "" + request.headers());
        return request;
    }

    private void onResponse(Call call, Response response, long reqStart) throws IOException {
        // The IP actually connected to is captured before parsing, so it is available for a
        // failure record.
        httpDnsServIp = (RealConIpUtil.get(call));
        if (response.isSuccessful()) {
            String content = response.body().string();
            LogUtil.i("HttpDnsTask2", "" + content);
            try {
                JSONObject obj = new JSONObject(content);
                String domain = obj.optString("domain");
                JSONArray addrs = obj.optJSONArray("addrs");
                // Addresses are accepted only if the answer names the same domain that was asked
                // for and lists at least one entry.
                if (addrs != null && addrs.length() > 0 && TextUtils.equals(domain, toGetDomain)) {
                    String[] ips;
                    ips = new String[addrs.length()];
                    for (int i = 0; i != addrs.length(); i++) {
                        // The entries are copied in order as strings.
                        ips[i] = addrs.optString(i);
                    }
                    HttpDnsModel2.update(toGetDomain, ips);
                    // The time from just before the request until now is recorded as the cost of
                    // the lookup.
                    DnsRecords.appendHttpDns(toGetDomain, ips, System.currentTimeMillis() - reqStart);
                } else {
                    this.exceptionMsg = "httpcode=" + (int) HttpCodeConst.Extras.BadContent.code + ", result invalid: " + content;
                }
                response.body().close();
            } catch (Exception e) {
                e.printStackTrace();
                this.exceptionMsg = "httpcode=" + (int) HttpCodeConst.Extras.BadContent.code + ", " + e.getMessage();
            }
        } else {
            this.exceptionMsg = "http code " + response.code();
        }
    }

    private String getFilteredExceptionMsg() {
        String exceptMsg;
        if (TextUtils.isEmpty(exceptionMsg)) {
            exceptMsg = "null";
        } else if (exceptionMsg.startsWith("SSL handshake aborted")) {
            // Native pointers such as "ssl=0xabc123: " are removed, so identical handshake
            // failures produce identical text.
            exceptMsg = exceptionMsg.replaceAll("ssl=0x[0-9a-fA-F]+: ", "");
        } else if (exceptionMsg.startsWith("failed to connect to") && exceptionMsg.contains
                ("from")) {
            // The text from "from" onward, which names the local end of the connection, is cut
            // off. For example, "failed to connect to h (port 443) from /local" becomes "failed to
            // connect to h (port 443) ".
            exceptMsg = exceptionMsg.substring(0, exceptionMsg.indexOf("from"));
        } else {
            exceptMsg = exceptionMsg;
        }
        return exceptMsg;
    }
}
