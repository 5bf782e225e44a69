package com.netease.ntunisdk.base;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Where the web page's native calls (nativeCall(action, data) of its script) go: to the game, as
 * extendFuncCall {"methodId":"OnWebViewNativeCall","action":...,"data":...}.
 */
public class WebViewProxy {
    private static final String TAG = "UniSDK WebViewProxy";
    private static final WebViewProxy INSTANCE = new WebViewProxy();

    /** Takes the page's native calls. */
    public interface CallbackInterface {
        void nativeCall(String action, String data);
    }

    private final CallbackInterface toGame = new CallbackInterface() {
        @Override
        public void nativeCall(String action, String data) {
            JSONObject json = new JSONObject();
            try {
                json.put("methodId", "OnWebViewNativeCall");
                json.put("action", action);
                json.put("data", data);
            } catch (JSONException ignored) {
                // string values always go in
            }
            GamerInterface sdk = SdkMgr.getInst();
            if (sdk instanceof SdkBase) {
                ((SdkBase) sdk).extendFuncCall(json.toString());
            } else {
                UniSdkUtils.w(TAG, "no SDK started, page call dropped: " + json);
            }
        }
    };

    public static WebViewProxy getInstance() {
        return INSTANCE;
    }

    public CallbackInterface getCallbackInterface() {
        return toGame;
    }
}
