/*
 * Checks the inflated bytes of a RAM-mode download. The size check comes first: null bytes, or a
 * length that differs from a positive decompressSize, gives SizeError. If the size passes, the
 * hash check comes next. It passes when isHashEquals accepts the literal "NotMD5". Otherwise it
 * hashes the bytes with the algorithm named by downFile.chf and compares the result. A mismatch
 * gives HashError, and the message is logged and appended to the task.
 */
package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.hash.HashBytesFactory;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;
import okhttp3.Response;

/**
 * 内存模式专用的解压方法 - 专门处理 bytes 数据
 */
public class DecompressBytesIo extends AbstractDownFileIo{
    private static final String TAG = DecompressBytesIo.class.getSimpleName();

    public DecompressBytesIo(ItemTask task){
        super(task);
    }

    @Override
    public ErrorState process(Response response) {
        ErrorState state = ErrorState.Success;
        byte[] bytes = task.bytes;
        long expectedSize = downFile.decompressSize;
        // Null bytes are reported as size 0 so the error message can still be built.
        long actualSize = null==bytes ? 0 : bytes.length;

        // 先验证大小
        if (null==bytes || (expectedSize > 0 && bytes.length != expectedSize)) {
            String hint = "decompress size error: actual=" + actualSize + " vs expected=" + expectedSize;
            LogUtil.e(TAG, hint);
            appendExMsg(hint);
            state = ErrorState.SizeError;
        }

        if (ErrorState.Success==state){
            boolean hashCheckPass = downFile.isHashEquals("NotMD5");

            // 先比对 NotMD5，不一致再比对 bytes 的 hash
            if (!hashCheckPass) {
                // The hash is computed only when the "NotMD5" comparison fails, so the common pass
                // case never hashes the array.
                String actualHash = bytesHash(bytes);
                hashCheckPass = downFile.isHashEquals(actualHash);

                if (!hashCheckPass) {
                    state = ErrorState.HashError;
                    String message = "hash error: " + actualHash + " vs " + downFile.hash;
                    LogUtil.e(TAG, message);
                    appendExMsg(message);
                }

            }
        }
        return state;
    }

    private String bytesHash(byte[] bytes){
        return HashBytesFactory.createImpl(downFile.chf).getResult(bytes);
    }

}
