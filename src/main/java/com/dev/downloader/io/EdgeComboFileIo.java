package com.dev.downloader.io;

import com.dev.downloader.constant.ErrorState;
import com.dev.downloader.task.ItemTask;
import com.dev.downloader.utils.LogUtil;
import okhttp3.Response;

/**
 * EdgeCombo文件IO处理器
 * 处理EdgeCombo类型父任务下的所有子任务
 * 
 * <p>处理策略：
 * <ul>
 *   <li>遍历所有子任务并处理</li>
 *   <li>选择合适的IO处理器处理每个子任务</li>
 *   <li>记录每个子任务的结果状态</li>
 *   <li>任一子任务失败则整体标记为失败</li>
 * </ul>
 * 
 * <p>子任务类型支持：
 * <ul>
 *   <li>内存任务：使用InternalBytesIo处理</li>
 *   <li>文件列表任务：使用ListFileIo处理</li>
 *   <li>普通任务：使用NormalFileIo处理</li>
 * </ul>
 *
 * @see AbstractDownFileIo 文件IO基类
 * @see NormalFileIo 普通文件IO
 * @see ListFileIo 列表文件IO
 * @see InternalBytesIo 内存IO
 * @see EdgeComboResponseIo EdgeCombo响应IO
 */
public class EdgeComboFileIo extends AbstractDownFileIo {
    
    /** 日志标签 */
    private static final String TAG = EdgeComboFileIo.class.getSimpleName();
    
    /**
     * 构造方法
     * 
     * @param itemTask 下载任务实例，应该包含多个子任务
     */
    public EdgeComboFileIo(ItemTask itemTask) {
        super(itemTask);
    }
    
    /**
     * EdgeCombo类型任务处理
     * 遍历所有子任务并进行文件处理，收集结果状态
     * 
     * <p>处理流程：
     * <ol>
     *   <li>初始化结果状态为成功</li>
     *   <li>遍历所有子任务</li>
     *   <li>为每个子任务选择合适的处理器进行处理</li>
     *   <li>记录每个子任务的结果状态</li>
     *   <li>如果有任何子任务失败，整体标记为失败</li>
     *   <li>返回处理结果</li>
     * </ol>
     * 
     * @param response HTTP响应对象
     * @return 处理结果状态，成功返回Success，任一子任务失败返回MultiRangeError
     */
    @Override
    public ErrorState process(Response response) {
        // The response is not passed to children. Each child is validated from its own downFile or
        // bytes.
        ErrorState errorState = ErrorState.Success;
        
        // 处理所有子任务
        for (ItemTask childTask : task.multiChildTasks) {
            // Every child is processed even after a failure, so each child gets its own
            // finishState.
            ErrorState childTaskErrorState = process(childTask);
            childTask.finishState = childTaskErrorState;
            
            if (ErrorState.Success != childTaskErrorState) {
                LogUtil.w(TAG, childTaskErrorState + "," + childTask.downFile);
                // Only the last failing state is kept, and it is collapsed below anyway. The
                // specific causes survive only in the log and in each child's finishState.
                errorState = childTaskErrorState;
            }
        }
        
        // An empty child list returns Success.
        return ErrorState.Success != errorState ? ErrorState.MultiRangeError : errorState;
    }
    
    /**
     * 处理单个子任务
     * 根据子任务类型选择合适的IO处理器进行处理
     * 
     * <p>处理器选择策略：
     * <ol>
     *   <li>如果是内存任务，使用InternalBytesIo处理</li>
     *   <li>如果是文件列表任务，使用ListFileIo处理</li>
     *   <li>其他情况使用NormalFileIo处理</li>
     * </ol>
     * 
     * @param childTask 子任务实例
     * @return 子任务处理结果状态
     */
    private ErrorState process(ItemTask childTask) {
        // rammode is tested first, so an in-memory list child is validated from its bytes.
        // Decompress and split children are not distinguished here, unlike in
        // IoFactory.newDownFileIo.
        if (childTask.downFile.base.rammode) { // 内存任务
            return new InternalBytesIo(childTask).process();
        } else if (childTask.downFile.isListType()) { // 文件列表任务
            return new ListFileIo(childTask).process();
        } else { // 其他任务
            return new NormalFileIo(childTask).process();
        }
    }
}
