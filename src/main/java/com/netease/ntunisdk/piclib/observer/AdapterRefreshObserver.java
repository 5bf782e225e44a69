package com.netease.ntunisdk.piclib.observer;

import androidx.recyclerview.widget.RecyclerView;

/** Redraws an adapter's rows when its fragment is shown again: another screen may have changed them meanwhile. */
public class AdapterRefreshObserver {
    private final RecyclerView.Adapter<?> adapter;

    public AdapterRefreshObserver(RecyclerView.Adapter<?> adapter) {
        this.adapter = adapter;
    }

    public void onHiddenChanged(boolean hidden) {
        if (!hidden) {
            adapter.notifyDataSetChanged();
        }
    }
}
