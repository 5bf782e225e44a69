/*
 * Checks a finished split download only by its size. A size mismatch returns SizeError and deletes
 * the temporary file, otherwise the result is Success, and the response is never read.
 */
package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;
import okhttp3.Response;

public class SplitFileIo extends AbstractDownFileIo {

    public SplitFileIo(ItemTask task) {
        super(task);
    }

    @Override
    public ErrorState process(Response response) {
        ErrorState err = ErrorState.Success;

        if (!downFile.isDlSizeEqual()) {
            err = ErrorState.SizeError;
        }

        if (ErrorState.Success != err) {
            downFile.tryDeleteTmp();
        }

        return err;
    }

}
