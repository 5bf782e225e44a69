/*
 * Finishes a multi-range download by running the matching IO step for the parent task and then for
 * each child task in multiChildTasks; the response argument is not used. A failing parent has its
 * temporary file deleted, each child gets its result as finishState, and any failure makes the
 * whole result MultiRangeError.
 */
package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;
import okhttp3.Response;

/**
 *@description  合并文件IO操作
 */

public class ClientMergeFileIo extends AbstractDownFileIo {
    private final static String TAG = ClientMergeFileIo.class.getSimpleName();

    public ClientMergeFileIo(ItemTask task) {
        super(task);
    }

    @Override
    public ErrorState process(Response response) {
        ErrorState finalErrorState = ErrorState.Success;

        ItemTask parentTask = this.task;
        ErrorState myFs = process(parentTask);
        if (ErrorState.Success != myFs) {
            LogUtil.w(TAG, myFs + "," + parentTask.downFile);
            parentTask.downFile.tryDeleteTmp();
            finalErrorState = myFs;
        }

        for (ItemTask subTask : parentTask.multiChildTasks) {
            ErrorState fs = process(subTask);
            subTask.finishState = fs;
            if (ErrorState.Success != fs) {
                LogUtil.w(TAG, fs + "," + subTask.downFile);

                // Only the first failure is kept, though the return value reduces it to
                // MultiRangeError either way.
                if (ErrorState.Success == finalErrorState) {
                    finalErrorState = fs;
                }
            }
        }

        return ErrorState.Success == finalErrorState ? ErrorState.Success : ErrorState.MultiRangeError;
    }

    private ErrorState process(ItemTask task) {
        // Checks run in order: merging blocks wins over decompression, which wins over in-memory
        // mode; ListFileIo and NormalFileIo handle plain file output.
        if (task.downFile.base.mergefileblock && MultiRangeState.None != task.multiRangeState) {
            return new TieMergeFileIo( task).process();
        } else if (task.downFile.base.needDecompress()) {
            // noinspection ConstantConditions
            return task.downFile.base.rammode ? new DecompressBytesIo(task).process() : new DecompressFileIo(task).process();
        } else if (task.downFile.base.rammode) {
            return new InternalBytesIo(task).process();
        } else {
            if (task.downFile.isListType()) {
                return new ListFileIo(task).process();
            }

            return new NormalFileIo(task).process();
        }
    }
}
