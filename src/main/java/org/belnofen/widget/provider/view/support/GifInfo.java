/*
 * readGifInfo rebuilds the frame list from a cache folder, given a count and rate that toGifInfo
 * earlier wrote out as JSON. Each frame file is turned into a content uri under the package's file
 * provider authority.
 */
package org.belnofen.widget.provider.view.support;

import android.content.Context;
import android.net.Uri;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;

/** A decoded GIF in the cache: its frames 0.png … (n-1).png as provider uris, and its frame rate. */
public class GifInfo {
    private final List<Uri> frames;
    private final int frameRate;

    private GifInfo(List<Uri> frames, int frameRate) {
        this.frames = frames;
        this.frameRate = frameRate;
    }

    public static GifInfo readGifInfo(Context context, File dir, int frameCount, int frameRate) throws FileNotFoundException {
        List<Uri> frames = new ArrayList<>();
        for (int i = 0; i < frameCount; i++) {
            File file = new File(dir, i + ".png");
            // A single missing frame throws, so an incomplete folder is never returned as a
            // shorter GIF.
            if (!file.exists()) {
                throw new FileNotFoundException(file.getPath());
            }
            // The authority is the package name plus ImgManage.fileProviderTag, which must match
            // the declared provider.
            frames.add(UxFileProvider.getUriForFile(context, context.getPackageName() + ImgManage.fileProviderTag, file));
        }
        return new GifInfo(frames, frameRate);
    }

    public JSONObject toGifInfo() {
        JSONObject json = new JSONObject();
        json.put("frameCount", frames.size());
        json.put("frameRate", frameRate);
        return json;
    }

    public List<Uri> getFrames() {
        return frames;
    }

    public int getFrameRate() {
        return frameRate;
    }
}
