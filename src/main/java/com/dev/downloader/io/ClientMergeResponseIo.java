/*
 * Reads one multi-range HTTP response whose body carries the parent task's block followed by the
 * blocks of its child tasks, and stores each block according to the file's settings. onResponse
 * checks the 206 status and the Content-Range, reads the parent block, then walks multiChildTasks
 * in order, skipping any gap bytes before each child block. toEach picks one of six storage paths:
 * a shared RAM array or a shared merge file, a per-task array or file, or zlib inflation into RAM
 * or a file. The shared paths fill block after block through the wholeDid offset or the open bs
 * sink. The first failing child stops the walk, and its finishState is copied to the parent.
 */
package com.dev.downloader.io;

import android.text.TextUtils;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.plugin.XyVodPlugin;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.Untitles;
import okhttp3.Call;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;
import okio.Sink;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ClientMergeResponseIo extends AbstractResponseIo{
    private static final String TAG = ClientMergeResponseIo.class.getSimpleName();
    /**
     * Write offset into ref.bytes for the shared-array RAM path. It keeps advancing across blocks,
     * so each block lands right after the previous one, and skipped gap bytes are never stored.
     * Example: a 100-byte parent block fills 0–99, then a 40-byte child fills 100–139.
     */
    private int wholeDid = 0;
    /**
     * Opened by toWholeFile and kept open across blocks so they append to one merge file, or
     * opened by toEachFile once per task and closed after its block. The finally block in
     * onResponse closes it again if it is set.
     */
    private BufferedSink bs = null;
    /**
     * Byte cap taken from the file's ramlimit. toWholeRam and toEachRam throw once a block is
     * longer than this. The decompress-to-RAM path fails with SingleFileTooLargeForInternalMemory
     * when the expected or actual inflated size goes past it.
     */
    private final long MAX_SIZE;

    ClientMergeResponseIo(ItemTask task){
        super(task);
        this.MAX_SIZE = task.downFile.base.ramlimit;
    }

    @Override
    public boolean onResponse(Call call, Response response) throws IOException {
        super.onResponse(call,response);
        ResponseBody body = response.body();
        BufferedSource source = body.source();
        // Only a 206 partial reply carries the requested ranges. Any other status, such as a 200
        // with the full body, fails the whole group with MultiRangeError.
        if(206!=response.code()){
            ref.finishState = ErrorState.MultiRangeError;
            source.close();
            return false;
        }
        String contentRange = response.header("content-range");
        if(TextUtils.isEmpty(contentRange)){
            LogUtil.e(TAG,"content range error - 1");
            ref.finishState = ErrorState.MultiRangeError;
            source.close();
            return false;
        }
        // The total after "/" is dropped and so is the unit. Example: "bytes 100-499/2000" becomes
        // "100-499". If there is no "/", the whole header is used.
        int iidx = contentRange.indexOf("/");
        if (iidx < 0)
            iidx = contentRange.length();
        contentRange = contentRange.substring(0, iidx).replace("bytes", "");
        contentRange = contentRange.trim();
        // The server must echo exactly the range string the parent requested, or the block offsets
        // computed below would not match the body.
        if(!contentRange.equalsIgnoreCase(ref.multiRange)){
            LogUtil.e(TAG,"content range error - 2: "+contentRange+" vs "+ref.multiRange);
            ref.finishState = ErrorState.MultiRangeError;
            source.close();
            return false;
        }
        boolean result = false;
        try{
            // 读取失败时结果置 false；收尾失败时保留已有结果
            try{
                // needed_pos tracks the absolute file offset the stream has reached. It starts
                // just past the parent's block, which comes first in the body.
                long startPos = ref.downFile.first;
                long wanted = ref.downFile.size();
                result = toEach(response,source,wanted,ref);
                onProgress(0);
                String host = response.request().url().host();
                if(result){
                    ItemTask[] children = ref.multiChildTasks;
                    int len = children.length;
                    long needed_pos = startPos + wanted;
                    for(int idx=0;idx<len;++idx){
                        ItemTask task = children[idx];
                        // A child that starts past the current offset leaves a gap that must be
                        // consumed before its block. Example: the parent covers 0–99, so
                        // needed_pos is 100; a child at 150 skips 50 bytes, sets needed_pos to
                        // 150, and after reading 40 bytes needed_pos becomes 190.
                        if(task.downFile.first>needed_pos){
                            long skip = task.downFile.first-needed_pos;
                            source.skip(skip);
                            // Skipped bytes are recorded against the host in the CDN statistics
                            // only when a group report with statistics exists and XyVodPlugin does
                            // not flag the response as its SDK stream.
                            if(null!=ref.groupReport && null!=ref.groupReport.cdnStatistics && !XyVodPlugin.getInstance().isXySdkStream(response))
                                ref.groupReport.cdnStatistics.markSize(host,skip);
                            // Skipped bytes still crossed the network, so they count toward the
                            // parent's bytesTransfer even though they are stored nowhere.
                            ref.bytesTransfer+=skip;
                            needed_pos = task.downFile.first;
                        }
                        wanted = task.downFile.size();
                        task.downFile.onDlStart();
                        result = toEach(response,source,wanted,task);
                        // The child's failure state becomes the parent's, and the remaining
                        // children are not read.
                        if(!result){
                            ref.finishState = task.finishState;
                            break;
                        }
                        needed_pos+=wanted;
                        onProgress(0);
                    }
                }
            } catch (Exception ex) {
                result = false;
                throw ex;
            }
            // This runs after both a successful walk and a false result. An exception here is
            // caught below and sets WriteFileError.
            onProgress(true,0);
            source.close();
        } catch (Exception ex) {
            LogUtil.e(TAG, "" + ex.getMessage());
            ref.finishState = ErrorState.WriteFileError;
        }finally {
            // The response is closed on every path. A sink left open by the file paths is also
            // released here.
            Untitles.closeResponse(response);
            if(null!=bs)
                Untitles.closeSink(bs);
        }
        return result;
    }

    /**
     * Chooses the storage path for one block. When the file needs decompressing, the expected
     * length is the raw block size; otherwise it is the task's bytesTotal. An expected length of
     * zero or less skips the length check. The decompress flag is tested first, then rammode, then
     * mergefileblock.
     */
    private boolean toEach(Response response, BufferedSource source, long length, ItemTask task)throws IOException {
        long assumeTotal = task.downFile.base.needDecompress() ? task.downFile.size() : task.bytesTotal;
        if(length!=assumeTotal && assumeTotal>0){
            task.finishState = ErrorState.MultiRangeError;
            return false;
        }
        if(task.downFile.base.needDecompress()){
            if(task.downFile.base.rammode)
                return toEachDecompressRam(response, source, length, task);
            else
                return toEachDecompressFile(response, source, length, task);
        }
        if(task.downFile.base.rammode) {
            if (task.downFile.base.mergefileblock)
                return toWholeRam(response, source, length, task);
            else
                return toEachRam(response, source, length, task);
        }else{
            if(task.downFile.base.mergefileblock)
                return toWholeFile(response,source,length,task);
            else
                return toEachFile(response, source, length, task);
        }
    }

    /**
     * Copies one block into the array shared by the parent and all children, starting at wholeDid.
     * Failure states here go on the parent, not on the child task.
     */
    private boolean toWholeRam(Response response,BufferedSource source,
                              long length,ItemTask task)throws IOException{
        if (length > MAX_SIZE)
            throw new IOException("max length reached");
        // The shared array is allocated on the first call only, sized to the parent block plus
        // every child block. Example: 100 + 40 + 60 gives 200 bytes. Gaps are not included because
        // skipped bytes are never stored.
        if(null==ref.bytes){
            try{
                long maxlen = ref.downFile.size();
                ItemTask[] children = ref.multiChildTasks;
                int len = children.length;
                for(int idx=0;idx<len;++idx){
                    maxlen += children[idx].downFile.size();
                }
                ref.bytes = new byte[(int)maxlen];
            }catch(Error error){
                LogUtil.e(TAG,""+error);
                ref.finishState = ErrorState.InternalMemoryNotEnough;
                ref.bytes = null;
                return false;
            }
        }
        byte[] whole = ref.bytes;
        task.bytesRead = 0;
        task.retry.reset();
        try {
            int all = 0;
            int read;
            while(true){
                // Each read asks for at most the bytes still missing from this block, so it never
                // consumes bytes that belong to the next block.
                read = source.read(whole,wholeDid,(int) (length-all));
                if(read>0){
                    all+=read;
                    wholeDid+=read;
                    task.bytesRead+=read;
                    task.bytesTransfer+=read;
                    if(whole.length<all)
                        throw new IllegalStateException("read more than length");
                    onProgress(read);
                }else{
                    // A read of -1 before the block is full means the body ended early. The
                    // resulting EOFException goes through handleException below.
                    if(all<length)
                        throw new EOFException("unexpected end of stream");
                    return true;
                }
                if (all<length)
                    continue;
                else
                    return true;
            }
        }catch(IOException ex){
            // Dropping the shared array discards the blocks that were already copied, because the
            // group cannot complete.
            handleException(ex,task,response);
            ref.bytes = null;
            return false;
        }catch (IllegalStateException ex) {
            ref.finishState = ErrorState.SizeError;
            ref.bytes = null;
            return false;
        }
    }

    /**
     * Reads one block into a fresh array of exactly its length owned by the task. On failure the
     * partial array is dropped.
     */
    private boolean toEachRam(Response response,BufferedSource source,
                              long length,ItemTask task)throws IOException{
        if (length > MAX_SIZE)
            throw new IOException("max length reached");
        try{
            task.bytes = new byte[(int) length];
        }catch(Error error){
            LogUtil.e(TAG,""+error);
            task.finishState = ErrorState.InternalMemoryNotEnough;
            return false;
        }
        byte[] bytes = task.bytes;
        task.bytesRead = 0;
        task.retry.reset();
        try {
            int all = 0;
            int read;
            while(true){
                // Requesting only bytes.length minus all keeps the read inside this block's bytes.
                read = source.read(bytes,all,bytes.length-all);
                if(read>0){
                    all+=read;
                    task.bytesRead+=read;
                    task.bytesTransfer+=read;
                    if(bytes.length<all)
                        throw new IllegalStateException("read more than length");
                    onProgress(read);
                }else{
                    if(all<bytes.length)
                        throw new EOFException("unexpected end of stream");
                    return true;
                }
                if (all<bytes.length)
                    continue;
                else
                    return true;
            }
        }catch(IOException ex){
            handleException(ex,task,response);
            task.bytes = null;
            return false;
        }catch (IllegalStateException ex) {
            task.finishState = ErrorState.SizeError;
            task.bytes = null;
            return false;
        }
    }

    /**
     * The first call creates the merge file and opens bs on it. Later calls reuse the open sink,
     * so each block is appended after the previous one.
     */
    private boolean toWholeFile(Response response, BufferedSource source, long length, ItemTask task)throws IOException{
        if(null==bs){
            boolean success = ref.downFile.createSingleMergeFile();
            if (!success)
                throw new IOException("merge file create fail.");
            Sink sink = Okio.sink(new File(ref.downFile.tmpwholefilepath));
            bs = Okio.buffer(sink);
        }
        task.bytesRead = 0;
        task.retry.reset();
        boolean result = true;
        while (length>0){
            try{
                // Copies in chunks of up to 8192 bytes. Progress is reported per chunk, and the
                // loop stops once length reaches 0.
                long read = Math.min(8192,length);
                // Okio's write(Source, long) consumes exactly this many bytes or throws
                // EOFException if the body ends first, which handleException then classifies.
                bs.write(source,read);
                task.bytesRead+=read;
                task.bytesTransfer+=read;
                onProgress(read);
                length-=read;
                result = true;
            }catch(FileNotFoundException fnfe){
                task.finishState = ErrorState.WriteFileError;
                result = false;
                break;
            }catch(Exception ex){
                handleException(ex,task,response);
                result = false;
                break;
            }
        }
        return result;
    }

    /**
     * Writes one block to the task's own temporary file through a new sink, which replaces bs. The
     * finally block closes it so the file is flushed before the next block is read.
     */
    private boolean toEachFile(Response response,BufferedSource source,
                               long length,ItemTask task)throws IOException {
        task.bytesRead = 0;
        Sink sink = Okio.sink(new File(task.downFile.tmpfilepath));
        bs = Okio.buffer(sink);
        task.retry.reset();
        boolean result = true;
        try{
            while (length>0){
                try{
                    long read = Math.min(8192,length);
                    bs.write(source,read);
                    task.bytesRead+=read;
                    task.bytesTransfer+=read;
                    onProgress(read);
                    length-=read;
                    result = true;
                }catch(FileNotFoundException fnfe){
                    task.finishState = ErrorState.WriteFileError;
                    result = false;
                    break;
                }catch(Exception ex){
                    handleException(ex,task,response);
                    result = false;
                    break;
                }
            }
        }finally{
            try{
                bs.close();
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Inflates one zlib-compressed block into the task's temporary file, creating the parent
     * directory if needed. Progress and byte counters count inflated bytes, not compressed bytes.
     */
    private boolean toEachDecompressFile(Response response, BufferedSource source,
                                         long length, ItemTask task) throws IOException {
        task.bytesRead = 0;
        task.retry.reset();
        File outputFile = new File(task.downFile.tmpfilepath);
        File parentDir = outputFile.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            parentDir.mkdirs();
        }
        // Caps what the inflater can pull from the shared body at this block's compressed length,
        // so the next block's bytes stay in the stream.
        LimitedInputStream limitedIn = new LimitedInputStream(
                source.inputStream(), length
        );
        java.util.zip.Inflater inflater = new java.util.zip.Inflater();
        java.util.zip.InflaterInputStream inflaterIn = new java.util.zip.InflaterInputStream(
                limitedIn, inflater, 8192
        );
        java.io.OutputStream fileOut = null;
        try {
            fileOut = new java.io.FileOutputStream(outputFile);
            byte[] buffer = new byte[8192];
            int read;
            long totalDecompressed = 0;
            while ((read = inflaterIn.read(buffer)) != -1) {
                fileOut.write(buffer, 0, read);
                totalDecompressed += read;
                task.bytesRead += read;
                task.bytesTransfer += read;
                bytesCalculate += read;
                onProgress(read);
                // Stops as soon as the output passes the declared decompressed size, instead of
                // writing the whole oversized stream to disk.
                if (task.downFile.decompressSize > 0 && totalDecompressed > task.downFile.decompressSize) {
                    LogUtil.e(TAG, "Decompressed size exceeds expected in merge mode");
                    task.finishState = ErrorState.DecompressError;
                    return false;
                }
            }
            // Once the stream ends, a known expected size must match exactly, so short output also
            // fails. An expected size of zero or less skips both checks.
            if (task.downFile.decompressSize > 0 && totalDecompressed != task.downFile.decompressSize) {
                LogUtil.e(TAG, "Decompressed size mismatch: expected=" + task.downFile.decompressSize +
                        ", actual=" + totalDecompressed);
                task.finishState = ErrorState.DecompressError;
                return false;
            }
            LogUtil.i(TAG, "Merge decompress file completed: compressed=" + length + ", decompressed=" + totalDecompressed);
            return true;
        } catch (Exception ex) {
            handleDecompressException(ex, task, response);
            return false;
        } finally {
            if (fileOut != null) {
                try { fileOut.close(); } catch (IOException e) {}
            }
            // Closing the inflater stream reaches LimitedInputStream, whose close does nothing, so
            // the response body stays open for later blocks.
            try { inflaterIn.close(); } catch (IOException e) {}
            // The Inflater was passed in, so closing the stream does not end it. end() releases
            // its native memory.
            inflater.end();
        }
    }

    /**
     * Inflates one compressed block into task.bytes, trimmed to the exact output size. An expected
     * size above MAX_SIZE is rejected before anything is allocated.
     */
    private boolean toEachDecompressRam(Response response, BufferedSource source,
                                        long length, ItemTask task) throws IOException {
        long expectedDecompressSize = task.downFile.decompressSize;
        if (expectedDecompressSize > MAX_SIZE) {
            LogUtil.e(TAG, "Decompressed size exceeds RAM limit: " + expectedDecompressSize + " > " + MAX_SIZE);
            task.finishState = ErrorState.SingleFileTooLargeForInternalMemory;
            return false;
        }
        task.bytesRead = 0;
        task.retry.reset();
        try {
            // With a known decompressed size the array is exact. Otherwise the start size is four
            // times the compressed length, capped at MAX_SIZE. Example: 1000 compressed bytes
            // starts with a 4000-byte array.
            if (expectedDecompressSize > 0) {
                task.bytes = new byte[(int) expectedDecompressSize];
            } else {
                task.bytes = new byte[(int) Math.min(length * 4, MAX_SIZE)];
            }
        } catch (Error error) {
            LogUtil.e(TAG, "Failed to allocate memory: " + error);
            task.finishState = ErrorState.InternalMemoryNotEnough;
            return false;
        }
        LimitedInputStream limitedIn = new LimitedInputStream(source.inputStream(), length);
        java.util.zip.Inflater inflater = new java.util.zip.Inflater();
        java.util.zip.InflaterInputStream inflaterIn = new java.util.zip.InflaterInputStream(
                limitedIn, inflater, 8192
        );
        try {
            byte[] buffer = new byte[8192];
            int read;
            int totalDecompressed = 0;
            while ((read = inflaterIn.read(buffer)) != -1) {
                // Overflowing an exact-size array means the data is larger than declared. An
                // unknown size instead grows the array, up to MAX_SIZE.
                if (totalDecompressed + read > task.bytes.length) {
                    if (expectedDecompressSize > 0) {
                        LogUtil.e(TAG, "Decompressed size exceeds expected in merge mode");
                        task.finishState = ErrorState.DecompressError;
                        task.bytes = null;
                        return false;
                    } else {
                        if ((long) totalDecompressed + read > MAX_SIZE) {
                            LogUtil.e(TAG, "Decompressed size exceeds RAM limit: " + MAX_SIZE);
                            task.finishState = ErrorState.SingleFileTooLargeForInternalMemory;
                            task.bytes = null;
                            return false;
                        }
                        // The array doubles, capped at MAX_SIZE, but never below what is needed.
                        // Example: length 4000 with 3900 stored and 500 read gives max(8000, 4400)
                        // = 8000. A zero-length start grows to exactly the first read.
                        long newLength = Math.max(Math.min((long) task.bytes.length * 2, MAX_SIZE),
                                (long) totalDecompressed + read);
                        byte[] newBytes = new byte[(int) newLength];
                        System.arraycopy(task.bytes, 0, newBytes, 0, totalDecompressed);
                        task.bytes = newBytes;
                    }
                }
                System.arraycopy(buffer, 0, task.bytes, totalDecompressed, read);
                totalDecompressed += read;
                task.bytesRead += read;
                task.bytesTransfer += read;
                bytesCalculate += read;
                onProgress(read);
            }
            if (expectedDecompressSize > 0 && totalDecompressed != expectedDecompressSize) {
                LogUtil.e(TAG, "Decompressed size mismatch: expected=" + expectedDecompressSize +
                        ", actual=" + totalDecompressed);
                task.finishState = ErrorState.DecompressError;
                task.bytes = null;
                return false;
            }
            // The array only ends up larger than the data in the growing case, so it is cut down
            // to the bytes actually produced.
            if (totalDecompressed < task.bytes.length) {
                byte[] resized = new byte[totalDecompressed];
                System.arraycopy(task.bytes, 0, resized, 0, totalDecompressed);
                task.bytes = resized;
            }
            LogUtil.i(TAG, "Merge decompress ram completed: compressed=" + length + ", decompressed=" + totalDecompressed);
            return true;
        } catch (Error error) {
            LogUtil.e(TAG, "Memory error: " + error);
            task.finishState = ErrorState.InternalMemoryNotEnough;
            task.bytes = null;
            return false;
        } catch (Exception ex) {
            handleDecompressException(ex, task, response);
            task.bytes = null;
            return false;
        } finally {
            try { inflaterIn.close(); } catch (IOException e) {}
            inflater.end();
        }
    }

    /**
     * Adds a "#MD-" marker, the time in seconds, the exception class and its message to the task's
     * exception message. It then picks the failure state.
     */
    private void handleDecompressException(Exception ex, ItemTask task, Response response) {
        LogUtil.e(TAG, "Decompress error in merge mode: " + ex + " ### " + task.downFile);
        task.appendExMsg("#MD-").appendExMsg(System.currentTimeMillis() / 1000)
                .appendExMsg("#").appendExMsg(ex.getClass().getSimpleName())
                .appendExMsg(":").appendExMsg(ex.getMessage());
        // InflaterInputStream reports corrupt data as a ZipException, so that and
        // DataFormatException mean bad data. Other I/O errors go to the shared handleException,
        // and anything else is also treated as a decompress failure.
        if (ex instanceof java.util.zip.DataFormatException || ex instanceof java.util.zip.ZipException ||
                (ex.getCause() != null && ex.getCause() instanceof java.util.zip.DataFormatException)) {
            task.finishState = ErrorState.DecompressError;
        } else if (ex instanceof IOException) {
            handleException((IOException) ex, task, response);
        } else {
            task.finishState = ErrorState.DecompressError;
        }
    }

    /**
     * Shows at most a fixed number of bytes from the wrapped stream, then reports end of stream
     * without touching it again.
     */
    private static class LimitedInputStream extends java.io.InputStream {
        private final java.io.InputStream source;
        private long remaining;

        LimitedInputStream(java.io.InputStream source, long length) {
            this.source = source;
            this.remaining = length;
        }

        @Override
        public int read() throws IOException {
            if (remaining <= 0) return -1;
            int b = source.read();
            if (b != -1) remaining--;
            return b;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (remaining <= 0) return -1;
            // The request is shortened so a single read can never cross the limit.
            int toRead = (int) Math.min(len, remaining);
            int read = source.read(b, off, toRead);
            if (read > 0) remaining -= read;
            return read;
        }

        @Override
        public int available() throws IOException {
            return (int) Math.min(source.available(), remaining);
        }

        /**
         * Does nothing on purpose, so closing the inflater chain leaves the shared response stream
         * open.
         */
        @Override
        public void close() throws IOException {}
    }

}
