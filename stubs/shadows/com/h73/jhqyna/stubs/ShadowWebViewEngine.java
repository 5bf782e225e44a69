/*
 * Each load is posted to the main looper, so the client callbacks fire only when that looper runs.
 * The fetched HTML is scanned for inline scripts, which run one after another in a fresh Rhino
 * global built by newPage. That global lasts until the next load or destroy.
 */
package com.h73.jhqyna.stubs;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.NativeJSON;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the WebView's browser engine (Chromium), which Robolectric lacks. A page is fetched
 * from the URL given (a file, honouring setAllowFileAccess, or an HTTP server), on the main looper
 * like a real load; its inline scripts run in Rhino with window, location (setting href or assign
 * navigates through the WebViewClient's shouldOverrideUrlLoading), console.log and the objects of
 * addJavascriptInterface (their @JavascriptInterface methods). evaluateJavascript and javascript:
 * URLs run in the page. The client hears onPageStarted, onReceivedError, onPageCommitVisible and
 * onPageFinished, the chrome client onProgressChanged(100). There is no DOM and no drawing.
 */
@Implements(WebView.class)
public class ShadowWebViewEngine extends ShadowWebView {
    /**
     * Scripts with a src attribute are skipped, where Chromium would fetch and run them; a script
     * tag inside an HTML comment or a string still matches.
     */
    private static final Pattern SCRIPT = Pattern.compile(
            "<script(?![^>]*\\bsrc\\s*=)[^>]*>(.*?)</script>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final String PRELUDE = "var location = {assign: function(u) { __navigate(String(u)); },"
            + " reload: function() { __navigate(__pageUrl()); }};"
            + "Object.defineProperty(location, 'href', {get: function() { return __pageUrl(); },"
            + " set: function(u) { __navigate(String(u)); }});"
            + "var console = {log: function() { __log(Array.prototype.join.call(arguments, ' ')); }};";

    @RealObject
    private WebView realView;
    private final Map<String, Object> bridges = new LinkedHashMap<>();
    private final Handler main = new Handler(Looper.getMainLooper());
    private ScriptableObject page;
    private String pageUrl;
    private boolean destroyed;

    @Implementation
    @Override
    protected void addJavascriptInterface(Object object, String name) {
        super.addJavascriptInterface(object, name);
        bridges.put(name, object);
    }

    @Implementation
    @Override
    protected void removeJavascriptInterface(String name) {
        super.removeJavascriptInterface(name);
        bridges.remove(name);
    }

    @Implementation
    @Override
    protected void loadUrl(final String url) {
        if (url.startsWith("javascript:")) {
            main.post(() -> run(url.substring("javascript:".length())));
            return;
        }
        super.loadUrl(url);
        main.post(() -> open(url, null));
    }

    @Implementation
    @Override
    protected void loadDataWithBaseURL(String baseUrl, final String data, String mimeType, String encoding, String historyUrl) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
        final String url = baseUrl == null ? "about:blank" : baseUrl;
        main.post(() -> open(url, data == null ? "" : data));
    }

    @Implementation
    @Override
    protected void evaluateJavascript(final String script, final ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        main.post(() -> {
            String result = run(script);
            if (callback != null) {
                callback.onReceiveValue(result);
            }
        });
    }

    @Implementation
    @Override
    protected void destroy() {
        super.destroy();
        destroyed = true;
        page = null;
    }

    private void open(String url, String html) {
        if (destroyed) {
            return;
        }
        WebViewClient client = getWebViewClient();
        pageUrl = url;
        page = null;
        if (client != null) {
            client.onPageStarted(realView, url, null);
        }
        try {
            if (html == null) {
                html = fetch(url);
            }
        } catch (IOException e) {
            if (client != null) {
                client.onReceivedError(realView, request(url), error(e));
                client.onPageFinished(realView, url);
            }
            return;
        }
        page = newPage();
        Matcher m = SCRIPT.matcher(html);
        while (m.find() && !destroyed) {
            run(m.group(1));
        }
        if (destroyed) {
            return;
        }
        WebChromeClient chrome = getWebChromeClient();
        if (chrome != null) {
            chrome.onProgressChanged(realView, 100);
        }
        if (client != null) {
            client.onPageCommitVisible(realView, url);
            client.onPageFinished(realView, url);
        }
    }

    private String fetch(String url) throws IOException {
        if (url.startsWith("file:")) {
            if (!realView.getSettings().getAllowFileAccess()) {
                throw new IOException("net::ERR_ACCESS_DENIED (file access is off)");
            }
            return new String(Files.readAllBytes(Paths.get(URI.create(url))), StandardCharsets.UTF_8);
        }
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(5000);
        conn.setRequestProperty("User-Agent", realView.getSettings().getUserAgentString());
        try {
            // An HTTP status of 400 or more fails the load through onReceivedError with
            // ERROR_UNKNOWN, whereas Android's WebView reports it to onReceivedHttpError and still
            // shows the returned page.
            if (conn.getResponseCode() >= 400) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                in.transferTo(out);
                return out.toString(StandardCharsets.UTF_8);
            }
        } finally {
            conn.disconnect();
        }
    }

    private ScriptableObject newPage() {
        Context cx = enter();
        try {
            ScriptableObject global = cx.initStandardObjects();
            global.put("window", global, global);
            global.put("__navigate", global, function(args -> {
                final String target = String.valueOf(args[0]);
                main.post(() -> navigate(target));
                return Undefined.instance;
            }));
            global.put("__pageUrl", global, function(args -> pageUrl));
            global.put("__log", global, function(args -> {
                Log.i("WebViewConsole", String.valueOf(args[0]));
                return Undefined.instance;
            }));
            for (Map.Entry<String, Object> bridge : bridges.entrySet()) {
                global.put(bridge.getKey(), global, new Bridge(bridge.getValue()));
            }
            cx.evaluateString(global, PRELUDE, "prelude", 1, null);
            return global;
        } finally {
            Context.exit();
        }
    }

    private void navigate(String url) {
        if (destroyed) {
            return;
        }
        WebViewClient client = getWebViewClient();
        if (client != null && client.shouldOverrideUrlLoading(realView, request(url))) {
            return;
        }
        realView.loadUrl(url);
    }

    /** Runs script in the page; its value as JSON ("null" without a page or on an error). */
    private String run(String script) {
        if (page == null || destroyed) {
            return "null";
        }
        Context cx = enter();
        try {
            Object value = cx.evaluateString(page, script, pageUrl, 1, null);
            if (value == null || value instanceof Undefined) {
                return "null";
            }
            Object json = NativeJSON.stringify(cx, page, value, null, null);
            return json instanceof String ? (String) json : "null";
        } catch (RuntimeException e) {
            System.err.println("[webview] script error in " + pageUrl + ": " + e.getMessage());
            return "null";
        } finally {
            Context.exit();
        }
    }

    private static Context enter() {
        Context cx = Context.enter();
        cx.setOptimizationLevel(-1);
        cx.setLanguageVersion(Context.VERSION_ES6);
        return cx;
    }

    private interface Body {
        Object call(Object[] args);
    }

    private static BaseFunction function(final Body body) {
        return new BaseFunction() {
            @Override
            public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                return body.call(args.length == 0 ? new Object[]{Undefined.instance} : args);
            }
        };
    }

    /** A Java object as the page sees it: only its @JavascriptInterface methods. */
    private static final class Bridge extends ScriptableObject {
        private final Object target;

        Bridge(Object target) {
            this.target = target;
        }

        @Override
        public String getClassName() {
            return "JavaBridge";
        }

        @Override
        public boolean has(String name, Scriptable start) {
            return method(name, -1) != null;
        }

        @Override
        public Object get(final String name, Scriptable start) {
            if (method(name, -1) == null) {
                return NOT_FOUND;
            }
            return new BaseFunction() {
                @Override
                public Object call(Context cx, Scriptable scope, Scriptable thisObj, Object[] args) {
                    // Bridge methods run on the main looper thread, inside the calling script,
                    // while Android's WebView calls them on a background thread of its own; the
                    // first public @JavascriptInterface method with the right name and argument
                    // count is chosen.
                    Method m = method(name, args.length);
                    if (m == null) {
                        throw Context.reportRuntimeError("no method " + name + " with " + args.length + " arguments");
                    }
                    Object[] values = new Object[args.length];
                    Class<?>[] types = m.getParameterTypes();
                    for (int i = 0; i < args.length; i++) {
                        values[i] = convert(args[i], types[i]);
                    }
                    try {
                        return Context.javaToJS(m.invoke(target, values), scope);
                    } catch (ReflectiveOperationException e) {
                        Throwable cause = e.getCause() == null ? e : e.getCause();
                        throw Context.reportRuntimeError("Java exception was raised during method invocation: " + cause);
                    }
                }
            };
        }

        private Method method(String name, int arity) {
            for (Method m : target.getClass().getMethods()) {
                if (m.getName().equals(name) && m.isAnnotationPresent(JavascriptInterface.class)
                        && (arity < 0 || m.getParameterCount() == arity)) {
                    return m;
                }
            }
            return null;
        }

        private static Object convert(Object arg, Class<?> type) {
            if (type == String.class) {
                return arg == null ? null : Context.toString(arg);
            }
            if (type == int.class) {
                return (int) Context.toNumber(arg);
            }
            if (type == long.class) {
                return (long) Context.toNumber(arg);
            }
            if (type == double.class) {
                return Context.toNumber(arg);
            }
            if (type == boolean.class) {
                return Context.toBoolean(arg);
            }
            return Context.jsToJava(arg, type);
        }
    }

    private static WebResourceRequest request(final String url) {
        return new WebResourceRequest() {
            @Override
            public Uri getUrl() {
                return Uri.parse(url);
            }

            @Override
            public boolean isForMainFrame() {
                return true;
            }

            @Override
            public boolean isRedirect() {
                return false;
            }

            @Override
            public boolean hasGesture() {
                return false;
            }

            @Override
            public String getMethod() {
                return "GET";
            }

            @Override
            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }

    private static WebResourceError error(final IOException e) {
        final int code = e instanceof java.net.UnknownHostException ? WebViewClient.ERROR_HOST_LOOKUP
                : e instanceof java.net.ConnectException ? WebViewClient.ERROR_CONNECT
                : e instanceof java.net.SocketTimeoutException ? WebViewClient.ERROR_TIMEOUT
                : WebViewClient.ERROR_UNKNOWN;
        return new WebResourceError() {
            @Override
            public int getErrorCode() {
                return code;
            }

            @Override
            public CharSequence getDescription() {
                return String.valueOf(e.getMessage());
            }
        };
    }
}
