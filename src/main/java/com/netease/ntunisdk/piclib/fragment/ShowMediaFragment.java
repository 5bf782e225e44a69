/*
 * Shows the device's local photos and videos in a grid, with a drop-down panel for picking which
 * bucket (folder) feeds the grid. State is shared with the host activity and the other picker
 * screens through an activity-scoped ViewModelPicLib. Media is loaded once by MediaLoader and
 * cached there. Navigation is requested by posting a fragment class name to newFragment, and
 * cancel or send is signalled through sendSelected. onCreateView must find the views before init
 * runs, and the bucket panel, its layout manager and its three animators exist only after
 * initBucket has run.
 */
package com.netease.ntunisdk.piclib.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.piclib.adapter.BucketRecAdapter;
import com.netease.ntunisdk.piclib.adapter.SelNumBaseAdapter;
import com.netease.ntunisdk.piclib.adapter.ShowLocalRecAdapter;
import com.netease.ntunisdk.piclib.constant.ConstLegacy;
import com.netease.ntunisdk.piclib.dataholder.MediaBucketEntity;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.dataholder.SelectedHolder;
import com.netease.ntunisdk.piclib.dataholder.ViewModelPicLib;
import com.netease.ntunisdk.piclib.loader.MediaLoader;
import com.netease.ntunisdk.piclib.observer.AdapterRefreshObserver;
import com.netease.ntunisdk.piclib.utils.OtherUtils;
import com.netease.ntunisdk.piclib.utils.ResUtil;
import com.netease.ntunisdk.piclib.utils.ScreenAdaptation;
import com.netease.ntunisdk.piclib.view.ChooseDialog;

import java.util.LinkedList;
import java.util.List;

public class ShowMediaFragment extends HiddenStateChangedFragment {

    private static final String TAG = "ShowMediaFragment";
    private final String theLayout = "fragment_us_show_media";

    /**
     * Request code for the system content picker; masking with 0xFFFF keeps it in the 0..65535
     * range that request codes must fit.
     */
    public static final int TO_OTHER = Math.abs(-1343182281) & 0xFFFF;

    /**
     * Drawable ids resolved by name in init and applied by updateFuncVisibility.
     */
    int rippleDefaultId; // 预览按钮点击效果
    int notOverId; // 背景色 未选中
    int overId; // 背景色 已选中
    private ViewModelPicLib viewModelPicLib;
    private RecyclerView rvLocal;
    private ShowLocalRecAdapter adapterLocal;
    private RecyclerView rvBucket;
    private GridLayoutManager rvLocalLayoutManager;
    private GridLayoutManager rvBucketLayoutManager;

    // 切换bucket
    private ImageView ivBucketShowFlag;
    private LinearLayout llChooseBucket;
    private TextView tvChosenBucket;
    /**
     * lastBucketPosition is the bucket whose media the grid currently shows, and
     * currentBucketPosition is the one the user last tapped; the grid is reloaded only when they
     * differ at the end of the hide animation.
     */
    private int lastBucketPosition;
    private int currentBucketPosition;
    private View vCover; // 背景

    // 预览
    private TextView tvPreview;
    // 完成
    private Button btSend;

    // 切换bucket动画
    private ObjectAnimator bucketAnimator;
    private ObjectAnimator coverAnimator;
    private ObjectAnimator bucketShowFlagAnimator;

    // 动画三变量
    private float currentTranslationY;
    private float currentAlpha;
    /**
     * Set by setRvBucketLayout; it is both the panel height and the translation that slides the
     * panel fully into view.
     */
    private int rvBucketHeight; // rvBucket对应高度
    private float currentRotation;
    /**
     * Grid index of an unselected item opened for preview or edit; -1 means nothing needs
     * refreshing on return.
     */
    private int clickPosition = -1; // 标识在预览后回来时选中刷新
    /**
     * Arrow angle when the panel is open; init flips it to 180 when arabFlag is set.
     */
    private float targetRotation = -180; // 选中时bucket icon 向上箭头

    // 取消
    private ImageView ivCancel;
    private ImageView ivOther; // 其他分类

    private RelativeLayout rlFunc;

