/*
 * Keeps a list of result callbacks, each with a mode and an optional requestId, and routes JSON
 * result messages to them. dispatchCallback reads the message's requestId, picks the exactly
 * matching entries or else the untargeted ones, drops the once-only entries it picked, and then
 * calls them in registration order. A separate single ClientLogCallback forwards diagnostic log
 * lines. The shared instance is created with double-checked locking.
 */
package com.netease.pharos;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.json.JSONObject;

public class CallbackManager {
    /**
     * Only MODE_ONCE entries are removed after dispatch; any other value, not just MODE_ALWAYS,
     * keeps the entry.
     */
    public static final int MODE_ONCE = 0;      // 一次性回调
    public static final int MODE_ALWAYS = 1;    // 多次回调

    /**
     * Guarded by lock. Dispatch follows insertion order, and the same callback can appear more
     * than once.
     */
    private final List<CallbackWrapper> callbacks = new ArrayList<>();

    private final ReadWriteLock lock = new ReentrantReadWriteLock();

    /**
     * volatile so the double-checked creation in getInstance never hands out a partly built
     * object.
     */
    private static volatile CallbackManager sInstance;

    private ClientLogCallback mClientLogCallback;

    private ConcurrentHashMap<String, JSONObject> mTasks = new ConcurrentHashMap<>();

    public static CallbackManager getInstance() {
        if (sInstance == null) {
            synchronized (CallbackManager.class) {
                if (sInstance == null) {
                    sInstance = new CallbackManager();
                }
            }
        }
        return sInstance;
    }

    private CallbackManager() {
        // 私有构造函数
    }

    /**
     * 注册回调
     * @param callback 回调实例
     * @param mode 回调模式
     */
    public void registerCallback(Callback callback, int mode, String requestId, JSONObject params) {
        // A null callback is silently ignored. A null or empty requestId makes the entry
        // untargeted, so it only receives messages that no targeted entry takes.
        if (callback != null) {
            lock.writeLock().lock();
            try {

                LogUtil.d("registerCallback", "requestId:"+requestId+", JSONObject:"+params);
                // JSONObject 只用于日志，不存储
                callbacks.add(new CallbackWrapper(callback, mode, requestId));
            } finally {
                lock.writeLock().unlock();
            }
        }
    }

    /**
     * 注销回调
     * @param callback 要注销的回调实例
     */
    public void unregisterCallback(Callback callback) {
        if (callback != null) {
            lock.writeLock().lock();
            try {
                Iterator<CallbackWrapper> iterator = callbacks.iterator();
                while (iterator.hasNext()) {
                    CallbackWrapper wrapper = iterator.next();
                    // Compares by identity and removes only the first wrapper found, so a callback
                    // registered twice needs two calls.
                    if (wrapper.callback == callback) {
                        iterator.remove();
                        break;
                    }
                }
            } finally {
                lock.writeLock().unlock();
            }
        }
    }

    /**
     * 清除所有回调
     */
    public void clearAll() {
        lock.writeLock().lock();
        try {
            // Removes result callbacks only; mClientLogCallback stays set.
            callbacks.clear();
        } finally {
            lock.writeLock().unlock();
        }
    }

