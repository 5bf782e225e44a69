/*
 * Shared state for the picture library screens, held in a ViewModel so that it outlives
 * configuration changes. The LiveData fields carry edit state, processing, configuration,
 * navigation and selection events to observing screens. The plain fields hold the request options,
 * the selected items, the preview data, the loaded buckets and the per-entity edit results.
 */
package com.netease.ntunisdk.piclib.dataholder;

import android.content.res.Configuration;

import androidx.collection.ArrayMap;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.netease.ntunisdk.piclib.utils.FragmentControl;
import com.netease.ntunisdk.piclib.utils.SysStatusController;

import java.util.ArrayList;
import java.util.List;

public class ViewModelPicLib extends ViewModel {

    public boolean singleJumpClip;//单图剪裁用的标记

    public MutableLiveData<Integer> editState;

    /**
     * Edit results keyed by media entity, so lookups depend on MediaInfoEntity's equals and
     * hashCode.
     */
    public ArrayMap<MediaInfoEntity, EditedInfo> editedInfoMap;

    public SysStatusController sysStatusController;

    public MediaInfoEntity targetEditEntity;
    public FragmentControl fragmentControl = new FragmentControl();

    public boolean arabFlag = false;

    public boolean supportImageEdit;

    public MutableLiveData<Boolean> processing;

    public MutableLiveData<Configuration> configuration;

    public List<MediaBucketEntity> localMediaDataList = new ArrayList<>();
    public SelectedHolder selectedHolder = new SelectedHolder();
    public MutableLiveData<String> newFragment;
    public MutableLiveData<Boolean> sendSelected;
    public MutableLiveData<Boolean> showBucket;
    /**
     * Kept here so that screens recreated after a configuration change read the same request
     * conditions.
     */
    public MediaRequestOptions mediaRequestOptions = new MediaRequestOptions();//保存请求条件
    public PreviewData previewMediaData = new PreviewData();

    public MutableLiveData<Boolean> loadingCover;

    public MutableLiveData<MediaInfoEntity> notifyShowingDataUpdate;
    public float density;
    public int currentActivity;

    public int scaleX;
    public int scaleY;



    /**
     * Builds editedInfoMap and the LiveData fields, so that the screens can observe them at once.
     */
    public ViewModelPicLib() {
        // Each LiveData starts with no value, so observers receive nothing until the first
        // setValue or postValue.
        editedInfoMap = new ArrayMap<>();
        editState = new MutableLiveData<>();
        processing = new MutableLiveData<>();
        configuration = new MutableLiveData<>();
        newFragment = new MutableLiveData<>();
        sendSelected = new MutableLiveData<>();
        showBucket = new MutableLiveData<>();
        loadingCover = new MutableLiveData<>();
        notifyShowingDataUpdate = new MutableLiveData<>();
    }
}
