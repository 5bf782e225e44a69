/*
 * Wraps joom's 64-bit xxHash with the caller's seed. It reports the digest as a sixteen-digit,
 * zero-padded, lowercase hex string.
 */
package com.dev.downloader.hash;

public class XxHash64Orbit extends XxHashingImpl {
    private final com.joom.xxhash.XxHash64 hash64;

    public XxHash64Orbit(int seed) {
        super(seed);
        hash64 = new com.joom.xxhash.XxHash64(seed);
    }

    @Override
    public void update(byte[] bytes, int which, int len) {
        hash64.update(bytes, which, len);
    }

    @Override
    public String getResult() {
        return String.format("%016x", hash64.digest());
    }
}
