/*
 * Checks a downloaded list file and, on success, caches its ETag. A 304 response is accepted at
 * once. Otherwise the temp file's size and then its local hash are compared with the expected
 * values, and the temp file is deleted on either failure. After a successful check with a
 * non-empty hash and a response, the Base64 ETag is stored through SpUtil under a key built from
 * the URL and the list hash, optionally tied to historyListKey.
 */
package com.dev.downloader.io;

import android.text.TextUtils;
import android.util.Base64;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;
import com.dev.downloader.utils.SpUtil;
import okhttp3.Response;

/**
 * 列表文件IO处理器
 * 专门处理列表类型的文件下载任务
 * 
 * <p>主要功能：
 * <ul>
 *   <li>验证列表文件的完整性</li>
 *   <li>检查数据大小和哈希值</li>
 *   <li>缓存ETag和列表哈希信息</li>
 *   <li>支持304 Not Modified响应</li>
 * </ul>
 * 
 * <p>特殊处理：
 * <ul>
 *   <li>保存ETag和列表哈希到SharedPreferences</li>
 *   <li>支持列表历史记录管理</li>
 *   <li>处理304 Not Modified响应</li>
 * </ul>
 *
 * @see AbstractDownFileIo 文件IO基类
 * @see SpUtil SharedPreferences工具类
 */
public class ListFileIo extends AbstractDownFileIo {
    
    /**
     * 构造方法
     * 
     * @param itemTask 下载任务实例
     */
    public ListFileIo(ItemTask itemTask) {
        super(itemTask);
    }
    
    /**
     * 列表文件处理
     * 验证列表文件的完整性并缓存相关信息
     * 
     * <p>处理流程：
     * <ol>
     *   <li>检查HTTP状态码是否为304（未修改）</li>
     *   <li>验证文件大小是否匹配</li>
     *   <li>计算文件哈希并与期望值比较</li>
     *   <li>如果验证通过，缓存ETag和哈希信息</li>
     *   <li>如果验证失败，删除临时文件</li>
     * </ol>
     * 
     * @param response HTTP响应对象
     * @return 处理结果状态
     */
    @Override
    public ErrorState process(Response response) {
        ErrorState errorState = ErrorState.Success;
        
        // 检查是否为304 Not Modified
        if (null != response && 304 == response.code()) {
            // On 304 there is no new body, so the size, hash and cache steps are all skipped.
            return errorState; // 文件未修改，直接返回成功
        }
        
        // 检查文件大小
        if (!downFile.isDlSizeEqual()) {
            String errorMsg = "size error: " + downFile.tmpFileLength() + " vs " + downFile.size();
            LogUtil.e("ListFileIo", errorMsg);
            appendExMsg(errorMsg);
            errorState = ErrorState.SizeError;
        }
        
        // listHash stays null when the size check failed, which also keeps the cache block below
        // from running.
        String listHash = null;
        // 检查文件哈希
        if (ErrorState.Success == errorState) {
            listHash = downFile.localDlHash();
            // The expected hash "NotMD5" turns off verification, but the local hash is still
            // computed and later used in the cache key.
            final boolean hashEquals = downFile.isHashEquals("NotMD5") 
                || downFile.isHashEquals(listHash);
            
            if (!hashEquals) {
                String errorMsg = "hash error: " + listHash + " vs " + downFile.hash;
                LogUtil.e("ListFileIo", errorMsg);
                appendExMsg(errorMsg);
                errorState = ErrorState.HashError;
            }
        }
        
        // 处理结果
        if (ErrorState.Success != errorState) {
            // A failed check removes the temp file so that the next attempt starts empty.
            downFile.tryDeleteTmp();
        } else if (!TextUtils.isEmpty(listHash) && null != response) {
            // 保存ETag和列表哈希到缓存
            String httpETag = response.header("etag");
            // The request URL is used, not the address of any redirect, and it is read only when
            // the response is present.
            String url = response.request().url().toString();
            
            if (!TextUtils.isEmpty(httpETag)) {
                // NO_WRAP keeps the encoded ETag on a single line; getBytes uses the platform
                // default charset.
                httpETag = Base64.encodeToString(httpETag.getBytes(), Base64.NO_WRAP);
                // The key is the URL followed directly by the hash, with no separator.
                String kv = url + listHash;
                
                if (TextUtils.isEmpty(downFile.historyListKey)) {
                    SpUtil.append(kv, httpETag);
                } else {
                    // With a historyListKey set, the entry is also recorded under that history
                    // key.
                    SpUtil.append(kv, httpETag, downFile.historyListKey, null);
                }
            }
        }
        
        return errorState;
    }
}
