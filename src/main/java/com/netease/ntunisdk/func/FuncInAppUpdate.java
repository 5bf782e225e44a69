/*
 * Bridges Google Play in-app updates to the game SDK through JSON commands and activity lifecycle
 * callbacks. extendFunc dispatches "requestAppUpdate" and "completeUpdate". A request lazily
 * builds one AppUpdateManager with a download-state listener, queries update info and launches the
 * update flow under a fixed request code. onActivityResult matches that code and reports through
 * appUpdateCallback, while onResume relaunches a developer-triggered update already in progress or
 * re-announces a finished download. Every result reaches the game as a JSON string passed to
 * extendFuncCall, and onDestroy unregisters the listener.
 */
package com.netease.ntunisdk.func;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.ActivityResult;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.netease.ntunisdk.base.UniSdkUtils;

import org.json.JSONObject;

public class FuncInAppUpdate extends  FuncBase {

    private static final String TAG = "FuncInAppUpdate";

    /**
     * Sent when no update is available or the requested type is not allowed; it stays clear of the
     * values onActivityResult produces, which are 0, -1 and -2 for OK, cancelled and failed.
     */
    private static final int CODE_NO_UPDATE_AVAILABLE = -10;

    /**
     * The 0xffff mask keeps the code within 0..65535, the range Android accepts for request codes;
     * onActivityResult filters on this same value.
     */
    private static final int MY_REQUEST_CODE = Math.abs(-2094765791) & 0xffff;

    /**
     * Created once by getAppUpdateManager and shared by requests, completeUpdate, onResume and
     * onDestroy.
     */
    private AppUpdateManager appUpdateManager;

    private InstallStateUpdatedListener listener;

    @Override
    public void extendFunc(JSONObject jsonObject) {

        String methodId = jsonObject.optString("methodId");

        if ("requestAppUpdate".equalsIgnoreCase(methodId)) {

            requestAppUpdate(jsonObject);

        } else if ("completeUpdate".equalsIgnoreCase(methodId)) {

            // If no request or resume has built the manager yet, completeUpdate is silently
            // ignored.
            if (appUpdateManager != null) {

                appUpdateManager.completeUpdate();
            }
        }
    }

    @Override
    public void extendFunc(JSONObject jsonObject, Object... objs) {

    }

