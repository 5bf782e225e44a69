package com.netease.ntunisdk.piclib.constant;

import androidx.lifecycle.ViewModelProvider;

public class ConstLegacy {
    /** Creates the picker's shared view model (ViewModelPicLib) through its no-argument constructor. */
    public static final ViewModelProvider.Factory VMPFactory = new ViewModelProvider.NewInstanceFactory();

    public enum MediaType {
        SINGLE_FRAME_IMAGE,
        VIDEO
    }
}
