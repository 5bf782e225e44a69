/*
 * Intercepts OkHttp requests so that a download task tagged on a GET request cannot run twice at
 * once, and marks the start time of each task it lets through. Any Error thrown further down the
 * chain is printed and rethrown as JvmOOMException.
 */
package com.dev.downloader.interceptor;

import android.text.TextUtils;

import com.dev.downloader.exception.JvmOOMException;
import com.dev.downloader.exception.TaskAlreadyExistException;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.model.OngoingTaskHub;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.TimeRecordUtil;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import java.io.IOException;

/**
 * @description 拦截下载请求，防止同一任务重复执行，并记录开始时间
 */
public class LoggingInterceptor implements Interceptor {

    @Override
    public Response intercept(Chain chain) throws IOException {
        final Request request = chain.request();
        DownFile downFile = request.tag(DownFile.class);

        //仅对带有下载文件的 GET 请求做任务去重
        boolean reused = downFile != null
                && TextUtils.equals(request.method(), "GET");

        // Registers the task in the shared hub; a true result from getAndSet means the task is
        // already ongoing, so the request is refused before any network work.
        if (reused) {
            ItemTask item = request.tag(ItemTask.class);

            if (OngoingTaskHub.getInstance().getAndSet(item)) {
                throw new TaskAlreadyExistException("task already exist: " + downFile);
            } else {
                TimeRecordUtil.mark(downFile);
            }
        }

        try {
            return chain.proceed(request);
        } catch (Error e) {
            e.printStackTrace();
            //JVM OOM
            throw new JvmOOMException(e.getMessage());
        }
    }
}
