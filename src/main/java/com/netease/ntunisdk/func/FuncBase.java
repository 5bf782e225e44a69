package com.netease.ntunisdk.func;

import android.content.Context;
import android.content.Intent;

import com.netease.ntunisdk.base.SdkBase;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * A function of the SDK that is not a channel: the SDK manager creates it with the activity and the
 * SDK object that answers the game, hands it the game's calls of its methodIds and the activity's
 * results, resumes and end.
 */
public abstract class FuncBase {
    protected WeakReference<Context> contextRef;
    protected WeakReference<SdkBase> sdkRef;

    /** Creates the function of this class for the context, answering through sdk. */
    public static FuncBase create(String className, Context context, SdkBase sdk) throws ReflectiveOperationException {
        FuncBase func = Class.forName(className).asSubclass(FuncBase.class).getDeclaredConstructor().newInstance();
        func.contextRef = new WeakReference<>(context);
        func.sdkRef = new WeakReference<>(sdk);
        return func;
    }

    public abstract void extendFunc(JSONObject json);

    public abstract void extendFunc(JSONObject json, Object... args);

    public abstract void onActivityResult(int requestCode, int resultCode, Intent data);

    public abstract void onResume();

    public abstract void onDestroy();
}
