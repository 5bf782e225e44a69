/*
 * Static helpers for the picker's grid views. Thumbnails are read on one shared daemon thread, so
 * requests are served one at a time in the order they were made, and that thread does not keep the
 * process alive. Each result is posted back to the main thread, where the ImageView's tag decides
 * whether the view still wants it.
 */
package com.netease.ntunisdk.piclib.utils;

import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Size;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class OtherUtils {
    private static final String TAG = "OtherUtils";
    private static final ExecutorService THUMBNAILS = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "piclib-thumbnails");
        t.setDaemon(true);
        return t;
    });

    /** No item animations: a changed selection number redraws in place instead of cross-fading. */
    public static void cancelItemAnimator(RecyclerView rv) {
        rv.setItemAnimator(null);
    }

    /** Shows the media's thumbnail, read off the main thread; a view re-bound meanwhile is left alone. */
    public static void loadThumbnail(ImageView iv, MediaInfoEntity m, int size) {
        iv.setTag(m);
        // Clears the previous picture at once, so a recycled view does not show another item's
        // thumbnail while this one loads.
        iv.setImageDrawable(null);
        ContentResolver cr = iv.getContext().getContentResolver();
        Handler main = new Handler(Looper.getMainLooper());
        THUMBNAILS.execute(() -> {
            Bitmap bitmap = null;
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // From Android 10 the resolver builds the thumbnail from the uri at 96px
                    // square or larger, so a size of 0 asks for 96x96. Older versions use the
                    // thumbnail tables by id and pick video or image by the MIME type.
                    bitmap = cr.loadThumbnail(m.uri, new Size(Math.max(size, 96), Math.max(size, 96)), null);
                } else if (m.mimeType != null && m.mimeType.startsWith("video/")) {
                    bitmap = MediaStore.Video.Thumbnails.getThumbnail(cr, m.id, MediaStore.Video.Thumbnails.MINI_KIND, null);
                } else {
                    bitmap = MediaStore.Images.Thumbnails.getThumbnail(cr, m.id, MediaStore.Images.Thumbnails.MINI_KIND, null);
                }
            } catch (Exception e) {
                // A failure leaves bitmap null, and the view is then set to show nothing.
                UniSdkUtils.e(TAG, "thumbnail " + m.uri + ": " + e);
            }
            // This effectively final copy lets the posted lambda capture the result, since bitmap
            // is reassigned above.
            Bitmap shown = bitmap;
            main.post(() -> {
                // This is an identity check: only the entity object most recently bound to this
                // view by loadThumbnail is drawn.
                if (iv.getTag() == m) {
                    iv.setImageBitmap(shown);
                }
            });
        });
    }
}
