package com.netease.ntunisdk.piclib.dataholder;

import com.netease.ntunisdk.piclib.constant.ConstLegacy;

/** What the caller asked for: a null type means images and videos. */
public class MediaRequestOptions {
    public ConstLegacy.MediaType type;
    public boolean supportGif;
    public boolean supportCamera;
    public int maxNum = 9;
}
