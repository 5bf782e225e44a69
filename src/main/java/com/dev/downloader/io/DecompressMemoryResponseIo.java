/*
 * Inflates a zlib-format response body (an Inflater with default settings) into a byte array kept
 * on the task as ref.bytes, instead of into a file. onResponse first rejects a declared
 * decompressed size above the task's RAM limit. It then wraps the work in onStart/onEnd and closes
 * the response on every path that gets past that check. processDecompress chooses between an array
 * preallocated to the declared size and a growing ByteArrayOutputStream when the size is unknown.
 * Both paths advance the shared counters bytesRead, bytesTransfer and bytesCalculate and report
 * progress per chunk, and failures record their cause in ref.finishState.
 */
package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.Untitles;
import okhttp3.Call;
import okhttp3.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

/**
 * 内存解压缩响应IO处理器
 * 继承自AbstractResponseIo，专门处理需要解压缩到内存的下载任务
 * 
 * <p>主要功能：
 * <ul>
 *   <li>处理压缩数据的流式解压缩到内存</li>
 *   <li>解压缩过程中的进度监控</li>
 *   <li>内存大小检查</li>
 *   <li>解压缩异常处理</li>
 *   <li>支持已知和未知解压缩大小的处理</li>
 * </ul>
 * 
 * <p>工作流程：
 * <ol>
 *   <li>预检查解压缩大小是否超过RAM限制</li>
 *   <li>创建Inflater和InflaterInputStream进行流式解压缩</li>
 *   <li>已知大小时预分配数组，未知大小时使用ByteArrayOutputStream缓存</li>
 *   <li>监控内存使用和解压缩进度</li>
 *   <li>处理大小不匹配和异常情况</li>
 * </ol>
 *
 * @see AbstractResponseIo 响应处理基类
 * @see DecompressResponseIo 文件解压缩处理器
 */
public class DecompressMemoryResponseIo extends AbstractResponseIo {
    
    /** 日志标签 */
    private static final String TAG = DecompressMemoryResponseIo.class.getSimpleName();
    
    /** 解压缩缓冲区大小 (8KB) */
    private static final int BUFFER_SIZE = 8 * 1024;
    
    /** RAM（内存）使用限制 */
    private final long maxSize;
    
    /**
     * 构造方法
     * 
     * @param itemTask 下载任务实例
     */
    DecompressMemoryResponseIo(ItemTask itemTask) {
        super(itemTask);
        // The limit is read once here, so a later change to ramlimit does not affect this
        // instance.
        this.maxSize = itemTask.downFile.base.ramlimit;
    }
    
    /**
     * 处理HTTP响应并进行内存解压缩
     * 
     * @param call HTTP调用对象
     * @param response HTTP响应对象
     * @return true表示处理成功，false表示处理失败
     * @throws IOException IO操作异常
     */
    @Override
    public boolean onResponse(Call call, Response response) throws IOException {
        super.onResponse(call, response);
        
        // 获取解压后数据的预期大小
        long decompressedSize = ref.downFile.decompressSize;
        
        // 检查是否会占用过多内存
        if (decompressedSize > maxSize) {
            LogUtil.e(TAG, "Decompressed size exceeds RAM limit: " + 
                     decompressedSize + " > " + maxSize);
            ref.finishState = ErrorState.SingleFileTooLargeForInternalMemory;
            Untitles.closeResponse(response);
            // This early return comes before onStart, so onEnd is not called, and the response
            // must be closed here because the finally block below is not reached.
            return false;
        }
        
        // The try/finally makes onEnd and closeResponse run after success, after a false result
        // and after any exception or error.
        try {
            onStart(response);
            return processDecompress(response, decompressedSize);
            
        } catch (Error error) {
            // 捕获OutOfMemoryError等内存错误
            LogUtil.e(TAG, "Memory error: " + error);
            // Any Error lands here, including an OutOfMemoryError from ByteArrayOutputStream
            // growth or toByteArray. Dropping ref.bytes lets the partial buffer be collected.
            ref.finishState = ErrorState.InternalMemoryNotEnough;
            ref.bytes = null;
        } catch (Exception e) {
            // Exceptions are sorted by handleDecompressException into a data-format failure or
            // ordinary network IO handling.
            handleDecompressException(e, response);
            ref.bytes = null;
        } finally {
            onEnd();
            Untitles.closeResponse(response);
        }
        
        // Reached only after a caught throwable, because the try block otherwise returns the
        // result of processDecompress.
        return false;
    }
    
    /**
     * 处理解压缩（内存）
     * 
     * @param response HTTP响应对象
     * @param decompressedSize 解压后数据的预期大小
     * @return true表示解压缩成功
     * @throws IOException IO异常
     */
    private boolean processDecompress(Response response, long decompressedSize) throws IOException {
        InputStream rawInputStream = response.body().byteStream();
        
        // The Inflater is created here rather than by the stream so that getBytesRead can report
        // the compressed bytes consumed, and so that it can be ended explicitly in the finally
        // block.
        Inflater inflater = new Inflater();
        InflaterInputStream inflaterStream = new InflaterInputStream(
            rawInputStream, inflater, BUFFER_SIZE);
        
        try {
            // Counters start from zero for each response, so the size checks compare only what
            // this response produced.
            ref.bytesRead = 0;
            ref.retry.reset();
            
            // A decompressSize of zero or less is treated as unknown.
            if (decompressedSize > 0) {
                // 如果知道解压后大小，可以预分配内存
                return processWithKnownSize(inflaterStream, inflater, decompressedSize);
            } else {
                // 未知大小，使用ByteArrayOutputStream动态增长
                return processWithUnknownSize(inflaterStream, inflater);
            }
            
        } finally {
            // A close failure is only logged, so it cannot replace the method's return value or an
            // exception already propagating.
            try {
                inflaterStream.close();
            } catch (IOException e) {
                LogUtil.w(TAG, "Error closing inflater stream: " + e);
            }
            // InflaterInputStream.close does not end an Inflater that was passed in, so end() is
            // needed here to free its native memory.
            inflater.end();
        }
    }
    
