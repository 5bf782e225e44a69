/*
 * Chooses the response handler and the post-download file handler for a task from the same ordered
 * tests. Parent tasks of a multi-range set are matched by their concrete task class. Other tasks
 * are tested in this order: needs decompression, RAM mode, list type, and then the remaining case.
 * Anything unmatched falls through to a default, RandomResponseIo or NormalFileIo.
 */
package com.dev.downloader.io;

import com.dev.downloader.constant.MultiRangeState;
import com.dev.downloader.task.ClientMergeItemTask;
import com.dev.downloader.task.EdgeComboItemTask;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.task.MultiRangeItemTask;
import com.dev.downloader.task.SplitItemTask;
import com.dev.downloader.utils.DownloadTypeUtil;

/**
 * IO工厂类
 * 负责根据下载任务的特性和类型创建相应的IO处理器
 * 
 * <p>支持的IO类型：
 * <ul>
 *   <li>内存IO：处理内存模式的数据</li>
 *   <li>解压缩IO：处理压缩数据</li>
 *   <li>文件IO：处理文件下载，支持普通、列表、拆分等模式</li>
 *   <li>多范围IO：处理多个子任务的下载</li>
 *   <li>EdgeCombo IO</li>
 * </ul>
 * 
 * <p>选择策略：
 * <ul>
 *   <li>根据任务状态（父任务/子任务）选择IO类型</li>
 *   <li>根据内存模式标志选择内存或文件IO</li>
 *   <li>根据解压缩需求选择解压缩IO</li>
 *   <li>根据任务类型（普通/列表/拆分）选择文件IO</li>
 * </ul>
 *
 * @see AbstractResponseIo 响应处理器基类
 * @see AbstractDownFileIo 文件处理器基类
 * @see MultiRangeState 多范围状态
 */
public class IoFactory {
    
    /**
     * 创建响应处理器
     * 根据任务类型和特性创建相应的HTTP响应处理器
     * 
     * <p>选择逻辑：
     * <ol>
     *   <li>如果是父任务，根据任务类型选择处理器</li>
     *   <li>如果需要解压缩，根据内存模式选择解压缩处理器</li>
     *   <li>根据内存模式和任务类型选择相应处理器</li>
     *   <li>默认使用随机访问处理器</li>
     * </ol>
     * 
     * @param itemTask 下载任务实例
     * @return 响应处理器实例
     */
    public static AbstractResponseIo newResponseIo(ItemTask itemTask) {
        // A Parent task whose class matches none of the three checks below falls through to
        // RandomResponseIo.
        if (MultiRangeState.Parent == itemTask.multiRangeState) { // 多范围任务
            // The instanceof tests run in this order and the first match wins.
            if (itemTask instanceof EdgeComboItemTask) {
                return new EdgeComboResponseIo(itemTask);
            } else if (itemTask instanceof ClientMergeItemTask) {
                return new ClientMergeResponseIo(itemTask);
            } else if (itemTask instanceof MultiRangeItemTask) {
                return new MultiRangeResponseIo(itemTask);
            }
        } else {
            // Decompression is tested before RAM mode, so a compressed RAM-mode task gets the
            // in-memory decompress handler, not InternalMemoryResponseIo.
            if (itemTask.downFile.base.needDecompress()) { // 需要解压缩
                return itemTask.downFile.base.rammode ? 
                        new DecompressMemoryResponseIo(itemTask) : 
                        new DecompressResponseIo(itemTask);
            } else if (itemTask.downFile.base.rammode) { // 内存模式
                return new InternalMemoryResponseIo(itemTask);
            } else if (itemTask.downFile.isListType()) { // 文件列表
                return new ListResponseIo(itemTask);
            } else if (!DownloadTypeUtil.shouldContinueFromBreakPoint(itemTask.downFile)) {
                // SinkResponseIo is used only when the download should not continue from a break
                // point.
                return new SinkResponseIo(itemTask);
            }
        }
        
        // The default covers resumable plain downloads and unmatched parent tasks.
        return new RandomResponseIo(itemTask);
    }
    
    /**
     * 创建文件处理器
     * 根据任务类型和特性创建相应的文件IO处理器
     * 
     * <p>选择逻辑：
     * <ol>
     *   <li>如果是父任务，根据任务类型选择处理器</li>
     *   <li>如果需要解压缩，根据内存模式选择解压缩处理器</li>
     *   <li>根据内存模式和任务类型选择相应处理器</li>
     *   <li>默认使用普通文件处理器</li>
     * </ol>
     * 
     * @param itemTask 下载任务实例
     * @return 文件处理器实例
     */
    public static AbstractDownFileIo newDownFileIo(ItemTask itemTask) {
        if (MultiRangeState.Parent == itemTask.multiRangeState) { // 多范围任务
            if (itemTask instanceof EdgeComboItemTask) {
                return new EdgeComboFileIo(itemTask);
            } else if (itemTask instanceof ClientMergeItemTask) {
                return new ClientMergeFileIo(itemTask);
            } else if (itemTask instanceof MultiRangeItemTask) {
                return new MultiRangeFileIo(itemTask);
            }
        } else {
            // Same order as newResponseIo, so each response handler is paired with its matching
            // file handler, such as DecompressMemoryResponseIo with DecompressBytesIo.
            if (itemTask.downFile.base.needDecompress()) { // 需要解压缩
                return itemTask.downFile.base.rammode ? 
                        new DecompressBytesIo(itemTask) : 
                        new DecompressFileIo(itemTask);
            } else if (itemTask.downFile.base.rammode) { // 内存模式
                return new InternalBytesIo(itemTask);
            } else if (itemTask.downFile.isListType()) { // 文件列表
                return new ListFileIo(itemTask);
            } else if (itemTask instanceof SplitItemTask) { // 拆分任务
                // SplitItemTask has no matching test on the response side; there it gets
                // SinkResponseIo or RandomResponseIo.
                return new SplitFileIo(itemTask);
            }
        }
        
        // The default covers plain file tasks and parent tasks matching none of the classes above.
        return new NormalFileIo(itemTask);
    }
}
