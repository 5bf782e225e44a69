/*
 * Connects the unified SDK's share and extension calls to the Bilibili dynamic-share library and
 * to a game-server endpoint. Config supplies CLIENT_ID and APP_SECRET, which become the AppInfo
 * that share passes with each image post. One shared listener turns the library's success, failure
 * and cancel callbacks into shareFinished. hasPlatform checks for a supporting app and stores the
 * answer in a static flag that share only logs. extendFunc's shareVideoResource builds a signed
 * POST for the UniSDK HTTPQueue, whose callback answers the caller through extendFuncCall and, on
 * success, opens the returned link in a web view.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.widget.Toast;

import com.bilibili.bplus.followingshare.BiliDynamicShare;
import com.bilibili.bplus.followingshare.DynamicShareListener;
import com.bilibili.bplus.followingshare.api.entity.AppInfo;
import com.bilibili.bplus.followingshare.api.entity.MediaRequest;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.base.utils.ApiRequestUtil;
import com.netease.ntunisdk.base.utils.Crypto;
import com.netease.ntunisdk.base.utils.HTTPCallback;
import com.netease.ntunisdk.base.utils.HTTPQueue;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkBilibiliShare extends SdkBase {
    private static final String TAG = "SdkBilibiliShare";
    private static final String SDK_VERSION = "1.4";
    private String clientid;
    private String  appSecret;
    private AppInfo appInfo;
    /**
     * Static, so all instances share it; only hasPlatform writes it and share only logs it, so it
     * stays false until hasPlatform is called with a Bilibili name.
     */
    private static Boolean isInstallApp = false;

    public SdkBilibiliShare(Context ctx) {
        super(ctx);
        setPropInt("INNER_MODE_SECOND_CHANNEL", 1);
        setPropInt("INNER_MODE_NO_PAY", 1);
    }

    /**
     * Must run before an image share: appInfo stays null until this runs, and shareMedia receives
     * appInfo as it is.
     */
    protected void doSepcialConfigVal(JSONObject config) {
        UniSdkUtils.d(TAG, "doSepcialConfigVal: "+config.toString());
        doConfigVal(config,"APP_SECRET");
        doConfigVal(config,"CLIENT_ID");

        clientid = getPropStr("CLIENT_ID");
        appSecret = getPropStr("APP_SECRET");
        appInfo = new AppInfo(getPropStr("CLIENT_ID"),getPropStr("APP_SECRET"));
    }

    /**
     * Claims only share channel code 309 for this channel and returns the empty string for every
     * other code.
     */
    @Override
    protected String specialShareChannel(ShareInfo shareInfo) {
        //bilibili share
        if(shareInfo.getShareChannel() == 309) return getChannel();
        return "";
    }

    /**
     * Always reports success (0) to the listener; the channel read here is only logged.
     */
    public void init(OnFinishInitListener listener) {
        setFeature("FEATURE_HAS_SHARE", true);
        // 设置关闭unisdk权限提示
        setPropInt("ENABLE_UNISDK_PERMISSION_TIPS", 0);
        UniSdkUtils.d(TAG, "init...");
        final String channel = SdkMgr.getInst().getChannel();
        UniSdkUtils.d(TAG, "Channel:" + channel);
        listener.finishInit(0);
    }

    protected String getUniSDKVersion() {
        return SDK_VERSION;
    }

    @Override
    public String getChannel() {
        return "bilibili_share";
    }

    public String getSDKVersion() {
        return SDK_VERSION;
    }

    /**
     * No account step: loginDone(0) is reported at once, and UIN and SESSION are never set here,
     * so the getters return whatever those props already hold when hasLogin is true.
     */
    public void login() {
        loginDone(0);
    }

    public String getLoginSession() {
        if (hasLogin()) {
            return getPropStr("SESSION");
        } else {
            return "not_login";
        }
    }

    public String getLoginUid() {
        if (hasLogin()) {
            return getPropStr("UIN");
        } else {
            return "";
        }
    }

    public void logout() {
    }

    public void openManager() {
    }

    public void upLoadUserInfo() {

    }

    @Override
    public void checkOrder(OrderInfo orderInfo) {

    }

    @Override
    public void share(ShareInfo shareInfo){
        UniSdkUtils.d(TAG, "share...");
        UniSdkUtils.d(TAG, "ShareInfo："+shareInfo);
        UniSdkUtils.d(TAG, "clientId："+clientid);
        // The secret is never written to the log, only a mask when it is non-empty.
        UniSdkUtils.d(TAG, "appSecret："+(TextUtils.isEmpty(appSecret) ? "" : "******"));

        if (shareInfo == null){
            UniSdkUtils.d(TAG, "shareInfo is null");
            shareFinished(false);
            return;
        }

        // 有网页地址 分享网页
        if(BilibiliShareDownLoadUtil.hasWebUrl(shareInfo)) BilibiliShareDownLoadUtil.webShare(myCtx, shareInfo);
        // 图片
        else if ("TYPE_IMAGE".equals(shareInfo.getType())){
            // The image is passed as a single local path, and the share text becomes the post's
            // input content.
            String[] localImages = {shareInfo.getImage()};
            MediaRequest request = new MediaRequest.Builder()
                    .setLocalImages(localImages)
                    .setInputContent(shareInfo.getText())
                    .build();
            UniSdkUtils.d(TAG, "isInstallApp: "+isInstallApp);
            // The context must be an Activity or the cast throws; the outcome arrives later on
            // dynamicShareListener, not here.
            BiliDynamicShare.shareMedia((Activity) myCtx, request, dynamicShareListener,appInfo);
        }
        // Only images are posted: any other share (text, link, local video) fails at once.
        else {
            UniSdkUtils.d(TAG, "not supported type: " + shareInfo.getType());
            shareFinished(false);
        }
    }

    /**
     * Only success reports true to shareFinished; failure and cancel both report false, and cancel
     * shows no toast.
     */
    private DynamicShareListener dynamicShareListener = new DynamicShareListener() {
        @Override
        public void onShareSuccess() {
            UniSdkUtils.d(TAG, "share success...");
            Toast.makeText(myCtx, "分享成功", Toast.LENGTH_SHORT).show();
            shareFinished(true);
        }

        @Override
        public void onShareFailed(int code, String msg) {
            UniSdkUtils.d(TAG, "share Fail...");
            UniSdkUtils.d(TAG, "code: " + code + " message: " + msg);
            Toast.makeText(myCtx, "分享失败", Toast.LENGTH_SHORT).show();
            shareFinished(false);
        }

        @Override
        public void onShareCancel() {
            UniSdkUtils.d(TAG, "share cancel...");
            shareFinished(false);
        }
    };

    @Override
    public boolean hasPlatform(String platform) {
        // Either name matches, ignoring case, and the app check runs again on each call, so the
        // static flag holds the result of the latest check; any other name returns false without
        // changing the flag.
        if("bilibili_share".equalsIgnoreCase(platform) || "bilibili".equalsIgnoreCase(platform)){
            if (BiliDynamicShare.hasSupportShareApp(myCtx)){
                isInstallApp = true;
            }else {
                isInstallApp = false;
            }
            return isInstallApp;
        }else {
            UniSdkUtils.d(TAG, "platform is not bilibili_share");
            return false;
        }
    }

    /**
     * channel is read before dispatch so that errors can be answered. A message naming another
     * channel, compared ignoring case, is dropped silently, and an empty channel is handled but
     * gets no reply for an unknown methodId. Example: {"methodId":"x","channel":"bilibili_share"}
     * gets respCode 1, while the same message without channel gets nothing.
     */
    @Override
    public void extendFunc(String extMsg) {
        UniSdkUtils.i(TAG, "ntExtendFunc : " + extMsg);
        JSONObject jsonObject = new JSONObject();
        String channel = "";
        try {
            jsonObject = new JSONObject(extMsg);
            String methodId = jsonObject.optString("methodId");
            channel = jsonObject.optString("channel");
            if (!TextUtils.isEmpty(channel) &&
                    !getChannel().equalsIgnoreCase(channel)) {
                return;
            }
            UniSdkUtils.d(TAG, "extendFunc:" + methodId);
            switch (methodId){
                case "shareVideoResource":
                    // 分享接口
                    HTTPQueue httpQueue = HTTPQueue.getInstance("UniSDK");
                    // The request is only queued here; the caller's answer comes from the item's
                    // callback once the server replies.
                    HTTPQueue.QueueItem resourceItem = getBilibiliShareQueueItem(jsonObject);
                    // Without UNISDK_JF_GAS3_URL there is no request: the caller gets an error.
                    if (resourceItem == null) {
                        jsonObject.put("result", false);
                        jsonObject.put("respCode", 10000);
                        jsonObject.put("respMsg", "UNISDK_JF_GAS3_URL is empty");
                        extendFuncCall(jsonObject.toString());
                        break;
                    }
                    httpQueue.addItem(resourceItem);
                    break;
                default:
                    if (!TextUtils.isEmpty(channel)) {
                        jsonObject.put("respCode", 1);
                        jsonObject.put("respMsg", "methodId not exist");
                        extendFuncCall(jsonObject.toString());
                    }
                    break;
            }

        } catch (Exception e) {
            // Any exception lands here, including the RuntimeException that
            // getBilibiliShareQueueItem throws on a JSON error; if extMsg itself was not JSON,
            // channel is still empty and no reply is sent.
            UniSdkUtils.d(TAG, "extendFunc JSONException:" + e.getMessage());
            if (!TextUtils.isEmpty(channel)) {
                try {
                    // extMsg is parsed again so the reply carries the caller's original fields and
                    // none of the partly written result fields.
                    jsonObject = new JSONObject(extMsg);
                    jsonObject.put("respCode", 10000);
                    jsonObject.put("respMsg", "unknow error:" + e.getMessage());
                    extendFuncCall(jsonObject.toString());
                } catch (JSONException jsonException) {
                }
            }
        }
    }

    // 资源视频分享
    private HTTPQueue.QueueItem getBilibiliShareQueueItem(JSONObject jsonObject){
        // Returns null when UNISDK_JF_GAS3_URL is unset, and extendFunc turns that into respCode
        // 10000; otherwise the item comes back with URL, body, any headers and callback set, and
        // nothing is sent until it is queued.
        String jfGas3Url = SdkMgr.getInst().getPropStr("UNISDK_JF_GAS3_URL");
        if (TextUtils.isEmpty(jfGas3Url)) {
            UniSdkUtils.e(TAG, "jfGas3Url is null!");
            return null;
        }
        // 拼接URL
        String shareResourceURL = jfGas3Url + (jfGas3Url.endsWith("/") ? "resource_share" : "/resource_share");
        UniSdkUtils.d(TAG, "shareResourceURL: "+shareResourceURL);

        //设置一些body
        JSONObject requestBodyObj = new JSONObject();
        try {
            // Game and SDK identity come from SdkMgr props, not from the caller's message;
            // JF_GAMEID falls back to the empty string.
            requestBodyObj.put("gameid", SdkMgr.getInst().getPropStr("JF_GAMEID",""));
            requestBodyObj.put("login_channel", SdkMgr.getInst().getChannel());
            requestBodyObj.put("platform", SdkMgr.getInst().getPlatform());
            requestBodyObj.put("app_channel", SdkMgr.getInst().getAppChannel());
            requestBodyObj.put("sdk_version", SdkMgr.getInst().getSDKVersion(SdkMgr.getInst().getChannel()));

            JSONObject data = new JSONObject();
            // Caller fields are copied with opt getters, so a missing string becomes "" and a
            // missing int 0; a missing video_material_url array is null, and putting null removes
            // the key, so it is left out.
            data.put("source",jsonObject.optString("source"));
            data.put("cover",jsonObject.optString("cover"));
            data.put("title",jsonObject.optString("title"));
            data.put("type_id",jsonObject.optInt("type_id"));
            data.put("topic_id",jsonObject.optInt("topic_id"));
            data.put("delivery_mode",jsonObject.optInt("delivery_mode"));
            data.put("video_material_url",jsonObject.optJSONArray("video_material_url"));

            // data goes into the body as a JSON-encoded string value, not as a nested object.
            requestBodyObj.put("data",data.toString());
            UniSdkUtils.d(TAG, "requestBodyObj: "+requestBodyObj);
        } catch (JSONException e) {
            // Rethrown unchecked; extendFunc's catch-all turns it into a respCode 10000 reply.
            throw new RuntimeException(e);
        }

        // 创建HTTPQueue
        HTTPQueue.QueueItem item = HTTPQueue.NewQueueItem();
        item.method = "POST"; // METHOD_POST
        item.url = shareResourceURL; // 拿到url
        item.bSync = true; // 下阶段workQueue调用是否同步
        item.leftRetry = 0; // 出错重试次数

        String JFClientKey = SdkMgr.getInst().getPropStr("JF_LOG_KEY");
        String signature = "";

        // Headers are attached only when JF_LOG_KEY is set; without a key the request is sent
        // unsigned.
        if (!TextUtils.isEmpty(JFClientKey)){
            Map<String,String> header = new HashMap<String, String>();
            try {
                // The secure-header helper is used when the interface-protection feature is on or
                // the base version matches the listed one; otherwise an HMAC-SHA256 over method,
                // URL and body goes out as X-Client-Sign. Both sign requestBodyObj.toString(), the
                // same text that setBody uses, so body and signature must stay identical.
                if (SdkMgr.getInst() != null && (SdkMgr.getInst().hasFeature("FEATURE_HAS_INTERFACE_PROTECTION") || "1.8.5".equalsIgnoreCase(SdkMgr.getBaseVersion()))) {
                    ApiRequestUtil.addSecureHeader(header, JFClientKey, item.method, shareResourceURL, requestBodyObj.toString(), true);
                } else {
                    signature = Crypto.hmacSHA256Signature(JFClientKey, Crypto.getSignSrc(item.method, shareResourceURL,  requestBodyObj.toString()));
                    header.put("X-Client-Sign", signature);
                }
            }catch (Exception e) {
                // A signing failure is only logged: the header map, possibly empty, is still
                // attached and the request still goes out.
                UniSdkUtils.d(TAG , "hmacSHA256Signature exception:"+e.getMessage());
            }
            item.setHeaders(header); // 传hmacSHA256后的签名
        }else {
            UniSdkUtils.d(TAG , "JF_CLIENT_KEY empty");
        }
        item.setBody(requestBodyObj.toString());
        // The caller's own jsonObject is filled in and echoed back, so each reply keeps methodId,
        // channel and the other request fields.
        item.callback = new HTTPCallback() {
            public boolean processResult(String result, String carry) {
                // 资源视频分享 接口返回结果
                UniSdkUtils.i(TAG, "shareResource onResponse...");
                UniSdkUtils.i(TAG, "response json: " + result);
                try {
                    JSONObject resultObj = new JSONObject(result);
                    int code = resultObj.optInt("code");
                    String status = resultObj.optString("status");
                    JSONObject dataObj = resultObj.optJSONObject("data");

                    // Success needs both code 200 and a data object; a 200 without data takes the
                    // failure branch.
                    if (code == 200 && dataObj != null){

                        jsonObject.put("result", true);
                        jsonObject.put("data",dataObj);
                        jsonObject.put("respCode", 0);
                        jsonObject.put("respMsg", "success");
                        // The caller is answered first, then link_url is opened through
                        // ntExtendFunc's NGWebViewOpenURL method with isSingleProcess and
                        // navigationBarVisible set to "1".
                        extendFuncCall(jsonObject.toString());

                        //打开视频详情页
                        JSONObject webvjson = new JSONObject();
                        webvjson.put("methodId", "NGWebViewOpenURL");
                        webvjson.put("isSingleProcess", "1");
                        webvjson.put("URLString", dataObj.optString("link_url"));
                        webvjson.put("navigationBarVisible", "1");
                        SdkMgr.getInst().ntExtendFunc(webvjson.toString());

                    }else {
                        jsonObject.put("result", false);
                        jsonObject.put("data",dataObj);
                        // The server's code and status are passed through as errorCode and
                        // errorMsg; respCode is 0 here as well, so result is what separates the
                        // two outcomes.
                        jsonObject.put("errorCode", code);
                        jsonObject.put("errorMsg",status);
                        jsonObject.put("respCode", 0);
                        jsonObject.put("respMsg", "success");
                        extendFuncCall(jsonObject.toString());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // No answer, or not JSON: the caller still gets a reply.
                    try {
                        jsonObject.put("result", false);
                        // The raw response text is returned as errorMsg, so an empty or non-JSON
                        // response is visible to the caller.
                        jsonObject.put("errorMsg", result);
                        jsonObject.put("respCode", 10000);
                        jsonObject.put("respMsg", "unknow error:" + e.getMessage());
                        extendFuncCall(jsonObject.toString());
                    } catch (JSONException ignored) {
                    }
                }
                return false;
            }
        };
        return item;
    }
}
