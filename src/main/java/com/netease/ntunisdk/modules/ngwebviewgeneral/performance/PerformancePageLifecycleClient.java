/*
 * Reports WebView page lifecycle events as trace events through the base class's createEvent and
 * report: page start, commit-visible, finish, main-frame load errors and SSL errors. onPageStarted
 * is the only place the URL whitelist is checked; it stores the result in
 * mIsCurrentPageWhitelisted. Every later callback reads that flag, so each of them depends on the
 * most recent onPageStarted, and the flag starts as true before any page has started. Each event
 * is then gated again by its own enable switch. That switch comes from the performance monitor
 * config, which is fetched fresh from WebViewLayeredConfigJsonManager on every callback.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.performance;

import android.graphics.Bitmap;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.netease.ntunisdk.modules.ngwebviewgeneral.event.WVTraceEvent;
import com.netease.ntunisdk.modules.ngwebviewgeneral.event.WVTraceEventManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig.WebViewLayeredConfigJsonManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig.model.PerformanceMonitorConfig;
import com.netease.ntunisdk.modules.ngwebviewgeneral.performance.base.AbstractPerformanceClient;
import com.netease.ntunisdk.modules.ngwebviewgeneral.performance.log.PerformanceLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.WebResourceUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.webkit.UniWebViewClient;

import java.security.cert.X509Certificate;

/**
 * 页面生命周期监控WebViewClient
 * 职责：页面开始/完成、错误、SSL错误
 */
