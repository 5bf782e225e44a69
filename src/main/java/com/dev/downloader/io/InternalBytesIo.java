package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.hash.HashBytesFactory;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;
import okhttp3.Response;

/**
 * 内部字节数组IO处理器
 * 专门处理内存模式下载任务的结果验证
 * 
 * <p>主要功能：
 * <ul>
 *   <li>验证内存中下载数据的完整性</li>
 *   <li>检查数据大小是否匹配期望值</li>
 *   <li>验证数据哈希值的正确性</li>
 * </ul>
 * 
 * <p>验证流程：
 * <ol>
 *   <li>检查数据是否存在</li>
 *   <li>验证数据大小是否正确</li>
 *   <li>验证数据哈希值（如果指定）</li>
 *   <li>返回验证结果</li>
 * </ol>
 * 
 * <p>注意：该处理器不处理文件操作，只负责数据验证
 *
 * @see AbstractDownFileIo 文件IO基类
 * @see HashBytesFactory 字节数组哈希工厂
 */
public class InternalBytesIo extends AbstractDownFileIo {
    
    /**
     * 构造方法
     * 
     * @param itemTask 下载任务实例
     */
    public InternalBytesIo(ItemTask itemTask) {
        super(itemTask);
    }
    
    /**
     * 处理内存数据验证
     * 验证下载到内存的数据是否完整和正确
     * 
     * <p>验证步骤：
     * <ol>
     *   <li>检查数据大小是否匹配期望值</li>
     *   <li>除非哈希为"NotMD5"，否则验证数据哈希值</li>
     *   <li>记录验证过程中的错误信息</li>
     * </ol>
     * 
     * @param response HTTP响应对象（本方法不使用）
     * @return 处理结果状态，Success表示验证通过
     */
    @Override
    public ErrorState process(Response response) {
        ErrorState errorState = ErrorState.Success;
        
        final byte[] data = task.bytes;
        final long expectedSize = downFile.size();
        
        // 检查数据大小
        if (data == null || (data.length != expectedSize && 0 < expectedSize)) {
            String errorMsg = "size error: " + (data == null ? 0 : data.length) + " vs " + expectedSize;
            LogUtil.e("InternalBytesIo", errorMsg);
            appendExMsg(errorMsg);
            errorState = ErrorState.SizeError;
        }
        
        String dataHash = null;
        // 检查数据哈希
        if (ErrorState.Success == errorState) {
            boolean hashMatched = false;
            
            // 检查是否跳过哈希验证
            if (downFile.isHashEquals("NotMD5")) {
                hashMatched = true; // 跳过验证
            } else {
                // 计算并比较哈希值
                dataHash = bytesMd5(data);
                hashMatched = downFile.isHashEquals(dataHash);
            }
            
            if (!hashMatched) {
                errorState = ErrorState.HashError;
                // dataHash can be null here only if hashing itself returned null, because the skip
                // branch always sets hashMatched.
                String errorMsg = "hash error: " + dataHash + " vs " + downFile.hash;
                LogUtil.e("InternalBytesIo", errorMsg);
                appendExMsg(errorMsg);
            }
        }
        
        return errorState;
    }
    
    /**
     * 计算字节数组的哈希值
     * 
     * @param data 要计算哈希的字节数组
     * @return 计算得到的哈希值字符串
     */
    private String bytesMd5(byte[] data) {
        return HashBytesFactory.createImpl(downFile.chf).getResult(data);
    }
}
