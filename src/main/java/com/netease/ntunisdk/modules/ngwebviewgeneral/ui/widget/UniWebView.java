package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.R;
import com.netease.ntunisdk.modules.ngwebviewgeneral.WebviewParams;
import com.netease.ntunisdk.modules.ngwebviewgeneral.event.DrpfTraceEventManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.event.WVTraceEventManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.layeredconfig.WebViewLayeredConfigJsonManager;
import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;
import com.netease.ntunisdk.modules.ngwebviewgeneral.performance.PerformancePageLifecycleClient;
import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.floatview.NgWebviewProxy2;
import com.netease.ntunisdk.modules.ngwebviewgeneral.util.LauangeUtil;
import com.netease.ntunisdk.modules.ngwebviewgeneral.webkit.UniWebViewClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The page's WebView. A link to http(s) loads in the page; any other URL goes to the callback
 * instead: {"func":"GameMusic","params":<query>} when its host is GameMusic, else
 * {"func":"interceptUrl","params":<url>}. A file input opens the system's picker, or the camera
 * once the "permission" module grants it; the performance monitor hears the page events while
 * its config is on.
 */
public class UniWebView extends WebView {
    private static final String TAG = "UniSDK UniWebView";
    private static final int REQUEST_FILE_CHOOSER = 0x5701;
    private static final int REQUEST_CAPTURE = 0x5702;

    /** Called with a URL the page does not load itself, as JSON, and the page's JS method. */
    public interface UniWebViewCallback {
        void callback(String json, String jsMethod);
    }

    /** Whether the page waits for files from a file input. */
    public static boolean mPickImgByHtml = false;

    /** The PDF viewer's place (only with hasPdfView); hidden while the page shows. */
    public View mPdfViewRoot;

    private final Activity activity;
    private UniWebViewCallback callback;
    private ValueCallback<Uri[]> filePathCallback;
    private Uri captureUri;

