/*
 * Checks the inflated temporary file of a file-mode download. When decompressSize is positive, the
 * file length must equal it, or the result is SizeError. The hash then passes if isHashEquals
 * accepts either the literal "NotMD5" or the local file hash. Any failure deletes the temporary
 * file, so a bad file is never left behind.
 */
package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;
import okhttp3.Response;

/**
 * 文件模式专用的解压校验 - 处理解压后的临时文件
 */
public class DecompressFileIo extends AbstractDownFileIo{
    private static final String TAG = DecompressFileIo.class.getSimpleName();

    public DecompressFileIo(ItemTask task){
        super(task);
    }

    @Override
    public ErrorState process(Response response) {
        ErrorState state = ErrorState.Success;
        long expectedSize = downFile.decompressSize;
        long actualSize = downFile.tmpFileLength();
        // 先验证大小
        if (expectedSize > 0 && actualSize != expectedSize) {
            String hint = "decompress size error: actual=" + actualSize + " vs expected=" + expectedSize;
            LogUtil.e(TAG, hint);
            appendExMsg(hint);
            state = ErrorState.SizeError;
        }

        if (ErrorState.Success==state){
            boolean hashCheckPass = false;
            // NotMD5 或本地文件 hash 一致即通过
            hashCheckPass = downFile.isHashEquals("NotMD5") || downFile.isHashEquals(downFile.localDlHash());
            if(!hashCheckPass){
                state = ErrorState.HashError;
                String message = "hash error: " + downFile.cachedLocalDlHash + " vs " + downFile.hash;
                LogUtil.e(TAG, message);
                appendExMsg(message);
            }
        }
        // Only failed checks remove the temporary file. On success it stays for later steps.
        if(ErrorState.Success!=state)
            downFile.tryDeleteTmp();
        return state;
    }

}