    public static ShowMediaFragment newInstance() {
        return new ShowMediaFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        UniSdkUtils.d(TAG, "onCreateView");
        // Layout and view ids are looked up by resource name through ResUtil rather than through
        // generated R constants.
        View v = inflater.inflate(ResUtil.getLayoutId(getContext(), theLayout), container, false);
        rvLocal = v.findViewById(ResUtil.getIdId(getContext(), "rv_us_pic_lib_local_media"));
        rvBucket = v.findViewById(ResUtil.getIdId(getContext(), "rv_us_pic_lib_bucket"));
        llChooseBucket = v.findViewById(ResUtil.getIdId(getContext(), "ll_us_pic_lib_choose_bucket"));
        tvChosenBucket = v.findViewById(ResUtil.getIdId(getContext(), "tv_us_pic_lib_bucket_name_show"));
        tvPreview = v.findViewById(ResUtil.getIdId(getContext(), "tv_us_pic_lib_preview"));
        btSend = v.findViewById(ResUtil.getIdId(getContext(), "bt_us_pic_lib_show_send"));
        vCover = v.findViewById(ResUtil.getIdId(getContext(), "v_us_pic_lib_show_cover"));
        ivBucketShowFlag = v.findViewById(ResUtil.getIdId(getContext(), "iv_us_pic_lib_bucket_show_flag"));
        ivCancel = v.findViewById(ResUtil.getIdId(getContext(), "iv_us_pic_lib_show_cancel"));
        ivOther = v.findViewById(ResUtil.getIdId(getContext(), "iv_us_pic_lib_show_other"));
        rlFunc = v.findViewById(ResUtil.getIdId(getContext(), "rl_us_pic_lib_func"));

        // Scoped to the activity, so selection, cached media and navigation requests outlive this
        // fragment being hidden or replaced.
        viewModelPicLib = new ViewModelProvider(getActivity(), ConstLegacy.VMPFactory).get(ViewModelPicLib.class);

        init();

        return v;
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            // On returning from preview or edit, redraws the tile that was opened and re-registers
            // it with the selection holder as UPDATE, so a selection made on the other screen
            // shows here. The bounds check skips an index left over from before the grid data
            // changed.
            if (clickPosition >= 0 && clickPosition < adapterLocal.getItemCount()) {
                adapterLocal.notifyItemChanged(clickPosition);
                MediaInfoEntity m = adapterLocal.getData().get(clickPosition);
                viewModelPicLib.selectedHolder.addAdapter(m, adapterLocal, clickPosition, adapterLocal.getCurrentDataTag(), SelectedHolder.SelectedEntityState.UPDATE, false);
            }
        }
    }

    // 初始化
    private void init() {
        // 阿拉伯文图标箭头
        if (viewModelPicLib.arabFlag) {
            targetRotation = 180;
        }

        if (viewModelPicLib.singleJumpClip) {
            rlFunc.setVisibility(View.GONE);
        }

        // 设置本地的 adapter
        rvLocalLayoutManager = new GridLayoutManager(getContext(), ScreenAdaptation.getItemCount(getResources()));
        rvLocal.setLayoutManager(rvLocalLayoutManager);
        adapterLocal = new ShowLocalRecAdapter(this, ScreenAdaptation.getItemHeight(getResources()), viewModelPicLib.mediaRequestOptions.supportCamera, viewModelPicLib.mediaRequestOptions.maxNum, viewModelPicLib.selectedHolder, getContext(), viewModelPicLib.singleJumpClip);
        adapterLocal.setOnItemTouchListener(new SelNumBaseAdapter.OnItemTouchListener() {
            @Override
            public void onItemClick(MediaInfoEntity mediaInfoEntity, SelNumBaseAdapter<?> adapter, int position) {
                // 跳转到预览的fragment
                UniSdkUtils.d(TAG, "onItemClick sel index: " + mediaInfoEntity.selectedIndex);
                // With camera support, grid position 0 is the capture tile, not a media item.
                if (viewModelPicLib.mediaRequestOptions.supportCamera && position == 0) {
                    // 拍摄
                    viewModelPicLib.newFragment.setValue("com.netease.ntunisdk.piclib.fragment.TakeMediaFragment");
                } else if (viewModelPicLib.singleJumpClip) {
                    // 编辑
                    clickPosition = position;
                    // In single-clip mode a tap goes straight to editing that item instead of
                    // previewing.
                    viewModelPicLib.targetEditEntity = adapterLocal.getData().get(position);
                    viewModelPicLib.newFragment.setValue("com.netease.ntunisdk.piclib.fragment.EditMediaFragment");
                } else {
                    // The preview list is the current selection plus the tapped item if it is not
                    // already selected. Example: A and B selected, tap unselected C gives [A, B,
                    // C] and position 2, with clickPosition kept for the refresh on return.
                    // Tapping B gives [A, B], position 1 and clickPosition -1.
                    viewModelPicLib.previewMediaData.list.clear();
                    viewModelPicLib.previewMediaData.list.addAll(viewModelPicLib.selectedHolder.selectedList);
                    if (mediaInfoEntity.selectedIndex <= 0) {
                        clickPosition = position;
                        viewModelPicLib.previewMediaData.list.add(mediaInfoEntity);
                    } else {
                        clickPosition = -1;
                    }
                    viewModelPicLib.previewMediaData.position = viewModelPicLib.previewMediaData.list.indexOf(mediaInfoEntity);
                    UniSdkUtils.d(TAG, "onItemClick position: " + viewModelPicLib.previewMediaData.position);
                    viewModelPicLib.newFragment.setValue("com.netease.ntunisdk.piclib.fragment.PreviewMediaFragment");
                }
            }

            @Override
            public void onItemSelected(MediaInfoEntity entity, SelNumBaseAdapter<?> adapter, int position) {
                // selectedIndex 0 means unselected, so this toggles: unselected items are added,
                // selected ones removed.
                if (entity.selectedIndex == 0) {
                    viewModelPicLib.selectedHolder.addEntity(entity, adapter, position, adapter.getCurrentDataTag(), SelectedHolder.SelectedEntityState.UPDATE);
                } else {
                    viewModelPicLib.selectedHolder.removeEntity(entity);
                }
            }
        });
        rvLocal.setAdapter(adapterLocal);

        // 监听是否需要更新adapter
        addObserver(new AdapterRefreshObserver(adapterLocal));

        // 监听是否需要显示bucket
        viewModelPicLib.showBucket.observe(getViewLifecycleOwner(), isShowBucket -> {
            // showBucket is driven by the bucket title, the cover, a bucket tap and orientation
            // changes; this observer only turns each value into an animation.
            if (isShowBucket) {
                showBucket();
            } else {
                hideBucket();
            }
        });

        OtherUtils.cancelItemAnimator(rvLocal);

        rippleDefaultId = ResUtil.getDrawableId(getContext(), "ripple_us_picedit_default");
        notOverId = ResUtil.getDrawableId(getContext(), "shape_us_picedit_not_over");
        overId = ResUtil.getDrawableId(getContext(), "shape_us_picedit_over");

        // 监听选择变化
        viewModelPicLib.selectedHolder.observe(getViewLifecycleOwner(), entities -> {
            updateFuncVisibility(entities);
        });

        // Media is loaded only when the ViewModel cache is empty; a recreated view reuses the
        // cached buckets. If the loader reports null, the grid stays empty and no bucket panel is
        // built.
        if (viewModelPicLib.localMediaDataList.size() == 0) {
            // 加载本地媒体资源
            UniSdkUtils.d(TAG, "load local");
            MediaLoader mediaLoader = new MediaLoader(getContext());
            mediaLoader.loadMedia(viewModelPicLib.mediaRequestOptions.type, ResUtil.getString(getContext(), "picedit_recent_projects"), viewModelPicLib.mediaRequestOptions.supportGif, mediaBucketEntities -> {
                if (mediaBucketEntities == null) {
                    return;
                }
                // 存下数据，减少后续开销
                viewModelPicLib.localMediaDataList = mediaBucketEntities;
                // 初始化显示
                initShowLocalMedia();
            });
        } else {
            // viewModelPicLib有意义了
            initShowLocalMedia();
            // On the cached path the buttons are set from the current selection at once instead of
            // waiting for a selection change.
            if (null != viewModelPicLib.selectedHolder) {
                updateFuncVisibility(viewModelPicLib.selectedHolder.selectedList);
            }
        }

        // 从编辑完成通知的回调
        viewModelPicLib.notifyShowingDataUpdate.observe(getViewLifecycleOwner(), mediaInfoEntity -> {
            // 更新buckets
            for (MediaBucketEntity bucket : viewModelPicLib.localMediaDataList) {
                bucket.mediaList.add(0, mediaInfoEntity);
                bucket.offset += 1;
            }
            List<MediaInfoEntity> data = adapterLocal.getData();
            // Inserted just after the camera tile when there is one, for example index 1 with
            // camera support and index 0 without.
            int position = viewModelPicLib.mediaRequestOptions.supportCamera ? 1 : 0;
            data.add(position, mediaInfoEntity);
            // 更新选择项
            if (!viewModelPicLib.singleJumpClip && viewModelPicLib.selectedHolder.selectedList.size() < viewModelPicLib.mediaRequestOptions.maxNum) {
                viewModelPicLib.selectedHolder.addEntity(mediaInfoEntity, adapterLocal, position, adapterLocal.getCurrentDataTag(), SelectedHolder.SelectedEntityState.ADD);
            } else {
                adapterLocal.notifyItemInserted(viewModelPicLib.mediaRequestOptions.supportCamera ? 1 : 0);
            }
        });

        // 预览
        tvPreview.setOnClickListener(v -> {
            // Preview does nothing with an empty selection and otherwise opens on the first
            // selected item.
            if (viewModelPicLib.selectedHolder.selectedList.size() > 0) {
                viewModelPicLib.previewMediaData.list.clear();
                viewModelPicLib.previewMediaData.list.addAll(viewModelPicLib.selectedHolder.selectedList);
                viewModelPicLib.previewMediaData.position = 0;
                viewModelPicLib.newFragment.setValue("com.netease.ntunisdk.piclib.fragment.PreviewMediaFragment");
            }
        });

        // 叉
        ivCancel.setOnClickListener(v -> {
            // sendSelected false means cancel, and true means send the current selection.
            viewModelPicLib.sendSelected.setValue(false);
        });

        // 发送
        btSend.setOnClickListener(v -> {
            if (viewModelPicLib.selectedHolder.selectedList.size() <= 0) {
                return;
            }
            // The button keeps showing the sending text until processing emits a non-null value.
            btSend.setText(ResUtil.getString(getContext(), "picedit_sending"));
            viewModelPicLib.sendSelected.setValue(true);
        });


        // Choosing from another app through ACTION_GET_CONTENT is offered only on KitKat and
        // later; on older versions the button is hidden.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            ivOther.setOnClickListener(e -> {
                // A null request type means both images and videos are allowed, so the user picks
                // one in a dialog; any other dialog result does nothing.
                if (null == viewModelPicLib.mediaRequestOptions.type) {
                    new ChooseDialog(getContext(), false, clickType -> {
                        if (clickType == ChooseDialog.ChooseClickListener.ClickType.IMAGE) {
                            toOther(ConstLegacy.MediaType.SINGLE_FRAME_IMAGE);
                        } else if (clickType == ChooseDialog.ChooseClickListener.ClickType.VIDEO) {
                            toOther(ConstLegacy.MediaType.VIDEO);
                        }
                    }).show();
                } else {
                    toOther(viewModelPicLib.mediaRequestOptions.type);
                }
            });
        } else {
            ivOther.setVisibility(View.GONE);
        }

        // 处理状态变化时恢复完成按钮文字
        viewModelPicLib.processing.observe(getViewLifecycleOwner(), new Observer<Boolean>() {
            @Override
            public void onChanged(Boolean aBoolean) {
                if (aBoolean == null) {
                    return;
                }
                // Any non-null processing value, true or false, restores the finish label.
                btSend.setText(ResUtil.getString(getContext(), "picedit_finish"));
            }
        });

        // 旋转时的bucket行数调整
        viewModelPicLib.configuration.observe(getViewLifecycleOwner(), configuration -> {
            try {
                // Both orientations close the bucket panel before the grid columns, bucket
                // columns, panel height and tile height are recomputed for the new screen.
                if (Configuration.ORIENTATION_LANDSCAPE == configuration.orientation) {
                    // landscape
                    viewModelPicLib.showBucket.setValue(false);
                } else if (Configuration.ORIENTATION_PORTRAIT == configuration.orientation) {
                    // portrait
                    viewModelPicLib.showBucket.setValue(false);
                }
                rvLocalLayoutManager.setSpanCount(ScreenAdaptation.getItemCount(getResources()));
                rvBucketLayoutManager.setSpanCount(ScreenAdaptation.getBucketCount(getResources(), configuration.orientation));
                setRvBucketLayout(configuration.orientation);
                adapterLocal.setShowHeight(ScreenAdaptation.getItemHeight(getResources()));
            } catch (Exception e) {
                if (UniSdkUtils.isDebug) {
                    e.printStackTrace();
                }
                UniSdkUtils.e(TAG, "onConfigurationChanged -> e: " + e.getMessage());
            }
        });
    }

    /**
     * Empty selection greys out preview, drops its background and shows a plain finish button.
     * With items it highlights preview and adds the count, for example 3 selected gives the finish
     * text followed by (3).
     */
    private void updateFuncVisibility(LinkedList<MediaInfoEntity> entities) {
        // 根据选择的数目展示效果
        if (entities.size() == 0) {
            tvPreview.setTextColor(ContextCompat.getColor(getContext(), ResUtil.getColorId(getContext(), "pic_lib_minor_color")));

            String finish = ResUtil.getString(getContext(), "picedit_finish");
            btSend.setText(finish);
            btSend.setTextColor(ContextCompat.getColor(getContext(), ResUtil.getColorId(getContext(), "pic_lib_white_alpha")));
            btSend.setBackgroundResource(notOverId);

            tvPreview.setBackground(null);
        } else {
            tvPreview.setTextColor(ContextCompat.getColor(getContext(), ResUtil.getColorId(getContext(), "pic_lib_main_color")));

            // The ripple background is set only on Lollipop and later; on older versions the
            // existing background is left in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                //加个判断，大于5.0执行
                tvPreview.setBackgroundResource(rippleDefaultId);
            }

            String finish = ResUtil.getString(getContext(), "picedit_finish");
            btSend.setText(finish + "(" + entities.size() + ")");
            btSend.setTextColor(ContextCompat.getColor(getContext(), ResUtil.getColorId(getContext(), "pic_lib_white")));
            btSend.setBackgroundResource(overId);
        }
    }

    private void toOther(ConstLegacy.MediaType type) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        if (type == ConstLegacy.MediaType.VIDEO) {
            intent.setType("video/*");
        } else {
            intent.setType("image/*");
        }
        getActivity().startActivityForResult(intent, TO_OTHER);
    }

    /**
     * to show local media
     */
    public void initShowLocalMedia() {
        UniSdkUtils.d(TAG, "initShowLocalMedia");
        if (viewModelPicLib.localMediaDataList.isEmpty()) {
            return;
        }
        adapterLocal.resetData(viewModelPicLib.localMediaDataList.get(0));
        if (viewModelPicLib.localMediaDataList.get(0).mediaList.size() > 0) {
            initBucket();
        }
    }

    /**
     * Sizes the bucket panel to 90dp per row, capped at two thirds of the screen height, and
     * returns the column count. Example: height 1920 and density 3 give max 1280 and rows of 270,
     * so at most 4 rows; 10 buckets in 3 columns need ceil(3.33) = 4 rows, for a height of 1080.
     */
    public int setRvBucketLayout(int orientation) {
        FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams)rvBucket.getLayoutParams();
        int num = ScreenAdaptation.getBucketCount(getResources(), orientation);
        // 占据界面的2/3
        int maxHeight = (int) ((float)ScreenAdaptation.getDisplayMetrics(getResources())[1]/3*2);
        float hItem = viewModelPicLib.density * 90;
        int maxRowCount = (int) (maxHeight/hItem);
        int realRowCount = (int) Math.ceil((float)viewModelPicLib.localMediaDataList.size()/num);
        flp.height = rvBucketHeight = (int) (hItem * Math.min(maxRowCount, realRowCount));
        // A negative top margin equal to the height parks the panel just above its slot, so a
        // translationY of rvBucketHeight brings it fully into view and 0 hides it.
        flp.setMargins(0, -rvBucketHeight, 0, 0);
        rvBucket.setLayoutParams(flp);
        return num;
    }

    public void initBucket() {
        int num = setRvBucketLayout(getResources().getConfiguration().orientation);
        OtherUtils.cancelItemAnimator(rvBucket);
        rvBucketLayoutManager = new GridLayoutManager(getContext(), num);
        rvBucket.setLayoutManager(rvBucketLayoutManager);
        // The animators are built with only a placeholder end value; showBucket and hideBucket set
        // the real start and end values before each run.
        bucketAnimator = ObjectAnimator.ofFloat(rvBucket, "translationY", 0);
        bucketAnimator.setDuration(300);
        bucketAnimator.addUpdateListener(animation -> currentTranslationY = (float) animation.getAnimatedValue());
        bucketAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Translation 0 at the end means the panel has just closed, so it is hidden and a
                // changed bucket choice is applied to the grid, which then scrolls to the top.
                if (currentTranslationY == 0) {
                    rvBucket.setVisibility(View.GONE);
                    if (lastBucketPosition != currentBucketPosition) {
                        adapterLocal.resetData(viewModelPicLib.localMediaDataList.get(currentBucketPosition));
                        // scroll top
                        rvLocal.scrollToPosition(0);
                        lastBucketPosition = currentBucketPosition;
                    }
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                // Starting from 0 means the panel is opening from hidden, so it must be made
                // visible before it slides in.
                if (currentTranslationY == 0) {
                    rvBucket.setVisibility(View.VISIBLE);
                }
            }
        });
        coverAnimator = ObjectAnimator.ofFloat(vCover, "alpha", 0);
        coverAnimator.setDuration(300);
        coverAnimator.addUpdateListener(animation -> currentAlpha = (float) animation.getAnimatedValue());
        coverAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Like the panel, the cover is hidden only after fading fully out and shown only
                // when fading in from zero.
                if (currentAlpha == 0) {
                    vCover.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAnimationStart(Animator animation) {
                if (currentAlpha == 0) {
                    vCover.setVisibility(View.VISIBLE);
                }
            }
        });
        bucketShowFlagAnimator = ObjectAnimator.ofFloat(ivBucketShowFlag, "rotation", 0);
        bucketShowFlagAnimator.setDuration(300);
        bucketShowFlagAnimator.addUpdateListener(animation -> currentRotation = (float) animation.getAnimatedValue());

        // A cover tap closes the panel unless showBucket is already false; a null value is also
        // set to false.
        vCover.setOnClickListener(v -> {
            Boolean b = viewModelPicLib.showBucket.getValue();
            if (null != b && !b) {
                return;
            }
            viewModelPicLib.showBucket.setValue(false);
        });

        // Toggles the panel, treating an unset value as closed, so the first tap opens it.
        llChooseBucket.setOnClickListener(v -> {
            Boolean b = viewModelPicLib.showBucket.getValue();
            if (null == b) {
                b = false;
            }
            viewModelPicLib.showBucket.setValue(!b);
        });

        // A bucket tap only records the choice and updates the title; the grid reload happens when
        // the hide animation that follows finishes.
        BucketRecAdapter bucketRecAdapter = new BucketRecAdapter(this, viewModelPicLib.localMediaDataList, bucketPosition -> {
            currentBucketPosition = bucketPosition;
            tvChosenBucket.setText(viewModelPicLib.localMediaDataList.get(currentBucketPosition).bucketName);
            if (rvBucket.getVisibility() == View.VISIBLE) {
                viewModelPicLib.showBucket.setValue(false);
            }
        });
        rvBucket.setAdapter(bucketRecAdapter);
    }

    public void showBucket() {
        if (bucketAnimator == null) {
            return; // no bucket panel: initBucket never ran (no media)
        }
        // The three animators are always started together with equal durations, so checking one is
        // enough; cancelling lets the new run start from the values the listeners last recorded.
        if (bucketAnimator.isRunning()) {
            bucketAnimator.cancel();
            coverAnimator.cancel();
            bucketShowFlagAnimator.cancel();
        }
        // Example: a hide cancelled halfway leaves the translation at half of rvBucketHeight, and
        // the panel opens from there instead of jumping back to the top.
        bucketAnimator.setFloatValues(currentTranslationY, rvBucketHeight);
        coverAnimator.setFloatValues(currentAlpha, 1.0f);
        bucketShowFlagAnimator.setFloatValues(currentRotation, targetRotation);
        bucketAnimator.start();
        coverAnimator.start();
        bucketShowFlagAnimator.start();
    }

    public void hideBucket() {
        if (bucketAnimator == null) {
            return; // no bucket panel: initBucket never ran (no media)
        }
        if (bucketAnimator.isRunning()) {
            bucketAnimator.cancel();
            coverAnimator.cancel();
            bucketShowFlagAnimator.cancel();
        }
        bucketAnimator.setFloatValues(currentTranslationY, 0);
        coverAnimator.setFloatValues(currentAlpha, 0);
        bucketShowFlagAnimator.setFloatValues(currentRotation, 0);
        bucketAnimator.start();
        coverAnimator.start();
        bucketShowFlagAnimator.start();
    }

    @Override
    public void onDestroy() {
        // Running animators are cancelled so their listeners do not keep changing views after the
        // fragment is gone.
        if (bucketAnimator != null && bucketAnimator.isRunning()) {
            bucketAnimator.cancel();
        }
        if (coverAnimator != null && coverAnimator.isRunning()) {
            coverAnimator.cancel();
        }
        if (bucketShowFlagAnimator != null && bucketShowFlagAnimator.isRunning()) {
            bucketShowFlagAnimator.cancel();
        }
        super.onDestroy();
    }

}
