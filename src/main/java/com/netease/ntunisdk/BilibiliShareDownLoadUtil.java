/*
 * Prepares a share by downloading any media given by an http address into the app's external files
 * directory, then passes the ShareInfo to SdkMgr.ntShare. webShare tests four fields in a fixed
 * order: image, thumb, bitmap, video. It downloads the first remote one on a new thread, writes
 * the local path back into ShareInfo, and calls itself again on the main thread. Once no field
 * starts with "http", it shares. A download error ends the share through shareFinished(false)
 * instead. hasWebUrl applies the same four tests without downloading.
 */
package com.netease.ntunisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.netease.ntunisdk.base.SdkBase;
import com.netease.ntunisdk.base.SdkMgr;
import com.netease.ntunisdk.base.ShareInfo;
import com.netease.ntunisdk.base.UniSdkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class BilibiliShareDownLoadUtil {

    private static final String TAG = "SdkBilibiliShare";

    /**
     * Runs on a new thread; once a download ends, the next webShare (and so ntShare) runs on the
     * main thread. A failed download finishes the share as failed.
     */
    private static void downURLFile(final Context context, final String tempUrl, final String savePath, final ShareInfo shareInfo, final String loadKey){

        new Thread(new Runnable() {
            @Override
            public void run() {
                HttpURLConnection urlConn = null;
                InputStream istr = null;
                FileOutputStream fos = null;
                try {
                    UniSdkUtils.d(TAG, "downURLFile tempUrl url：" + tempUrl);
                    if (!TextUtils.isEmpty(tempUrl)) {
                        URL url = new URL(tempUrl);
                        urlConn = (HttpURLConnection) url.openConnection();
                        urlConn.setConnectTimeout(6 * 1000);
                        urlConn.setDoInput(true);
                        urlConn.setUseCaches(false);
                        urlConn.connect();
                        istr = urlConn.getInputStream();

                        // Each kind of media uses a fixed file name, so every download of that
                        // kind overwrites the file from the previous share.
                        String filePath = context.getExternalFilesDir(null) + savePath;
                        fos = new FileOutputStream(new File(filePath));
                        byte[] buffer = new byte[1024];
                        int len;
                        // read returns -1 at end of stream, which ends the copy loop.
                        while ((len = istr.read(buffer)) > 0) {
                            fos.write(buffer, 0, len);
                        }
                        fos.close();
                        istr.close();
                        UniSdkUtils.d(TAG, "save file path：" + filePath);
                        // Replacing the http address with the local path is what makes the next
                        // webShare pass skip this field; without it the same file would be
                        // downloaded forever. For thumb and bitmap, the file is also decoded, and
                        // decodeFile yields a null Bitmap for data it cannot decode.
                        if ("image".equals(loadKey)) {
                            shareInfo.setImage(filePath);
                            onMainThread(() -> webShare(context, shareInfo));
                        } else if ("shareThumb".equals(loadKey)) {
                            shareInfo.setU3dshareThumb(filePath);
                            Bitmap bitmap = BitmapFactory.decodeFile(shareInfo.getU3dshareThumb());
                            shareInfo.setShareThumb(bitmap);
                            onMainThread(() -> webShare(context, shareInfo));
                        } else if ("shareBitmap".equals(loadKey)) {
                            shareInfo.setU3dShareBitmap(filePath);
                            Bitmap bitmap = BitmapFactory.decodeFile(shareInfo.getU3dShareBitmap());
                            shareInfo.setShareBitmap(bitmap);
                            onMainThread(() -> webShare(context, shareInfo));
                        } else if ("video".equals(loadKey)) {
                            shareInfo.setVideoUrl(filePath);
                            onMainThread(() -> webShare(context, shareInfo));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    onMainThread(() -> ((SdkBase) SdkMgr.getInst()).shareFinished(false));
                } finally {
                    try {
                        if (fos != null) fos.close();
                    } catch (Exception ignored) {
                    }
                    try {
                        if (istr != null) istr.close();
                    } catch (Exception ignored) {
                    }
                    if (urlConn != null) {
                        urlConn.disconnect();
                    }
                }
            }
        }).start();
    }

    private static void onMainThread(Runnable runnable) {
        // Posting to the main looper moves the follow-up webShare or shareFinished off the
        // download thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /**
     * Handles one remote field per call; null fields are skipped, and "https" addresses also match
     * "http". For example, with a remote image and a remote video, the first call downloads the
     * image, the second downloads the video, and the third calls ntShare with both local paths.
     */
    public static void webShare(Context context, ShareInfo shareInfo) {
        if (null != shareInfo.getImage() && shareInfo.getImage().startsWith("http")) {
            downURLFile(context, shareInfo.getImage(), "/tempShareFile.png", shareInfo, "image");
        } else if (null != shareInfo.getU3dshareThumb() && shareInfo.getU3dshareThumb().startsWith("http")) {
            downURLFile(context, shareInfo.getU3dshareThumb(), "/tempShareThumbFile.png", shareInfo, "shareThumb");
        } else if (null != shareInfo.getU3dShareBitmap() && shareInfo.getU3dShareBitmap().startsWith("http")) {
            downURLFile(context, shareInfo.getU3dShareBitmap(), "/tempShareBitmapFile.png", shareInfo, "shareBitmap");
        } else if (null != shareInfo.getVideoUrl() && shareInfo.getVideoUrl().startsWith("http")) {
            downURLFile(context, shareInfo.getVideoUrl(), "/tempVideoFile.mp4", shareInfo, "video");
        } else {
            SdkMgr.getInst().ntShare(shareInfo);
        }
    }

    /**
     * Mirrors the order and tests of webShare, so true means webShare will start a download rather
     * than share right away.
     */
    public static boolean hasWebUrl(ShareInfo shareInfo) {
        if (null != shareInfo.getImage() && shareInfo.getImage().startsWith("http")) {
            return true;
        }
        if (null != shareInfo.getU3dshareThumb() && shareInfo.getU3dshareThumb().startsWith("http")) {
            return true;
        }
        if (null != shareInfo.getU3dShareBitmap() && shareInfo.getU3dShareBitmap().startsWith("http")) {
            return true;
        }
        if (null != shareInfo.getVideoUrl() && shareInfo.getVideoUrl().startsWith("http")) {
            return true;
        }
        return false;
    }
}
