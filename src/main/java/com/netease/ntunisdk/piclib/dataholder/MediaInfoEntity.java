package com.netease.ntunisdk.piclib.dataholder;

import android.net.Uri;

/** One local image or video. */
public class MediaInfoEntity {
    /** Place in the selection, from 1; 0 when not selected. */
    public int selectedIndex;
    public long id;
    public Uri uri;
    public String mimeType;
}
