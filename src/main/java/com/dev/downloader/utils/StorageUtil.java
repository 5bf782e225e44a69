package com.dev.downloader.utils;

import com.dev.downloader.model.BaseModel;

import java.io.File;

/**
 * Free bytes of the app's internal storage, less the reserve a job asks to keep
 * ("available_space_left").
 */
public class StorageUtil {
    public static long getAvailableInternalMemorySize(BaseModel base) {
        long available = 0L;
        try {
            File dir = ContextRef.getInstance(null).get().getFilesDir();
            available = dir.getUsableSpace();
        } catch (Throwable t) {
            LogUtil.e("StorageUtil", "" + t);
        }
        if (base != null && base.availableSpaceLeft > 0) {
            available -= base.availableSpaceLeft;
        }
        return available;
    }
}
