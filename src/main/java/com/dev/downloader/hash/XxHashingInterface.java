/*
 * Feed byte ranges through update, then read the hash from getResult.
 */
package com.dev.downloader.hash;

public interface XxHashingInterface {
    void update(byte[] bytes, int which, int len);

    String getResult();
}
