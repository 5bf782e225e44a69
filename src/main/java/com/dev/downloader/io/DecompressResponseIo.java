/*
 * Streams a zlib-format response body through an Inflater into the task's temporary file at
 * downFile.tmpfilepath. onResponse resets the retry state, brackets the work with onStart/onEnd
 * and always closes the response. processDecompress writes each inflated chunk, advances
 * bytesRead, bytesTransfer and bytesCalculate, and enforces downFile.decompressSize when it is
 * positive. Exceptions are sorted by handleDecompressException into DecompressError or the base
 * class IO handling.
 */
package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.Untitles;
import okhttp3.Call;
import okhttp3.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

/**
 * 解压缩响应IO处理器
 * 继承自AbstractResponseIo，专门处理需要解压缩的下载任务
 * 
 * <p>主要功能：
 * <ul>
 *   <li>处理压缩数据的流式解压缩并写入临时文件</li>
 *   <li>解压缩过程中的进度监控</li>
 *   <li>解压缩比率统计和日志记录</li>
 *   <li>解压缩异常处理</li>
 * </ul>
 * 
 * <p>工作流程：
 * <ol>
 *   <li>创建Inflater和InflaterInputStream进行解压缩</li>
 *   <li>创建目标文件输出流</li>
 *   <li>流式读取解压缩数据并写入文件</li>
 *   <li>监控进度并记录解压缩比率</li>
 *   <li>验证解压缩大小是否正确</li>
 * </ol>
 *
 * @see AbstractResponseIo 响应处理基类
 * @see DecompressMemoryResponseIo 内存解压缩处理器
 */
public class DecompressResponseIo extends AbstractResponseIo {
    
    /** 日志标签 */
    private static final String TAG = DecompressResponseIo.class.getSimpleName();
    
    /** 解压缩缓冲区大小 (8KB) */
    private static final int BUFFER_SIZE = 8 * 1024;
    
    /**
     * 构造方法
     * 
     * @param itemTask 下载任务实例
     */
    DecompressResponseIo(ItemTask itemTask) {
        super(itemTask);
    }
    
    /**
     * 处理HTTP响应并进行解压缩
     * 
     * @param call HTTP调用对象
     * @param response HTTP响应对象
     * @return true表示处理成功，false表示处理失败
     * @throws IOException IO操作异常
     */
    @Override
    public boolean onResponse(Call call, Response response) throws IOException {
        super.onResponse(call, response);
        
        // Retry state is reset before the body is read; the memory variant does this inside
        // processDecompress instead.
        ref.retry.reset();
        try {
            onStart(response);
            // A false result means a size check already set finishState; exceptions go to the
            // catch below.
            return processDecompress(response);
        } catch (Exception e) {
            handleDecompressException(e, response);
        } finally {
            onEnd();
            Untitles.closeResponse(response);
        }
        
        // Reached only when an exception was caught, because the try block otherwise returns.
        return false;
    }
    
