/*
 * Runs as a secondary channel that adds one extra share command, "ngshareExtend", on top of the
 * primary SDK's share flow. On that command it saves the primary SDK's current share listener,
 * using getShareListener when SdkBase has it and otherwise scanning SdkBase fields of type
 * OnShareListener. It then installs a one-shot listener, builds a ShareInfo from the JSON and
 * starts the share through DownLoadUtil. When the share finishes, the one-shot listener sends the
 * result either to the ngwebview channel through ntExtendFunc or back to the caller through
 * extendFuncCall, and then restores the saved listener. Both extendFunc overloads run this same
 * logic, login succeeds at once, and checkOrder and logout do nothing.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OnShareListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkNgshareExtend extends SdkBase {
	
	private static final String TAG = "SdkNgshareExtend";
    private static final String SDK_VERSION = "1.0.0";

    /**
     * Primary SDK instance, refreshed from SdkMgr.getInst() on each command when getShareListener
     * is available.
     */
    private SdkBase base;
    /**
     * Listener to put back after the extended share. It must never be this class's own listener,
     * or restoring it would reinstall the extension.
     */
    private OnShareListener originalListener = null;
    /**
     * One-shot listener from the latest command, kept so a repeated command can tell whether the
     * listener it just read is its own.
     */
    private OnShareListener extendShareListener = null;
    public SdkNgshareExtend(Context c) {
    	super(c);
        // Flags this instance as a secondary channel without payment; how they are used is decided
        // by the base framework.
        setPropInt("INNER_MODE_SECOND_CHANNEL", 1);
        setPropInt("INNER_MODE_NO_PAY", 1);
    }

    @Override
    public String getChannel() {
        return "ngshare_extend";
    }

	/**
     * 获取当前SDK的版本
     */
    @Override
    public String getSDKVersion() {
        return SDK_VERSION;
    }
    
    @Override
    protected String getUniSDKVersion(){
    	return SDK_VERSION;
    }


    @Override
    public void openManager() {
    }
    

    /*
     * 完成初始化
     */

    /**
     * 完成初始化之后的回调
     *
     * @listener: 初始化完成后的回调接口
     */
    @Override
    public void init(final OnFinishInitListener listener) {
        UniSdkUtils.d(TAG, "init...");
        UniSdkUtils.d(TAG, "Channel:" + SdkMgr.getInst().getChannel());
        Activity context = (Activity) myCtx;
        // Reports success at once with nothing to set up. The cast above still requires myCtx to
        // be an Activity, or a ClassCastException is thrown first.
        listener.finishInit(0);//完成初始化, 可以进行登录流程了
        UniSdkUtils.d(TAG, "init finish...");
    }

    /* 完成登录流程之后的回调
    *
    */
    @Override
    public void login() {
    	// Reports success immediately without setting any login property.
    	loginDone(0);
    }


    /**
     * 获取登录之后的凭证
     */
    @Override
    public String getLoginSession() {
        if (hasLogin()) {
            return getPropStr("SESSION");
        } else {
            return "not_login";
        }
    }

    /**
     * 获取登录之后的用户id
     */
    @Override
    public String getLoginUid() {
        if (hasLogin()) {
            return getPropStr("UIN");
        } else {
            return "";
        }
    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {
    }

    @Override
    public void logout() {
    }
    
    //上报用户基本信息
    @Override
    public void upLoadUserInfo() {
    }

	@Override
	public void extendFunc(String jsonParams,Object...customStuff) {
		UniSdkUtils.i(TAG, "extendFunc: " + jsonParams+", "+customStuff.toString());
		// channel is declared outside the try so the JSONException handler can tell whether the
		// request named a channel and deserves an error reply.
		String channel = "";
		try{
            final JSONObject jsonobj = new JSONObject(jsonParams);
            String methodId = jsonobj.optString("methodId");
			UniSdkUtils.d(TAG, "extendFunc:" + methodId);
            channel = jsonobj.optString("channel");
            // A request naming another channel is ignored. One naming no channel is handled but
            // never gets error replies. Example: "NGSHARE_EXTEND" matches case-insensitively,
            // while "ngwebview" returns at once.
            if(!TextUtils.isEmpty(channel)){
                if(!getChannel().equalsIgnoreCase(channel)){
                    return;
                }
            }
			if("ngshareExtend".equals(methodId)){
				UniSdkUtils.d(TAG, "ngshareExtend:"+jsonParams);
				final String source = jsonobj.optString("source");

                try {
                    // Keeps the previous saved listener in case the one read below turns out to be
                    // this class's own listener, still installed from an earlier share that has
                    // not finished.
                    final OnShareListener savedListener = originalListener;
                    try {
                        // Probes for getShareListener by reflection before calling it directly, so
                        // a base class without it lands in the field-scan branch instead of
                        // failing at run time.
                        Method m = SdkBase.class.getMethod("getShareListener");
                        Log.i(TAG, "getShareListenerMethod:" + m);
                        base = (SdkBase) SdkMgr.getInst();
                        originalListener = base.getShareListener();
                    } catch (NoSuchMethodException e) {
                        Log.i(TAG, "not find getShareListener method in SdkBase");
                        // Scans SdkBase's declared fields for any of type OnShareListener and
                        // reads its value from the manager instance. If several match, the last
                        // one wins; if none match, originalListener keeps its previous value.
                        Class base = Class.forName("com.netease.ntunisdk.base.SdkBase");
                        Field[] fields = base.getDeclaredFields();
                        for(Field f : fields){
                            String type = f.getGenericType().toString();
                            if(type.equals("interface com.netease.ntunisdk.base.OnShareListener")){
                                UniSdkUtils.d(TAG, "set shareListener:");
                                f.setAccessible(true);
                                originalListener = (OnShareListener) f.get(SdkMgr.getInst());
                            }
                        }
                    }

                    // Handles a repeated command that arrives before the previous share finished.
                    // The read then returns the extension listener itself, so the earlier saved
                    // listener is kept and restoring does not reinstall an extension listener.
                    if (originalListener == extendShareListener) {
                        originalListener = savedListener;
                    }

                    // Thread mode used when the primary listener is restored, defaulting to 2; the
                    // extension listener itself is installed with mode 1.
                    final int shareTread = SdkMgr.getInst().getPropInt("SHARE_CALLER_THREAD", 2);
                    // Fires once per share: it replies, then puts back originalListener, which is
                    // read at finish time. The restore runs in both the normal and exception
                    // paths, so the primary share callback comes back even if building the reply
                    // fails.
                    extendShareListener = new OnShareListener() {
                        @Override
                        public void onShareFinished(boolean isSuc) {
                            try {
                                UniSdkUtils.d(TAG, "extend share finish:" + isSuc);
                                // Webview requests are answered by rewriting the request JSON into
                                // an NGWebViewCallbackToWeb command for the ngwebview channel,
                                // adding whether the platform is available. Other sources get
                                // result, respCode 0 and "success" on this channel's own callback.
                                if ("webview".equals(source)) {
                                    String platform = jsonobj.optString("platform");
                                    UniSdkUtils.d(TAG, "ngshareExtend platform:" + platform);
                                    jsonobj.put("methodId", "NGWebViewCallbackToWeb");
                                    jsonobj.put("result", isSuc);
                                    jsonobj.put("hasPlatform", SdkMgr.getInst().ntHasPlatform(platform));
                                    jsonobj.put("channel", "ngwebview");
                                    SdkMgr.getInst().ntExtendFunc(jsonobj.toString());
                                } else {
                                    jsonobj.put("result", isSuc);
                                    jsonobj.put("respCode", 0);
                                    jsonobj.put("respMsg", "success");
                                    extendFuncCall(jsonobj.toString());
                                }
                                SdkMgr.getInst().setShareListener(originalListener, shareTread);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                SdkMgr.getInst().setShareListener(originalListener, shareTread);
                            }
                        }
                    };
                    // Installed before the share starts, so the finish event cannot arrive while
                    // the primary listener is still in place.
                    SdkMgr.getInst().setShareListener(extendShareListener, 1);

                    try {
                        // If parsing or starting the share throws, the listener is invoked with
                        // false right away, so the caller still gets a reply and the primary
                        // listener is restored.
                        ShareInfo info = DownLoadUtil.jsonStr2Obj(jsonParams);
                        DownLoadUtil.webShare(myCtx, info);
                    } catch (Exception e) {
                        e.printStackTrace();
                        extendShareListener.onShareFinished(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                // Unknown methods get respCode 1 only when the request named this channel
                // explicitly.
                if(!TextUtils.isEmpty(channel)) {
                    jsonobj.put("respCode", 1);
                    jsonobj.put("respMsg", "methodId not exist");
                    extendFuncCall(jsonobj.toString());
                }
			}
		}catch (JSONException e){
			UniSdkUtils.d(TAG, "extendFunc JSONException:"+e.getMessage());
            // channel is non-empty only if the request parsed, so this reply covers failures after
            // parsing, such as the respCode puts. It re-parses the original text to build a fresh
            // response carrying respCode 10000.
            if(!TextUtils.isEmpty(channel)) {
                try {
                    JSONObject respJson = new JSONObject(jsonParams);
                    respJson.put("respCode", 10000);
                    respJson.put("respMsg","未知错误");
                    extendFuncCall(respJson.toString());
                }catch (JSONException ex1){
                }
            }
		}
    }

    @Override
    public void extendFunc(String jsonParams) {
        // Same command handling as the varargs overload, for callers passing only the JSON string;
        // a change to one overload has to be repeated in the other.
        String channel = "";
        try{
            JSONObject jsonobj = new JSONObject(jsonParams);
            String methodId = jsonobj.optString("methodId");
            UniSdkUtils.d(TAG, "extendFunc:" + methodId);
            channel = jsonobj.optString("channel");
            if(!TextUtils.isEmpty(channel)){
                if(!getChannel().equalsIgnoreCase(channel)){
                    return;
                }
            }
            if("ngshareExtend".equals(methodId)){
                UniSdkUtils.d(TAG, "ngshareExtend:"+ jsonParams);
                final String source = jsonobj.optString("source");
                try {
                    // Saved for the same reason as in the varargs overload: a repeated command may
                    // read back the extension listener still installed.
                    final OnShareListener savedListener = originalListener;
                    try {
                        Method m = SdkBase.class.getMethod("getShareListener");
                        Log.i(TAG, "getShareListenerMethod:" + m);
                        base = (SdkBase) SdkMgr.getInst();
                        originalListener = base.getShareListener();
                    } catch (NoSuchMethodException e) {
                        Log.i(TAG, "not find getShareListener method in SdkBase");
                        Class base = Class.forName("com.netease.ntunisdk.base.SdkBase");
                        Field[] fields = base.getDeclaredFields();
                        for(Field f : fields){
                            String type = f.getGenericType().toString();
                            if(type.equals("interface com.netease.ntunisdk.base.OnShareListener")){
                                UniSdkUtils.d(TAG, "set shareListener:");
                                f.setAccessible(true);
                                originalListener = (OnShareListener) f.get(SdkMgr.getInst());
                            }
                        }
                    }

                    // Without this check, a command repeated mid-share would record the extension
                    // listener as the one to restore.
                    if (originalListener == extendShareListener) {
                        originalListener = savedListener;
                    }

                    final int shareTread = SdkMgr.getInst().getPropInt("SHARE_CALLER_THREAD", 2);
                    extendShareListener = new OnShareListener() {
                        @Override
                        public void onShareFinished(boolean isSuc) {
                            try {
                                UniSdkUtils.d(TAG, "extend share finish:" + isSuc);
                                if ("webview".equals(source)) {
                                    String platform = jsonobj.optString("platform");
                                    UniSdkUtils.d(TAG, "ngshareExtend platform:" + platform);
                                    jsonobj.put("methodId", "NGWebViewCallbackToWeb");
                                    jsonobj.put("result", isSuc);
                                    jsonobj.put("hasPlatform", SdkMgr.getInst().ntHasPlatform(platform));
                                    jsonobj.put("channel", "ngwebview");
                                    SdkMgr.getInst().ntExtendFunc(jsonobj.toString());
                                } else {
                                    jsonobj.put("result", isSuc);
                                    jsonobj.put("respCode", 0);
                                    jsonobj.put("respMsg", "success");
                                    extendFuncCall(jsonobj.toString());
                                }
                                SdkMgr.getInst().setShareListener(originalListener, shareTread);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                SdkMgr.getInst().setShareListener(originalListener, shareTread);
                            }
                        }
                    };
                    // Installed with mode 1 before the share starts; the finish handler later
                    // restores the primary listener with the SHARE_CALLER_THREAD mode read above.
                    SdkMgr.getInst().setShareListener(extendShareListener, 1);

                    try {
                        // The whole request JSON is converted into a ShareInfo; any failure here
                        // reports false through the listener just installed.
                        ShareInfo info = DownLoadUtil.jsonStr2Obj(jsonParams);
                        DownLoadUtil.webShare(myCtx, info);
                    } catch (Exception e) {
                        e.printStackTrace();
                        extendShareListener.onShareFinished(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }else{
                if(!TextUtils.isEmpty(channel)) {
                    jsonobj.put("respCode", 1);
                    jsonobj.put("respMsg", "methodId not exist");
                    extendFuncCall(jsonobj.toString());
                }
            }
        }catch (JSONException e){
            UniSdkUtils.d(TAG, "extendFunc JSONException:"+e.getMessage());
            if(!TextUtils.isEmpty(channel)) {
                try {
                    JSONObject respJson = new JSONObject(jsonParams);
                    respJson.put("respCode", 10000);
                    respJson.put("respMsg","未知错误");
                    extendFuncCall(respJson.toString());
                }catch (JSONException ex1){
                }
            }
        }
    }


}
