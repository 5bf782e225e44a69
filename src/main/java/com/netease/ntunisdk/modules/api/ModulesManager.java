package com.netease.ntunisdk.modules.api;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The modules' hub. Modules are addressed by name: extendFunc(source, target, json) hands a call of
 * module source to module target, callback(source, target, json) hands source's answer to the
 * callback that target added for source (addModuleCallback(target, source, cb)). An empty name
 * stands for the game: an answer to it goes out as the SDK's extendFuncCall, and the game's
 * ntExtendFunc reaches a module through the methodIds that the module registered.
 */
public class ModulesManager {
    private static final String TAG = "ModulesManager";
    private static final ModulesManager INST = new ModulesManager();

    /** A module: what register takes. */
    public interface Module {
        /** A call from module source ("" for the game). */
        void extendFunc(String source, String json);

        default void init(Context context) {
        }

        default void onCreate(Bundle bundle) {
        }

        default void onDestroy() {
        }
    }

    private final Map<String, Module> modules = new LinkedHashMap<>();
    private final Map<String, String> methodIds = new LinkedHashMap<>();
    private final Map<String, ModulesCallback> callbacks = new LinkedHashMap<>();
    private final List<Module> inited = new ArrayList<>();
    private Context context;

    public static ModulesManager getInst() {
        return INST;
    }

    /** Adds a module under its name; the game's calls with one of gameMethodIds go to it. */
    public synchronized void register(String name, Module module, String... gameMethodIds) {
        modules.put(name, module);
        for (String methodId : gameMethodIds) {
            methodIds.put(methodId, name);
        }
        if (context != null) {
            initModule(module);
        }
    }

    /** The name of the module that serves this methodId of the game, or null. */
    public synchronized String moduleOf(String methodId) {
        return methodIds.get(methodId);
    }

    public synchronized void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        for (Module module : modules.values()) {
            initModule(module);
        }
    }

    private void initModule(Module module) {
        if (!inited.contains(module)) {
            inited.add(module);
            module.init(context);
        }
    }

    public void onCreate(Bundle bundle) {
        for (Module module : snapshot()) {
            module.onCreate(bundle);
        }
    }

    public void onDestroy() {
        for (Module module : snapshot()) {
            module.onDestroy();
        }
    }

    private synchronized List<Module> snapshot() {
        return new ArrayList<>(modules.values());
    }

    /** cb gets what module source answers to module target. */
    public synchronized void addModuleCallback(String target, String source, ModulesCallback cb) {
        callbacks.put(target + "\n" + source, cb);
    }

    public void extendFunc(String source, String target, String json) {
        Module module;
        synchronized (this) {
            module = modules.get(target);
        }
        if (module == null) {
            UniSdkUtils.w(TAG, "no module " + target + " for a call of " + source + ": " + json);
            return;
        }
        module.extendFunc(source == null ? "" : source, json);
    }

    public void callback(String source, String target, String json) {
        ModulesCallback cb;
        synchronized (this) {
            cb = callbacks.get(target + "\n" + source);
        }
        if (cb != null) {
            cb.extendFuncCallback(source, target, json);
        } else if (TextUtils.isEmpty(target) && SdkMgr.getInst() != null) {
            ((SdkBase) SdkMgr.getInst()).extendFuncCall(json);
        } else {
            UniSdkUtils.w(TAG, "nobody takes the answer of " + source + " to " + target + ": " + json);
        }
    }
}