    /**
     * 处理解压缩
     * 
     * @param response HTTP响应对象
     * @return true表示解压缩成功
     * @throws IOException IO异常
     */
    private boolean processDecompress(Response response) throws IOException {
        // 确保父目录存在
        File outputFile = new File(ref.downFile.tmpfilepath);
        final File parentDir = outputFile.getParentFile();
        if (parentDir != null && !parentDir.exists()) {
            // The result of mkdirs is not checked; if the directory still does not exist, the
            // FileOutputStream constructor throws and the catch in onResponse handles it.
            parentDir.mkdirs();
        }
        
        // 创建解压缩流
        InputStream rawInputStream = response.body().byteStream();
        // The Inflater is kept in a variable so its compressed byte count can be logged and end()
        // called in the finally block.
        Inflater inflater = new Inflater();
        InflaterInputStream inflaterStream = new InflaterInputStream(
            rawInputStream, inflater, BUFFER_SIZE);
        
        // Null until the file opens, so the finally block closes only a stream that exists.
        OutputStream outputStream = null;
        try {
            // A FileOutputStream opened without append truncates any existing temp file, so each
            // response writes from offset zero.
            outputStream = new FileOutputStream(outputFile);
            
            byte[] buffer = new byte[BUFFER_SIZE];
            int readBytes;
            
            // bytesRead counts only this response's decompressed output, which the size checks
            // rely on.
            ref.bytesRead = 0; // 重置计数器
            
            while ((readBytes = inflaterStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, readBytes);
                
                ref.bytesRead += readBytes;
                ref.bytesTransfer += readBytes;
                bytesCalculate += readBytes;
                // Progress is reported before the size check, so the chunk that crosses the limit
                // is still counted.
                onProgress(readBytes);
                
                // 验证解压缩大小（如果预期大小已知）
                if (ref.downFile.decompressSize > 0 && 
                    ref.bytesRead > ref.downFile.decompressSize) {
                    LogUtil.e(TAG, "Decompressed size exceeds expected: " + 
                             ref.bytesRead + " > " + ref.downFile.decompressSize);
                    // Output stops as soon as the decompressed total passes a positive declared
                    // size; the file keeps what was written.
                    ref.finishState = ErrorState.DecompressError;
                    return false;
                }
            }
            
            // 报告最终进度
            onProgress(true, 0);
            
            // 检查解压缩大小是否符合预期（预期大小已知时）
            if (ref.downFile.decompressSize > 0 && 
                ref.bytesRead != ref.downFile.decompressSize) {
                // Catches output that is too short; for example, 100,000 declared but 90,000
                // produced.
                LogUtil.e(TAG, "Decompressed size mismatch: expected=" + 
                         ref.downFile.decompressSize + ", actual=" + ref.bytesRead);
                ref.finishState = ErrorState.DecompressError;
                return false;
            }
            
            // 记录解压缩信息
            long compressedBytes = inflater.getBytesRead();
            // The ratio is compressed over decompressed: 25,000 compressed bytes inflating to
            // 100,000 logs "25.00%".
            LogUtil.i(TAG, "Decompress completed: compressed=" + compressedBytes + 
                     ", decompressed=" + ref.bytesRead + 
                     ", ratio=" + (compressedBytes > 0 ? 
                            String.format("%.2f%%", (double)compressedBytes / ref.bytesRead * 100) : "N/A"));
            
            return true;
            
        } finally {
            // The file stream is closed before the inflater stream, and a failure in either is
            // logged without masking the result.
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    LogUtil.w(TAG, "Error closing file output: " + e);
                }
            }
            try {
                inflaterStream.close();
            } catch (IOException e) {
                LogUtil.w(TAG, "Error closing inflater stream: " + e);
            }
            // InflaterInputStream.close does not end an Inflater that was passed in, so end()
            // frees its native memory here.
            inflater.end();
        }
    }
    
    /**
     * 处理解压缩异常
     */
    private void handleDecompressException(Exception e, Response response) {
        LogUtil.e(TAG, "Decompress error: " + e + " ### " + ref.downFile);
        
        // The exception record reads "#D-<epoch seconds>#<exception class>:<message>".
        ref.appendExMsg("#D-").appendExMsg(System.currentTimeMillis() / 1000)
                .appendExMsg("#").appendExMsg(e.getClass().getSimpleName())
                .appendExMsg(":").appendExMsg(e.getMessage());
        
        // ZipException extends IOException, so it is tested first so that corrupt data maps to
        // DecompressError.
        if (e instanceof DataFormatException || e instanceof ZipException || 
            (e.getCause() != null && e.getCause() instanceof DataFormatException)) {
            ref.finishState = ErrorState.DecompressError;
        } else if (e instanceof IOException) {
            // Any other IOException goes to the base class handling along with the response.
            handleException((IOException) e, response);
        } else {
            ref.finishState = ErrorState.DecompressError;
        }
    }
}
