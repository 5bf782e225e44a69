/*
 * decode walks the GIF blocks in file order, keeping the latest graphic control values for the
 * next image. It draws each image onto a full-size canvas that persists between frames, so partial
 * frames build on earlier ones. Each composed canvas is passed through the holder, and the canvas
 * is then cleared or restored according to the disposal method. The mean delay sets the frame
 * rate, and frames and frameRate stay valid until the next decode.
 */
package org.belnofen.widget.provider.view.support;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Decodes a GIF file into whole frames, each made the element's image by a {@link BitmapHolder}, and
 * its frame rate snapped to the frame layouts there are (15, 24 or 30 per second).
 */
public class GifDecoder {
    private final BitmapHolder holder;
    private final List<Bitmap> frames = new ArrayList<>();
    private int frameRate = 15;

    public GifDecoder(BitmapHolder holder) {
        this.holder = holder;
    }

    /** False when the file is no GIF or holds no frame. */
    public boolean decode(File file, float scale) {
        frames.clear();
        long delays = 0;
        try {
            ByteBuffer in = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
            if (in.get() != 'G' || in.get() != 'I' || in.get() != 'F') {
                return false;
            }
            // The logical screen descriptor starts at byte 6; position 13 skips the background
            // colour and aspect bytes that follow the flags.
            in.position(6);
            int width = in.getShort() & 0xffff, height = in.getShort() & 0xffff, flags = in.get() & 0xff;
            in.position(13);
            // The table size is 2 << (flags & 7), e.g. 7 gives 256 colours.
            int[] global = (flags & 0x80) != 0 ? colours(in, 2 << (flags & 7)) : null;
            int[] canvas = new int[width * height];
            int delay = 0, disposal = 0, transparent = -1;
            // 0x3b is the trailer; 0x21 starts an extension and 0x2c an image. Any other byte ends
            // the walk and keeps the frames decoded so far.
            for (int block; in.hasRemaining() && (block = in.get() & 0xff) != 0x3b; ) {
                if (block == 0x21) {
                    if ((in.get() & 0xff) == 0xf9) {
                        // Skips the sub-block size byte of the graphic control extension; its
                        // delay is in hundredths of a second, hence the ×10 for milliseconds.
                        in.get();
                        int control = in.get() & 0xff;
                        delay = (in.getShort() & 0xffff) * 10;
                        int index = in.get() & 0xff;
                        disposal = (control >> 2) & 7;
                        transparent = (control & 1) != 0 ? index : -1;
                    }
                    // For a graphic control extension this reads the block terminator; for any
                    // other extension it skips all its data.
                    data(in);
                } else if (block == 0x2c) {
                    int x = in.getShort() & 0xffff, y = in.getShort() & 0xffff;
                    int w = in.getShort() & 0xffff, h = in.getShort() & 0xffff, image = in.get() & 0xff;
                    // A local colour table replaces the global one for this image only.
                    int[] table = (image & 0x80) != 0 ? colours(in, 2 << (image & 7)) : global;
                    int minCodeSize = in.get() & 0xff;
                    byte[] indexes = lzw(data(in), minCodeSize, w * h);
                    // Disposal 3 means restore to the previous state, so the canvas is copied
                    // before this image is drawn.
                    int[] previous = disposal == 3 ? canvas.clone() : null;
                    for (int row = 0; row < h; row++) {
                        int line = (image & 0x40) != 0 ? interlaced(row, h) : row;
                        for (int col = 0; col < w; col++) {
                            int index = indexes[row * w + col] & 0xff;
                            // Transparent pixels leave the earlier canvas showing, and pixels
                            // outside the screen or beyond the table are dropped.
                            if (index != transparent && x + col < width && y + line < height && index < table.length) {
                                canvas[(y + line) * width + x + col] = table[index];
                            }
                        }
                    }
                    Bitmap frame = Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888);
                    frames.add(holder.execute(ImgManage.GIF, frame, scale));
                    delays += delay;
                    if (disposal == 2) {
                        // Disposal 2 clears only this image's rectangle, clipped to the screen, to
                        // fully transparent.
                        for (int line = y; line < Math.min(y + h, height); line++) {
                            Arrays.fill(canvas, line * width + x, line * width + Math.min(x + w, width), 0);
                        }
                    } else if (previous != null) {
                        canvas = previous;
                    }
                    // The control values apply to one image only, so they are reset before the
                    // next one.
                    delay = 0;
                    disposal = 0;
                    transparent = -1;
                } else {
                    break;
                }
            }
        } catch (Exception e) {
            // Truncated data underflows the buffer and ends up here.
            return false;
        }
        if (frames.isEmpty()) {
            return false;
        }
        // Example: 10 frames over 1000 ms is 10 per second and gives 15, while 25 frames over 1000
        // ms gives 24. Without delays the rate is taken as 10 per second.
        float perSecond = delays > 0 ? 1000f * frames.size() / delays : 10;
        frameRate = perSecond >= 27 ? 30 : perSecond >= 20 ? 24 : 15;
        return true;
    }

    public int getFrameCount() {
        return frames.size();
    }

    public List<Bitmap> getFrames() {
        return frames;
    }

    public int getFrameRate() {
        return frameRate;
    }

    private static int[] colours(ByteBuffer in, int count) {
        int[] table = new int[count];
        for (int i = 0; i < count; i++) {
            // Three bytes, red, green and blue, are packed into an opaque ARGB colour.
            table[i] = 0xff000000 | (in.get() & 0xff) << 16 | (in.get() & 0xff) << 8 | (in.get() & 0xff);
        }
        return table;
    }

    /** The sub-blocks that follow, joined. */
    private static byte[] data(ByteBuffer in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int size; (size = in.get() & 0xff) > 0; ) {
            byte[] block = new byte[size];
            in.get(block);
            out.write(block, 0, size);
        }
        return out.toByteArray();
    }

    /** The line that the row-th decoded row of an interlaced image goes to. */
    private static int interlaced(int row, int h) {
        int[] start = {0, 4, 2, 1}, step = {8, 8, 4, 2};
        for (int pass = 0; pass < 4; pass++) {
            int rows = (h - start[pass] + step[pass] - 1) / step[pass];
            if (row < rows) {
                return start[pass] + row * step[pass];
            }
            row -= rows;
        }
        return row;
    }

    private static byte[] lzw(byte[] src, int minCodeSize, int count) {
        byte[] out = new byte[count];
        // Codes are read least significant bit first. The table holds prefix and suffix entries up
        // to 4096, and the stack reverses each string into output order.
        int clear = 1 << minCodeSize, end = clear + 1;
        int[] prefix = new int[4096];
        byte[] suffix = new byte[4096], stack = new byte[4097];
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }
        int codeSize = minCodeSize + 1, next = clear + 2, old = -1, bits = 0, datum = 0, pos = 0, o = 0;
        byte first = 0;
        while (o < count) {
            while (bits < codeSize) {
                if (pos >= src.length) {
                    // If the data runs out, the rest of the output stays index 0.
                    return out;
                }
                datum |= (src[pos++] & 0xff) << bits;
                bits += 8;
            }
            int code = datum & ((1 << codeSize) - 1);
            datum >>>= codeSize;
            bits -= codeSize;
            if (code == clear) {
                codeSize = minCodeSize + 1;
                next = clear + 2;
                old = -1;
                continue;
            }
            // An end code, or a code beyond the next free one, stops decoding.
            if (code == end || code > next) {
                break;
            }
            if (old == -1) {
                first = suffix[code];
                out[o++] = first;
                old = code;
                continue;
            }
            int current = code, top = 0;
            // A code equal to next is not in the table yet; its string is the previous string plus
            // that string's first byte.
            if (code == next) {
                stack[top++] = first;
                code = old;
            }
            while (code >= clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code];
            stack[top++] = first;
            if (next < 4096) {
                prefix[next] = old;
                suffix[next++] = first;
                // The code width grows by one bit when next reaches 1 << codeSize, up to 12 bits.
                // After 4096 entries the table stays full until a clear code.
                if (next == 1 << codeSize && codeSize < 12) {
                    codeSize++;
                }
            }
            old = current;
            // Output stops at count, even in the middle of a string.
            while (top > 0 && o < count) {
                out[o++] = stack[--top];
            }
        }
        return out;
    }
}
