/*
 * Reads a response body fully into a byte array kept on the task, for jobs that keep files in
 * memory. The size is checked against the job's ramlimit twice: first from the known file size or
 * else the Content-Length, and again as each chunk arrives. On success the bytes are stored in
 * ref.bytes and progress is closed off. On failure a finish state is set and false is returned.
 */
package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.Untitles;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Ram mode: the body is read into the file's bytes, never more than the job's ramlimit.
 */
public class InternalMemoryResponseIo extends AbstractResponseIo {
    private static final String TAG = "InternalMemoryResponseIo";

    InternalMemoryResponseIo(ItemTask itemTask) {
        super(itemTask);
    }

    @Override
    public boolean onResponse(Call call, Response response) throws IOException {
        super.onResponse(call, response);
        long max = ref.downFile.base.ramlimit;
        // The DownFile size wins; Content-Length is used only when that size is not positive, and
        // an unknown length of -1 passes this check.
        long expected = ref.downFile.size() > 0 ? ref.downFile.size() : response.body().contentLength();
        if (expected > max) {
            LogUtil.e(TAG, "file larger than ramlimit: " + expected + " > " + max);
            ref.finishState = ErrorState.SingleFileTooLargeForInternalMemory;
            Untitles.closeResponse(response);
            return false;
        }
        try {
            onStart(response);
            ref.retry.reset();
            ref.bytesRead = 0;
            // The buffer is presized to the expected length, or to 32 KiB when the length is
            // unknown.
            ByteArrayOutputStream out = new ByteArrayOutputStream(expected > 0 ? (int) expected : 32 * 1024);
            InputStream in = response.body().byteStream();
            byte[] buf = new byte[8192];
            int read;
            while ((read = in.read(buf)) != -1) {
                out.write(buf, 0, read);
                ref.bytesRead += read;
                ref.bytesTransfer += read;
                bytesCalculate += read;
                // The limit is checked per chunk because the header size may be missing or wrong;
                // returning here still runs the finally block, which closes the response.
                if (ref.bytesRead > max) {
                    LogUtil.e(TAG, "body passes ramlimit: " + ref.bytesRead + " > " + max);
                    ref.finishState = ErrorState.SingleFileTooLargeForInternalMemory;
                    return false;
                }
                onProgress(read);
            }
            ref.bytes = out.toByteArray();
            onProgress(true, 0);
            return true;
        } catch (Error e) {
            LogUtil.e(TAG, "Memory error: " + e);
            ref.finishState = ErrorState.InternalMemoryNotEnough;
            ref.bytes = null;
        } catch (IOException e) {
            handleException(e, response);
            ref.bytes = null;
        } finally {
            onEnd();
            Untitles.closeResponse(response);
        }
        return false;
    }
}