    /**
     * 分发回调
     * @param message 回调消息
     * 根据requestId匹配回调:
     * - 如果消息有requestId，优先派发给匹配的回调
     * - 如果消息没有requestId，派发给所有没有requestId的回调
     * - 如果消息有requestId但没有匹配的回调，派发给所有没有requestId的回调
     */
    public void dispatchCallback(String message) {
        // 提取消息中的requestId
        String msgRequestId = extractRequestId(message);
        // An empty requestId counts as absent, the same as a message that is not JSON.
        boolean hasMsgRequestId = !TextUtils.isEmpty(msgRequestId);

        LogUtil.d("dispatchCallback", "msgRequestId:"+msgRequestId+", hasMsgRequestId:"+hasMsgRequestId+",callbacks:"+callbacks.size());

        // 第一步：在写锁内准备要回调的列表
        List<CallbackWrapper> toNotify = new ArrayList<>();
        // Entries are collected, and once-only entries removed, under the write lock, and
        // callbacks run with no lock held.
        // ReentrantReadWriteLock cannot upgrade a read lock to a write lock, so a callback that
        // registers or unregisters would block if run under the read lock.
        List<CallbackWrapper> toRemove = new ArrayList<>();
        
        lock.writeLock().lock();
        try {
            // 根据requestId匹配回调
            if (hasMsgRequestId) {
                // 消息有requestId
                // 1. 优先派发给 requestId 完全匹配的回调
                for (int i = 0; i < callbacks.size(); i++) {
                    CallbackWrapper wrapper = callbacks.get(i);
                    // Matching is exact and case-sensitive. For example, with entries "a1" (once)
                    // and an untargeted one, a message with requestId "a1" reaches only "a1",
                    // which is then removed.
                    if (msgRequestId.equals(wrapper.requestId)) {
                        toNotify.add(wrapper);
                    }
                }
                // 2. 如果没有匹配的，派发给没有requestId的回调
                if (toNotify.isEmpty()) {
                    for (int i = 0; i < callbacks.size(); i++) {
                        CallbackWrapper wrapper = callbacks.get(i);
                        if (!wrapper.hasRequestId()) {
                            toNotify.add(wrapper);
                        }
                    }
                }
            } else {
                // 消息没有requestId，派发给没有requestId的回调
                for (int i = 0; i < callbacks.size(); i++) {
                    CallbackWrapper wrapper = callbacks.get(i);
                    if (!wrapper.hasRequestId()) {
                        toNotify.add(wrapper);
                    }
                }
            }
            
            // 标记需要移除的回调
            for (int i = 0; i < toNotify.size(); i++) {
                CallbackWrapper wrapper = toNotify.get(i);
                // Entries in any other mode stay registered and can be picked by later messages.
                if (wrapper.shouldRemoveAfterDispatch()) {
                    toRemove.add(wrapper);
                }
            }
            // CallbackWrapper does not override equals, so this removes exactly the picked wrapper
            // objects and not other registrations of the same callback.
            callbacks.removeAll(toRemove);
        } finally {
            lock.writeLock().unlock();
        }

        // 第二步：在锁外执行回调
        LogUtil.d("toNotify", "toNotify.size:"+toNotify.size());
        for (int i = 0; i < toNotify.size(); i++) {
            try {
                // Each callback gets the full original message. An exception from one is swallowed
                // so the rest still run.
                toNotify.get(i).callback.onFinish(message);
            } catch (Exception e) {
                // 忽略回调中的异常，防止影响其他回调
            }
        }
    }
    
    /**
     * 从JSON消息中提取requestId
     * @param jsonStr JSON字符串
     * @return requestId，如果不存在则返回null
     */
    private String extractRequestId(String jsonStr) {
        // Returns null for empty input, text that does not parse as JSON, or an empty requestId.
        // optString turns a non-string value into text, so a numeric requestId 42 becomes "42".
        if (TextUtils.isEmpty(jsonStr)) {
            return null;
        }
        try {
            JSONObject json = new JSONObject(jsonStr);
            if (json.has("requestId")) {
                String requestId = json.optString("requestId", null);
                return TextUtils.isEmpty(requestId) ? null : requestId;
            }
        } catch (Exception e) {
            // JSON解析失败，返回null
        }
        return null;
    }

    /**
     * 获取当前注册的回调数量
     * @return 回调数量
     */
    public int getCallbackCount() {
        lock.readLock().lock();
        try {
            // Counted under the read lock so it can run alongside other readers but never while
            // the list is being changed.
            return callbacks.size();
        } finally {
            lock.readLock().unlock();
        }
    }

    /**
     * Package-private. A null argument leaves any existing callback in place, so this cannot clear
     * it.
     */
    void setDiagnoseClientLogCallback(ClientLogCallback callback) {
        if (callback != null) {
            mClientLogCallback = callback;
        }
    }

    /**
     * Does nothing when no log callback has been set.
     */
    public void onDiagnoseClientLog(String keySuffix, String msg) {
        if (mClientLogCallback != null) {
            mClientLogCallback.onClientLog(keySuffix, msg);
        }
    }

    /**
     * 回调包装器，包含回调实例和相关配置
     */
    private static class CallbackWrapper {
        /**
         * All fields are final, so a wrapper's routing cannot change after registration.
         */
        final Callback callback;
        final int mode;
        final String requestId;  // 回调绑定的requestId，可为null

        CallbackWrapper(Callback callback, int mode, String requestId) {
            this.callback = callback;
            this.mode = mode;
            this.requestId = requestId;
        }
        
        /**
         * 判断回调是否有requestId
         */
        boolean hasRequestId() {
            // An empty string is treated like null, which puts the entry among the untargeted
            // ones.
            return !TextUtils.isEmpty(requestId);
        }
        
        /**
         * 判断回调是否应该在派发后移除
         */
        boolean shouldRemoveAfterDispatch() {
            return mode == MODE_ONCE;
        }
    }
}
