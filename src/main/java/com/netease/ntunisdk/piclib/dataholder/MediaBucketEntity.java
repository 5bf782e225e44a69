package com.netease.ntunisdk.piclib.dataholder;

import java.util.ArrayList;
import java.util.List;

/** An album: its name and its media, newest first. */
public class MediaBucketEntity {
    public String bucketName;
    public List<MediaInfoEntity> mediaList = new ArrayList<>();
    public int offset;
}
