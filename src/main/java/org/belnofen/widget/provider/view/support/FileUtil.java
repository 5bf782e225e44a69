/*
 * Small file helpers: text is read and written as UTF-8, and bitmaps are saved as PNG.
 */
package org.belnofen.widget.provider.view.support;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class FileUtil {
    public static String readStr(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static void writeStr(File file, String str) throws IOException {
        // Files.write with no options creates the file or replaces its whole content.
        Files.write(file.toPath(), str.getBytes(StandardCharsets.UTF_8));
    }

    public static void savaBitmap(File file, Bitmap bitmap) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect on the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
