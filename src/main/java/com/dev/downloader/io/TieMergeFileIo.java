/*
 * Verifies the hashes of a merged multi-range download. The parent's data holds its own range
 * first, then each child's range in list order. The parent hashes its own range, then walks the
 * child tasks and hashes each next slice, taken either from the in-memory byte array or by reading
 * the temporary whole file in sequence. On the first mismatch every child is marked HashError. A
 * child task does no hashing and only reports the finishState its parent left, with Ready mapped
 * to Success.
 */
package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.hash.HashBytesFactory;
import com.dev.downloader.hash.HashBytesInterface;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.Untitles;
import okhttp3.Response;

import java.io.FileInputStream;
import java.io.IOException;

public class TieMergeFileIo extends AbstractDownFileIo {
    private static final String TAG = TieMergeFileIo.class.getSimpleName();
    /**
     * One hash engine is reused for every range and reset before each one, so a digest never
     * carries bytes over from the previous range.
     */
    private HashBytesInterface hashImpl;

    public TieMergeFileIo(ItemTask task) {
        super(task);
    }

    @Override
    public ErrorState process(Response response) {
        // The rammode flag picks the task's byte array over the temporary file as the data source.
        if (task.downFile.base.rammode) {
            return processRam();
        } else {
            return processFile();
        }
    }

    public ErrorState processRam() {
        ErrorState err = ErrorState.Success;
        ItemTask tmpTask = task;
        // Children return what the parent stored on them, so the parent must run process before
        // its children report.
        if (MultiRangeState.Child == tmpTask.multiRangeState) {
            if (tmpTask.finishState == ErrorState.Ready) {
                return ErrorState.Success;
            } else {
                return tmpTask.finishState;
            }
        }

        if (MultiRangeState.None == tmpTask.multiRangeState) {
            LogUtil.e(TAG, "MultiRangeState.None must not happen here.");
            return err;
        }

        // The parent's own size is the length of the first range, which starts at offset 0.
        int rangeSize = (int) tmpTask.downFile.size();

        byte[] array = tmpTask.bytes;

        //// 整体hash校验
        boolean hashOk = downFile.isHashEquals("NotMD5");
        String hashResult = null;

        //// 优先完整文件校验
        if (!hashOk) {
            hashResult = ramBytesHash(array, 0, rangeSize);
            hashOk = downFile.isHashEquals(hashResult);
        }
        if (!hashOk) {
            String msg = "hash error: " + hashResult + " vs " + downFile.hash;
            LogUtil.e(TAG, msg);
            appendExMsg(msg);
            return ErrorState.HashError;
        } else {
            LogUtil.i(TAG, "hash check pass: " + tmpTask);
        }


        //// 开始各个小文件逐一校验
        int offset = 0;
        for (ItemTask t : tmpTask.multiChildTasks) {
            // The offset grows by the previous range's size before rangeSize is replaced. With a
            // parent of 100 and children of 40 and 60, the children hash bytes [100,140) and
            // [140,200).
            offset += rangeSize;
            rangeSize = (int) t.downFile.size();
            hashOk = t.downFile.isHashEquals("NotMD5");

            if (!hashOk) {
                hashResult = ramBytesHash(array, offset, rangeSize);
                hashOk = t.downFile.isHashEquals(hashResult);
            }

            if (!hashOk) {
                // 不要继续后面的校验 hash错就是严重问题
                for (ItemTask child : tmpTask.multiChildTasks) {
                    // Every child is marked, including children that already passed, so all of
                    // them report the failure.
                    child.finishState = ErrorState.HashError;
                }

                String msg = "hash error: " + hashResult + " vs " + t.downFile.hash;
                LogUtil.e(TAG, msg);
                appendExMsg(t, msg);
                err = ErrorState.HashError;
                return err;
            } else {
                LogUtil.i(TAG, "hash check pass: " + t);
            }
        }

        return err;
    }

