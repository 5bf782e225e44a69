package com.dev.downloader.hash;

/**
 * Base of the xxHash variants; each is seeded once, at construction.
 */
public abstract class XxHashingImpl implements XxHashingInterface {
    protected final int seed;

    public XxHashingImpl(int seed) {
        this.seed = seed;
    }
}
