/*
 * Adapts the joom XxHash32 to the project's xxHash interface. It formats the 32-bit digest as
 * eight zero-padded lowercase hex digits, and getIntResult exposes the raw int.
 */
package com.dev.downloader.hash;

public class XxHash32Orbit extends XxHashingImpl {
    private final com.joom.xxhash.XxHash32 hash32;
    public XxHash32Orbit(int seed) {
        super(seed);
        hash32 = new com.joom.xxhash.XxHash32(seed);
    }

    @Override
    public void update(byte[] bytes, int which, int len) {
        hash32.update(bytes, which, len);
    }

    @Override
    public String getResult() {
        return String.format("%08x", hash32.digest());
    }

    public int getIntResult() {
        return hash32.digest();
    }
}