public class PerformancePageLifecycleClient extends AbstractPerformanceClient implements
        UniWebViewClient.UniWebViewClientContract {
    private static final String TAG = "PerformancePageLifecycleClient";

    /**
     * Set in onPageStarted and read in onPageFinished for the debug load-time log. If no start has
     * happened yet, it is still 0, and the logged time equals the current epoch milliseconds.
     */
    private long pageStartTime;

    // 标记当前页面URL是否匹配白名单，未匹配则不上报监控数据
    private boolean mIsCurrentPageWhitelisted = true;

    /**
     * The trace manager is handed to the base class, and createEvent and report go through it.
     */
    public PerformancePageLifecycleClient(WVTraceEventManager traceEventManager) {
        super(traceEventManager);
    }

    /**
     * 页面开始加载回调
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The timestamp is taken before the whitelist check, so the load time is still logged for
        // pages that are not whitelisted.
        pageStartTime = System.currentTimeMillis();
        PerformanceMonitorConfig performanceMonitorConfig = WebViewLayeredConfigJsonManager.getInstance()
                .getPerformanceMonitorConfig();
        // The whitelist is checked once per page here, and the result is reused by every callback
        // below until the next page start.
        mIsCurrentPageWhitelisted = performanceMonitorConfig.isUrlMatchWhitelist(url);
        if (PerformanceLog.isDebug()) {
            PerformanceLog.d(TAG, "onPageStarted url=" + url + ", whitelisted=" + mIsCurrentPageWhitelisted);
        }

        // 未匹配白名单则不上报任何监控数据
        if (!mIsCurrentPageWhitelisted) {
            return;
        }

        // The per-event switch is checked only after the whitelist gate has passed.
        if (!performanceMonitorConfig.getWvPageStarted().isEnable()) {
            return;
        }

        // createEvent may return null; in that case nothing is reported and no error is raised.
        WVTraceEvent event = createEvent("wv_pageStarted");
        if (event != null) {
            report(event);
        }
    }

    /**
     * 页面可见回调 (API 23+)
     */
    @Override
    public void onPageCommitVisible(WebView view, String url) {
        PerformanceMonitorConfig performanceMonitorConfig = WebViewLayeredConfigJsonManager.getInstance()
                .getPerformanceMonitorConfig();
        // This does not re-check the URL; it relies on the flag from the last onPageStarted.
        if (!mIsCurrentPageWhitelisted) {
            return;
        }

        if (!performanceMonitorConfig.getWvPageCommitVisible().isEnable()) {
            return;
        }

        WVTraceEvent event = createEvent("wv_pageCommitVisible");
        if (event != null) {
            report(event);
        }
    }

    /**
     * 页面加载完成回调
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        // For example, a start at 1000 and a finish at 1350 logs 350 ms. This duration only
        // appears in the debug log and is not added to the event.
        long loadTime = System.currentTimeMillis() - pageStartTime;
        if (PerformanceLog.isDebug()) {
            PerformanceLog.d(TAG, "页面(" + url + ")加载耗时：" + loadTime + "ms");
        }

        PerformanceMonitorConfig performanceMonitorConfig = WebViewLayeredConfigJsonManager.getInstance()
                .getPerformanceMonitorConfig();
        // 未匹配白名单则不上报任何监控数据
        if (!mIsCurrentPageWhitelisted) {
            return;
        }

        if (!performanceMonitorConfig.getWvPageFinished().isEnable()) {
            return;
        }

        WVTraceEvent event = createEvent("wv_pageFinished");
        if (event != null) {
            report(event);
        }
    }

    /**
     * 接收到错误回调(API < 23)
     * <p>
     * 覆盖方法签名的主要原因：
     * 1.API 23+ 使用 onReceivedError(WebView, WebResourceRequest, WebResourceError)
     * 2.API < 23 使用 onReceivedError(WebView, int, String, String)
     * 3.由于不同API得到的错误对象并不兼容，所以针对不同API版本分别处理
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // Logging comes before the gates, so errors are logged in debug mode even for pages that
        // are not whitelisted.
        if (PerformanceLog.isDebug()) {
            PerformanceLog.e(TAG, "onReceivedError(API < 23) error code: " + errorCode + ", error description: " +
                    description);
        }

        PerformanceMonitorConfig performanceMonitorConfig = WebViewLayeredConfigJsonManager.getInstance()
                .getPerformanceMonitorConfig();
        // 未匹配白名单则不上报任何监控数据
        if (!mIsCurrentPageWhitelisted) {
            return;
        }

        if (!performanceMonitorConfig.getWvReceivedError().isEnable()) {
            return;
        }

        WVTraceEvent event = createEvent("wv_receivedError");
        if (event != null) {
            // WebResourceUtil maps the raw code to a type string, which is sent alongside the code
            // itself.
            String errorType = WebResourceUtil.getErrorType(errorCode).getValue();
            event.put("errorCode", errorCode)
                    .put("errorType", errorType)
                    .put("errorDesc", description)
                    .put("failUrl", failingUrl);
            report(event);
        }
    }

    /**
     * 接收到错误回调(API >= 23)
     * <p>
     * 覆盖方法签名的主要原因：
     * 1.API 23+ 使用 onReceivedError(WebView, WebResourceRequest, WebResourceError)
     * 2.API < 23 使用 onReceivedError(WebView, int, String, String)
     * 3.由于不同API得到的错误对象并不兼容，所以针对不同API版本分别处理
     */
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Below API 23 this returns at once and leaves error reporting to the legacy overload.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return;
        }
        // Requests without a URL are dropped, because failUrl is derived from that URL.
        if (request == null || request.getUrl() == null) {
            return;
        }
        if (PerformanceLog.isDebug()) {
            PerformanceLog.e(TAG, "onReceivedError(API >= 23) error code: "
                    + (error != null ? error.getErrorCode() : -1) + ", error " +
                    "description: " + (error != null ? error.getDescription() : null));
        }
        String failUrl = request.getUrl().toString();
        // A null error gives code -1 and an empty description, so the event can still be built.
        int errorCode = error != null ? error.getErrorCode() : -1;
        String errorDescription = error != null && error.getDescription() != null ?
                error.getDescription().toString() : "";

        PerformanceMonitorConfig performanceMonitorConfig = WebViewLayeredConfigJsonManager.getInstance()
                .getPerformanceMonitorConfig();
        // 未匹配白名单则不上报任何监控数据
        if (mIsCurrentPageWhitelisted) {
            // 只处理主框架请求的错误
            if (!request.isForMainFrame()) {
                return;
            }

            if (!performanceMonitorConfig.getWvReceivedError().isEnable()) {
                return;
            }

            WVTraceEvent event = createEvent("wv_receivedError");
            if (event != null) {
                // This uses the same payload keys as the legacy overload, so both paths produce
                // events with the same shape.
                String errorType = WebResourceUtil.getErrorType(errorCode).getValue();
                event.put("errorCode", errorCode)
                        .put("errorType", errorType)
                        .put("errorDesc", errorDescription)
                        .put("failUrl", failUrl);
                report(event);
            }
        }
    }

    /**
     * 接收到SSL错误回调
     */
    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // 获取SSL错误信息
        int errorCode = -1;
        // These defaults remain when error is null: code -1, an empty description and empty
        // certificate info.
        String errorDesc = "";
        String certInfo = "";

        if (error != null) {
            errorCode = error.getPrimaryError();

            // 将错误码转换为可读描述
            String errorDescription = "";
            // Known primary errors map to fixed descriptions; any other code falls to the default,
            // which embeds the number itself.
            switch (errorCode) {
                case SslError.SSL_NOTYETVALID:
                    errorDescription = "证书尚未生效";
                    break;
                case SslError.SSL_EXPIRED:
                    errorDescription = "证书过期";
                    break;
                case SslError.SSL_IDMISMATCH:
                    errorDescription = "主机名不匹配";
                    break;
                case SslError.SSL_UNTRUSTED:
                    errorDescription = "证书不受信任";
                    break;
                case SslError.SSL_INVALID:
                    errorDescription = "证书无效";
                    break;
                case SslError.SSL_DATE_INVALID:
                    errorDescription = "证书日期无效";
                    break;
                default:
                    errorDescription = "SSL错误: " + errorCode;
                    break;
            }
            errorDesc = errorDescription;

            // 获取证书信息
            if (error.getCertificate() != null) {
                // Any failure while reading the certificate leaves certInfo empty instead of
                // aborting the report.
                try {
                    SslCertificate certificate = error.getCertificate();
                    // 尝试获取证书的详细信息
                    X509Certificate x509Certificate = null;
                    // getX509Certificate exists only from API 29, so on older devices certInfo
                    // stays empty.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        x509Certificate = certificate.getX509Certificate();
                    }
                    // The serial number is rendered in base 16; for example, a serial of 255
                    // becomes "ff".
                    if (x509Certificate != null) {
                        // 获取证书的序列号
                        certInfo = x509Certificate.getSerialNumber().toString(16);
                    }
                } catch (Exception e) {
                    // 忽略异常，使用空字符串
                }
            }
        }

        PerformanceMonitorConfig performanceMonitorConfig = WebViewLayeredConfigJsonManager.getInstance()
                .getPerformanceMonitorConfig();
        // 未匹配白名单则不上报任何监控数据
        if (mIsCurrentPageWhitelisted) {
            // Unlike the load-error path, there is no main-frame check here; whitelisted pages
            // report every SSL error that passes the switch.
            if (!performanceMonitorConfig.getWvReceivedSslError().isEnable()) {
                return;
            }

            WVTraceEvent event = createEvent("wv_receivedSslError");
            if (event != null) {
                // requestUrl comes from the SslError, or is empty when error is null.
                event.put("errorCode", errorCode)
                        .put("errorDesc", errorDesc)
                        .put("requestUrl", error != null ? error.getUrl() : "")
                        .put("certInfo", certInfo);
                report(event);
            }
        }
    }

    /**
     * 渲染进程崩溃回调
     */
    @Override
    public void onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {

    }

    @Override
    public void onReceivedHttpError(
            WebView view,
            WebResourceRequest request,
            WebResourceResponse errorResponse
    ) {

    }
}
