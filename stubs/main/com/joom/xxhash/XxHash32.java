// Stand-in for com.joom.xxhash.XxHash32 (a streaming xxHash library that no registry serves):
// hands on to hash4j's XXH32.
package com.joom.xxhash;

import com.dynatrace.hash4j.hashing.HashStream32;
import com.dynatrace.hash4j.hashing.Hashing;

public class XxHash32 {
    private final HashStream32 stream;

    public XxHash32(int seed) {
        stream = Hashing.xxh32(seed).hashStream();
    }

    public void update(byte[] bytes, int offset, int len) {
        stream.putBytes(bytes, offset, len);
    }

    public int digest() {
        return stream.getAsInt();
    }
}
