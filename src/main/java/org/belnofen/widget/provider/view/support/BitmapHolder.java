/*
 * execute first picks the output box: the provider's width and height for a fullFrame, otherwise
 * the element's width and height, falling back to the source size. Then it places the source in
 * that box by contentMode and clips it to rounded corners.
 */
package org.belnofen.widget.provider.view.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

import com.alibaba.fastjson.JSONObject;

import org.belnofen.widget.provider.BaseProvider;

/**
 * Makes the image an element shows: scaled to the element's box (the whole frame for a fullFrame
 * background) times the widget's scale, placed by contentMode (fitXY, fitCenter, centerCrop) and
 * with the element's cornerRadius.
 */
public class BitmapHolder {
    private final JSONObject info;
    private final BaseProvider provider;

    public BitmapHolder(Context context, JSONObject info, BaseProvider provider) {
        this.info = info;
        this.provider = provider;
    }

    public Bitmap execute(int kind, Bitmap src, float scale) {
        float w = provider.getWidth(), h = provider.getHeight();
        if (kind != ImgManage.FULL_FRAME) {
            Float width = info.getFloat("width"), height = info.getFloat("height");
            // A missing width or height falls back to the source bitmap's own size.
            w = width != null ? width : src.getWidth();
            h = height != null ? height : src.getHeight();
        }
        // Both sides are at least 1 px, so the bitmap can always be created.
        int outW = Math.max(1, Math.round(w * scale)), outH = Math.max(1, Math.round(h * scale));
        RectF dst = new RectF(0, 0, outW, outH);
        String mode = info.getString("contentMode");
        if ("fitCenter".equalsIgnoreCase(mode) || "centerCrop".equalsIgnoreCase(mode)) {
            // Example: a 200x100 source into a 100x100 box gives fx 0.5 and fy 1. fitCenter takes
            // 0.5, drawing 100x50 at y 25 to 75; centerCrop takes 1, drawing 200x100 at x -50 to
            // 150, which is cropped. Any other mode stretches the source over the whole box.
            float fx = outW / (float) src.getWidth(), fy = outH / (float) src.getHeight();
            float f = "fitCenter".equalsIgnoreCase(mode) ? Math.min(fx, fy) : Math.max(fx, fy);
            float dw = src.getWidth() * f, dh = src.getHeight() * f;
            dst.set((outW - dw) / 2, (outH - dh) / 2, (outW + dw) / 2, (outH + dh) / 2);
        }
        Bitmap out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        float radius = info.getFloatValue("cornerRadius") * scale;
        if (radius > 0) {
            // The rounded rectangle is drawn first, and SRC_IN then keeps the bitmap only where it
            // covers that shape, which cuts the corners.
            canvas.drawRoundRect(new RectF(0, 0, outW, outH), radius, radius, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        }
        canvas.drawBitmap(src, null, dst, paint);
        return out;
    }
}
