/*
 * Confirm dialog for saving a pressed image. The layout is set once in the constructor, and each
 * show call attaches the caller's save and cancel listeners before showing.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

import com.netease.ntunisdk.modules.ngwebviewgeneral.R;

/** Asks whether to save the pressed image: save or cancel. */
public class SaveImageConfirmDialog extends Dialog {
    public SaveImageConfirmDialog(Context context) {
        super(context);
        setContentView(R.layout.unisdk_webview_confirm_dialog);
    }

    public void showOfSaveImageDialog(View.OnClickListener save, View.OnClickListener cancel) {
        // These clicks do not dismiss the dialog by themselves, so the caller's handlers must do
        // it.
        findViewById(R.id.sure_tv).setOnClickListener(save);
        findViewById(R.id.cancel_tv).setOnClickListener(cancel);
        show();
    }
}