    public UniWebView(Activity activity, FrameLayout root, WebviewParams params) {
        super(activity);
        this.activity = activity;
        UniWebViewClient client = new UniWebViewClient(this);
        if (WebViewLayeredConfigJsonManager.getInstance().getPerformanceMonitorConfig().isEnable()) {
            final WVTraceEventManager traces = new DrpfTraceEventManager();
            client.addContract(new UniWebViewClient.UniWebViewClientContract() {
                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    traces.resetUniPageTransId();
                    traces.setCurrentUrl(url);
                }
            });
            client.addContract(new PerformancePageLifecycleClient(traces));
        }
        setWebViewClient(client);
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                ProgressBar bar = NgWebviewProxy2.getInstance().getnativeProgressBar();
                if (bar != null) {
                    bar.setProgress(progress);
                }
            }

            @Override
            public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> cb, FileChooserParams fileParams) {
                return showFileChooser(cb, fileParams);
            }
        });
        if (params.isHasPdfView()) {
            mPdfViewRoot = new FrameLayout(activity);
            mPdfViewRoot.setVisibility(View.GONE);
            root.addView(mPdfViewRoot, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT));
        }
    }

    public void setUniWebViewCallback(UniWebViewCallback cb) {
        callback = cb;
    }

    /** Adds the game's id, versions and channel (those given) and any extra text to the user agent. */
    public void setUserAgent(String yyGameId, String appVersion, String version, String channelId, String extra) {
        StringBuilder ua = new StringBuilder(String.valueOf(getSettings().getUserAgentString()));
        String[][] parts = {{"yyGameID", yyGameId}, {"appVersion", appVersion}, {"version", version},
                {"channelID", channelId}};
        for (String[] part : parts) {
            if (!TextUtils.isEmpty(part[1])) {
                ua.append(' ').append(part[0]).append('/').append(part[1]);
            }
        }
        if (!TextUtils.isEmpty(extra)) {
            ua.append(' ').append(extra);
        }
        getSettings().setUserAgentString(ua.toString());
    }

    /** Calls the page's function func with the JS argument list args. */
    public void evaluateJavascript(String func, String args) {
        evaluateJavascript(func + "(" + args + ")", (ValueCallback<String>) null);
    }

    /** True when the URL is not for the page (it went to the callback). */
    public boolean handleUrl(String url) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            return false;
        }
        Uri uri = Uri.parse(url);
        boolean music = "GameMusic".equalsIgnoreCase(uri.getHost());
        JSONObject json = new JSONObject();
        try {
            json.put("func", music ? "GameMusic" : "interceptUrl");
            json.put("params", music ? uri.getQuery() : url);
        } catch (JSONException ignored) {
            // string values always go in
        }
        if (callback != null) {
            callback.callback(json.toString(), "");
        }
        return true;
    }

    /** The page has loaded (or failed to): the overlay's loading views go. */
    public void onPageLoaded() {
        NgWebviewProxy2 proxy = NgWebviewProxy2.getInstance();
        proxy.cancelRotateAnimation();
        if (proxy.getGifLoadingLayout() != null) {
            proxy.getGifLoadingLayout().setVisibility(View.GONE);
        }
        if (proxy.getnativeProgressBar() != null) {
            proxy.getnativeProgressBar().setVisibility(View.GONE);
        }
    }

    private boolean showFileChooser(ValueCallback<Uri[]> cb, WebChromeClient.FileChooserParams fileParams) {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(null);
        }
        filePathCallback = cb;
        mPickImgByHtml = true;
        if (fileParams.isCaptureEnabled()) {
            JSONObject request = new JSONObject();
            try {
                request.put("methodId", "requestPermission");
                request.put("permissionName", android.Manifest.permission.CAMERA);
                request.put("firstText", activity.getString(R.string.ng_wv_camera_permission_tip));
                request.put("positiveText", LauangeUtil.sure);
                request.put("negativeText", LauangeUtil.cancel);
                request.put("refuseTip", activity.getString(R.string.ng_wv_open_camera_fail_tip));
                request.put("showDialog", LauangeUtil.enablePermissionTip);
                request.put("extra", "capture");
            } catch (JSONException ignored) {
                // string values always go in
            }
            ModulesManager.getInst().extendFunc("ngWebViewGeneral", "permission", request.toString());
            return true;
        }
        try {
            activity.startActivityForResult(fileParams.createIntent(), REQUEST_FILE_CHOOSER);
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "no file picker: " + e);
            uploadResultMessage(null, false);
        }
        return true;
    }

    /** Takes a photo for the waiting file input (the camera permission is granted). */
    public void capture() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "ngwebview_" + System.currentTimeMillis() + ".jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        try {
            captureUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, captureUri), REQUEST_CAPTURE);
        } catch (Exception e) {
            NgWebviewLog.e(TAG, "no camera: " + e);
            uploadResultMessage(null, false);
        }
    }

    /** Hands the picked files to the waiting file input: none unless success. */
    public void uploadResultMessage(Uri[] uris, boolean success) {
        if (filePathCallback != null) {
            filePathCallback.onReceiveValue(success ? uris : null);
            filePathCallback = null;
        }
        mPickImgByHtml = false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean ok = resultCode == Activity.RESULT_OK;
        if (requestCode == REQUEST_FILE_CHOOSER) {
            uploadResultMessage(WebChromeClient.FileChooserParams.parseResult(resultCode, data), ok);
        } else if (requestCode == REQUEST_CAPTURE) {
            uploadResultMessage(captureUri == null ? null : new Uri[]{captureUri}, ok);
        }
    }

    /** Shows the page again (over the PDF viewer). */
    public void showWebview() {
        setVisibility(View.VISIBLE);
    }

    public void onStop() {
        onPause();
    }

    public void onDestroy() {
        uploadResultMessage(null, false);
        callback = null;
    }
}
