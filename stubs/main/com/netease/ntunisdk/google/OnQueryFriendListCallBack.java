// Stand-in for the Games sign-in service's friend-list callback (com.netease.ntunisdk.google, not rebuilt).
package com.netease.ntunisdk.google;

import com.netease.ntunisdk.base.AccountInfo;

import java.util.List;

/** Gets the friends of a query and the query's type. */
public interface OnQueryFriendListCallBack {
    void onFinish(List<AccountInfo> friends, int type);
}
