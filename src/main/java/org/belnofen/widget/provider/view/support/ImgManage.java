/*
 * Turns the images and GIFs named by a widget layout JSON into files in the app cache, keyed by
 * element eId. Image files are exposed as content Uris through UxFileProvider, and GIFs as decoded
 * frame info. scanImg must run first: it rebuilds both maps, stores the frame size in the
 * provider, computes scale and dpi, then walks the layout tree. getPicUri and getGifInfo only read
 * the maps it filled. Each cached name is the day number, then an MD5 of the element's drawing
 * fields, scale and dpi. Entries older than 30 days are deleted, and hits older than 7 days are
 * fetched again, falling back to the old file if that fails.
 */
package org.belnofen.widget.provider.view.support;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.util.Log;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.belnofen.widget.provider.BaseProvider;
import org.belnofen.widget.util.BitMapUtil;
import org.belnofen.widget.util.ColorUtil;
import org.belnofen.widget.util.HttpUtil;
import org.belnofen.widget.util.LogUtil;
import org.belnofen.widget.util.MD5Util;
import org.belnofen.widget.util.ScreenUtil;

public class ImgManage {

    /**
     * Cache subfolder names: GIFs are stored as one directory per element, and images as one PNG
     * file per element.
     */
    private static final String UX_WIDGET_CACHE_GIF_PREFIX = "widgetCacheGif";
    private static final String UX_WIDGET_CACHE_IMAGE_PREFIX = "widgetCacheImage";
    /**
     * Appended to the package name to form the authority passed to UxFileProvider.getUriForFile.
     */
    public static final String fileProviderTag = ".widget_file_provider";
    private Context context;
    private BaseProvider provider;
    private int appWidgetId;
    /**
     * Whole days since the epoch when this object was built. For example, 1,728,000,000,000 ms /
     * 86,400,000 gives 20000. It serves both as the file-name prefix and as the base for age
     * checks, and it does not change during this object's life.
     */
    private int today;

    /**
     * Filled only by scanImg, which replaces both maps on every call.
     */
    private Map<String, Uri> imgUriMap;
    private Map<String, GifInfo> gifInfoMap;
    /**
     * Stays 1 until scanImg derives it from the frame size versus the screen pixels. Both scale
     * and dpi are part of every cache name, so a change in either one misses the old files.
     */
    private float scale = 1;
    private float dpi;

    /**
     * Kind codes. GIF is used only to pick the naming branch in getImgOrGifFileName.
     */
    public static final int FULL_FRAME = 0;
    public static final int IMAGE = 1;
    public static final int GIF = 2;

    public ImgManage(Context context, BaseProvider provider, int appWidgetId) {
        this.context = context;
        this.provider = provider;
        this.appWidgetId = appWidgetId;
        today = (int) (System.currentTimeMillis() / (86400 * 1000L));
    }

    /**
     * 加载图片
     * @param preLoadJsonData 数据
     * @param heightPixels 高度像素
     * @param widthPixels 宽度像素
     */
    public void scanImg(JSONObject preLoadJsonData, int heightPixels, int widthPixels) {
        // The maps are replaced before the data check, so null or empty data leaves both maps
        // empty.
        imgUriMap = new HashMap<>();
        gifInfoMap = new HashMap<>();
        if(preLoadJsonData != null && !preLoadJsonData.isEmpty()){
            JSONObject frame = preLoadJsonData.getJSONObject("frame");
            // The frame size must be set in the provider before the scale is computed.
            // saveOtherImg later uses the same width and height for colour bitmaps.
            provider.setWidth(frame.getInteger("width"));
            provider.setHeight(frame.getInteger("height"));
            scale = ScreenUtil.getScale(provider.getWidth(), provider.getHeight(), widthPixels, heightPixels);
            dpi = ScreenUtil.getDpi(context);
            scanViewsImage(preLoadJsonData.getJSONArray("layout"), preLoadJsonData.getJSONObject("elements"));

        }
    }

