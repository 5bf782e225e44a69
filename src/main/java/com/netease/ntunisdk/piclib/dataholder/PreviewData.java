package com.netease.ntunisdk.piclib.dataholder;

import java.util.ArrayList;
import java.util.List;

/** What the preview screen shows, and where it starts. */
public class PreviewData {
    public List<MediaInfoEntity> list = new ArrayList<>();
    public int position;
}
