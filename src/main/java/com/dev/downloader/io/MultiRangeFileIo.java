package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;
import okhttp3.Response;

/**
 * 多范围文件IO处理器
 * 专门处理多范围下载任务，同时处理父任务和多个子任务
 * 
 * <p>主要功能：
 * <ul>
 *   <li>处理多范围父任务</li>
 *   <li>遍历处理所有子任务</li>
 *   <li>收集和汇总处理结果</li>
 * </ul>
 * 
 * <p>处理策略：
 * <ul>
 *   <li>首先处理父任务</li>
 *   <li>然后遍历处理所有子任务</li>
 *   <li>任一任务失败都会影响整体结果</li>
 *   <li>记录每个子任务的处理状态</li>
 * </ul>
 *
 * @see AbstractDownFileIo 文件IO基类
 * @see MultiRangeResponseIo 多范围响应IO
 * @see IoFactory IO工厂类
 */
public class MultiRangeFileIo extends AbstractDownFileIo {
    
    /** 日志标签 */
    private final static String TAG = MultiRangeFileIo.class.getSimpleName();
    
    /**
     * 构造方法
     * 
     * @param itemTask 下载任务实例，应该是多范围父任务
     */
    public MultiRangeFileIo(ItemTask itemTask) {
        super(itemTask);
    }
    
    /**
     * 多范围任务处理
     * 同时处理父任务和所有子任务
     * 
     * <p>处理流程：
     * <ol>
     *   <li>首先处理父任务</li>
     *   <li>父任务失败时记录其状态</li>
     *   <li>遍历所有子任务进行处理</li>
     *   <li>记录每个子任务的处理状态</li>
     *   <li>如果有任何任务失败，整体标记为失败</li>
     * </ol>
     * 
     * @param response HTTP响应对象
     * @return 处理结果状态，成功返回Success，任一任务失败返回MultiRangeError
     */
    @Override
    public ErrorState process(Response response) {
        ErrorState errorState = ErrorState.Success;
        
        // 处理父任务
        ItemTask parentTask = task;
        // The parent is validated with the same selector as the children. Its result is not
        // written to its own finishState here.
        ErrorState parentTaskErrorState = process(parentTask);
        if (ErrorState.Success != parentTaskErrorState) {
            LogUtil.w(TAG, parentTaskErrorState + "," + parentTask.downFile);
            errorState = parentTaskErrorState;
        }
        
        // 处理所有子任务
        for (ItemTask childTask : parentTask.multiChildTasks) {
            // All children are processed even after the parent or an earlier child fails.
            ErrorState childTaskErrorState = process(childTask);
            childTask.finishState = childTaskErrorState;
            
            if (ErrorState.Success != childTaskErrorState) {
                LogUtil.w(TAG, childTaskErrorState + "," + childTask.downFile);
                // Only the last failing state is kept, and it is collapsed below. The specific
                // causes survive only in logs and child finishState values.
                errorState = childTaskErrorState;
            }
        }
        
        // Any failure becomes MultiRangeError. Success requires the parent and every child to
        // pass.
        return ErrorState.Success != errorState ? ErrorState.MultiRangeError : errorState;
    }
    
    /**
     * 处理单个任务
     * 根据任务类型选择合适的IO处理器
     * 
     * <p>处理器选择策略：
     * <ol>
     *   <li>如果是内存任务，使用InternalBytesIo处理</li>
     *   <li>如果是文件列表任务，使用ListFileIo处理</li>
     *   <li>其他情况使用NormalFileIo处理</li>
     * </ol>
     * 
     * @param itemTask 任务实例
     * @return 任务处理结果状态
     */
    private ErrorState process(ItemTask itemTask) {
        // Decompress and split tasks are not distinguished here. Only memory, list and plain files
        // are handled.
        if (itemTask.downFile.base.rammode) { // 内存任务
            return new InternalBytesIo(itemTask).process();
        } else if (itemTask.downFile.isListType()) { // 文件列表任务
            return new ListFileIo(itemTask).process();
        } else { // 其他任务
            return new NormalFileIo(itemTask).process();
        }
    }
}
