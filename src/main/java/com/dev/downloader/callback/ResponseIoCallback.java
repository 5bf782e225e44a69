package com.dev.downloader.callback;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Writes the body of a response; true when the body was written whole.
 */
public interface ResponseIoCallback {
    boolean onResponse(Call call, Response response) throws IOException;
}
