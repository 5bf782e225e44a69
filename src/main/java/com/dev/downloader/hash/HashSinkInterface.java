package com.dev.downloader.hash;

import okio.Sink;

/**
 * A sink that only hashes what is written to it; getResult gives the hex hash.
 */
public interface HashSinkInterface {
    Sink getSink();

    String getResult();
}
