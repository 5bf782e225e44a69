/*
 * Shows one album's media as a grid for selection. resetData loads an album, putting an empty
 * entity first when the camera is on, and onBindViewHolder draws each cell at showHeight. A tap on
 * a cell goes to the listener's onItemClick, and a tap on its mark goes to onItemSelected unless
 * the selection is full. The numbers on the marks come from each entity's selectedIndex, which
 * SelectedHolder keeps current.
 */
package com.netease.ntunisdk.piclib.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.ntunisdk.piclib.dataholder.MediaBucketEntity;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.dataholder.SelectedHolder;
import com.netease.ntunisdk.piclib.utils.OtherUtils;
import com.netease.ntunisdk.piclib.utils.ResUtil;

import java.util.ArrayList;

/**
 * The album's media in square cells, each with its selection mark (none in single mode). With the
 * camera on, position 0 is the capture cell, held in the data as an empty entity.
 */
public class ShowLocalRecAdapter extends SelNumBaseAdapter<ShowLocalRecAdapter.Holder> {

    private final Fragment fragment;
    private int showHeight;
    /**
     * When true, each adapter position is the media's position plus one. Example: an album of 3
     * gives 4 rows, with the media at positions 1 to 3.
     */
    private final boolean supportCamera;
    private final int maxNum;
    private final SelectedHolder selectedHolder;
    private final Context context;
    private final boolean single;

    public ShowLocalRecAdapter(Fragment fragment, int showHeight, boolean supportCamera, int maxNum, SelectedHolder selectedHolder, Context context, boolean single) {
        this.fragment = fragment;
        this.showHeight = showHeight;
        this.supportCamera = supportCamera;
        this.maxNum = maxNum;
        this.selectedHolder = selectedHolder;
        this.context = context;
        this.single = single;
        // Starts from an empty album, so the capture cell is present before any album is loaded.
        resetData(new MediaBucketEntity());
    }

    public void resetData(MediaBucketEntity bucket) {
        // A new list is built on each reset, so a list returned earlier by getData() is not
        // changed by a reload.
        data = new ArrayList<>();
        if (supportCamera) {
            data.add(new MediaInfoEntity());
        }
        data.addAll(bucket.mediaList);
        // The album itself serves as the tag, so callers can tell which album the rows came from.
        dataTag = bucket;
        notifyDataSetChanged();
    }

    public void setShowHeight(int showHeight) {
        this.showHeight = showHeight;
        // Every cell takes the new height, so all rows are redrawn.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new Holder(fragment.getLayoutInflater().inflate(ResUtil.getLayoutId(context, "item_us_pic_lib_media"), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        MediaInfoEntity m = data.get(position);
        // Set on each bind, because a recycled view may still carry an old height.
        holder.itemView.getLayoutParams().height = showHeight;
        // Set before the capture-cell check, so the capture cell also reports onItemClick, with
        // its empty entity.
        holder.itemView.setOnClickListener(v -> {
            if (onItemTouchListener != null) {
                onItemTouchListener.onItemClick(m, this, holder.getBindingAdapterPosition());
            }
        });
        if (supportCamera && position == 0) {
            // A recycled view may have shown media before, so the capture cell resets the image
            // and tag and hides the mark.
            holder.ivMedia.setTag(null);
            holder.ivMedia.setImageResource(ResUtil.getDrawableId(context, "ic_us_pic_lib_camera"));
            holder.tvSel.setVisibility(View.GONE);
            return;
        }
        OtherUtils.loadThumbnail(holder.ivMedia, m, showHeight);
        // Single mode hides the mark, so no onItemSelected can come from it.
        holder.tvSel.setVisibility(single ? View.GONE : View.VISIBLE);
        // A selected entity shows its place in the selection; an unselected one shows an empty
        // mark with the other background.
        holder.tvSel.setText(m.selectedIndex > 0 ? String.valueOf(m.selectedIndex) : "");
        holder.tvSel.setBackgroundResource(ResUtil.getDrawableId(context, m.selectedIndex > 0 ? "shape_us_picedit_over" : "shape_us_picedit_not_over"));
        holder.tvSel.setOnClickListener(v -> {
            // A full selection takes no more: only a selected item's mark still answers (to deselect).
            if (m.selectedIndex == 0 && selectedHolder.selectedList.size() >= maxNum) {
                return;
            }
            if (onItemTouchListener != null) {
                // The position is read at tap time, so it matches the row even after insertions
                // above it.
                onItemTouchListener.onItemSelected(m, this, holder.getBindingAdapterPosition());
            }
        });
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final ImageView ivMedia;
        final TextView tvSel;

        Holder(View v) {
            super(v);
            ivMedia = v.findViewById(ResUtil.getIdId(v.getContext(), "iv_us_pic_lib_media"));
            tvSel = v.findViewById(ResUtil.getIdId(v.getContext(), "tv_us_pic_lib_media_sel"));
        }
    }
}
