/*
 * Lists albums as rows that each show a cover taken from the album's first media, the album's name
 * and its media count. A tapped row's position is passed to the listener.
 */
package com.netease.ntunisdk.piclib.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.ntunisdk.piclib.dataholder.MediaBucketEntity;
import com.netease.ntunisdk.piclib.utils.OtherUtils;
import com.netease.ntunisdk.piclib.utils.ResUtil;

import java.util.List;

/** The albums: cover (newest media), name and count; a tap hands on the album's position. */
public class BucketRecAdapter extends RecyclerView.Adapter<BucketRecAdapter.Holder> {

    public interface OnBucketClickListener {
        void onBucketClick(int bucketPosition);
    }

    private final Fragment fragment;
    /**
     * Held as passed, not copied, so whoever changes the list must notify this adapter.
     */
    private final List<MediaBucketEntity> buckets;
    private final OnBucketClickListener listener;

    public BucketRecAdapter(Fragment fragment, List<MediaBucketEntity> buckets, OnBucketClickListener listener) {
        this.fragment = fragment;
        this.buckets = buckets;
        this.listener = listener;
    }

    @NonNull
    @Override
    public Holder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The layout and view ids are looked up by resource name through ResUtil.
        return new Holder(fragment.getLayoutInflater().inflate(ResUtil.getLayoutId(parent.getContext(), "item_us_pic_lib_bucket"), parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull Holder holder, int position) {
        MediaBucketEntity bucket = buckets.get(position);
        holder.tvName.setText(bucket.bucketName);
        holder.tvCount.setText(String.valueOf(bucket.mediaList.size()));
        // The cover is the first entry of the album's media list; an album with no media loads no
        // cover.
        if (!bucket.mediaList.isEmpty()) {
            OtherUtils.loadThumbnail(holder.ivCover, bucket.mediaList.get(0), 0);
        }
        // The position is read at tap time, not at bind time, so it stays correct after rows move
        // without a rebind.
        holder.itemView.setOnClickListener(v -> listener.onBucketClick(holder.getBindingAdapterPosition()));
    }

    @Override
    public int getItemCount() {
        return buckets.size();
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final ImageView ivCover;
        final TextView tvName;
        final TextView tvCount;

        Holder(View v) {
            super(v);
            // Each view is found once per holder and reused on every bind.
            ivCover = v.findViewById(ResUtil.getIdId(v.getContext(), "iv_us_pic_lib_bucket_cover"));
            tvName = v.findViewById(ResUtil.getIdId(v.getContext(), "tv_us_pic_lib_bucket_name"));
            tvCount = v.findViewById(ResUtil.getIdId(v.getContext(), "tv_us_pic_lib_bucket_count"));
        }
    }
}
