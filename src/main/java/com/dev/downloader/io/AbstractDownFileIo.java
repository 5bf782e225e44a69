/*
 * Base for the steps that turn a finished task's data into its final output; each holds the task
 * and its DownFile, and subclasses implement process(Response).
 */
package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.task.ItemTask;
import okhttp3.Response;

/**
 *@description  读取响应结果的数据
 */
public abstract class AbstractDownFileIo {

    protected ItemTask task;
    protected DownFile downFile;

    public AbstractDownFileIo(ItemTask task) {
        this.task = task;
        this.downFile = task.downFile;
    }

    
    protected void appendExMsg(String exMsg) {
        if (task != null) {
            task.appendExMsg(exMsg);
        }
    }

    
    protected void appendExMsg(ItemTask task, String exMsg) {
        if (task != null) {
            task.appendExMsg(exMsg);
        }
    }

    
    /**
     * Runs process(Response) with a null response; ClientMergeFileIo calls this form.
     */
    public ErrorState process() {
        return process(null);
    }

    
    public abstract ErrorState process(Response response);

}
