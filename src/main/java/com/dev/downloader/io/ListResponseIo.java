package com.dev.downloader.io;

import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.Untitles;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;

/**
 * A list file: written fresh, or with 304 (not modified, its ETag matched) kept as it is on
 * disk.
 */
public class ListResponseIo extends SinkResponseIo {
    ListResponseIo(ItemTask itemTask) {
        super(itemTask);
    }

    @Override
    public boolean onResponse(Call call, Response response) throws IOException {
        if (304 == response.code()) {
            markPcdn(response);
            ref.bytesRead = ref.downFile.fmFileLength();
            Untitles.closeResponse(response);
            onProgress(true, 0);
            return true;
        }
        return super.onResponse(call, response);
    }
}
