package com.dev.downloader.model;

/**
 * The mirror indexes a file has already used (up to 64).
 */
public class MirrorBit {
    private long bits = 0L;

    public void set(short index) {
        if (index >= 0 && index < 64) {
            bits |= 1L << index;
        }
    }

    public boolean get(short index) {
        return index >= 0 && index < 64 && (bits & (1L << index)) != 0;
    }
}
