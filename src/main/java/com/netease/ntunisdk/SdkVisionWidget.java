/*
 * Connects a widget library to the SDK framework as the channel "visionwidget", driven by JSON
 * commands passed to extendFunc. init replays a cached DRPF payload once. It then bans the widget
 * classes listed in an asset on devices below Android 12, and allows them on Android 12 and above.
 * extendFunc parses the JSON and dispatches on methodId to a handler, which checks the required
 * keys, calls WidgetApi with myCtx and answers through onCallback. onCallback writes errorCode,
 * errorMsg and any extra pairs into the same object and sends it back through extendFuncCall. The
 * login, payment, exit and lifecycle overrides do no work of their own.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.visionwidget.OnVisionWidgetClick;
import com.netease.ntunisdk.visionwidget.VWConstant;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.belnofen.widget.api.WidgetApi;
import org.json.JSONException;
import org.json.JSONObject;

public class SdkVisionWidget extends SdkBase {

    private static final String TAG = "UniSDK SdkVisionWidget";

    public SdkVisionWidget(Context ctx) {
        super(ctx);
        // Both properties are set to 1 at construction, so they already hold before init is called
        // on this instance.
        setPropInt("INNER_MODE_SECOND_CHANNEL", 1);
        setPropInt("INNER_MODE_NO_PAY", 1);
    }

    /**
     * The try catches everything, so the listener always receives finishInit(0), even if the cache
     * or widget step throws. The ban/allow step runs on a background thread, so it may still be
     * running when finishInit is reported.
     */
    public void init(final OnFinishInitListener listener) {
        try {
            if (myCtx != null && SdkMgr.getInst() != null) {
                SharedPreferences drpf = myCtx.getSharedPreferences("visionwidget_drpf_cache", Context.MODE_PRIVATE);
                // The entry is removed after it is read, even when it is empty, so it is sent at
                // most once. If DRPF throws, the catch skips the removal and the entry is replayed
                // on the next init.
                if(drpf.contains("drpf_cache_key")){
                    String data = drpf.getString("drpf_cache_key", null);
                    if(!TextUtils.isEmpty(data)){
                        SdkMgr.getInst().DRPF(data);
                    }
                    SharedPreferences.Editor editor = drpf.edit();
                    editor.remove("drpf_cache_key");
                    editor.apply();
                }
            }
            // A null object means no callback is sent. ban is true when SDK_INT is below S (31):
            // on API 30 the classes are banned, and on API 33 they are allowed.
            disableWidgets(null,android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.S);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (listener != null) {
            UniSdkUtils.d(TAG, "SdkVisionWidget.init: OK");
            listener.finishInit(0);
        }
    }

    // Bans or allows the widget classes listed in the assets file; reads off the UI thread
    private void disableWidgets(final JSONObject object, final boolean ban) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                final ArrayList<String> arrayList = new ArrayList<>();
                try {
                    AssetManager am = myCtx.getAssets();
                    // The asset holds one class name per line. The emptiness check runs before
                    // trim, so a line of only spaces is stored as "" and then skipped at the name
                    // check in the UI-thread loop. If the asset is missing, the outer catch logs
                    // the error and no callback is sent.
                    BufferedReader reader = new BufferedReader(new InputStreamReader(am.open("visionwidget_classname"), "utf-8"));
                    String str;
                    try {
                        while ((str = reader.readLine()) != null) {
                            if (!TextUtils.isEmpty(str)) {
                                arrayList.add(str.trim());
                            }
                        }
                    } finally {
                        // Closing in finally releases the asset stream even when readLine throws
                        // partway through the file.
                        reader.close();
                    }
                    ((Activity) myCtx).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Each name has its own try, so a name that Class.forName cannot
                            // resolve is logged and the remaining names are still processed.
                            // Any such failure is reported with errorCode 1.
                            boolean failed = false;
                            for (String className : arrayList) {
                                if (!TextUtils.isEmpty(className)) {
                                    try {
                                        if(ban){
                                            WidgetApi.banWidget(myCtx, (Class) Class.forName(className));
                                        }else {
                                            WidgetApi.allowWidget(myCtx, (Class) Class.forName(className));
                                        }
                                    } catch (Exception e) {
                                        failed = true;
                                        e.printStackTrace();
                                    }
                                }
                            }
                            if (object != null) {
                                // The code is SUCCESS even when some classes failed; callers have
                                // to read errorCode to tell a partial failure from full success.
                                onCallback(object, VWConstant.VWExtendCode.SUCCESS, failed ? 1 : 0, failed ? "some widget classes failed" : "success");
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    @Override
    public String getChannel() {
        // extendFunc matches this name case-insensitively against the command's channel field.
        return "visionwidget";
    }

    public String getSDKVersion() {
        return "1.0.8";
    }

    @Override
    public void extendFunc(String params) {
        UniSdkUtils.d(TAG,"extendFunc : "+params);
        // channel starts empty so the catch can tell whether a channel was parsed. If params is
        // not valid JSON, channel stays empty and no error callback is sent.
        String channel = "";
        try {
            JSONObject json = new JSONObject(params);
            String methodId = json.optString("methodId");
            channel = json.optString("channel");
            // A command with no channel is handled as if it were addressed here. An unknown
            // methodId is only answered when a channel was named explicitly; with no channel it is
            // silently ignored.
            if(TextUtils.isEmpty(channel) || getChannel().equalsIgnoreCase(channel)){
                if("setUp".equalsIgnoreCase(methodId)){
                    setUp(json);
                }else if("setLogin".equalsIgnoreCase(methodId)){
                    setLogin(json);
                }else if("setEnv".equalsIgnoreCase(methodId)){
                    setEnv(json);
                }else if("refresh".equalsIgnoreCase(methodId)){
                    refresh(json);
                }else if("isAdded".equalsIgnoreCase(methodId)){
                    isAdded(json);
                }else if("isAddedWithAppId".equalsIgnoreCase(methodId)){
                    isAddedWithAppId(json);
                }else if("banWidget".equalsIgnoreCase(methodId)){ // 软禁小组件
                    disableWidgets(json,true);
                }else if("allowWidget".equalsIgnoreCase(methodId)){ // 启用软禁的小组件
                    disableWidgets(json,false);
                }else if("addWidget2Desktop".equalsIgnoreCase(methodId)){ // 添加小组件请求
                    addWidget2Desktop(json);
                }else {
                    if(!TextUtils.isEmpty(channel)){
                        onCallback(json, VWConstant.VWExtendCode.NO_EXIST_METHOD, 1, "方法不存在 (channel下methodId不存在)");
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            UniSdkUtils.d(TAG,"extendFunc exception:"+e.getMessage());
            if(!TextUtils.isEmpty(channel)){
                try {
                    // json lives inside the try, so the error reply is rebuilt from the raw params
                    // string. If that parse fails too, the reply is dropped.
                    onCallback(new JSONObject(params),VWConstant.VWExtendCode.UNKNOWN_ERROR,1,e.getMessage());
                }catch (JSONException e1){ }
            }
        }
    }

    // 添加小组件请求
    private void addWidget2Desktop(JSONObject json) {
        // has() only checks that the key is present. A missing size reaches WidgetApi as ""
        // through optString.
        if(!json.has("appId")){
            onCallback(json, VWConstant.VWExtendCode.PARAM_ERROR, 1, "参数错误（是否必填、类型错误）");
            return;
        }
        if (myCtx != null) {
            WidgetApi.addWidget2Desktop(myCtx, json.optString("appId"),json.optString("size"));
            onCallback(json, VWConstant.VWExtendCode.SUCCESS, 0, "success");
        } else {
            // When myCtx is null, every handler replies with code SUCCESS but errorCode 1, so
            // errorCode carries the outcome.
            onCallback(json, VWConstant.VWExtendCode.SUCCESS, 1, "myCtx is null");
        }
    }

    private void setEnv(JSONObject json){
        if(!json.has("env")){
            onCallback(json, VWConstant.VWExtendCode.PARAM_ERROR, 1, "参数错误（是否必填、类型错误）");
            return;
        }
        if (myCtx != null) {
            WidgetApi.setEnv(myCtx, json.optString("env"));
            onCallback(json, VWConstant.VWExtendCode.SUCCESS, 0, "success");
        } else {
            onCallback(json, VWConstant.VWExtendCode.SUCCESS, 1, "myCtx is null");
        }
    }

    private void setLogin(JSONObject json) {
        if(!json.has("roleId") || !json.has("server") || !json.has("extra")){
            onCallback(json, VWConstant.VWExtendCode.PARAM_ERROR, 1, "参数错误（是否必填、类型错误）");
            return;
        }
        if (myCtx != null) {
            WidgetApi.setLogin(myCtx,json.optString("server"),json.optString("roleId"),json.optString("extra"));
            // The success callback is sent before the config is pushed. Any exception while
            // building or setting extraData is swallowed, so the caller still sees success.
            onCallback(json, VWConstant.VWExtendCode.SUCCESS, 0, "success");
            try {
                JSONObject obj = new JSONObject();
                obj.put("role_id",json.optString("roleId"));
                obj.put("server",json.optString("server"));
                obj.put("udid",SdkMgr.getInst().getUdid());
                obj.put("source","netease_p1");
                // The XM_GAMEID value is passed as the default for UNISDK_DRPF_PROJECT.
                obj.put("project",SdkMgr.getInst().getPropStr("UNISDK_DRPF_PROJECT", SdkMgr.getInst().getPropStr("XM_GAMEID")));
                obj.put("type","widget");
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("extraData",obj);
                WidgetApi.setConfig(myCtx,jsonObject.toString());
            } catch (Exception e) { }
        }else {
            onCallback(json, VWConstant.VWExtendCode.SUCCESS, 1, "myCtx is null");
        }
    }

    private void setUp(JSONObject json) {
        if(!json.has("domain") || !json.has("gameId")){
            onCallback(json, VWConstant.VWExtendCode.PARAM_ERROR, 1, "参数错误（是否必填、类型错误）");
            return;
        }
        if (myCtx != null) {
            WidgetApi.setUp(myCtx, json.optString("domain"), json.optString("gameId"));
            onCallback(json, VWConstant.VWExtendCode.SUCCESS, 0, "success");
            // Widget clicks are routed to OnVisionWidgetClick only after a successful setUp; a
            // command missing domain or gameId registers nothing.
            WidgetApi.setOnWidgetClickCallback(myCtx, OnVisionWidgetClick.class); // 监听点击事件
        } else {
            onCallback(json, VWConstant.VWExtendCode.SUCCESS, 1, "myCtx is null");
        }
    }

    private void isAdded(JSONObject json) {
        if(!json.has("roleId") || !json.has("server")){
            onCallback(json, VWConstant.VWExtendCode.PARAM_ERROR, 1, "参数错误（是否必填、类型错误）");
            return;
        }
        if (myCtx != null) {
            // The reply carries WidgetApi.isAdded's answer under the key "result", using
            // onCallback's trailing key/value arguments.
            onCallback(json, VWConstant.VWExtendCode.SUCCESS, 0, "success", "result", WidgetApi.isAdded(myCtx,json.optString("server"), json.optString("roleId")));
        } else {
            onCallback(json, VWConstant.VWExtendCode.SUCCESS, 1, "myCtx is null");
        }
    }

    private void isAddedWithAppId(JSONObject json) {
        if(!json.has("roleId") || !json.has("server") || !json.has("appId")){
            onCallback(json, VWConstant.VWExtendCode.PARAM_ERROR, 1, "参数错误（是否必填、类型错误）");
            return;
        }
        if (myCtx != null) {
            onCallback(json, VWConstant.VWExtendCode.SUCCESS, 0, "success", "result", WidgetApi.isAddedWithAppId(myCtx, json.optString("server"), json.optString("roleId"), json.optString("appId")));
        } else {
            onCallback(json, VWConstant.VWExtendCode.SUCCESS, 1, "myCtx is null");
        }
    }

    /**
     * refresh takes no parameters and has no required-key check; it only needs myCtx.
     */
    private void refresh(JSONObject json){
        if (myCtx != null) {
            WidgetApi.updateAllWidget(myCtx);
            onCallback(json, VWConstant.VWExtendCode.SUCCESS, 0, "success");
        } else {
            onCallback(json, VWConstant.VWExtendCode.SUCCESS, 1, "myCtx is null");
        }
    }

    public void onCallback(JSONObject json, VWConstant.VWExtendCode code) {
        // formatResult adds the code's fields to json before it is serialized and handed back to
        // the caller through extendFuncCall.
        VWConstant.VWExtendCode.formatResult(json,code);
        extendFuncCall(json.toString());
    }

    /**
     * params are read as alternating key/value pairs. ("result", true) puts result=true into json,
     * and with three params the loop runs only for i=0, so the third is dropped. A non-String key
     * throws ClassCastException, which is logged; the callback is still sent with the keys written
     * so far.
     */
    public void onCallback(JSONObject json, VWConstant.VWExtendCode code, int errorCode, String errorMsg, Object... params) {
        try {
            json.put("errorCode", errorCode);
            json.put("errorMsg", errorMsg);
            if(params != null && 1 < params.length) {
                for(int i = 0; i < params.length - 1; i += 2) {
                    json.put((String) params[i], params[i+1]);
                }
            }
        } catch (Throwable e) {
            UniSdkUtils.w(TAG, e.getMessage());
        }
        onCallback(json, code);
    }

    protected void doSepcialConfigVal(JSONObject data) {
        return;
    }

    public void checkOrder(OrderInfo orderInfo) {
        return;
    }

    public boolean openExitView(){
        return true;
    }

    public void exit() {
        return;
    }

    public void upLoadUserInfo() {
        return;
    }

    public void logout() {
        return;
    }

    public void login() {
        return;
    }

    public void openManager() {
        return;
    }

    public String getLoginUid(){
        // The stored UIN is returned only after hasLogin() is true; before that the uid is an
        // empty string.
        if(hasLogin()) {
            return  getPropStr("UIN");
        }
        return "";
    }

    public String getLoginSession(){
        if(hasLogin()){
            return getPropStr("SESSION");
        }
        // When not logged in, the session is the literal "not_login" rather than an empty string.
        return "not_login";
    }

    public String getUniSDKVersion(){
        // Reports the same string as getSDKVersion.
        return getSDKVersion() + "";
    }

    public void sdkOnResume() {
        return;
    }

    public void sdkOnStop() {
        return;
    }
}
