/*
 * Fetches an image over HTTP and decodes it into a Bitmap, blocking the calling thread until it
 * finishes or fails.
 */
package com.netease.ntunisdk.modules.ngwebviewgeneral.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.netease.ntunisdk.modules.ngwebviewgeneral.log.NgWebviewLog;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BitmapUtil {
    /** Downloads and decodes the image at url; null when that fails. */
    public static Bitmap returnNetworkImageBitMap(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
            // Allows ten seconds to connect and ten per read. A timeout lands in the catch and
            // yields null.
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            try (InputStream in = conn.getInputStream()) {
                // decodeStream returns null without throwing when the data is not an image.
                return BitmapFactory.decodeStream(in);
            } finally {
                // The stream is closed first, then disconnect runs whether decoding succeeded or
                // not.
                conn.disconnect();
            }
        } catch (Exception e) {
            NgWebviewLog.e("UniSDK BitmapUtil", "image not loaded: " + url + ": " + e);
            return null;
        }
    }
}
