/*
 * Draws each widget in the background: onUpdate queues the ids on the shared worker, and build
 * reads and parses the design asset, works out the widget's pixel size and asks ImgManage to
 * prepare every image before any view is made. addViews then walks the layout tree depth-first,
 * and element turns each element into a RemoteViews. Any exception in build gives the default
 * layout instead, and both paths get the same click intent. The scale and the fullFrame image size
 * come from the width and height fields, so those hold whatever the setters last stored.
 */
package org.belnofen.widget.provider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.belnofen.widget.R;
import org.belnofen.widget.api.WidgetApi;
import org.belnofen.widget.provider.view.support.AnimInfo;
import org.belnofen.widget.provider.view.support.GifInfo;
import org.belnofen.widget.provider.view.support.ImgManage;
import org.belnofen.widget.util.LogUtil;
import org.belnofen.widget.util.ScreenUtil;

/**
 * A home-screen widget drawn from a design file in the assets ({@link #getFigmaFilePath()}): a frame
 * size, a layout tree of element ids and the elements (fullFrame background, image, gif, text), each
 * placed at x/y of the frame scaled to the widget. Images are cached by {@link ImgManage}; an element's
 * first animation ({@link AnimInfo}) picks a prepared swing or clock view. Without a usable design the
 * widget shows {@link #getDefaultLayout()}.
 */
public abstract class BaseProvider extends AppWidgetProvider implements Provider {
    /** Designs are read and images fetched off the main thread, one widget after another. */
    static final ExecutorService WORKER = Executors.newSingleThreadExecutor();
    /** The view that one_text, one_image_* and one_layout_frame / one_frame_anim_* put their content in. */
    private static final int TEXT = android.R.id.text1, IMAGE = android.R.id.icon, GROUP = android.R.id.widget_frame;

    private int width;
    private int height;

    public abstract String getAppId();

    public abstract String getFigmaFilePath();

    public abstract int getDefaultLayout();

    protected abstract int getSizeLayout();

    protected abstract int getRootId();

