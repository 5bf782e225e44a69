// Stand-in for com.joom.xxhash.XxHash64 (a streaming xxHash library that no registry serves):
// hands on to hash4j's XXH64.
package com.joom.xxhash;

import com.dynatrace.hash4j.hashing.HashStream64;
import com.dynatrace.hash4j.hashing.Hashing;

public class XxHash64 {
    private final HashStream64 stream;

    public XxHash64(long seed) {
        stream = Hashing.xxh64(seed).hashStream();
    }

    public void update(byte[] bytes, int offset, int len) {
        stream.putBytes(bytes, offset, len);
    }

    public long digest() {
        return stream.getAsLong();
    }
}
