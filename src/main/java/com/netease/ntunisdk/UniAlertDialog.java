/*
 * Shows a one- or two-button message dialog on an Activity, using a custom layout in place of the
 * standard AlertDialog look. The public alert overloads post the work to the UI thread, and
 * alertImpl builds and shows the dialog and then fills in the layout's views. A null button label
 * hides that button and the separator, and the cancel action is shared between the negative button
 * and the back key.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.h73.jhqyna.R;

public class UniAlertDialog {
    private final Activity mContext;

    public UniAlertDialog(Activity ctx) {
        this.mContext = ctx;
    }

    /**
     * Passes null as the cancel label, so the dialog has only the positive button and the back key
     * keeps its default behaviour.
     */
    public void alert(
        final String text,
        final String ok_text,
        final DialogInterface.OnClickListener ok_listener,
        final boolean cancelable) {
        alert(text, ok_text, null, ok_listener, null, cancelable);
    }

    public void alert(
        final String text,
        final String ok_text,
        final String cancel_text,
        final DialogInterface.OnClickListener ok_listener,
        final DialogInterface.OnClickListener cancel_listener,
        final boolean cancelable) {
        this.mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                alertImpl(text, ok_text, cancel_text, ok_listener, cancel_listener, cancelable);
            }
        });
    }

    /**
     * Assumes it runs on the UI thread; callers off that thread should use alert. An empty or null
     * message returns without showing anything.
     */
    public void alertImpl(
            final String text,
            final String ok_text,
            final String cancel_text,
            final DialogInterface.OnClickListener ok_listener,
            final DialogInterface.OnClickListener cancel_listener,
            final boolean cancelable) {
        if (TextUtils.isEmpty(text)) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this.mContext);
        builder.setCancelable(cancelable);
        final AlertDialog alert = builder.create();
        // The dialog is shown before setContentView, so the custom layout replaces the builder's
        // content. If the Activity window is already gone, show raises BadTokenException and the
        // method returns quietly.
        try {
            alert.show();
        }
        catch (WindowManager.BadTokenException e) {
            return;
        }
        catch (Exception e) {
            e.printStackTrace();
            return;
        }
        alert.setContentView(R.layout.ntunisdk_scanner_dialog);
        // A transparent window background lets the layout's own background show instead of the
        // default dialog frame.
        alert.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        alert.getWindow().setGravity(Gravity.CENTER);

        TextView titleView = (TextView) alert.findViewById(R.id.ntunisdk_scanner_alert_message);
        titleView.setText(text);

        View sep = alert.findViewById(R.id.ntunisdk_scanner_alert_sep);
        TextView btn = (TextView) alert.findViewById(R.id.ntunisdk_scanner_alert_btn_positive);
        // Either button with a null label hides itself and the shared separator. A button that is
        // shown always dismisses the dialog after running its listener, and the listener may be
        // null.
        if (ok_text != null) {
            btn.setText(ok_text);
            btn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (ok_listener != null) {
                                ok_listener.onClick(alert, AlertDialog.BUTTON_POSITIVE);
                            }
                            alert.dismiss();
                        }
                    });
            btn.setVisibility(View.VISIBLE);
        } else {
            sep.setVisibility(View.GONE);
            btn.setVisibility(View.GONE);
        }

        btn = (TextView) alert.findViewById(R.id.ntunisdk_scanner_alert_btn_negative);
        if (cancel_text != null) {
            final Runnable cancelRunnable = new Runnable() {
                @Override
                public void run() {
                    if (cancel_listener != null) {
                        cancel_listener.onClick(alert, AlertDialog.BUTTON_NEGATIVE);
                    }
                    alert.dismiss();
                }
            };

            btn.setText(cancel_text);
            btn.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            cancelRunnable.run();
                        }
                    });
            btn.setVisibility(View.VISIBLE);

            // The same runnable serves the negative button and the back key, so both give the
            // listener BUTTON_NEGATIVE and dismiss.
            addOnBackPressedListener(alert, cancelRunnable);
        } else {
            sep.setVisibility(View.GONE);
            btn.setVisibility(View.GONE);
        }
    }

    private void addOnBackPressedListener(AlertDialog alert, final Runnable cancelRunnable) {
        alert.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialogInterface, int keyCode, KeyEvent keyEvent) {
                // Returning true consumes the back key, so the dialog's own cancel handling does
                // not run for it. Other keys return false and are handled normally.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    cancelRunnable.run();
                    return true;
                }
                return false;
            }
        });

    }
}
