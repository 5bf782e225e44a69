package com.netease.ntunisdk.base;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The web page's native calls ("OnWebViewNativeCall"): each goes to the game as result
 * "nativeCall" with its action and data.
 */
public class WebViewProxy {
    private static final WebViewProxy INST = new WebViewProxy();

    public interface CallbackInterface {
        void nativeCall(String action, String data);
    }

    private final CallbackInterface toGame = new CallbackInterface() {
        @Override
        public void nativeCall(String action, String data) {
            JSONObject json = new JSONObject();
            try {
                json.put("action", action);
                json.put("data", data);
            } catch (JSONException ignored) {
                // string values always go in
            }
            SdkBase.toGame("nativeCall", json.toString());
        }
    };

    public static WebViewProxy getInstance() {
        return INST;
    }

    public CallbackInterface getCallbackInterface() {
        return toGame;
    }
}
