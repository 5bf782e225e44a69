package com.netease.ntunisdk.modules.ngwebviewgeneral.callback;

/** Told whether a permission that the page needs was granted. */
public interface RequestPermissionCallBack {
    void result(boolean granted);
}
