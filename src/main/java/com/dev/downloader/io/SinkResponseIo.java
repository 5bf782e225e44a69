/*
 * Streams a response body into the task's tmp file, replacing anything already there, and reports
 * progress after each read. IO errors go to handleException and return false, and the finally
 * block closes the response on every path.
 */
package com.dev.downloader.io;

import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.Untitles;

import java.io.File;
import java.io.IOException;

import okhttp3.Call;
import okhttp3.Response;
import okio.Buffer;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * Writes a body into a fresh tmp file (anything there before is replaced).
 */
public class SinkResponseIo extends AbstractResponseIo {
    private static final long SEGMENT = 8192;

    SinkResponseIo(ItemTask itemTask) {
        super(itemTask);
    }

    @Override
    public boolean onResponse(Call call, Response response) throws IOException {
        super.onResponse(call, response);
        try {
            onStart(response);
            return write(response);
        } catch (IOException e) {
            handleException(e, response);
            return false;
        } finally {
            onEnd();
            Untitles.closeResponse(response);
        }
    }

    protected boolean write(Response response) throws IOException {
        File tmp = new File(ref.downFile.tmpfilepath);
        Untitles.mkdir(tmp.getParentFile());
        // Okio.sink(File) opens the file for overwrite, so a fresh write starts at byte 0.
        BufferedSink sink = Okio.buffer(Okio.sink(tmp));
        try {
            BufferedSource source = response.body().source();
            ref.retry.reset();
            // Counting restarts at 0 because the file was just truncated.
            ref.bytesRead = 0;
            Buffer buffer = sink.buffer();
            long read;
            // Each read goes straight into the sink's own buffer, at most SEGMENT bytes at a time;
            // emitCompleteSegments writes out only full segments, keeping memory small without an
            // extra copy.
            while ((read = source.read(buffer, SEGMENT)) != -1) {
                sink.emitCompleteSegments();
                ref.bytesRead += read;
                ref.bytesTransfer += read;
                bytesCalculate += read;
                onProgress(read);
            }
            // flush writes the last partial segment before the sink is closed in finally.
            sink.flush();
        } finally {
            Untitles.closeSink(sink);
        }
        onProgress(true, 0);
        return true;
    }
}