    public ErrorState processFile() {
        ErrorState err = ErrorState.Success;
        ItemTask tmpTask = task;
        if (MultiRangeState.Child == tmpTask.multiRangeState) {
            if (tmpTask.finishState == ErrorState.Ready) {
                return ErrorState.Success;
            } else {
                return tmpTask.finishState;
            }
        }
        if (MultiRangeState.None == tmpTask.multiRangeState) {
            LogUtil.e(TAG, "MultiRangeState.None must not happen here.");
            return err;
        }

        FileInputStream fis = null;
        try {
            int rangeSize = (int) tmpTask.downFile.size();

            // 打开文件
            // 计算hash
            byte[] buffer = new byte[1024 * 8];
            // A single stream is read front to back for all ranges, so the order of
            // multiChildTasks must match the byte layout of the file.
            fis = new FileInputStream(tmpTask.downFile.tmpwholefilepath);

            // The engine is created here because fileRangeHash uses it without a null check.
            hashImpl = HashBytesFactory.createImpl(downFile.chf);

            // 校验 主文件 + 各个小文件

            //// 整体hash校验
            boolean hashOk = downFile.isHashEquals("NotMD5");
            String hashResult = null;
            //// 优先完整文件校验
            if (!hashOk) {
                hashResult = fileRangeHash(rangeSize, buffer, fis);
                hashOk = downFile.isHashEquals(hashResult);
            }
            // 单独处理 主文件hash
            if (!hashOk) {
                String msg = "hash error: " + hashResult + " vs " + downFile.hash;
                LogUtil.e(TAG, msg);
                appendExMsg(msg);
                return ErrorState.HashError;
            } else {
                LogUtil.i(TAG, "hash check pass: " + tmpTask);
            }

            //// 开始各个小文件逐一校验
            for (ItemTask t : tmpTask.multiChildTasks) {
                rangeSize = (int) t.downFile.size();
                hashOk = t.downFile.isHashEquals("NotMD5");

                if (!hashOk) {
                    hashResult = fileRangeHash(rangeSize, buffer, fis);
                    hashOk = t.downFile.isHashEquals(hashResult);
                }

                if (!hashOk) {
                    // 不要继续后面的校验 hash错就是严重问题
                    for (ItemTask child : tmpTask.multiChildTasks) {
                        child.finishState = ErrorState.HashError;
                    }

                    String msg = "hash error: " + hashResult + " vs " + t.downFile.hash;
                    LogUtil.e(TAG, msg);
                    appendExMsg(t, msg);
                    return ErrorState.HashError;
                } else {
                    LogUtil.i(TAG, "hash check pass: " + t);
                }
            }
        } catch (Exception ignore) {
            LogUtil.e(TAG, ignore + "");
            // Any exception, including a file shorter than the ranges, fails the parent and marks
            // every child HashError.
            if (tmpTask.multiChildTasks != null) {
                for (ItemTask child : tmpTask.multiChildTasks) {
                    child.finishState = ErrorState.HashError;
                }
            }
            appendExMsg("hash check failed: " + ignore);
            err = ErrorState.HashError;
        } finally {
            Untitles.closeInputStream(fis);
        }

        return err;
    }

    /**
     * Hashes exactly the next rangeSize bytes of the stream, reading chunks no larger than the
     * buffer so it never takes bytes from the following range. For example, 20000 bytes with an
     * 8192-byte buffer are read as 8192, 8192 and 3616. It throws if the stream ends first.
     */
    private String fileRangeHash(int rangeSize, byte[] buffer, FileInputStream fis) throws IOException {
        // 每次调用前重置一下hash
        hashImpl.reset();

        int readSize = Math.min(buffer.length, rangeSize);
        int len;
        // With rangeSize 0 the loop never runs, and the result comes from the freshly reset
        // engine.
        while (rangeSize > 0 && (len = fis.read(buffer, 0, readSize)) > 0) {
            hashImpl.update(buffer, 0, len);
            rangeSize -= len;

            readSize = Math.min(buffer.length, rangeSize);
        }

        if (rangeSize > 0) {
            throw new IOException("read EOF but hash check not finished");
        }

        return hashImpl.getResult();
    }

    /**
     * Creates the engine lazily on first use, since processRam never creates it.
     */
    private String ramBytesHash(byte[] array, int offset, int rangeSize) {
        if (hashImpl == null) {
            hashImpl = HashBytesFactory.createImpl(downFile.chf);
        } else {
            hashImpl.reset();
        }
        return hashImpl.getResult(array, offset, rangeSize);
    }
}
