package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;
import okhttp3.Response;

/**
 * 普通文件IO处理器
 * 处理标准文件下载任务的文件验证
 * 
 * <p>主要功能：
 * <ul>
 *   <li>验证文件大小是否正确</li>
 *   <li>验证文件哈希值是否匹配</li>
 *   <li>验证失败时删除临时文件</li>
 * </ul>
 * 
 * <p>错误处理：
 * <ul>
 *   <li>SizeError：文件大小不匹配</li>
 *   <li>HashError：文件哈希值不匹配</li>
 *   <li>验证失败时自动删除临时文件</li>
 * </ul>
 * 
 * <p>注意：仅进行文件验证，不执行重命名操作
 *
 * @see AbstractDownFileIo 文件IO基类
 * @see ErrorState 错误状态常量
 */
public class NormalFileIo extends AbstractDownFileIo {
    
    /**
     * 构造方法
     * 
     * @param itemTask 下载任务实例
     */
    public NormalFileIo(ItemTask itemTask) {
        super(itemTask);
    }
    
    /**
     * 文件处理和验证
     * 验证下载文件的大小和完整性
     * 
     * <p>验证步骤：
     * <ol>
     *   <li>检查文件大小是否与期望值一致</li>
     *   <li>除非哈希为"NotMD5"，否则计算文件哈希值并与期望值比较</li>
     *   <li>验证失败时删除临时文件</li>
     *   <li>返回最终的验证结果</li>
     * </ol>
     * 
     * @param response HTTP响应对象（本方法不使用）
     * @return 处理结果状态，Success表示验证通过
     */
    @Override
    public ErrorState process(Response response) {
        ErrorState errorState = ErrorState.Success;
        
        // 检查文件大小
        if (!downFile.isDlSizeEqual()) {
            String errorMsg = "size error: " + downFile.tmpFileLength() + " vs " + downFile.size();
            LogUtil.e("NormalFileIo", errorMsg);
            appendExMsg(errorMsg);
            errorState = ErrorState.SizeError;
        }
        
        // 检查文件哈希
        if (ErrorState.Success == errorState) {
            // "NotMD5" short-circuits the check, and the local hash is then not computed.
            final boolean hashEquals = downFile.isHashEquals("NotMD5") 
                || downFile.isHashEquals(downFile.localDlHash());
            
            if (!hashEquals) {
                String errorMsg = "hash error: " + downFile.cachedLocalDlHash + " vs " + downFile.hash;
                LogUtil.e("NormalFileIo", errorMsg);
                appendExMsg(errorMsg);
                errorState = ErrorState.HashError;
            }
        }
        
        // 验证失败时删除临时文件
        if (ErrorState.Success != errorState) {
            // The temp file is removed on either SizeError or HashError. On success it is left in
            // place, because no rename happens here.
            downFile.tryDeleteTmp();
        }
        
        return errorState;
    }
}
