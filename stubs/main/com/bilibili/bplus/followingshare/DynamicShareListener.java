// Stand-in for the Bilibili share SDK's listener (com.bilibili.bplus.followingshare, a vendor AAR that no registry serves).
package com.bilibili.bplus.followingshare;

/** How a dynamic share ended. */
public interface DynamicShareListener {
    void onShareSuccess();

    void onShareFailed(int code, String msg);

    void onShareCancel();
}
