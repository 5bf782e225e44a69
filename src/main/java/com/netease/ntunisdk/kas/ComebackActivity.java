package com.netease.ntunisdk.kas;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * The keep-alive notification's target: brings the game's task back to the front and finishes.
 */
public class ComebackActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (launch != null) {
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
            startActivity(launch);
        }
        finish();
    }
}
