/*
 * A plain holder for what the game shares, filled through setters and read back through getters.
 * No setter checks or converts its value, so any value passed in, null included, is returned as it
 * was stored.
 */
package com.netease.ntunisdk.base;

import android.graphics.Bitmap;

/**
 * What the game shares: its share channel id, type ("TYPE_IMAGE", ...), text and media.
 */
public class ShareInfo {
    /**
     * Stays 0 until setShareChannel is called.
     */
    private int shareChannel;
    /**
     * The string fields start as "" rather than null, so a getter on a field never set returns an
     * empty string; a setter can still store null.
     */
    private String type = "";
    private String text = "";
    private String image = "";
    private String u3dshareThumb = "";
    private String u3dShareBitmap = "";
    private String videoUrl = "";
    /**
     * Both bitmaps start as null and stay null until set. No code here links them to the u3d
     * string fields, so each must be set on its own.
     */
    private Bitmap shareThumb;
    private Bitmap shareBitmap;

    public int getShareChannel() {
        return shareChannel;
    }

    public void setShareChannel(int shareChannel) {
        this.shareChannel = shareChannel;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        this.image = image;
    }

    public String getU3dshareThumb() {
        return u3dshareThumb;
    }

    public void setU3dshareThumb(String u3dshareThumb) {
        this.u3dshareThumb = u3dshareThumb;
    }

    public String getU3dShareBitmap() {
        return u3dShareBitmap;
    }

    public void setU3dShareBitmap(String u3dShareBitmap) {
        this.u3dShareBitmap = u3dShareBitmap;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }

    public Bitmap getShareThumb() {
        return shareThumb;
    }

    public void setShareThumb(Bitmap shareThumb) {
        this.shareThumb = shareThumb;
    }

    public Bitmap getShareBitmap() {
        return shareBitmap;
    }

    public void setShareBitmap(Bitmap shareBitmap) {
        this.shareBitmap = shareBitmap;
    }
}
