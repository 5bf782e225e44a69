package com.netease.ntunisdk.piclib.activity;

import android.content.ClipData;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProvider;

import com.netease.ntunisdk.piclib.constant.ConstLegacy;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;
import com.netease.ntunisdk.piclib.dataholder.MediaRequestOptions;
import com.netease.ntunisdk.piclib.dataholder.ViewModelPicLib;
import com.netease.ntunisdk.piclib.fragment.ShowMediaFragment;

/**
 * The media picker's host: it shows the screen whose fragment class name the screens write to
 * ViewModelPicLib.newFragment (ShowMediaFragment first) and answers its caller when they write
 * sendSelected: RESULT_OK with the selected media's URIs (data: the first, clip data: all, in
 * the order chosen), or RESULT_CANCELED. A pick from another app (ShowMediaFragment.TO_OTHER)
 * is answered with that app's URI.
 */
public class PicLibActivity extends FragmentActivity {
    /** int: at most this many media (MediaRequestOptions.maxNum). */
    public static final String EXTRA_MAX_NUM = "maxNum";
    /** String: a ConstLegacy.MediaType name; absent: images and videos. */
    public static final String EXTRA_TYPE = "type";
    /** boolean: GIF images too. */
    public static final String EXTRA_SUPPORT_GIF = "supportGif";

    private ViewModelPicLib viewModelPicLib;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewModelPicLib = new ViewModelProvider(this, ConstLegacy.VMPFactory).get(ViewModelPicLib.class);
        viewModelPicLib.density = getResources().getDisplayMetrics().density;
        MediaRequestOptions options = viewModelPicLib.mediaRequestOptions;
        options.maxNum = getIntent().getIntExtra(EXTRA_MAX_NUM, options.maxNum);
        options.supportGif = getIntent().getBooleanExtra(EXTRA_SUPPORT_GIF, options.supportGif);
        if (getIntent().hasExtra(EXTRA_TYPE)) {
            options.type = ConstLegacy.MediaType.valueOf(getIntent().getStringExtra(EXTRA_TYPE));
        }

        viewModelPicLib.newFragment.observe(this, name ->
                viewModelPicLib.fragmentControl.show(getSupportFragmentManager(), android.R.id.content, name));
        viewModelPicLib.sendSelected.observe(this, send -> {
            if (send) {
                ClipData clip = null;
                for (MediaInfoEntity m : viewModelPicLib.selectedHolder.selectedList) {
                    if (clip == null) {
                        clip = ClipData.newRawUri(null, m.uri);
                    } else {
                        clip.addItem(new ClipData.Item(m.uri));
                    }
                }
                Intent data = new Intent().setData(clip.getItemAt(0).getUri()).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                data.setClipData(clip);
                setResult(RESULT_OK, data);
            } else {
                setResult(RESULT_CANCELED);
            }
            finish();
        });
        if (savedInstanceState == null) {
            viewModelPicLib.newFragment.setValue(ShowMediaFragment.class.getName());
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        viewModelPicLib.configuration.setValue(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == ShowMediaFragment.TO_OTHER && resultCode == RESULT_OK && data != null && data.getData() != null) {
            setResult(RESULT_OK, new Intent().setData(data.getData()).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            finish();
        }
    }
}
