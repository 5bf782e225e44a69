/*
 * Builds the picker's album list from one synchronous MediaStore query and hands it to the
 * listener on the calling thread. The query picks rows by media type, optionally without GIFs,
 * from the external Files table, newest first. Each row becomes a MediaInfoEntity placed both in
 * the all-media album and in its bucket's album. Bucket albums keep the order in which their
 * buckets first appear, so an album holding newer media comes earlier.
 */
package com.netease.ntunisdk.piclib.loader;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.netease.ntunisdk.base.UniSdkUtils;
import com.netease.ntunisdk.piclib.constant.ConstLegacy;
import com.netease.ntunisdk.piclib.dataholder.MediaBucketEntity;
import com.netease.ntunisdk.piclib.dataholder.MediaInfoEntity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the device's images and/or videos from MediaStore, newest first, into albums: the first
 * holds all of them (named recentName), then one per MediaStore bucket. No media gives no albums.
 */
public class MediaLoader {
    private static final String TAG = "MediaLoader";

    public interface OnLoadListener {
        /** buckets is null when MediaStore could not be read. */
        void onLoad(List<MediaBucketEntity> buckets);
    }

    private final Context context;

    public MediaLoader(Context context) {
        this.context = context;
    }

    public void loadMedia(ConstLegacy.MediaType type, String recentName, boolean supportGif, OnLoadListener listener) {
        listener.onLoad(query(type, recentName, supportGif));
    }

    private List<MediaBucketEntity> query(ConstLegacy.MediaType type, String recentName, boolean supportGif) {
        // MEDIA_TYPE is an integer column, but selection arguments are strings, so the constants
        // are turned into text; video is reused below to tell image rows from video rows.
        String image = String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
        String video = String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO);
        List<String> args = new ArrayList<>();
        String selection;
        if (type == ConstLegacy.MediaType.SINGLE_FRAME_IMAGE) {
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=?";
            args.add(image);
        } else if (type == ConstLegacy.MediaType.VIDEO) {
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=?";
            args.add(video);
        } else {
            // Any other type, including null, selects both images and videos.
            selection = MediaStore.Files.FileColumns.MEDIA_TYPE + " IN (?,?)";
            args.add(image);
            args.add(video);
        }
        // Example: SINGLE_FRAME_IMAGE without GIFs gives "media_type=? AND mime_type!=?" with the
        // args {image, "image/gif"}, so args must stay in placeholder order.
        if (!supportGif) {
            selection += " AND " + MediaStore.MediaColumns.MIME_TYPE + "!=?";
            args.add("image/gif");
        }
        String[] projection = {MediaStore.MediaColumns._ID, MediaStore.Files.FileColumns.MEDIA_TYPE,
                MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.BUCKET_ID, MediaStore.MediaColumns.BUCKET_DISPLAY_NAME};
        // try-with-resources closes the cursor on every path, including the early return, and it
        // also accepts a null cursor.
        try (Cursor c = context.getContentResolver().query(MediaStore.Files.getContentUri("external"), projection,
                selection, args.toArray(new String[0]), MediaStore.MediaColumns.DATE_ADDED + " DESC")) {
            if (c == null) {
                return null;
            }
            MediaBucketEntity recent = new MediaBucketEntity();
            recent.bucketName = recentName;
            Map<String, MediaBucketEntity> albums = new LinkedHashMap<>();
            while (c.moveToNext()) {
                MediaInfoEntity m = new MediaInfoEntity();
                // Column indexes follow the projection order: 0 id, 1 media type, 2 MIME type, 3
                // bucket id, 4 bucket name.
                m.id = c.getLong(0);
                // The base URI is chosen per row, so the item's uri names its Images or Videos
                // table; for example, a video with id 42 gives the video EXTERNAL_CONTENT_URI
                // followed by /42.
                Uri base = String.valueOf(c.getInt(1)).equals(video)
                        ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                m.uri = ContentUris.withAppendedId(base, m.id);
                m.mimeType = c.getString(2);
                // The same MediaInfoEntity object goes into the all-media album and into its
                // bucket album, so a change made to it shows in both.
                recent.mediaList.add(m);
                MediaBucketEntity album = albums.get(c.getString(3));
                if (album == null) {
                    album = new MediaBucketEntity();
                    album.bucketName = c.getString(4);
                    albums.put(c.getString(3), album);
                }
                album.mediaList.add(m);
            }
            List<MediaBucketEntity> buckets = new ArrayList<>();
            // An empty list means MediaStore was read but matched nothing; null is kept for an
            // unreadable MediaStore.
            if (!recent.mediaList.isEmpty()) {
                buckets.add(recent);
                buckets.addAll(albums.values());
            }
            return buckets;
        } catch (SecurityException e) {
            // no permission to read the device's media
            UniSdkUtils.e(TAG, "loadMedia: " + e.getMessage());
            return null;
        }
    }
}
