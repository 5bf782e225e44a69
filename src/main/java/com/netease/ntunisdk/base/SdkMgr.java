package com.netease.ntunisdk.base;

import android.app.Activity;
import android.content.Context;

import com.netease.ntunisdk.func.FuncBase;
import com.netease.ntunisdk.modules.api.ModulesManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * The SDK manager. start creates every channel class named in the settings file
 * (assets/unisdk_channels.json: {"<channel class>": {<its settings>}, ...}, in start order), hands
 * each its settings and inits it. A channel whose constructor does not set prop
 * INNER_MODE_SECOND_CHANNEL to 1 is the login channel, the game's SDK object (getInst); the second
 * channels that can take orders (INNER_MODE_NO_PAY not 1) join its sdkInstMap. A channel's settings
 * also go into the shared props. A listed FuncBase class is created with the activity and the login
 * channel, and takes the game's calls of the "methodIds" in its settings.
 */
public final class SdkMgr {
    private static final String TAG = "UniSDK SdkMgr";
    public static final String SETTINGS = "unisdk_channels.json";
    private static final String BASE_VERSION = "1.0.0";

    private static volatile SdkBase inst;
    private static volatile List<SdkBase> channels = Collections.emptyList();
    private static volatile List<FuncBase> funcs = Collections.emptyList();
    static volatile OnResultListener resultListener;

    private SdkMgr() {
    }

    public static GamerInterface getInst() {
        return inst;
    }

    public static String getBaseVersion() {
        return BASE_VERSION;
    }

    /** The started channels, in start order. */
    public static List<SdkBase> getChannels() {
        return channels;
    }

    /** The started functions (FuncBase), in start order. */
    public static List<FuncBase> getFuncs() {
        return funcs;
    }

    /** The game's receiver of the channels' results. */
    public static void setResultListener(OnResultListener listener) {
        resultListener = listener;
    }

    /** Creates and inits the channels of the settings file for this activity; a new start replaces the last. */
    public static synchronized GamerInterface start(Activity activity) {
        SdkBase.clearStore();
        channels = Collections.emptyList();
        funcs = Collections.emptyList();
        JSONObject settings;
        try (InputStream in = activity.getAssets().open(SETTINGS)) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int n; (n = in.read(chunk)) > 0; ) {
                buf.write(chunk, 0, n);
            }
            settings = new JSONObject(buf.toString("UTF-8"));
        } catch (Exception e) {
            UniSdkUtils.e(TAG, "no channels, settings unreadable: " + e);
            settings = new JSONObject();
        }
        List<SdkBase> started = new ArrayList<>();
        List<SdkBase> payChannels = new ArrayList<>();
        SdkBase login = null;
        List<String> funcClasses = new ArrayList<>();
        for (Iterator<String> it = settings.keys(); it.hasNext(); ) {
            String className = it.next();
            SdkBase.removeProp("INNER_MODE_SECOND_CHANNEL");
            SdkBase.removeProp("INNER_MODE_NO_PAY");
            SdkBase sdk;
            try {
                Class<?> cls = Class.forName(className);
                if (FuncBase.class.isAssignableFrom(cls)) {
                    funcClasses.add(className);
                    continue;
                }
                sdk = cls.asSubclass(SdkBase.class).getConstructor(Context.class).newInstance(activity);
            } catch (Throwable e) {
                UniSdkUtils.e(TAG, "channel " + className + " not created: " + e);
                continue;
            }
            if (sdk.getPropInt("INNER_MODE_SECOND_CHANNEL", 0) != 1) {
                if (login == null) {
                    login = sdk;
                }
            } else if (sdk.getPropInt("INNER_MODE_NO_PAY", 0) != 1) {
                payChannels.add(sdk);
            }
            JSONObject config = settings.optJSONObject(className);
            if (config != null) {
                for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    sdk.setPropStr(key, config.optString(key));
                }
            }
            sdk.doSepcialConfigVal(config);
            started.add(sdk);
        }
        if (login == null) {
            login = new NoLoginChannel(activity);
        }
        for (SdkBase sdk : payChannels) {
            login.sdkInstMap.put(sdk.getChannel(), sdk);
        }
        inst = login;
        channels = Collections.unmodifiableList(started);
        List<FuncBase> made = new ArrayList<>();
        for (String className : funcClasses) {
            try {
                final FuncBase func = FuncBase.create(className, activity, login);
                JSONArray ids = settings.getJSONObject(className).optJSONArray("methodIds");
                String[] methodIds = new String[ids == null ? 0 : ids.length()];
                for (int i = 0; i < methodIds.length; i++) {
                    methodIds[i] = ids.getString(i);
                }
                ModulesManager.getInst().register(className, (source, json) -> {
                    try {
                        func.extendFunc(new JSONObject(json));
                    } catch (JSONException e) {
                        UniSdkUtils.w(TAG, className + ": not JSON: " + json);
                    }
                }, methodIds);
                made.add(func);
            } catch (Exception e) {
                UniSdkUtils.e(TAG, "function " + className + " not created: " + e);
            }
        }
        funcs = Collections.unmodifiableList(made);
        for (final SdkBase sdk : started) {
            sdk.init(new OnFinishInitListener() {
                @Override
                public void finishInit(int code) {
                    UniSdkUtils.i(TAG, sdk.getChannel() + " init finished: " + code);
                }
            });
        }
        return inst;
    }

    /** The game's SDK object when no listed channel logs in: no login, no order. */
    private static final class NoLoginChannel extends SdkBase {
        NoLoginChannel(Context ctx) {
            super(ctx);
        }

        @Override
        public void init(OnFinishInitListener listener) {
            listener.finishInit(0);
        }

        @Override
        public String getChannel() {
            return "";
        }

        @Override
        public void login() {
            loginDone(10);
        }

        @Override
        public String getLoginUid() {
            return null;
        }

        @Override
        public String getLoginSession() {
            return null;
        }

        @Override
        public void logout() {
            resetCommonProp();
            logoutDone(0);
        }

        @Override
        public void checkOrder(OrderInfo orderInfo) {
            orderInfo.setOrderStatus(3);
            orderInfo.setOrderErrReason("no pay channel");
            checkOrderDone(orderInfo);
        }

        @Override
        public void upLoadUserInfo() {
        }

        @Override
        public void openManager() {
        }
    }
}
