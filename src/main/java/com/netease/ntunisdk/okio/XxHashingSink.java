package com.netease.ntunisdk.okio;

import com.dev.downloader.hash.XxHashingInterface;
import com.dev.downloader.hash.XxHashingManager;

import java.io.IOException;

import okio.Buffer;
import okio.ForwardingSink;
import okio.Sink;

/**
 * A sink that keeps an xxHash of everything written through it. The hash comes from
 * XxHashingManager, as HashBytesFactory's does, so hexHash has the same form for a file and for
 * the same bytes.
 */
public final class XxHashingSink extends ForwardingSink {
    private final XxHashingInterface hashing;

    /**
     * @param bits XxHashingManager's selector: 32, 64, 128, or 3 for XXH3 64-bit
     */
    private XxHashingSink(Sink delegate, int bits) {
        super(delegate);
        hashing = XxHashingManager.createInstance(bits);
    }

    public static XxHashingSink xx32(Sink sink) {
        return new XxHashingSink(sink, 32);
    }

    public static XxHashingSink xx64(Sink sink) {
        return new XxHashingSink(sink, 64);
    }

    public static XxHashingSink xx128(Sink sink) {
        return new XxHashingSink(sink, 128);
    }

    public static XxHashingSink xx3_64(Sink sink) {
        return new XxHashingSink(sink, 3);
    }

    @Override
    public void write(Buffer source, long byteCount) throws IOException {
        Buffer copy = new Buffer();
        source.copyTo(copy, 0, byteCount);
        byte[] buf = new byte[8192];
        int n;
        while ((n = copy.read(buf)) > 0) {
            hashing.update(buf, 0, n);
        }
        super.write(source, byteCount);
    }

    public String hexHash() {
        return hashing.getResult();
    }
}