    /**
     * 加载所有view上的图片
     * 查找图片，并记录uri
     * @param viewTree 布局
     * @param allElements 所有元素
     */
    private void scanViewsImage(JSONArray viewTree, JSONObject allElements) {
        // Each node's eId looks up its element. A failure on one node is logged and the loop moves
        // on to the next sibling. If the failure happens before the recursion, that node's
        // children are skipped.
        for (int i = 0; i < viewTree.size(); i++) {
            try {
                JSONObject child = viewTree.getJSONObject(i);
                String id = child.getString("eId");
                JSONObject element = allElements.getJSONObject(id);
                if (element != null) {
                    Boolean hide = element.getBoolean("hide");
                    if(hide != null && hide){
                        // The continue also skips the children recursion, so a hidden element
                        // hides its whole subtree from scanning.
                        continue;
                    }
                    String type = element.getString("type");
                    if ("gif".equals(type)) {
                        GifInfo gifInfo = parseGif(id, element);
                        if (gifInfo != null) {
                            gifInfoMap.put(id, gifInfo);
                        }
                    } else if ("image".equals(type) || "fullFrame".equals(type)) {
                        // "fullFrame" is drawn from the background fields and "image" from src.
                        // Other types record nothing, but their children are still scanned.
                        Uri uri = parseImg(id, element,"fullFrame".equals(type) ? FULL_FRAME : IMAGE);
                        if (uri != null) {
                            imgUriMap.put(id, uri);
                        }
                    }
                }
                JSONArray childViews = child.getJSONArray("children");
                if (childViews != null && !childViews.isEmpty()) {
                    scanViewsImage(childViews, allElements);
                }
            } catch (Exception e) {
                Log.e("[widget_sdk]", "解析UI图片失败:" + LogUtil.errorMsg(e));
            }
        }
    }

    /**
     * 解析图片 缓存中没有则重新保存 返回文件的uri
     * @param id 元素id
     * @param viewObj json数据
     * @param kind 种类
     * @return 图片的uri
     */
    public Uri parseImg(String id, JSONObject viewObj, int kind) {
        //尝试在缓存中取数据
        // The cache is checked first; saveImg runs only when no usable cached file is found.
        File imageFile = getCacheImg(context, kind, id, viewObj);
        if (imageFile == null) {
            try {
                imageFile = saveImg(kind, id, viewObj);
            } catch (Exception e) {
                Log.e("[widget_sdk]", "保存图片失败:" + LogUtil.errorMsg(e));
            }
        }
        // A Uri is returned only for an existing, non-empty file. Otherwise the element simply
        // gets no entry in imgUriMap.
        if (imageFile != null && imageFile.exists() && imageFile.length() > 0) {
            return UxFileProvider.getUriForFile(context, context.getPackageName() + fileProviderTag, imageFile);
        } else {
            //图片获取失败
            return null;
        }
    }

