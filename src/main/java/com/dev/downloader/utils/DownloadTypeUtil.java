/*
 * Maps URLs and preset strings to DownloadType values. It also answers per-file policy questions
 * (host config, retry mode, config preprocessing, HEAD request, first/last probing, resume) from
 * the type flags of DownFile or BaseModel. The predicates are independent and only read state;
 * each dereferences its argument, so callers must pass non-null objects.
 */
package com.dev.downloader.utils;

import android.text.TextUtils;

import com.dev.downloader.constant.DownloadType;
import com.dev.downloader.model.BaseModel;
import com.dev.downloader.model.DownFile;

public class DownloadTypeUtil {

    /**
     * 判断是否为可创建的类型
     */
    public static boolean isValidBaseType(DownloadType type) {
        // Only Other, List and Patch count; a null type returns false.
        return (DownloadType.Other == type || DownloadType.List == type
                || DownloadType.Patch == type);
    }

    /**
     * 通过URL特征解析下载类型
     */
    public static DownloadType parseType(String url) {
        if (TextUtils.isEmpty(url)) {
            return DownloadType.Other;
        }

        if (url.contains(".netease.") || url.contains(".easebar.") || url.contains(".nieapps.")) {
            String[] array = url.split("\\.");
            // Guards a URL ending in the marker, where split drops trailing empty pieces and can
            // leave only two.
            if (array.length > 2) {
                String typeName = array[1];
                if (TextUtils.equals("update", typeName)) {
                    return DownloadType.Update;
                } else if (TextUtils.equals("gdl", typeName)) {
                    return DownloadType.Gdl;
                } else if (TextUtils.equals("gph", typeName)) {
                    return DownloadType.Gph;
                } else if (TextUtils.equals("gsf", typeName)) {
                    return DownloadType.Gsf;
                }
            }
        }

        // Unmatched names and URLs without a marker default to Patch, while an empty URL gives
        // Other.
        return DownloadType.Patch;
    }

    /**
     * 通过预设字符串解析下载类型
     */
    public static DownloadType parseFromString(String preload) {
        if (TextUtils.isEmpty(preload)) {
            return DownloadType.None;
        }

        // Case-insensitive match on only these three strings, so Update, Gdl and the other
        // URL-derived types never come from here; anything else is None.
        if (Untitles.equalsIgnoreCase(preload, "patch")) {
            return DownloadType.Patch;
        } else if (Untitles.equalsIgnoreCase(preload, "list")) {
            return DownloadType.List;
        } else if (Untitles.equalsIgnoreCase(preload, "other")) {
            return DownloadType.Other;
        }

        return DownloadType.None;
    }

    /**
     * 判断哪些类型需要处理host配置（主机替换、多地址域名等）
     */
    public static boolean shouldUseHostConfig(DownFile downFile) {
        // Same condition as hasRetryMode, so every non-Other file gets both host config and retry
        // mode.
        return !downFile.isOtherType();
    }

    /**
     * 判断哪些类型需要智能重试模式
     */
    public static boolean hasRetryMode(DownFile downFile) {
        return !downFile.isOtherType();
    }

    /**
     * 判断是否需要做配置预处理（非 Other 类型）。
     */
    public static boolean shouldDoConfig(BaseModel baseModel) {
        return !baseModel.isOtherType();
    }

    /**
     * 判断是否需要发送 HEAD 请求获取远端文件信息：
     * Patch 类型 && URL 不是 @filepack && 非 list 子任务。
     */
    public static boolean shouldDoHead(DownFile downFile) {
        // All three conditions must hold; targeturl must be non-null.
        return downFile.isPatchType()
                && !downFile.targeturl.contains("@filepack")
                && !downFile.isListSubType();
    }

    /**
     * 判断是否需要 TryFirstLast：
     * 非 list 类型 && 属于 first_last 类型。
     */
    public static boolean shouldFirstLast(DownFile downFile) {
        return !downFile.isListType() && downFile.isFirstLastType();
    }

    /**
     * 判断是否允许断点续传：
     * 需要解压、list 类型或 base.rammode 时不允许；
     * 否则由 dlParted() 来决定。
     */
    public static boolean shouldContinueFromBreakPoint(DownFile downFile) {
        // Checked in order: decompression, list type or RAM mode each veto resuming before
        // dlParted is consulted. downFile.base must be non-null.
        if (downFile.base.needDecompress()) {
            return false;
        }

        if (downFile.isListType() || downFile.base.rammode) {
            return false;
        }

        return downFile.dlParted();
    }
}
