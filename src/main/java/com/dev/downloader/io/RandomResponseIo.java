/*
 * Resumes a download into its tmp file. The write position is the Content-Range start relative to
 * the file's first byte, or else the tmp file's current length. The file is cut to that position
 * and the body is appended from there. A 416 answer is taken to mean the tmp file is already
 * complete, and its length is reported as read.
 */
package com.dev.downloader.io;

import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.Untitles;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Resumes a download: a 206 body is written into the tmp file at the offset its Content-Range
 * names (else the tmp length), after the bytes already there. A 416 means the tmp file is whole
 * already.
 */
public class RandomResponseIo extends AbstractResponseIo {
    RandomResponseIo(ItemTask itemTask) {
        super(itemTask);
    }

    @Override
    public boolean onResponse(Call call, Response response) throws IOException {
        super.onResponse(call, response);
        RandomAccessFile raf = null;
        try {
            onStart(response);
            File tmp = new File(ref.downFile.tmpfilepath);
            Untitles.mkdir(tmp.getParentFile());
            // Without a tmp file, writing starts at 0.
            long offset = tmp.isFile() ? tmp.length() : 0L;
            if (416 == response.code()) {
                ref.bytesRead = offset;
                onProgress(true, 0);
                return true;
            }
            long start = rangeStart(response.header("Content-Range"));
            if (start >= 0) {
                // Content-Range counts within the whole resource, so the DownFile's first byte is
                // subtracted, with a negative first taken as 0; e.g. first 1000 and "bytes
                // 1500-1999/4000" give offset 500.
                offset = start - Math.max(0L, ref.downFile.first);
            }
            raf = new RandomAccessFile(tmp, "rw");
            // setLength drops any bytes past offset, so no stale data is left after the new part.
            raf.setLength(offset);
            raf.seek(offset);
            ref.retry.reset();
            // bytesRead starts from the bytes already held, so progress covers the whole file.
            ref.bytesRead = offset;
            InputStream in = response.body().byteStream();
            byte[] buf = new byte[8192];
            int read;
            while ((read = in.read(buf)) != -1) {
                raf.write(buf, 0, read);
                ref.bytesRead += read;
                ref.bytesTransfer += read;
                bytesCalculate += read;
                onProgress(read);
            }
            onProgress(true, 0);
            return true;
        } catch (IOException e) {
            handleException(e, response);
            return false;
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException ignored) {
                }
            }
            onEnd();
            Untitles.closeResponse(response);
        }
    }

    /** "bytes 100-199/1000" gives 100; -1 when there is none. */
    static long rangeStart(String contentRange) {
        if (contentRange == null) {
            return -1L;
        }
        String s = contentRange.replace("bytes", "").trim();
        int dash = s.indexOf('-');
        try {
            // dash > 0 demands a number before the dash, so a value like "-500", or one with no
            // dash, gives -1.
            return dash > 0 ? Long.parseLong(s.substring(0, dash).trim()) : -1L;
        } catch (NumberFormatException e) {
            return -1L;
        }
    }
}
