/*
 * Translates a download exception into the task's finishState and httpCode, choosing the pair by
 * exception type. DNS failures may trigger an HttpDnsTask2 request when the file's config enables
 * it. SSL failures are refined by comparing local time with server time. When the httpCode
 * changes, the task's group records the task and host via ner.append. A host passed by the caller
 * takes priority over one derived from the URL.
 */
package com.dev.downloader.utils;

import android.text.TextUtils;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.constant.HttpCodeConst;
import com.dev.downloader.exception.DnsTimeoutException;
import com.dev.downloader.exception.JvmOOMException;
import com.dev.downloader.exception.NoNetworkException;
import com.dev.downloader.exception.TaskAlreadyExistException;
import com.dev.downloader.model.ConfigModel3;
import com.dev.downloader.model.DownFile;
import com.dev.downloader.task.HttpDnsTask2;
import com.dev.downloader.task.ItemTask;

import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

public class ErrorStateUtil {

    public static void setErrorCode(ItemTask task, Exception ex, String hostFirst) {
        // A state of 12 returns before any field changes, so the task keeps its existing codes.
        if (12 == task.state) {
            // 取消操作的异常不用处理，任务中应该正常返回cancel定义的错误码
            return;
        }

        // Snapshot of the code before this call; it is compared at the end to decide whether the
        // group is told.
        short httpCode = task.httpCode;

        // Branch order matters: ConnectException must be tested before its superclass
        // SocketException. SocketTimeoutException, a subclass of InterruptedIOException, lands in
        // the interrupt branch.
        if (ex instanceof DnsTimeoutException) {
            // 自定义的DNS失败异常
            task.finishState = ErrorState.DnsTimeout;
            task.httpCode = HttpCodeConst.Extras.DnsFailed.code;
            doHttpDnsIfNeed(task, hostFirst);
        } else if (ex instanceof UnknownHostException) {
            // DNS解析失败异常
            task.finishState = ErrorState.InvalidDomain;
            task.httpCode = HttpCodeConst.Extras.DnsFailed.code;
            doHttpDnsIfNeed(task, hostFirst);
        } else if (ex instanceof ConnectException) {
            // 网络失败异常
            task.finishState = ErrorState.LinkError;
            task.httpCode = HttpCodeConst.Extras.ConnectFail.code;
        } else if (ex instanceof InterruptedIOException || ex instanceof SocketTimeoutException) {
            // 打断/超时异常（略过Connected Error）
            if (task.state == -1) {
                task.finishState = ErrorState.ReadContentTimeout;
                task.httpCode = HttpCodeConst.Extras.SocketTimeout.code;

            } else {
                task.finishState = ErrorState.LinkError;
                task.httpCode = HttpCodeConst.Extras.ConnectLost.code;
            }
        } else if (ex instanceof NoNetworkException) {
            // 手动指定检测无网络异常，只是对InterruptedIOException的特例处理
            task.finishState = ErrorState.LinkError;
            task.httpCode = HttpCodeConst.Extras.NetworkLost.code;
        } else if (ex instanceof SocketException) {
            // 链接异常
            task.finishState = ErrorState.LinkError;
            task.httpCode = HttpCodeConst.Extras.ConnectLost.code;
        } else if (ex instanceof SSLPeerUnverifiedException || ex instanceof SSLHandshakeException) {
            // 证书错误异常
            task.finishState = ErrorState.CertificateError;
            task.httpCode = HttpCodeConst.Extras.SslError.code;

            try {
                // If fetching server time throws, the plain SslError code stays.
                long remoteTimeStamp = UniBaseUtil.getUniBaseTimeInUnix();
                // 10800 seconds is three hours. For example, local 1,000,000 and server 988,000
                // differ by 12,000, giving SslErrorWhenDiffTime, while a 10,799-second gap keeps
                // SslError.
                long localTimeStamp = System.currentTimeMillis() / 1000;

                // 误差不足三小时的不处理
                if (Math.abs(localTimeStamp - remoteTimeStamp) < 10800) {
                    // ignore
                } else {
                    // 本地时间与服务端时间相差三小时及以上时，使用单独的code
                    task.httpCode = HttpCodeConst.Extras.SslErrorWhenDiffTime.code;
                }
            } catch (Throwable t) {
                // ignore
            }
        } else if (ex instanceof JvmOOMException) {
            // App内存不足异常
            task.finishState = ErrorState.InternalMemoryNotEnough;
            task.httpCode = HttpCodeConst.Extras.Unknown.code;
        } else if (ex instanceof TaskAlreadyExistException) {
            // 任务重复异常
            task.finishState = ErrorState.TaskAlreadyExist;
            task.httpCode = HttpCodeConst.Extras.Unknown.code;
        } else {
            // 未知异常
            task.finishState = ErrorState.UnknownError;
            task.httpCode = HttpCodeConst.Extras.Unknown.code;
        }

        // 超时异常额外记录日志
        if (ex instanceof SocketTimeoutException) {
            // Runs after the chain, so every SocketTimeoutException ends with the SocketTimeout
            // code whatever the task state, while finishState may still be LinkError.
            task.httpCode = HttpCodeConst.Extras.SocketTimeout.code;
            DownFile file = task.downFile;
            LogUtil.i("ErrorStateUtil", "(" + android.os.Process.myPid() + ") Download Params=\"" + file.targeturl + " Filepath=\"" + file.filepath +
                    "\" Range=" + task.range + " Status==" + (int) task.finishState.code + " Error=\"timeout\"");
        }

        // Only a changed code is appended, so repeating the same error adds no record; a missing
        // group skips the append.
        if (httpCode != task.httpCode && task.groupRef != null && task.groupRef.get() != null) {
            task.groupRef.get().ner.append(task, hostFirst);
        }
    }

    private static boolean shouldDoHttpDns(ItemTask task) {
        boolean ok = false;

        ConfigModel3 config = task.downFile.base.config;
        if (config != null && config.hostOption != null) {
            // Only resolveMode 1 enables HTTP DNS; a null config or hostOption disables it.
            ok = (1 == config.hostOption.resolveMode);
        }

        return ok;
    }

    private static String pickHost(ItemTask task, String hostFirst) {
        // Reached only after shouldDoHttpDns succeeded, so base.config is non-null in the else
        // branch.
        if (!TextUtils.isEmpty(hostFirst)) {
            return hostFirst;
        } else {
            String host = Untitles.simpleGetHostFromUrl(task.downFile.targeturl);
            return task.downFile.base.config.pickHost(host, task.downFile.getMirrorIndex());
        }
    }

    private static void doHttpDnsIfNeed(ItemTask task, String hostFirst) {
        if (shouldDoHttpDns(task)) {
            String host = pickHost(task, hostFirst);
            // An empty host skips the request.
            if (!TextUtils.isEmpty(host)) {
                HttpDnsTask2 httpDnsTask = new HttpDnsTask2(task.downFile.base, host);
                httpDnsTask.syncReqIfNecessary();
            }
        }
    }
}