    /**
     * The null check makes creation and listener registration happen once, so progress events are
     * not reported twice; contextRef must still hold a context here.
     */
    private void getAppUpdateManager() {

        if (appUpdateManager == null) {

            // Creates instance of the manager.
            appUpdateManager = AppUpdateManagerFactory.create(contextRef.get());

            // Only DOWNLOADING and DOWNLOADED states are forwarded; other install states are
            // dropped.
            listener = state -> {

                // Report download progress to the game.
                if (state.installStatus() == InstallStatus.DOWNLOADING) {

                    // Both byte counts are passed through raw, so the game computes progress
                    // itself, e.g. 5000000 of 20000000 bytes is 25%.
                    long bytesDownloaded = state.bytesDownloaded();
                    long totalBytesToDownload = state.totalBytesToDownload();

                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.putOpt("methodId", "appUpdateDownloading");
                        jsonObject.putOpt("bytesDownloaded", bytesDownloaded);
                        jsonObject.putOpt("totalBytesToDownload", totalBytesToDownload);

                        UniSdkUtils.i(TAG, jsonObject + "");
                        if (sdkRef.get() != null) {
                            sdkRef.get().extendFuncCall(jsonObject.toString());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (state.installStatus() == InstallStatus.DOWNLOADED) {

                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.putOpt("methodId", "appUpdateDownloaded");

                        UniSdkUtils.i(TAG, jsonObject + "");
                        if (sdkRef.get() != null) {
                            sdkRef.get().extendFuncCall(jsonObject.toString());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            // Registration is tied to this manager instance and undone in onDestroy.
            appUpdateManager.registerListener(listener);
        }
    }

    private void requestAppUpdate(JSONObject jsonObject) {

        getAppUpdateManager();

        // Only an explicit "immediate": true selects IMMEDIATE; a missing or false flag gives
        // FLEXIBLE.
        int updateType = jsonObject.optBoolean("immediate", false) ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE;

        // The query is asynchronous and only its success path is handled, so a failed lookup sends
        // the game no callback.
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(info -> {

            UniSdkUtils.i(TAG, "updateAvailability: " + info.updateAvailability() + ", " + info.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE) + "/" + info.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE));

            // Checks that the platform will allow the specified type of update.
            if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && info.isUpdateTypeAllowed(updateType)) {

                // Staleness is null when Play has no value for it, hence the check before logging.
                if (info.clientVersionStalenessDays() != null) {

                    UniSdkUtils.i(TAG, "clientVersionStalenessDays: " + (info.clientVersionStalenessDays() + ""));
                }

                UniSdkUtils.i(TAG, "updatePriority: " + info.updatePriority());

                try {

                    // Request the update.
                    appUpdateManager.startUpdateFlowForResult(
                            // The info returned by 'getAppUpdateInfo()'.
                            info,
                            // IMMEDIATE or FLEXIBLE, as requested.
                            updateType,
                            // The current activity making the update request.
                            ((Activity)contextRef.get()),
                            // Include a request code to later monitor this update request.
                            MY_REQUEST_CODE);

                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                    // -RESULT_IN_APP_UPDATE_FAILED - 1 gives -2, the same code a failed flow
                    // yields through onActivityResult.
                    appUpdateCallback(-ActivityResult.RESULT_IN_APP_UPDATE_FAILED - 1, false);
                }

            } else {

                appUpdateCallback(CODE_NO_UPDATE_AVAILABLE, false);
            }
        });
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Results for other request codes belong to other features and are ignored.
        if (requestCode == MY_REQUEST_CODE) {

            UniSdkUtils.i(TAG, "resultCode: " + resultCode);

            if (resultCode != Activity.RESULT_OK) {

                UniSdkUtils.i(TAG, "Update flow failed: " + resultCode);

            } else {

                UniSdkUtils.i(TAG, "Update flow OK: " + resultCode);
            }

            // Activity results map as -resultCode - 1: RESULT_OK (-1) becomes 0, RESULT_CANCELED
            // (0) becomes -1, and RESULT_IN_APP_UPDATE_FAILED (1) becomes -2.
            appUpdateCallback(-resultCode - 1, resultCode == Activity.RESULT_OK);
        }
    }

    private void appUpdateCallback(int resultCode, boolean suc) {

        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.putOpt("methodId", "appUpdate");
            jsonObject.putOpt("resultCode", resultCode);
            jsonObject.putOpt("suc", suc);

            if (sdkRef.get() != null) {
                sdkRef.get().extendFuncCall(jsonObject.toString());
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {

        // onResume can run before any request, so the manager is created here as well; the context
        // must be an Activity for the cast below.
        getAppUpdateManager();

        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(info -> {

            // Resume an immediate update that was already in progress.
            if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {

                try {

                    // An immediate update interrupted by leaving the app is relaunched here, and
                    // its outcome arrives in onActivityResult under the same request code; a
                    // launch failure is only logged.
                    appUpdateManager.startUpdateFlowForResult(info, AppUpdateType.IMMEDIATE, ((Activity)contextRef.get()), MY_REQUEST_CODE);

                } catch (IntentSender.SendIntentException e) {
                    e.printStackTrace();
                }

            } else {

                // A flexible download that finished while the app was in the background is
                // announced again, so the game can call completeUpdate.
                if (info.installStatus() == InstallStatus.DOWNLOADED) {

                    try {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.putOpt("methodId", "appUpdateDownloaded");

                        UniSdkUtils.i(TAG, jsonObject + "");
                        if (sdkRef.get() != null) {
                            sdkRef.get().extendFuncCall(jsonObject.toString());
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {

        // Guards against onDestroy running before getAppUpdateManager ever created the manager and
        // listener.
        if (appUpdateManager != null && listener != null) {

            appUpdateManager.unregisterListener(listener);
        }
    }
}
