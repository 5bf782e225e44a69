/*
 * Wraps an AlertDialog listing two items, image then video, whose labels are the host app's string
 * resources; a tap reports the matching ClickType.
 */
package com.netease.ntunisdk.piclib.view;

import android.app.AlertDialog;
import android.content.Context;

import com.netease.ntunisdk.piclib.utils.ResUtil;

/** Asks whether to pick an image or a video. */
public class ChooseDialog {

    public interface ChooseClickListener {
        enum ClickType {
            IMAGE,
            VIDEO
        }

        void onClick(ClickType clickType);
    }

    private final AlertDialog dialog;

    public ChooseDialog(Context context, boolean cancelOnTouchOutside, ChooseClickListener listener) {
        CharSequence[] items = {ResUtil.getString(context, "picedit_image"), ResUtil.getString(context, "picedit_video")};
        // which is the tapped item's index: 0 is the image label and any other value the video
        // label.
        dialog = new AlertDialog.Builder(context)
                .setItems(items, (d, which) -> listener.onClick(which == 0
                        ? ChooseClickListener.ClickType.IMAGE : ChooseClickListener.ClickType.VIDEO))
                .create();
        dialog.setCanceledOnTouchOutside(cancelOnTouchOutside);
    }

    public void show() {
        dialog.show();
    }
}