    /**
     * 处理已知解压缩大小的情况
     */
    private boolean processWithKnownSize(InflaterInputStream inflaterStream, Inflater inflater, 
                                        long decompressedSize) throws IOException {
        // 预分配内存
        try {
            // An existing array of exactly the declared length is reused, for example on a
            // repeated attempt, which avoids a second large allocation.
            if (ref.bytes == null || decompressedSize != ref.bytes.length) {
                ref.bytes = new byte[(int) decompressedSize];
            }
        } catch (Error e) {
            // An allocation failure is caught locally so it returns false with
            // InternalMemoryNotEnough instead of reaching the catch in onResponse.
            LogUtil.e(TAG, "Failed to allocate memory: " + e);
            ref.finishState = ErrorState.InternalMemoryNotEnough;
            return false;
        }
        
        byte[] buffer = ref.bytes;
        // Reading into a separate chunk lets the bound be checked before copying. For example,
        // with 100,000 declared and 98,304 already copied, a further 8,192 bytes gives 106,496 >
        // 100,000, so the copy never writes past the array.
        byte[] tempBuffer = new byte[BUFFER_SIZE];
        int totalReadBytes = 0;
        int readBytes;
        
        while ((readBytes = inflaterStream.read(tempBuffer)) != -1) {
            // 检查是否超过预期大小
            if (totalReadBytes + readBytes > buffer.length) {
                LogUtil.e(TAG, "Decompressed size exceeds expected: " + 
                         (totalReadBytes + readBytes) + " > " + decompressedSize);
                ref.finishState = ErrorState.DecompressError;
                ref.bytes = null;
                return false;
            }
            
            // 复制到主缓冲区
            System.arraycopy(tempBuffer, 0, buffer, totalReadBytes, readBytes);
            
            // All four running totals advance by the same chunk size, so progress, transfer
            // statistics and this method's own total stay in step.
            ref.bytesRead += readBytes;
            ref.bytesTransfer += readBytes;
            bytesCalculate += readBytes;
            totalReadBytes += readBytes;
            
            onProgress(readBytes);
        }
        
        // Final progress report once the inflater stream signals end of data.
        onProgress(true, 0);
        
        // 验证实际解压缩大小
        if (totalReadBytes != decompressedSize) {
            LogUtil.e(TAG, "Decompressed size mismatch: expected=" + decompressedSize + 
                     ", actual=" + totalReadBytes);
            ref.finishState = ErrorState.DecompressError;
            ref.bytes = null;
            return false;
        }
        
        // getBytesRead is the compressed input consumed, which is logged next to the decompressed
        // length.
        long compressedBytes = inflater.getBytesRead();
        LogUtil.i(TAG, "Decompress to memory completed: compressed=" + compressedBytes + 
                 ", decompressed=" + totalReadBytes);
        
        return true;
    }
    
    /**
     * 处理未知解压缩大小的情况
     */
    private boolean processWithUnknownSize(InflaterInputStream inflaterStream, 
                                          Inflater inflater) throws IOException {
        // The buffer starts at 32 KB and doubles as needed, so large outputs go through several
        // reallocations.
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream(
            BUFFER_SIZE * 4); // 初始大小为缓冲区的4倍
        
        byte[] buffer = new byte[BUFFER_SIZE];
        int readBytes;
        
        while ((readBytes = inflaterStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, readBytes);
            
            ref.bytesRead += readBytes;
            ref.bytesTransfer += readBytes;
            bytesCalculate += readBytes;
            
            // 检查是否超过内存限制
            if (ref.bytesRead > maxSize) {
                LogUtil.e(TAG, "Decompressed size exceeds RAM limit: " + 
                         ref.bytesRead + " > " + maxSize);
                ref.finishState = ErrorState.SingleFileTooLargeForInternalMemory;
                return false;
            }
            
            onProgress(readBytes);
        }
        
        onProgress(true, 0);
        
        // 获取最终的字节数组
        ref.bytes = outputStream.toByteArray();
        
        long compressedBytes = inflater.getBytesRead();
        LogUtil.i(TAG, "Decompress to memory completed: compressed=" + compressedBytes + 
                 ", decompressed=" + ref.bytes.length);
        
        return true;
    }
    
    /**
     * 处理解压缩异常
     */
    private void handleDecompressException(Exception e, Response response) {
        LogUtil.e(TAG, "Decompress error: " + e + " ### " + ref.downFile);
        
        // The exception record reads "#DM-<epoch seconds>#<exception class>:<message>"; the DM
        // prefix tells it apart from the "#D-" records of the file variant.
        ref.appendExMsg("#DM-").appendExMsg(System.currentTimeMillis() / 1000)
                .appendExMsg("#").appendExMsg(e.getClass().getSimpleName())
                .appendExMsg(":").appendExMsg(e.getMessage());
        
        // ZipException is an IOException, so it must be tested before the IOException branch for
        // corrupt compressed data to count as DecompressError rather than a network failure.
        if (e instanceof DataFormatException || e instanceof ZipException || 
            (e.getCause() != null && e.getCause() instanceof DataFormatException)) {
            ref.finishState = ErrorState.DecompressError;
        } else if (e instanceof IOException) {
            // Any other IOException goes to the base class handling, which receives the response
            // as well.
            handleException((IOException) e, response);
        } else {
            ref.finishState = ErrorState.DecompressError;
        }
    }
}
