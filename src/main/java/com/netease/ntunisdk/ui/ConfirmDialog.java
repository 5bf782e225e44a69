package com.netease.ntunisdk.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.h73.jhqyna.R;

/**
 * Asks the player to let the app install a downloaded package: "Settings" opens the system page
 * where installing unknown apps is allowed for this app.
 */
public class ConfirmDialog extends AlertDialog {

    public ConfirmDialog(final Context context) {
        super(context);
        setTitle(context.getString(R.string.orbit_install_permission_title));
        setMessage(context.getString(R.string.orbit_install_permission_message));
        setButton(BUTTON_POSITIVE, context.getString(R.string.orbit_install_permission_settings), new OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + context.getPackageName()));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        });
        setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), (OnClickListener) null);
    }
}
