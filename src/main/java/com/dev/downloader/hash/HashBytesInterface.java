package com.dev.downloader.hash;

/**
 * A running hash over bytes; results are lowercase hex.
 */
public interface HashBytesInterface {
    String getResult(byte[] bytes);

    String getResult(byte[] bytes, int which, int len);

    String getResult();

    void update(byte[] input, int offset, int len);

    void reset();
}
