// Stand-in for com.joom.xxhash.XxHash3_64 (a streaming xxHash library that no registry serves):
// hands on to hash4j's XXH3 64-bit.
package com.joom.xxhash;

import com.dynatrace.hash4j.hashing.HashStream64;
import com.dynatrace.hash4j.hashing.Hashing;

public class XxHash3_64 {
    private final HashStream64 stream;

    public XxHash3_64(long seed) {
        stream = Hashing.xxh3_64(seed).hashStream();
    }

    public void update(byte[] bytes, int offset, int len) {
        stream.putBytes(bytes, offset, len);
    }

    public long digest() {
        return stream.getAsLong();
    }
}
