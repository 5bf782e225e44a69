/*
 * Shows one page in an activity of its own. onCreate parses the open request from the intent and
 * inflates the layout. It then builds the UniWebView with JavaScript and DOM storage on, puts it
 * at the bottom of the container and loads the URL. Back walks the page history before leaving,
 * and picker and camera results are passed on to the page. onDestroy releases the page before the
 * activity goes.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.netease.ntunisdk.modules.ngwebviewgeneral.R;
import com.netease.ntunisdk.modules.ngwebviewgeneral.WebviewParams;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget.UniWebView;

/**
 * The page as an activity of its own: the open request (extra EXTRA_PARAMS) gives the URL and
 * settings; the close button or back past the first page finishes it.
 */
public class NgWebviewActivity extends Activity {
    /** The game's open request, as JSON. */
    public static final String EXTRA_PARAMS = "WEBVIEW_PARAMS";

    protected UniWebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebviewParams params = WebviewParams.parse(getIntent().getStringExtra(EXTRA_PARAMS));
        // The layout is inflated with no parent and then set as the content. The cast needs the
        // layout's root to be a FrameLayout.
        FrameLayout root = (FrameLayout) getLayoutInflater().inflate(R.layout.ng_wv_main_act, null);
        setContentView(root);
        // Built after setContentView, because it adds a PDF viewer holder to root when the request
        // asks for one.
        webView = new UniWebView(this, root, params);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        ((ViewGroup) root.findViewById(R.id.webview_Container)).addView(webView, 0,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View close = root.findViewById(R.id.ngwebview_close);
        close.setVisibility(View.VISIBLE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        webView.loadUrl(params.getUrl());
    }

    @Override
    public void onBackPressed() {
        // Back returns to the previous page while there is one. Past the first page it falls to
        // the default, which finishes the activity.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (webView != null) {
            // Forwards the file-picker and camera results started from UniWebView, which answer
            // the page's waiting file input.
            webView.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onDestroy() {
        if (webView != null) {
            // Answers any waiting file input with nothing and drops the callback before destroy
            // frees the WebView. The field is then cleared so that later back or result calls skip
            // it.
            webView.onDestroy();
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
