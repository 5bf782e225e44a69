/*
 * Splits the single 206 answer to a multi-range request among the tasks that targets() returns. A
 * multipart/byteranges body is parsed part by part, and each part goes to the task whose first
 * byte equals the part's start. Any other body is treated as one contiguous range and cut by each
 * task's first offset and size. Each task gets exactly its size, into its bytes array in ram mode
 * or into a fresh tmp file. Any mismatch sets MultiRangeError.
 */
package com.dev.downloader.io;

import android.text.TextUtils;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.Untitles;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Response;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * A multi-range request (parent and children, "bytes=a-b,c-d,..."): the 206 answer is either
 * multipart/byteranges, each part written to the file whose range starts where the part does, or
 * one range over all of them (a server may join the ranges), cut into the files by offset.
 */
public class MultiRangeResponseIo extends AbstractResponseIo {
    private static final String TAG = "MultiRangeResponseIo";

    MultiRangeResponseIo(ItemTask itemTask) {
        super(itemTask);
    }

    /** The files this answer fills, in range order. */
    protected ItemTask[] targets() {
        // The parent comes first, followed by the children in stored order; a null child array
        // gives only the parent.
        ItemTask[] children = ref.multiChildTasks == null ? new ItemTask[0] : ref.multiChildTasks;
        ItemTask[] all = new ItemTask[children.length + 1];
        all[0] = ref;
        System.arraycopy(children, 0, all, 1, children.length);
        return all;
    }

    @Override
    public boolean onResponse(Call call, Response response) throws IOException {
        super.onResponse(call, response);
        try {
            // Any status other than 206 means the ranges were not honoured, so the body cannot be
            // split.
            if (206 != response.code()) {
                ref.finishState = ErrorState.MultiRangeError;
                return false;
            }
            onStart(response);
            ref.retry.reset();
            BufferedSource source = response.body().source();
            String type = response.header("Content-Type", "");
            boolean ok = type.toLowerCase(Locale.US).startsWith("multipart/byteranges")
                    ? multipart(source, boundary(type)) : single(source, response.header("Content-Range"));
            onProgress(true, 0);
            return ok;
        } catch (IOException e) {
            handleException(e, response);
            return false;
        } finally {
            onEnd();
            Untitles.closeResponse(response);
        }
    }

    /**
     * "multipart/byteranges; boundary=\"xyz\"" yields xyz, since 9 is the length of "boundary=";
     * with no boundary parameter the result is "", which multipart rejects.
     */
    private static String boundary(String contentType) {
        for (String part : contentType.split(";")) {
            String p = part.trim();
            if (p.toLowerCase(Locale.US).startsWith("boundary=")) {
                return p.substring(9).replace("\"", "");
            }
        }
        return "";
    }

    private boolean multipart(BufferedSource source, String boundary) throws IOException {
        if (TextUtils.isEmpty(boundary)) {
            ref.finishState = ErrorState.MultiRangeError;
            return false;
        }
        String delimiter = "--" + boundary;
        String line;
        // Lines before the first delimiter are skipped; if no delimiter comes, line ends as null,
        // no part is read, and the count check fails.
        while ((line = source.readUtf8Line()) != null && !line.trim().equals(delimiter)) {
            // preamble
        }
        int filled = 0;
        while (line != null && line.trim().equals(delimiter)) {
            long start = -1, end = -1;
            // Part headers are read up to the blank line. Only Content-Range is used; without it
            // start and end stay -1, find returns null and the part fails.
            while ((line = source.readUtf8Line()) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0 && "content-range".equalsIgnoreCase(line.substring(0, colon).trim())) {
                    long[] r = range(line.substring(colon + 1));
                    start = r[0];
                    end = r[1];
                }
            }
            ItemTask target = find(start);
            // end - start + 1 must equal the task's size, which write checks; e.g. "bytes
            // 0-99/300" is 100 bytes for a task of size 100.
            if (target == null || end < start || !write(source, target, end - start + 1)) {
                LogUtil.e(TAG, "bad part " + start + "-" + end);
                ref.finishState = ErrorState.MultiRangeError;
                return false;
            }
            filled++;
            source.readUtf8Line(); // CRLF after the part
            // The next line is either the delimiter again or the closing "--boundary--", which
            // does not match and ends the loop.
            line = source.readUtf8Line();
        }
        // Every target must have received one part; missing parts leave filled below the target
        // count.
        if (filled != targets().length) {
            ref.finishState = ErrorState.MultiRangeError;
            return false;
        }
        return true;
    }

    private boolean single(BufferedSource source, String contentRange) throws IOException {
        long[] r = range(contentRange);
        long pos = r[0];
        for (ItemTask t : targets()) {
            long first = Math.max(0L, t.downFile.first);
            // Rejected here: an unreadable Content-Range, a target starting before pos (out of
            // order or overlapping), or one whose last - 1 lies past the answered range end.
            if (pos < 0 || first < pos || t.downFile.last - 1 > r[1]) {
                ref.finishState = ErrorState.MultiRangeError;
                return false;
            }
            // Bytes between targets are skipped but still counted as transferred; e.g. range 0-299
            // with a size-100 target at 0 and another at 200 skips 100 bytes.
            if (first > pos) {
                source.skip(first - pos);
                ref.bytesTransfer += first - pos;
                pos = first;
            }
            long len = t.downFile.size();
            if (!write(source, t, len)) {
                ref.finishState = ErrorState.MultiRangeError;
                return false;
            }
            pos += len;
        }
        return true;
    }

    /** "bytes 100-199/1000" gives {100, 199}; {-1, -1} when unreadable. */
    private static long[] range(String value) {
        try {
            // The part after the slash is cut off before the split on the dash; any parse failure,
            // including a null value, falls into the catch.
            String s = value.replace("bytes", "").trim();
            int slash = s.indexOf('/');
            if (slash >= 0) {
                s = s.substring(0, slash);
            }
            int dash = s.indexOf('-');
            return new long[]{Long.parseLong(s.substring(0, dash).trim()), Long.parseLong(s.substring(dash + 1).trim())};
        } catch (Exception e) {
            return new long[]{-1L, -1L};
        }
    }

    private ItemTask find(long start) {
        for (ItemTask t : targets()) {
            if (Math.max(0L, t.downFile.first) == start) {
                return t;
            }
        }
        return null;
    }

    /**
     * The length check comes before anything is written, so a wrong-sized part leaves the task
     * untouched; readByteArray and sink.write throw EOFException if the body ends short.
     */
    private boolean write(BufferedSource source, ItemTask task, long length) throws IOException {
        if (length != task.downFile.size()) {
            return false;
        }
        task.retry.reset();
        if (task.downFile.base.rammode) {
            task.bytes = source.readByteArray(length);
        } else {
            File tmp = new File(task.downFile.tmpfilepath);
            Untitles.mkdir(tmp.getParentFile());
            BufferedSink sink = Okio.buffer(Okio.sink(tmp));
            try {
                sink.write(source, length);
            } finally {
                Untitles.closeSink(sink);
            }
        }
        // bytesRead is set rather than added because each task is written whole, once;
        // bytesCalculate belongs to this io and sums over all tasks.
        task.bytesRead = length;
        task.bytesTransfer += length;
        bytesCalculate += length;
        onProgress(length);
        return true;
    }
}
