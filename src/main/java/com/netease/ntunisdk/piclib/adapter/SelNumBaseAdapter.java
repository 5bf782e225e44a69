package com.netease.ntunisdk.piclib.adapter;

import androidx.recyclerview.widget.RecyclerView;

import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;

import java.util.ArrayList;
import java.util.List;

/** A grid of media that shows each one's selection number. */
public abstract class SelNumBaseAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public interface OnItemTouchListener {
        /** The media itself was tapped. */
        void onItemClick(MediaInfoEntity mediaInfoEntity, SelNumBaseAdapter<?> adapter, int position);

        /** Its selection mark was tapped. */
        void onItemSelected(MediaInfoEntity entity, SelNumBaseAdapter<?> adapter, int position);
    }

    protected List<MediaInfoEntity> data = new ArrayList<>();
    /** What data was made from (the album shown). */
    protected Object dataTag;
    protected OnItemTouchListener onItemTouchListener;

    public List<MediaInfoEntity> getData() {
        return data;
    }

    public Object getCurrentDataTag() {
        return dataTag;
    }

    public void setOnItemTouchListener(OnItemTouchListener onItemTouchListener) {
        this.onItemTouchListener = onItemTouchListener;
    }

    @Override
    public int getItemCount() {
        return data.size();
    }
}
