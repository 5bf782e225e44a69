/*
 * Reacts to a new device id by creating a notification channel and group for OPPO devices, with
 * ids and names read from string resources.
 */
package com.netease.neox;

import android.content.Context;

import com.netease.neox.ngpush.R;
import com.netease.pushclient.PushClientReceiver;
import com.netease.pushclient.PushManager;

/**
 * 收到OPPO设备ID时创建OPPO推送通道。
 */

public class NXPushClientReceiver extends PushClientReceiver{
    @Override
    public void onGetNewDevId(Context context, String newDevId){
        // The check is a case-sensitive substring match; ids without "oppo" are ignored.
        if(newDevId.contains("oppo")){
            PushManager.createPushChannel(context.getString(R.string.nxngpush_oppo_channel_id), context.getString(R.string.nxngpush_oppo_channel_name), context.getString(R.string.nxngpush_oppo_group_name), context.getString(R.string.nxngpush_oppo_group_id), true, true ,true, null);
        }
    }

}
