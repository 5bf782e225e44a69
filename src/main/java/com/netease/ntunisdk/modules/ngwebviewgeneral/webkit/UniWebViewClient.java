/*
 * Routes a WebView's client callbacks. URL loading is decided by UniWebView.handleUrl, and every
 * page, error, SSL and render-process event goes to each registered contract in the order the
 * contracts were added. UniWebView also hears through onPageLoaded when a load ends, whether the
 * page finished or the main frame failed. Contracts only observe: the SSL and render-process
 * outcomes still come from the base WebViewClient, after every contract has run.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.webkit;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget.UniWebView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The page's WebViewClient: its URL hooks go to the UniWebView, and every page event also to the
 * contracts added (the performance monitor), in the order added.
 */
public class UniWebViewClient extends WebViewClient {
    /** The page events a contract hears; each does nothing unless overridden. */
    public interface UniWebViewClientContract {
        default void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        default void onPageCommitVisible(WebView view, String url) {
        }

        default void onPageFinished(WebView view, String url) {
        }

        default void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        }

        default void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        }

        default void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        }

        default void onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        }

        default void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        }
    }

    /**
     * Receives URL decisions and end-of-load notices; it is set once, so one client serves one
     * UniWebView.
     */
    private final UniWebView uniWebView;
    /**
     * A copy-on-write list, so a contract added while an event is being dispatched does not
     * disturb that loop; it first hears the next event.
     */
    private final List<UniWebViewClientContract> contracts = new CopyOnWriteArrayList<>();

    public UniWebViewClient(UniWebView uniWebView) {
        this.uniWebView = uniWebView;
    }

    public void addContract(UniWebViewClientContract contract) {
        contracts.add(contract);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // True stops the WebView from loading the URL itself and false lets it load, so the
        // decision rests wholly with UniWebView.
        return uniWebView.handleUrl(request.getUrl().toString());
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        for (UniWebViewClientContract c : contracts) {
            c.onPageStarted(view, url, favicon);
        }
    }

    @Override
    public void onPageCommitVisible(WebView view, String url) {
        for (UniWebViewClientContract c : contracts) {
            c.onPageCommitVisible(view, url);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // UniWebView hears that the load ended before any contract does.
        uniWebView.onPageLoaded();
        for (UniWebViewClientContract c : contracts) {
            c.onPageFinished(view, url);
        }
    }

    /** Called by the system before API 23 only. */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // This older callback carries no frame information, so every error it reports ends the
        // load for UniWebView.
        uniWebView.onPageLoaded();
        for (UniWebViewClientContract c : contracts) {
            c.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        // Only a main-frame failure ends the page; a failed image or script still reaches the
        // contracts but leaves the load running.
        if (request.isForMainFrame()) {
            uniWebView.onPageLoaded();
        }
        for (UniWebViewClientContract c : contracts) {
            c.onReceivedError(view, request, error);
        }
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        for (UniWebViewClientContract c : contracts) {
            c.onReceivedSslError(view, handler, error);
        }
        // Runs after the contracts, which see the error while the handler is still unanswered; the
        // base WebViewClient then cancels the load.
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
        for (UniWebViewClientContract c : contracts) {
            c.onRenderProcessGone(view, detail);
        }
        // The base class's answer is returned, so no contract can report the crash as handled.
        return super.onRenderProcessGone(view, detail);
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // HTTP error responses reach only the contracts; UniWebView neither ends the load nor
        // hears of them.
        for (UniWebViewClientContract c : contracts) {
            c.onReceivedHttpError(view, request, errorResponse);
        }
    }
}
