package com.netease.ntunisdk.modules.ngwebviewgeneral.util;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import com.netease.ntunisdk.modules.ngwebviewgeneral.ui.floatview.NgWebviewProxy2;

/**
 * Fits the page to its overlay and keeps it above the soft keyboard: on every layout of the
 * overlay the page takes its container's height, less what a keyboard covers when the overlay
 * fills the screen; the listener hears when the keyboard comes up (more than a quarter of the
 * screen covered) and goes down. A later call replaces the earlier one.
 */
public class KeyboardUtil2 {
    private static View sRoot;
    private static ViewTreeObserver.OnGlobalLayoutListener sListener;

    public static synchronized void assistActivity(final View root, final WebView webView, final boolean fullScreen,
                                                   final int screenHeight, final NgWebviewProxy2.KeyboardListener listener) {
        if (sRoot != null) {
            sRoot.getViewTreeObserver().removeOnGlobalLayoutListener(sListener);
        }
        sRoot = root;
        sListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean keyboardUp;

            @Override
            public void onGlobalLayout() {
                Rect visible = new Rect();
                root.getWindowVisibleDisplayFrame(visible);
                boolean up = screenHeight - visible.bottom > screenHeight / 4;
                if (webView != null && webView.getParent() instanceof View) {
                    View container = (View) webView.getParent();
                    int height = container.getHeight();
                    if (up && fullScreen) {
                        int[] at = new int[2];
                        container.getLocationOnScreen(at);
                        height = Math.min(height, visible.bottom - at[1]);
                    }
                    ViewGroup.LayoutParams lp = webView.getLayoutParams();
                    if (height > 0 && lp != null && lp.height != height) {
                        lp.height = height;
                        webView.setLayoutParams(lp);
                    }
                }
                if (up != keyboardUp) {
                    keyboardUp = up;
                    if (listener != null) {
                        if (up) {
                            listener.up();
                        } else {
                            listener.down();
                        }
                    }
                }
            }
        };
        root.getViewTreeObserver().addOnGlobalLayoutListener(sListener);
    }
}
