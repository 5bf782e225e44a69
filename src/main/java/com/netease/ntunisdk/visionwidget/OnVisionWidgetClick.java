package com.netease.ntunisdk.visionwidget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.netease.ntunisdk.base.SdkMgr;

import org.belnofen.widget.api.WidgetApi;
import org.json.JSONObject;

/**
 * What a click on a widget starts (set by SdkVisionWidget's setUp): it reports the click (the widget
 * config's extraData plus the widget's app id and size) and brings up the game. While the SDK is not
 * running the report waits in the preferences that SdkVisionWidget.init sends on.
 */
public class OnVisionWidgetClick extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent click = getIntent();
        try {
            JSONObject config = new JSONObject(getSharedPreferences(WidgetApi.PREFS, Context.MODE_PRIVATE)
                    .getString(WidgetApi.KEY_CONFIG, "{}"));
            JSONObject report = config.has("extraData") ? config.getJSONObject("extraData") : new JSONObject();
            report.put("action", "click");
            report.put("app_id", click.getStringExtra(WidgetApi.EXTRA_APP_ID));
            report.put("size", click.getStringExtra(WidgetApi.EXTRA_SIZE));
            if (SdkMgr.getInst() != null) {
                SdkMgr.getInst().DRPF(report.toString());
            } else {
                getSharedPreferences("visionwidget_drpf_cache", Context.MODE_PRIVATE).edit()
                        .putString("drpf_cache_key", report.toString()).apply();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent game = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (game != null) {
            startActivity(game.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
        finish();
    }
}
