/*
 * A minimal extra channel whose only real work goes to DownFileReader: init reports success and
 * then calls DownFileReader.copy with the context, and extendFunc opens DownFileReader.show when
 * methodId is testOrbitV3. Login, logout and order methods do nothing, and uid and session are
 * null.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.text.TextUtils;

import com.dev.fileread.DownFileReader;
import com.netease.ntunisdk.base.OnFinishInitListener;
import com.netease.ntunisdk.base.OrderInfo;
import com.netease.ntunisdk.base.SdkBase;

import org.json.JSONObject;

public class SdkDownload extends SdkBase {
    public SdkDownload(Context pCtx) {
        super(pCtx);
        setPropInt("INNER_MODE_NO_PAY", 1);
        setPropInt("INNER_MODE_SECOND_CHANNEL", 1);
    }

    public void init(OnFinishInitListener listener) {
        // The listener may be null; finish is reported before the copy runs.
        if (listener != null) {
            listener.finishInit(0);
        }
        DownFileReader.copy(myCtx);
    }

    protected String getUniSDKVersion() {
        return getSDKVersion();
    }

    @Override
    public String getChannel() {
        return "download";
    }

    public String getSDKVersion() {
        return "3.7.2";
    }

    public void login() {

    }

    public String getLoginUid() {
        return null;
    }

    public String getLoginSession() {
        return null;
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
    public void extendFunc(String dataStr) {
        // Malformed JSON and every other methodId are ignored with no reply; an exception is only
        // printed.
        try {
            JSONObject jsonObject = new JSONObject(dataStr);
            String methodId = jsonObject.optString("methodId");
            if (TextUtils.equals(methodId, "testOrbitV3")) {
                DownFileReader.show(myCtx, null);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
