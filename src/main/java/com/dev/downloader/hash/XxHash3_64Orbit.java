/*
 * Adapts joom's XXH3 64-bit hasher and prints the long digest as sixteen zero-padded lowercase hex
 * digits. For a negative value, %x prints the two's-complement bits.
 */
package com.dev.downloader.hash;

import com.joom.xxhash.XxHash3_64;

public class XxHash3_64Orbit extends XxHashingImpl {
    private final XxHash3_64 hash3_64;
    public XxHash3_64Orbit(int seed) {
        super(seed);
        hash3_64 = new XxHash3_64(seed);
    }

    @Override
    public void update(byte[] bytes, int which, int len) {
        hash3_64.update(bytes, which, len);
    }

    @Override
    public String getResult() {
        return String.format("%016x", hash3_64.digest());
    }

}
