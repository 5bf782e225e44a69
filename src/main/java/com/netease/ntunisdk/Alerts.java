/*
 * Shows a custom two-button dialog whose width is 80% of the shorter screen side. alert builds and
 * shows an AlertDialog first, then inflates a layout, sets it as the content view, and wires the
 * message and both buttons to the caller's listeners. clearDialogFocusable and
 * resetDialogFocusable bracket the show: the window stays non-focusable until its content and
 * layout are set. DialogInfo reads the display metrics and swaps width and height so they match
 * the activity's requested orientation.
 */
package com.netease.ntunisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.h73.jhqyna.R;
import com.netease.ntunisdk.base.UniSdkUtils;

public class Alerts {

    /**
     * Returns without showing anything when message is null or empty. Each button is shown only
     * when its text is non-null, so an empty string still gives a visible, blank button. The
     * context is cast to Activity for screen metrics, so it must be an Activity.
     */
    public static void alert(final Context context,
                             CharSequence message,
                             final String ok_text,
                             final DialogInterface.OnClickListener ok_listener,
                             final String cancel_text,
                             final DialogInterface.OnClickListener cancel_listener,
                             final boolean cancelable) {
        if (TextUtils.isEmpty(message)) {
            return;
        }
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(cancelable);
        // Cancelling is reported as a button click. With cancel text and a listener it becomes a
        // negative click. With no cancel text but ok text and an ok listener, it becomes a
        // positive click, so a one-button dialog treats cancel as confirming. In any other case
        // nothing is called.
        if (cancelable) {
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (!TextUtils.isEmpty(cancel_text) && cancel_listener != null) {
                        // user canceled && not ONLY_OK
                        cancel_listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                    }
                    else if (TextUtils.isEmpty(cancel_text) && !TextUtils.isEmpty(ok_text) && ok_listener != null){
                        // user canceled && is ONLY_OK
                        ok_listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                    }
                }
            });
        }

        final AlertDialog alert = builder.create();
        // Touching outside never cancels, so cancel comes only from the back key or a call to
        // cancel().
        alert.setCanceledOnTouchOutside(false);
        Window dialogWindow = alert.getWindow();
        clearDialogFocusable(dialogWindow);
        // Any Throwable from show is printed and the method returns before the content is
        // attached, so no listener is ever called.
        try {
            alert.show();
        } catch (Throwable throwable) {
            throwable.printStackTrace();
            return;
        }

        // The content view is set after show, replacing the builder's layout. For example, a
        // 1080x2340 screen gives min(1080, 2340) * 0.8 = 864 px of width.
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.share_twitter_dialog, null, false);
        DialogInfo dialogInfo = new DialogInfo();
        dialogInfo.getScreenInfo((Activity) context);
        int width = (int) (Math.min(dialogInfo.mScreenWidth,dialogInfo.mScreenHeight) * 0.8);
        alert.setContentView(view, new ViewGroup.LayoutParams(width,ViewGroup.LayoutParams.WRAP_CONTENT));
        if (null != dialogWindow) {
            // Clears the default window background so that only the inflated layout draws.
            dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialogWindow.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            //设置对话框的位置
            dialogWindow.setGravity(Gravity.CENTER);
        }

        // Focusability comes back only once the final content and size are applied.
        resetDialogFocusable(dialogWindow);

        TextView message_View = (TextView) view.findViewById(R.id.share_twitter__alert_message);
        message_View.setText(message);

        TextView okButton = (TextView) view.findViewById(R.id.share_twitter__positive_button);
        // A null ok_text hides the button, so the dialog can be dismissed only through cancel or
        // the other button.
        if (ok_text != null) {
            okButton.setText(ok_text);
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 回调比对话框消失affirm在前，支持在ok回调中重新触发弹窗
                    if (ok_listener != null) {
                        ok_listener.onClick(alert, DialogInterface.BUTTON_POSITIVE);
                    }
                    alert.dismiss();
                }
            });
            okButton.setVisibility(View.VISIBLE);
        } else {
            okButton.setVisibility(View.GONE);
        }

        TextView cancelButton = (TextView) view.findViewById(R.id.share_twitter__negative_button);
        if (cancel_text != null) {
            cancelButton.setText(cancel_text);
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // 回调比对话框消失cancel在前，支持在cancel回调中重新触发弹窗
                    if (cancel_listener != null) {
                        cancel_listener.onClick(alert, DialogInterface.BUTTON_NEGATIVE);
                    }
                    alert.dismiss();
                }
            });
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            cancelButton.setVisibility(View.GONE);

        }
    }

    public static void clearDialogFocusable(Window dialogWindow){
        if (dialogWindow == null)
            return;
        dialogWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    public static void resetDialogFocusable(Window dialogWindow){
        if (dialogWindow == null)
            return;
        dialogWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Holds screen size in pixels, density, and a viewport width in density-scaled units. alert
     * reads only the two screen sizes. mViewPortWidth stays 350 until getScreenInfo runs.
     */
    public static class DialogInfo {
        private static final String TAG = "Twitter SDK";
        private WindowManager.LayoutParams mDialogLayoutParams;

        private int mScreenHeight;
        private int mScreenWidth;
        public float mDensity;
        public int mViewPortWidth = 350;

        private void getScreenInfo(Activity activity) {
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);//获取实际dpi
            // A zero density is replaced by 3 so the viewport divisions below never divide by
            // zero.
            mDensity = (metrics.density == 0) ? 3 : metrics.density;
            mScreenWidth = metrics.widthPixels;
            mScreenHeight = metrics.heightPixels;
            int densityDpi = metrics.densityDpi;
            // On this one model at 320 dpi, a reported 2201x1080 (or 1080x2201) is replaced by
            // 1467x720 (or 720x1467) before the orientation check.
            if ("vivo X21UD A".equals(Build.MODEL)) {
                if (densityDpi == 320 && mScreenWidth == 2201 && mScreenHeight == 1080) {
                    mScreenWidth = 1467;
                    mScreenHeight = 720;
                } else if (densityDpi == 320 && mScreenWidth == 1080 && mScreenHeight == 2201) {
                    mScreenWidth = 720;
                    mScreenHeight = 1467;
                }
            }

            int orientation = getGameActivityScreenOrientation(activity);
            switch (orientation) {
                case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
                    // width always larger than height
                    if (mScreenWidth >= mScreenHeight) break;
                    // Swaps the two values without a temporary. For example, w=1080 and h=2340
                    // give w=3420, then h=3420-2340=1080, then w=3420-1080=2340.
                    mScreenWidth += mScreenHeight;
                    mScreenHeight = mScreenWidth - mScreenHeight;
                    mScreenWidth = mScreenWidth - mScreenHeight;
                    UniSdkUtils.d(TAG, "correct-- width:" + mScreenWidth + ",height:" + mScreenHeight + ",density:" + mDensity + ",densityDpi:" + densityDpi);
                    break;
                case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                    // width always small than height
                    if (mScreenWidth <= mScreenHeight) break;
                    mScreenWidth += mScreenHeight;
                    mScreenHeight = mScreenWidth - mScreenHeight;
                    mScreenWidth = mScreenWidth - mScreenHeight;
                    UniSdkUtils.d(TAG, "correct-- width:" + mScreenWidth + ",height:" + mScreenHeight + ",density:" + mDensity + ",densityDpi:" + densityDpi);
                    break;
                // Other requested orientations, such as unspecified or full sensor, keep the sizes
                // exactly as reported.
                default:
                    break;
            }
            // Wider than 16:9 divides by density + 0.5. For example, 2340x1080 at density 3 has
            // ratio 2.17 and gives 2340/3.5 = 668. A 1920x1080 screen is not wide and gives 1920/3
            // = 640.
            if (isWideScreen()) {
                mViewPortWidth = (int) (mScreenWidth / (mDensity + 0.5));
            }
            else {
                mViewPortWidth = (int) (mScreenWidth / mDensity);
            }
        }

        private int getGameActivityScreenOrientation(Activity activity) {
            return activity.getRequestedOrientation();

        }

        private boolean isWideScreen() {
            // The division is float, so a zero height gives Infinity (counted as wide) or NaN (not
            // wide) and never throws.
            return ((float)mScreenWidth * 1.0f / mScreenHeight > 16.0f / 9.0f);
        }
    }
}