    /**
     * Each call scans the whole image folder and prunes it along the way. Directories and non-PNG
     * files are deleted. Names without "_" or with a non-numeric prefix throw in substring or
     * parseInt and are removed by the catch below. Calling this method before saveImg also ensures
     * the folder exists for saveImg's createNewFile.
     */
    private File getCacheImg(Context context, int kind, String viewId, JSONObject info) {
        String name = getImgOrGifFileName(kind, viewId, info);
        File basePath = new File(context.getCacheDir() + File.separator + UX_WIDGET_CACHE_IMAGE_PREFIX);
        File imageFile = null;
        if (basePath.exists() || basePath.mkdirs()) {
            name += ".png";
            File files[] = basePath.listFiles();
            if (files == null) {
                return null;
            }
            for (File itemFile : files) {
                try {
                    if (itemFile.isDirectory()) {
                        deleteFile(itemFile);
                    } else {
                        String filename = itemFile.getName();
                        if (!filename.endsWith(".png")) {
                            deleteFile(itemFile);
                        } else {
                            String tempDays = filename.substring(0, filename.indexOf("_"));
                            int days = Integer.parseInt(tempDays);
                            filename = filename.substring(filename.indexOf("_") + 1);
                            // Example with today 20000: a file from day 19965 is 35 days old and
                            // is deleted. A matching file from day 19990 is 10 days old, so it
                            // counts as a hit but is refreshed first.
                            if (today - days > 30) {
                                //超过30天 删除
                                deleteFile(itemFile);
                            } else {
                                if (filename.equals(name)) {
                                    //命中
                                    if (today - days > 7) {
                                        //超过7天 重新下载，失败则继续使用旧缓存
                                        try {
                                            // The new file carries today's prefix, so it never
                                            // shares a name with the aged hit. On success the old
                                            // file is removed and the new one is returned.
                                            File file = saveImg(kind, viewId, info);
                                            if (file != null && file.exists() && file.length() > 0) {
                                                //下载成功
                                                imageFile = file;
                                                deleteFile(itemFile);
                                                break;
                                            }
                                        } catch (Exception e) {
                                            Log.e("[widget_sdk]", "保存图片失败:" + LogUtil.errorMsg(e));
                                        }
                                    }
                                    // A zero-length hit is deleted and the scan goes on. If
                                    // nothing else matches, null is returned and parseImg calls
                                    // saveImg.
                                    if (itemFile.length() > 0) {
                                        //命中缓存
                                        imageFile = itemFile;
                                        break;
                                    } else {
                                        deleteFile(itemFile);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // Any failure on one entry, such as a malformed name, removes only that entry.
                    deleteFile(itemFile);
                }
            }
        }
        return imageFile;
    }

    /**
     * 根据种类保存图片到缓存目录
     * @param kind 种类
     * @param viewId 元素id
     * @param info json数据
     * @return 保存的文件，没有可保存的图片时为null
     * @throws Exception
     */
    private File saveImg(int kind, String viewId, JSONObject info) throws Exception {
        // For a full frame, a backgroundType of "image" uses backgroundImage. Any other type, null
        // included, uses backgroundColor. If the chosen field is empty, the result is null.
        if (kind == FULL_FRAME) {
            String type = info.getString("backgroundType");
            if ("image".equals(type)) {
                String tempUrl = info.getString("backgroundImage");
                if (tempUrl != null && !tempUrl.isEmpty()) {
                    // The "http" prefix also matches https URLs.
                    if (tempUrl.startsWith("http")) {
                        return saveHttpImg(kind, viewId, info, tempUrl);
                    } else {
                        return saveOtherImg(kind, viewId, info, tempUrl);
                    }
                }
            } else {
                String color = info.getString("backgroundColor");
                if (color != null && !color.isEmpty()) {
                    return saveOtherImg(kind, viewId, info, color);
                }
            }
        } else if (IMAGE == kind) {
            String src = info.getString("src");
            if (src != null && !src.isEmpty()) {
                if (src.startsWith("http")) {//远程文件
                    return saveHttpImg(kind, viewId, info, src);
                } else {
                    //其他文件
                    return saveOtherImg(kind, viewId, info, src);
                }
            }
        }
        return null;
    }

    /**
     * 保存其他文件(drawable资源、base64或颜色)
     * @param kind 种类
     * @param viewId 元素id
     * @param info json数据
     * @param path 资源名、base64或颜色值
     * @return 保存的文件
     * @throws Exception
     */
    private File saveOtherImg(int kind, String viewId, JSONObject info, String path) throws Exception {
        Bitmap bitmap = null;
        // A string of at most 100 characters without "base64," is taken as a colour or a drawable
        // name. A longer string is decoded as base64 even without the marker.
        if (path.length() <= 100 && !path.contains("base64,")) {
            //可能是资源名或者颜色
            if (path.startsWith("#")) {
                //color
                bitmap = Bitmap.createBitmap(provider.getWidth(), provider.getHeight(), Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                Paint paint = new Paint();
                paint.setColor(ColorUtil.hexStr2Rgb(path));
                canvas.drawPaint(paint);
            } else {
                //加载drawable资源，去掉文件后缀
                int dot = path.lastIndexOf(".");
                String pathRaw = (dot < 0 ? path : path.substring(0, dot)).toLowerCase();
                int resId = context.getResources().getIdentifier(pathRaw, "drawable", context.getPackageName());
                if (resId > 0) {
                    bitmap = BitmapFactory.decodeResource(context.getResources(), resId);
                } else {
                    //未找到资源
                    Log.e("[widget_sdk]", "MyImg未找到资源:" + pathRaw);
                    return null;
                }
            }
        } else {
            //base64
            if (path.contains("base64,")) {
                // 7 is the length of "base64,". For example, "data:image/png;base64,AAAA" leaves
                // "AAAA".
                path = path.substring(path.indexOf("base64,") + 7);
            }
            bitmap = BitMapUtil.decodeBase64ToBitmap(path);
        }
        if (bitmap != null) {
            // Saved as "<today>_<md5>.png", the same pattern that getCacheImg parses.
            String fileName = today + "_" + getImgOrGifFileName(kind, viewId, info) + ".png";
            File imageFile = new File(context.getCacheDir() + File.separator + UX_WIDGET_CACHE_IMAGE_PREFIX + File.separator + fileName);
            imageFile.createNewFile();
            return saveBitmapWithCornerToFile(kind, info, bitmap, imageFile);
        } else {
            return null;
        }
    }

    /**
     * The bitmap goes through BitmapHolder.execute with the kind and the current scale. The result
     * is written as PNG over imageFile, replacing its contents. try-with-resources closes the
     * stream even if compress throws.
     */
    private File saveBitmapWithCornerToFile(int kind, JSONObject info, Bitmap bitmap, File imageFile) throws IOException {
        BitmapHolder bitmapHolder = new BitmapHolder(context, info, provider);
        Bitmap resultMap = bitmapHolder.execute(kind, bitmap, scale);
        try (FileOutputStream fos = new FileOutputStream(imageFile)) {
            resultMap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            fos.flush();
        }
        return imageFile;
    }

    private File saveHttpImg(int kind, String viewId, JSONObject info, String path) throws Exception {

        String fileName = today + "_" + getImgOrGifFileName(kind, viewId, info) + ".png";
        File imageFile = new File(context.getCacheDir() + File.separator + UX_WIDGET_CACHE_IMAGE_PREFIX + File.separator + fileName);
        // The file is created first so the download has a target. Its folder exists because
        // parseImg and getCacheImg create it before any save.
        imageFile.createNewFile();
        if (HttpUtil.download2File(imageFile, path)) {
            // The downloaded file is decoded and then overwritten in place by the processed PNG;
            // a download that is no image is not kept.
            Bitmap bitmap = BitmapFactory.decodeFile(imageFile.getPath());
            if (bitmap == null) {
                imageFile.delete();
                return null;
            }
            return saveBitmapWithCornerToFile(kind, info, bitmap, imageFile);
        } else {
            Log.i("[widget_sdk]", "download2File " + path + "failed");
            imageFile.delete();
            return null;
        }
    }

    /**
     * 解析并下载gif
     * @param id 元素id
     * @param info gif控件信息
     * @return gif信息
     */
    public GifInfo parseGif(String id, JSONObject info) {
        // Only http(s) sources are handled. Any other src, or a missing one, returns null and
        // records nothing for this element.
        String src = info.getString("src");
        if (src == null) {
            return null;
        }
        GifInfo gifInfo = null;
        if (src.startsWith("http")) {
            //http url
            gifInfo = getCacheGif(context, id, src, info);
            if (gifInfo == null) {
                try {
                    gifInfo = downloadGif(id, src, info);
                } catch (Exception e) {
                    Log.e("[widget_sdk]", "下载gif失败:" + LogUtil.errorMsg(e));
                }
            }
        }
        return gifInfo;
    }

    /**
     * Each GIF cache entry is a directory "<day>_<md5>" holding src.gif, frames 0.png to n-1.png,
     * and info.json. Plain files at this level are deleted. The 30-day and 7-day rules match those
     * for images.
     */
    private GifInfo getCacheGif(Context context, String id, String src, JSONObject info) {
        String fileName = getImgOrGifFileName(GIF, id, info);
        File basePath = new File(context.getCacheDir() + File.separator + UX_WIDGET_CACHE_GIF_PREFIX);
        if (basePath.exists() || basePath.mkdirs()) {
            File files[] = basePath.listFiles();
            if (files == null) {
                return null;
            }
            for (File itemFile : files) {
                try {
                    if (itemFile.isDirectory()) {
                        String filename = itemFile.getName();
                        String tempDays = filename.substring(0, filename.indexOf("_"));
                        int days = Integer.parseInt(tempDays);
                        filename = filename.substring(filename.indexOf("_") + 1);
                        if (today - days > 30) {
                            //超过30天 删除
                            deleteFile(itemFile);
                        } else {
                            if (filename.equals(fileName)) {
                                //命中
                                if (today - days > 7) {
                                    //超过7天 重新下载
                                    try {
                                        // The refresh writes into a new directory with today's
                                        // prefix. Only on success is the old directory removed. On
                                        // failure, the old entry below is used.
                                        GifInfo gifInfo = downloadGif(id, src, info);
                                        if (gifInfo != null) {
                                            deleteFile(itemFile);
                                            return gifInfo;
                                        }
                                    } catch (Exception e) {
                                        Log.e("[widget_sdk]", "下载gif失败:" + LogUtil.errorMsg(e));
                                    }
                                }
                                //命中缓存
                                File jsonFile = new File(itemFile + File.separator + "info.json");
                                // A directory without info.json, for example one left by an
                                // interrupted download, is treated as invalid and removed, and the
                                // scan continues.
                                if (!jsonFile.exists()) {
                                    deleteFile(itemFile);
                                    Log.w("[widget_sdk]", "gif info file not exist:" + jsonFile.getPath());
                                } else {
                                    try {
                                        JSONObject infoJson = JSONObject.parseObject(FileUtil.readStr(jsonFile));
                                        // The frame count and frame rate come from info.json
                                        // rather than from decoding again.
                                        return GifInfo.readGifInfo(context, itemFile, infoJson.getInteger("frameCount"),
                                                infoJson.getInteger("frameRate"));
                                    } catch (Exception e) {
                                        deleteFile(itemFile);
                                        Log.w("[widget_sdk]", "gif info file read failed:" + e.getMessage());
                                    }
                                }

                            }
                        }
                    } else {
                        deleteFile(itemFile);
                    }
                } catch (Exception e) {
                    deleteFile(itemFile);
                    Log.w("[widget_sdk]", "gif dir read failed:" + e.getMessage());
                }
            }
        }
        return null;
    }


    private GifInfo downloadGif(String id, String src, JSONObject info) throws Exception {
        GifInfo gifInfo;
        GifDecoder gifDecoder;
        // The directory uses the same "<day>_<md5>" pattern that getCacheGif parses. mkdirs
        // creates the parent GIF folder as well if needed.
        File itemFile = new File(context.getCacheDir() + File.separator + UX_WIDGET_CACHE_GIF_PREFIX + File.separator + today + "_" + getImgOrGifFileName(GIF, id, info));
        File srcFile = new File(itemFile + File.separator + "src.gif");
        try {
            itemFile.mkdirs();
            srcFile.createNewFile();
            if (HttpUtil.download2File(srcFile, src)) {
                gifDecoder = new GifDecoder(new BitmapHolder(context, info, provider));
                // Frames are decoded at the current scale and saved in order as 0.png, 1.png and
                // so on.
                if (gifDecoder.decode(srcFile, scale)) {
                    //解析成功 逐帧保存图片
                    for (int i = 0; i < gifDecoder.getFrameCount(); i++) {
                        FileUtil.savaBitmap(new File(itemFile + File.separator + i + ".png"), gifDecoder.getFrames().get(i));
                    }
                    gifInfo = GifInfo.readGifInfo(context, itemFile, gifDecoder.getFrameCount(), gifDecoder.getFrameRate());
                    File infoFile = new File(itemFile + File.separator + "info.json");
                    // info.json is written last, after all frames, so getCacheGif only accepts
                    // directories whose frames were fully saved.
                    FileUtil.writeStr(infoFile, gifInfo.toGifInfo().toJSONString());
                    return gifInfo;
                } else {
                    //解析失败 删除不完整的目录
                    deleteFile(itemFile);
                    return null;
                }
            } else {
                Log.i("[widget_sdk]", "download2File " + src + "failed");
                deleteFile(itemFile);
                return null;
            }
        } catch (Exception e) {
            // Any failure removes the partial directory and rethrows wrapped. parseGif then logs
            // the error and returns null.
            deleteFile(itemFile);
            throw new Exception(e);
        }
    }

    /**
     * 删除缓存文件(目录递归删除)
     * @param file 文件对象
     */
    public static void deleteFile(File file) {
        // Deletes depth-first so that directories are empty before their own delete. If listFiles
        // returns null, only the direct delete is tried. Results of delete are not checked.
        if (file.isDirectory()) {
            File files[] = file.listFiles();
            if (files != null) {
                for (File f : files) {
                    deleteFile(f);
                }
            }
        }
        file.delete();
    }

    /**
     * Builds a key string and returns its MD5. Example for a full frame: appWidgetId 7, id "e1",
     * type "color", colour "#FFFFFF", no image, scale 1.0 and dpi 3.0 give
     * "7_e1_color_#FFFFFF__1.0_3.0". Images and GIFs share the second branch.
     */
    private String getImgOrGifFileName(int kind, String id, JSONObject viewObj) {
        String result = "";
        if (kind == FULL_FRAME) {
            String type = viewObj.getString("backgroundType");
            String bgColor = viewObj.getString("backgroundColor");
            String bgImg = viewObj.getString("backgroundImage");
            type = type == null ? "" : type;
            bgColor = bgColor == null ? "" : bgColor;
            bgImg = bgImg == null ? "" : bgImg;
            result = appWidgetId + "_" + id + "_" + type + "_" + bgColor + "_" + bgImg + "_" + scale + "_" + dpi;
        } else {
            String contentMode = viewObj.getString("contentMode");
            String src = viewObj.getString("src");
            Float x = viewObj.getFloat("x");
            Float y = viewObj.getFloat("y");
            Float width = viewObj.getFloat("width");
            Float height = viewObj.getFloat("height");
            x = x == null ? 0f : x;
            y = y == null ? 0f : y;
            width = width == null ? 0f : width;
            height = height == null ? 0f : height;

            // A missing contentMode or src is concatenated as "null", and missing coordinates
            // become "0.0". Any change in these fields therefore produces a new cache name.
            result = appWidgetId + "_" + id + "_" + contentMode + "_" + src + "_" + x + "_" + y + "_" + width + "_" + height + "_" + scale + "_" + dpi;
        }
        return MD5Util.md5(result);
    }

    public Uri getPicUri(String id) {
        // Returns null for ids that got no image during the last scanImg.
        return imgUriMap.get(id);
    }

    public GifInfo getGifInfo(String id) {
        // Returns null for ids that got no GIF during the last scanImg.
        return gifInfoMap.get(id);
    }
}
