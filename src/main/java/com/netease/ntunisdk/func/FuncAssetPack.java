/*
 * Bridges JSON requests to the Play asset pack manager and reports the results back as JSON.
 * extendFunc reads "methodId" and routes the request to one handler. Most handlers get the
 * manager, make the Play call, add fields to the same request object and pass its string to
 * extendFuncCall on the SDK reference. The manager and a single cached state listener are shared
 * fields, so register and unregister act on the same listener instance. State updates, location
 * lists and query results all go through one JSON builder, and onDestroy clears the manager's
 * listeners.
 */
package com.netease.ntunisdk.func;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.play.core.assetpacks.AssetPackLocation;
import com.google.android.play.core.assetpacks.AssetPackManager;
import com.google.android.play.core.assetpacks.AssetPackManagerFactory;
import com.google.android.play.core.assetpacks.AssetPackState;
import com.google.android.play.core.assetpacks.AssetPackStateUpdateListener;
import com.google.android.play.core.assetpacks.AssetPackStates;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FuncAssetPack extends FuncBase {
    private static final String TAG = "FuncAssetPack";
    /**
     * Created on first use and then reused by every handler; each handler calls
     * getAssetPackManager before touching it.
     */
    private AssetPackManager assetPackManager;
    /**
     * Cached so that unregisterPackUpdateListener passes the same instance that
     * registerPackUpdateListener added.
     */
    private AssetPackStateUpdateListener assetPackStateUpdateListener;

    @Override
    public void extendFunc(JSONObject json, Object... args) {
    }

    @Override
    public void extendFunc(JSONObject json) {
        // Matching ignores case; a missing or unknown methodId falls through every branch, and
        // nothing is sent back.
        String methodId = json.optString("methodId");
        if ("registerPackUpdateListener".equalsIgnoreCase(methodId)) {
            registerPackUpdateListener();
        } else if ("unregisterPackUpdateListener".equalsIgnoreCase(methodId)) {
            unregisterPackUpdateListener();
        } else if ("getPackStates".equalsIgnoreCase(methodId)) {
            getPackStates(json);
        } else if ("removePack".equalsIgnoreCase(methodId)) {
            removePack(json);
        } else if ("fetchPack".equalsIgnoreCase(methodId)) {
            fetchPack(json);
        } else if ("cancelPack".equalsIgnoreCase(methodId)) {
            cancelPack(json);
        } else if ("getPackLocations".equalsIgnoreCase(methodId)) {
            getPackLocations(json);
        } else if ("showCellularDataConfirmation".equalsIgnoreCase(methodId)) {
            showCellularDataConfirmation(json);
        }
    }

    @Override
    public void onDestroy() {
        // If no handler ever ran, the manager was never created and there is nothing to clear; the
        // cached listener field itself is kept.
        AssetPackManager assetPackManager = this.assetPackManager;
        if (assetPackManager != null) {
            assetPackManager.clearListeners();
        }
    }

    private void getAssetPackManager() {
        if (this.assetPackManager == null) {
            // Requires contextRef to still hold a context the first time any handler runs; the
            // manager is built from its application context.
            this.assetPackManager = AssetPackManagerFactory.getInstance(this.contextRef.get().getApplicationContext());
        }
    }

    private AssetPackStateUpdateListener getAssetPackStateUpdateListener() {
        if (this.assetPackStateUpdateListener == null) {
            // Each update is reported as an onPackStateUpdate call whose result holds the pack's
            // state plus its current location, if one exists.
            this.assetPackStateUpdateListener = assetPackState -> {
                UniSdkUtils.i(TAG, "Status: " + statusToText(assetPackState.status()));
                try {
                    // Makes sure the manager field is set before getPackLocation is called on it
                    // below.
                    getAssetPackManager();
                    JSONObject json = new JSONObject();
                    json.putOpt("methodId", "onPackStateUpdate");
                    // Passing a null name makes the builder take the name from the state itself.
                    json.putOpt("result", getAssetPackStateJson(null, assetPackState, this.assetPackManager.getPackLocation(assetPackState.name())));
                    this.sdkRef.get().extendFuncCall(json.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // WAITING_FOR_WIFI: ask the user to allow the download over cellular data
                if (assetPackState.status() == 7) {
                    // Runs even if the report above threw. The cast requires contextRef to hold an
                    // Activity here, and the dialog's result code is not reported, unlike in
                    // showCellularDataConfirmation.
                    this.assetPackManager.showConfirmationDialog((Activity) this.contextRef.get()).addOnSuccessListener(new OnSuccessListener<Integer>() {
                        @Override
                        public void onSuccess(Integer num) {
                        }
                    });
                }
            };
        }
        return this.assetPackStateUpdateListener;
    }

    /**
     * Builds one flat object from any mix of name, state and location; a null state or location
     * leaves its fields out. putOpt ignores a null name, so has("name") is false and the state's
     * own name is used. getPackLocations passes the map key with a null state, which gives only
     * name and location fields. Each numeric code is paired with a text form; for example, status
     * 4 adds statusText COMPLETED.
     */
    private static JSONObject getAssetPackStateJson(String name, AssetPackState assetPackState, AssetPackLocation assetPackLocation) {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("name", name);
            if (assetPackState != null) {
                if (!json.has("name")) {
                    json.putOpt("name", assetPackState.name());
                }
                json.putOpt("status", Integer.valueOf(assetPackState.status()));
                json.putOpt("statusText", statusToText(assetPackState.status()));
                json.putOpt("errorCode", Integer.valueOf(assetPackState.errorCode()));
                json.putOpt("errorText", errorCodeToText(assetPackState.errorCode()));
                json.putOpt("bytesDownloaded", Long.valueOf(assetPackState.bytesDownloaded()));
                json.putOpt("totalBytesToDownload", Long.valueOf(assetPackState.totalBytesToDownload()));
            }
            if (assetPackLocation != null) {
                json.putOpt("assetsPath", assetPackLocation.assetsPath());
                json.putOpt("path", assetPackLocation.path());
                json.putOpt("packStorageMethod", Integer.valueOf(assetPackLocation.packStorageMethod()));
                json.putOpt("packStorageMethodText", methodToText(assetPackLocation.packStorageMethod()));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Maps the state's error code to a name; -8, -9 and any value not listed all fall into the
     * grouped default and yield UNKNOWN.
     */
    private static String errorCodeToText(int errorCode) {
        switch (errorCode) {
            case 0:
                return "NO_ERROR";
            case -1:
                return "APP_UNAVAILABLE";
            case -2:
                return "PACK_UNAVAILABLE";
            case -3:
                return "INVALID_REQUEST";
            case -4:
                return "DOWNLOAD_NOT_FOUND";
            case -5:
                return "API_NOT_AVAILABLE";
            case -6:
                return "NETWORK_ERROR";
            case -7:
                return "ACCESS_DENIED";
            case -8:
            case -9:
            default:
                return "UNKNOWN";
            case -10:
                return "INSUFFICIENT_STORAGE";
            case -11:
                return "PLAY_STORE_NOT_FOUND";
            case -12:
                return "NETWORK_UNRESTRICTED";
            case -13:
                return "APP_NOT_OWNED";
            case -100:
                return "INTERNAL_ERROR";
        }
    }

    /**
     * 0 gives STORAGE_FILES, 1 gives APK_ASSETS, and every other value gives UNKNOWN.
     */
    private static String methodToText(int storageMethod) {
        if (storageMethod == 0) {
            return "STORAGE_FILES";
        }
        return storageMethod == 1 ? "APK_ASSETS" : "UNKNOWN";
    }

    /**
     * Covers codes 0 through 8. Any other value, such as -1, yields NONE, which differs from the
     * UNKNOWN returned for 0.
     */
    private static String statusToText(int status) {
        switch (status) {
            case 0:
                return "UNKNOWN";
            case 1:
                return "PENDING";
            case 2:
                return "DOWNLOADING";
            case 3:
                return "TRANSFERRING";
            case 4:
                return "COMPLETED";
            case 5:
                return "FAILED";
            case 6:
                return "CANCELED";
            case 7:
                return "WAITING_FOR_WIFI";
            case 8:
                return "NOT_INSTALLED";
            default:
                return "NONE";
        }
    }

    private void registerPackUpdateListener() {
        getAssetPackManager();
        // Registering twice passes the same cached listener both times.
        this.assetPackManager.registerListener(getAssetPackStateUpdateListener());
    }

    private void unregisterPackUpdateListener() {
        getAssetPackManager();
        this.assetPackManager.unregisterListener(getAssetPackStateUpdateListener());
    }

    private void getPackStates(JSONObject json) {
        JSONArray modules = json.optJSONArray("modules");
        // A missing or empty modules array returns without querying and without sending any reply.
        if (modules != null && modules.length() > 0) {
            getAssetPackManager();
            LinkedList packNames = new LinkedList();
            // Blank entries are dropped, so an array of only empty strings still queries, with an
            // empty list.
            for (int i = 0; i != modules.length(); i++) {
                String module = modules.optString(i);
                if (!TextUtils.isEmpty(module)) {
                    packNames.add(module);
                }
            }
            this.assetPackManager.getPackStates(packNames).addOnCompleteListener(task -> {
                try {
                    // The reply always carries suc, while results is added only when the task
                    // succeeded.
                    json.putOpt("suc", Boolean.valueOf(task.isSuccessful()));
                    if (task.isSuccessful()) {
                        Map<String, AssetPackState> packStates = ((AssetPackStates) task.getResult()).packStates();
                        JSONArray results = new JSONArray();
                        for (Map.Entry<String, AssetPackState> entry : packStates.entrySet()) {
                            String key = entry.getKey();
                            // The location is looked up for each pack; when none is returned, only
                            // state fields are written for that pack.
                            results.put(getAssetPackStateJson(null, entry.getValue(), this.assetPackManager.getPackLocation(key)));
                        }
                        json.putOpt("results", results);
                    }
                    this.sdkRef.get().extendFuncCall(json.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    private void removePack(JSONObject json) {
        getAssetPackManager();
        String module = json.optString("module");
        // The manager is created even when the name is empty. In that case removal is skipped and
        // no reply is sent.
        if (!TextUtils.isEmpty(module)) {
            this.assetPackManager.removePack(module).addOnCompleteListener(task -> {
                try {
                    // Reports completion under result as true or false, reusing the request JSON.
                    json.putOpt("result", Boolean.valueOf(task.isSuccessful()));
                    this.sdkRef.get().extendFuncCall(json.toString());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            });
        }
    }

    private void fetchPack(JSONObject json) {
        getAssetPackManager();
        JSONArray modules = json.optJSONArray("modules");
        if (modules != null && modules.length() > 0) {
            LinkedList packNames = new LinkedList();
            for (int i = 0; i != modules.length(); i++) {
                String module = modules.optString(i);
                if (!TextUtils.isEmpty(module)) {
                    packNames.add(module);
                }
            }
            // No reply is sent from here. Progress reaches the caller only through
            // onPackStateUpdate, and only if the listener has been registered.
            this.assetPackManager.fetch(packNames).addOnCompleteListener(task -> {
            });
        }
    }

    private void cancelPack(JSONObject json) {
        getAssetPackManager();
        JSONArray modules = json.optJSONArray("modules");
        if (modules != null && modules.length() > 0) {
            LinkedList packNames = new LinkedList();
            for (int i = 0; i != modules.length(); i++) {
                String module = modules.optString(i);
                if (!TextUtils.isEmpty(module)) {
                    packNames.add(module);
                }
            }
            // cancel returns the states directly rather than as a task. They are only logged, and
            // no reply goes back.
            AssetPackStates states = this.assetPackManager.cancel(packNames);
            UniSdkUtils.i(TAG, "cancel: " + states);
            UniSdkUtils.i(TAG, "cancel: " + states.packStates());
        }
    }

    private void getPackLocations(JSONObject json) {
        getAssetPackManager();
        // Reads no input fields. Every location the manager returns is sent back, so the results
        // array can be empty.
        Map<String, AssetPackLocation> packLocations = this.assetPackManager.getPackLocations();
        try {
            JSONArray results = new JSONArray();
            for (Map.Entry<String, AssetPackLocation> entry : packLocations.entrySet()) {
                // Because the state is null, each entry holds only the name and location fields.
                results.put(getAssetPackStateJson(entry.getKey(), null, entry.getValue()));
            }
            json.putOpt("results", results);
            this.sdkRef.get().extendFuncCall(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showCellularDataConfirmation(final JSONObject json) {
        getAssetPackManager();
        // Only success is handled, so a failed dialog task sends no reply. The cast requires
        // contextRef to hold an Activity.
        this.assetPackManager.showConfirmationDialog((Activity) this.contextRef.get()).addOnSuccessListener(new OnSuccessListener<Integer>() {
            @Override
            public void onSuccess(Integer num) {
                try {
                    // The dialog's integer outcome is added to the request JSON as resultCode and
                    // sent back.
                    json.put("resultCode", num);
                    FuncAssetPack.this.sdkRef.get().extendFuncCall(json.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    @Override
    public void onResume() {
    }
}
