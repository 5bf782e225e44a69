package com.dev.downloader.hash;

import com.dynatrace.hash4j.hashing.HashStream128;
import com.dynatrace.hash4j.hashing.HashValue128;
import com.dynatrace.hash4j.hashing.Hashing;

/**
 * XXH3 128-bit; the result is the canonical form, high 64 bits then low 64 bits, 32 hex digits.
 */
public class XxHash128Orbit extends XxHashingImpl {
    private final HashStream128 stream;

    public XxHash128Orbit(int seed) {
        super(seed);
        stream = Hashing.xxh3_128(seed).hashStream();
    }

    @Override
    public void update(byte[] bytes, int which, int len) {
        stream.putBytes(bytes, which, len);
    }

    @Override
    public String getResult() {
        HashValue128 v = stream.get();
        return String.format("%016x%016x", v.getMostSignificantBits(), v.getLeastSignificantBits());
    }
}
