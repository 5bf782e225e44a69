package com.h73.jhqyna.stubs;

import android.graphics.ImageDecoder;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.GraphicsShadowPicker;
import org.robolectric.shadows.ShadowImageDecoder;
import org.robolectric.shadows.ShadowNativeImageDecoder;

/**
 * Fills a gap of Robolectric's legacy graphics on SDK 34 and up: the native that opens an image from
 * a file descriptor gained a length, which the legacy decoder does not answer, so every content uri
 * shown in an ImageView (the widgets' cached images in RemoteViews) failed. It hands that call to
 * the legacy decoder's byte-array form. Native graphics keep Robolectric's own decoder.
 */
@Implements(value = ImageDecoder.class, isInAndroidSdk = false, shadowPicker = ShadowImageDecoderFd.Picker.class)
public class ShadowImageDecoderFd extends ShadowImageDecoder {
    @Implementation(minSdk = 34)
    protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation, ImageDecoder.Source src)
            throws IOException {
        // The caller closes the descriptor; the stream is left open.
        byte[] data = new FileInputStream(fd).readAllBytes();
        return nCreate(data, 0, data.length, preferAnimation, src);
    }

    public static final class Picker extends GraphicsShadowPicker<Object> {
        public Picker() {
            super(ShadowImageDecoderFd.class, ShadowNativeImageDecoder.class);
        }
    }
}
