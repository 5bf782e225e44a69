package com.netease.ntunisdk.okio;

import java.io.IOException;
import java.util.zip.CRC32;

import okio.Buffer;
import okio.ForwardingSink;
import okio.Sink;

/**
 * A sink that keeps a CRC32 of everything written through it. hexHash has the form of
 * HashBytesFactory's CRC (Long.toHexString, no padding), so a file and the same bytes agree.
 */
public final class CrcHashingSink extends ForwardingSink {
    private final CRC32 crc32 = new CRC32();

    public CrcHashingSink(Sink delegate) {
        super(delegate);
    }

    @Override
    public void write(Buffer source, long byteCount) throws IOException {
        Buffer copy = new Buffer();
        source.copyTo(copy, 0, byteCount);
        byte[] buf = new byte[8192];
        int n;
        while ((n = copy.read(buf)) > 0) {
            crc32.update(buf, 0, n);
        }
        super.write(source, byteCount);
    }

    public String hexHash() {
        return Long.toHexString(crc32.getValue());
    }
}
