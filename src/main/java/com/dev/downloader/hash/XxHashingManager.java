/*
 * Maps a width selector to an xxHash implementation. 64 or 1 gives 64-bit, 128 or 2 gives 128-bit,
 * 3 gives XXH3 64-bit, and 32 or any other value gives 32-bit.
 */
package com.dev.downloader.hash;

public class XxHashingManager {
    public synchronized static XxHashingInterface createInstance(int bitsNum) {
        // The seed defaults to 0, which every HashBytesFactory xxHash hasher uses.
        return createInstance(bitsNum, 0);
    }

    public synchronized static XxHashingInterface createInstance(int bitsNum, int seed) {
        XxHashingInterface instance;
        switch (bitsNum) {
            case 1:
            case 64:
                instance = new XxHash64Orbit(seed);
                break;
            case 2:
            case 128:
                instance = new XxHash128Orbit(seed);
                break;
            case 3:
                instance = new XxHash3_64Orbit(seed);
                break;
            case 32:
            default:
                instance = new XxHash32Orbit(seed);
                break;
        }

        return instance;
    }
}