    @Override
    public void onUpdate(final Context context, final AppWidgetManager manager, final int[] appWidgetIds) {
        // goAsync keeps the broadcast alive after onUpdate returns, so the worker can finish. The
        // finally calls finish even when an update throws, which releases the broadcast.
        final PendingResult pending = goAsync();
        // WORKER is static and single-threaded, so updates from all providers queue behind one
        // another and never run at the same time.
        WORKER.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int id : appWidgetIds) {
                        // build catches its own failures, so one bad design still yields a view.
                        // An exception from updateAppWidget itself would end the loop and skip the
                        // remaining ids.
                        manager.updateAppWidget(id, build(context, manager, id));
                    }
                } finally {
                    if (pending != null) {
                        pending.finish();
                    }
                }
            }
        });
    }

    private RemoteViews build(Context context, AppWidgetManager manager, int appWidgetId) {
        RemoteViews views;
        try {
            JSONObject design = JSONObject.parseObject(readAsset(context, getFigmaFilePath()));
            JSONObject frame = design.getJSONObject("frame");
            Bundle options = manager.getAppWidgetOptions(appWidgetId);
            float density = context.getResources().getDisplayMetrics().density;
            // The option sizes are in dp, so they are multiplied by density and truncated, e.g.
            // 160 dp at density 2.75 gives 440 px.
            int widthPx = (int) (options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH) * density);
            int heightPx = (int) (options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT) * density);
            // getInt returns 0 when the host has stored no size, which sends the code to the
            // design's own frame size.
            if (widthPx <= 0 || heightPx <= 0) {
                // The host has not told the size yet: the design at the screen's density.
                widthPx = (int) (frame.getInteger("width") * density);
                heightPx = (int) (frame.getInteger("height") * density);
            }
            ImgManage imgManage = new ImgManage(context, this, appWidgetId);
            // This must run before addViews, because element reads picture uris and GIF info from
            // imgManage; note that height is passed before width.
            imgManage.scanImg(design, heightPx, widthPx);
            float scale = ScreenUtil.getScale(getWidth(), getHeight(), widthPx, heightPx);
            views = new RemoteViews(context.getPackageName(), getSizeLayout());
            addViews(context, views, getRootId(), design.getJSONArray("layout"), design.getJSONObject("elements"), imgManage, scale);
        } catch (Exception e) {
            Log.e("[widget_sdk]", "design " + getFigmaFilePath() + " not shown:" + LogUtil.errorMsg(e));
            views = new RemoteViews(context.getPackageName(), getDefaultLayout());
        }
        // The root id is the same in both layouts, so the click works on the default layout too.
        views.setOnClickPendingIntent(getRootId(), clickIntent(context, appWidgetId));
        return views;
    }

    private void addViews(Context context, RemoteViews parent, int parentId, JSONArray tree, JSONObject elements,
                          ImgManage imgManage, float scale) {
        // Nodes are added to the parent in tree order.
        for (int i = 0; i < tree.size(); i++) {
            JSONObject node = tree.getJSONObject(i);
            String eId = node.getString("eId");
            // An eId with no element, or one marked hide, is skipped together with all its
            // children.
            JSONObject element = elements.getJSONObject(eId);
            if (element == null || element.getBooleanValue("hide")) {
                continue;
            }
            // Design coordinates times scale, rounded, e.g. x 12.4 at scale 2.5 gives left 31.
            int left = Math.round(element.getFloatValue("x") * scale);
            int top = Math.round(element.getFloatValue("y") * scale);
            JSONArray children = node.getJSONArray("children");
            RemoteViews view;
            // A node with children becomes a frame group: its own content sits at 0,0 inside it,
            // and the group is padded by the node's offset. Each child's padding then applies
            // inside that padded group, so child offsets add to the parent's.
            if (children != null && !children.isEmpty()) {
                view = new RemoteViews(context.getPackageName(), R.layout.one_layout_frame);
                // own is null for types that draw nothing, but the group is still kept for its
                // children.
                RemoteViews own = element(context, eId, element, imgManage, 0, 0);
                if (own != null) {
                    view.addView(GROUP, own);
                }
                addViews(context, view, GROUP, children, elements, imgManage, scale);
                view.setViewPadding(GROUP, left, top, 0, 0);
            } else {
                view = element(context, eId, element, imgManage, left, top);
            }
            if (view != null) {
                parent.addView(parentId, view);
            }
        }
    }

    /**
     * Returns null for an unknown type or when the image or GIF was not prepared, and the caller
     * then adds nothing.
     */
    private RemoteViews element(Context context, String eId, JSONObject element, ImgManage imgManage, int left, int top) {
        String pkg = context.getPackageName();
        String type = element.getString("type");
        // A fullFrame background fills its parent, so left and top are ignored.
        if ("fullFrame".equals(type)) {
            Uri uri = imgManage.getPicUri(eId);
            if (uri == null) {
                return null;
            }
            RemoteViews view = new RemoteViews(pkg, R.layout.one_image_match_fitxy);
            view.setImageViewUri(IMAGE, grant(context, uri));
            return view;
        }
        if ("gif".equals(type)) {
            GifInfo gif = imgManage.getGifInfo(eId);
            if (gif == null) {
                return null;
            }
            int rate = gif.getFrameRate();
            // The layout is picked by the frame rate, e.g. 30 or more picks the 30 layout, 24 to
            // 29 picks 24, and anything lower picks 15.
            RemoteViews view = new RemoteViews(pkg, rate >= 30 ? R.layout.one_frame_anim_30
                    : rate >= 24 ? R.layout.one_frame_anim_24 : R.layout.one_frame_anim_15);
            // Each frame becomes a child of GROUP, in decode order.
            for (Uri uri : gif.getFrames()) {
                RemoteViews frame = new RemoteViews(pkg, R.layout.one_image_fitxy);
                frame.setImageViewUri(IMAGE, grant(context, uri));
                view.addView(GROUP, frame);
            }
            view.setViewPadding(GROUP, left, top, 0, 0);
            return view;
        }
        boolean text = AnimInfo.TEXT.equals(type);
        Uri uri = text ? null : imgManage.getPicUri(eId);
        // Text needs no uri; an image needs a prepared uri; any other type yields null.
        if (!text && (!AnimInfo.IMAGE.equals(type) || uri == null)) {
            return null;
        }
        RemoteViews view = null;
        int box = 0, target = 0;
        AnimInfo anim = AnimInfo.getAnim(this, element);
        if (anim != null) {
            // The animated views are prepared per size (swing) or once (clock), named after the
            // animation; one that has none is shown without animation.
            String stem = anim.getIdStr();
            // getIdentifier returns 0 for a missing name, e.g. a swing on a medium widget looks up
            // one_swing_anim_medium.
            int layout = res(context, "layout", AnimInfo.SWING.equals(anim.getAnim()) ? "one_swing_anim_" + getSize() : "one_clock_anim");
            box = res(context, "id", stem + "_layout");
            target = res(context, "id", stem + (text ? "_text" : "_img_fitXY"));
            // The animated layout is used only if all three resources exist; otherwise the plain
            // layout below is used.
            if (layout != 0 && box != 0 && target != 0) {
                view = new RemoteViews(pkg, layout);
                view.setViewVisibility(box, View.VISIBLE);
                view.setViewVisibility(target, View.VISIBLE);
            }
        }
        if (view == null) {
            view = new RemoteViews(pkg, text ? R.layout.one_text : R.layout.one_image_fitxy);
            // In the plain layouts the content view is also the one that is padded.
            box = target = text ? TEXT : IMAGE;
        }
        if (text) {
            view.setTextViewText(target, element.getString("text"));
        } else {
            view.setImageViewUri(target, grant(context, uri));
        }
        // Padding on the box places the content at left, top inside its parent.
        view.setViewPadding(box, left, top, 0, 0);
        return view;
    }

    private PendingIntent clickIntent(Context context, int appWidgetId) {
        // A class name stored under KEY_CLICK takes precedence; otherwise the app's launch intent
        // is used, and the method returns null if there is neither.
        String callback = context.getSharedPreferences(WidgetApi.PREFS, Context.MODE_PRIVATE).getString(WidgetApi.KEY_CLICK, null);
        Intent intent = callback != null ? new Intent().setClassName(context, callback)
                : context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (intent == null) {
            return null;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra(WidgetApi.EXTRA_APP_ID, getAppId())
                .putExtra(WidgetApi.EXTRA_SIZE, getSize())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        // The widget id is used as the request code, so each widget keeps its own PendingIntent,
        // and FLAG_UPDATE_CURRENT refreshes its extras.
        return PendingIntent.getActivity(context, appWidgetId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** The home screen reads the cached image through the file provider. */
    private static Uri grant(Context context, Uri uri) {
        // The host package is not known here, so read access is granted to every package whose
        // activity answers the HOME intent.
        Intent home = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        for (ResolveInfo info : context.getPackageManager().queryIntentActivities(home, 0)) {
            context.grantUriPermission(info.activityInfo.packageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        return uri;
    }

    private static int res(Context context, String type, String name) {
        // Returns 0 when no resource of that name and type exists in the app's package.
        return context.getResources().getIdentifier(name, type, context.getPackageName());
    }

    private static String readAsset(Context context, String path) throws Exception {
        try (InputStream in = context.getAssets().open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            // Copies until read returns -1 at the end of the asset, then decodes the whole content
            // as UTF-8.
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Read by build for the scale, and by BitmapHolder as the size of a fullFrame image.
     */
    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }
}
