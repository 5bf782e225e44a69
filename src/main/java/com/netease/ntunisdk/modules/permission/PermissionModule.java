/*
 * Serves one JSON call from other modules, requestPermission. It splits the comma-separated names
 * and replies at once when all of them are already granted; otherwise it asks the activity,
 * optionally after a confirmation dialog. Each system request gets its own request code, and the
 * caller's source and request JSON wait under that code in pending until
 * onRequestPermissionsResult takes them out. Every path ends in reply, which sends one result per
 * name back to the calling module, and refusals pass through refused first.
 */
package com.netease.ntunisdk.modules.permission;

import android.app.Activity;
import android.app.Dialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.netease.neox.PluginBase;
import com.netease.ntunisdk.modules.api.ModulesManager;
import com.netease.ntunisdk.modules.base.utils.LogModule;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * The "permission" module: {"methodId":"requestPermission","permissionName":"a[,b]",...} asks the
 * host (the game activity) for the named permissions, after a dialog with firstText and the
 * positive/negative texts when showDialog is "true", and answers the asking module with
 * {"result":"0[,-1]" (one grant result per name, 0 = granted),"extra":...,"permissionName":...};
 * a refusal shows refuseTip. As an engine plugin it knows the activity and gets its results.
 */
public class PermissionModule extends PluginBase implements ModulesManager.Module {
    public static final String NAME = "permission";
    private static final String TAG = "UniSDK PermissionModule";
    private static final int FIRST_REQUEST_CODE = 0x5000;

    /**
     * Written by onCreate and onDestroy and read when a request is handled; volatile, so each
     * reader sees the latest activity.
     */
    private volatile Activity activity;
    /**
     * Maps a request code to {source module, request JSON as text} for requests sent to the system
     * and not yet answered.
     */
    private final Map<Integer, String[]> pending = new HashMap<>();
    /**
     * The next code to hand out; each system request uses one, counting up from
     * FIRST_REQUEST_CODE.
     */
    private int nextRequestCode = FIRST_REQUEST_CODE;

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public void onCreate(Activity context, Bundle savedInstanceState) {
        activity = context;
    }

    @Override
    public void onDestroy(Activity context) {
        // Only the activity this module still holds is cleared, so a late destroy of an old
        // activity cannot drop a newer one.
        if (activity == context) {
            activity = null;
        }
    }

    @Override
    public void extendFunc(final String source, String json) {
        final JSONObject request;
        try {
            request = new JSONObject(json);
        } catch (JSONException e) {
            LogModule.e(TAG, "not JSON: " + json);
            return;
        }
        if (!"requestPermission".equals(request.optString("methodId"))) {
            LogModule.e(TAG, "not a call of this module: " + json);
            return;
        }
        // Read once, so the checks below and the posted task all use the same activity even if
        // onDestroy clears the field meanwhile.
        final Activity host = activity;
        // Example: "a, b" splits to ["a", " b"], and trimming gives [a, b]; the reply keeps this
        // order.
        final String[] names = request.optString("permissionName").split(",");
        for (int i = 0; i < names.length; i++) {
            names[i] = names[i].trim();
        }
        if (host == null) {
            LogModule.e(TAG, "no activity to ask for " + request.optString("permissionName"));
            // With no activity, the null results make reply report every name as denied.
            reply(source, request, names, null);
            return;
        }
        int[] granted = new int[names.length];
        boolean all = true;
        for (int i = 0; i < names.length; i++) {
            granted[i] = host.checkSelfPermission(names[i]);
            all &= granted[i] == PackageManager.PERMISSION_GRANTED;
        }
        if (all) {
            reply(source, request, names, granted);
            return;
        }
        // The dialog and the system request are started on the activity's UI thread, whichever
        // thread called extendFunc.
        host.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A dialog needs both showDialog "true" and a non-empty firstText; otherwise the
                // system is asked directly.
                if ("true".equals(request.optString("showDialog")) && !TextUtils.isEmpty(request.optString("firstText"))) {
                    showDialog(host, source, request, names);
                } else {
                    ask(host, source, request, names);
                }
            }
        });
    }

    private void showDialog(final Activity host, final String source, final JSONObject request, final String[] names) {
        final Dialog dialog = new Dialog(host);
        dialog.setContentView(R.layout.netease_permissionkit_sdk__dialog_ui);
        // Not cancelable, so it closes only through one of its two buttons, and each button leads
        // to a reply.
        dialog.setCancelable(false);
        ((TextView) dialog.findViewById(R.id.netease_permissionkit_sdk__content)).setText(request.optString("firstText"));
        TextView positive = dialog.findViewById(R.id.netease_permissionkit_sdk__dialog_ui_btn_positive);
        TextView negative = dialog.findViewById(R.id.netease_permissionkit_sdk__dialog_ui_btn_negative);
        // A missing or empty text keeps the button's text from the layout.
        if (!TextUtils.isEmpty(request.optString("positiveText"))) {
            positive.setText(request.optString("positiveText"));
        }
        if (!TextUtils.isEmpty(request.optString("negativeText"))) {
            negative.setText(request.optString("negativeText"));
        }
        positive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                ask(host, source, request, names);
            }
        });
        negative.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Declining the dialog sends no system request; the null results answer every name
                // as denied.
                refused(host, source, request, names, null);
            }
        });
        dialog.show();
    }

    private void ask(Activity host, String source, JSONObject request, String[] names) {
        int code;
        // The code is taken and the pending entry stored under one lock, so two asks cannot share
        // a code.
        synchronized (pending) {
            code = nextRequestCode++;
            pending.put(code, new String[]{source, request.toString()});
        }
        host.requestPermissions(names, code);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        String[] asked;
        synchronized (pending) {
            asked = pending.remove(requestCode);
        }
        // A code missing from pending was not issued here or was already answered, since remove
        // takes each entry out only once.
        if (asked == null) {
            return;
        }
        JSONObject request;
        try {
            request = new JSONObject(asked[1]);
        } catch (JSONException e) {
            return;
        }
        // Counting as all granted needs one result per name and every result granted; otherwise
        // the refusal path runs with the system's arrays.
        boolean all = grantResults.length == permissions.length;
        for (int result : grantResults) {
            all &= result == PackageManager.PERMISSION_GRANTED;
        }
        if (all) {
            reply(asked[0], request, permissions, grantResults);
        } else {
            // Uses whichever activity is held now; with none, the tip is skipped but the reply
            // still goes out.
            refused(activity, asked[0], request, permissions, grantResults);
        }
    }

    private void refused(Activity host, String source, JSONObject request, String[] names, int[] results) {
        String tip = request.optString("refuseTip");
        if (host != null && !TextUtils.isEmpty(tip)) {
            Toast.makeText(host, tip, Toast.LENGTH_SHORT).show();
        }
        reply(source, request, names, results);
    }

    /** results null: every name refused. */
    private void reply(String source, JSONObject request, String[] names, int[] results) {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < names.length; i++) {
            // A missing slot counts as denied. Example: names [a, b] with results [0] give "0,-1".
            int r = results == null || i >= results.length ? PackageManager.PERMISSION_DENIED : results[i];
            result.append(i == 0 ? "" : ",").append(r);
        }
        JSONObject answer = new JSONObject();
        try {
            answer.put("result", result.toString());
            answer.put("extra", request.optString("extra"));
            answer.put("permissionName", request.optString("permissionName"));
        } catch (JSONException ignored) {
            // string values always go in
        }
        ModulesManager.getInst().callback(NAME, source, answer.toString());
    }
}
