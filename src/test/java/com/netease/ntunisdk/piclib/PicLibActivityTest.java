/*
 * These tests run the picture picker against an in-memory MediaStore. The `Media` provider,
 * registered under the "media" authority, backs one table that `put` fills through the content
 * resolver. `start` builds the activity and keeps the media fragment's view as `root`. Helpers
 * then tap and read the selection marks by adapter position. `idle` advances the main looper by
 * one second, so posted loads and UI work finish between steps.
 */
package com.netease.ntunisdk.piclib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.h73.jhqyna.R;
import com.netease.ntunisdk.piclib.activity.PicLibActivity;
import com.netease.ntunisdk.piclib.fragment.ShowMediaFragment;
import com.netease.ntunisdk.piclib.utils.ScreenAdaptation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PicLibActivityTest {
    /** The device's MediaStore as far as the picker reads it: one files table, queried as asked. */
    public static class Media extends ContentProvider {
        /**
         * An in-memory database that lives as long as the provider, one per test because setup
         * registers it again.
         */
        SQLiteDatabase db;

        @Override public boolean onCreate() {
            db = SQLiteDatabase.create(null);
            db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY, media_type INT, mime_type TEXT, bucket_id TEXT, bucket_display_name TEXT, date_added INT)");
            return true;
        }
        @Override public Cursor query(Uri uri, String[] p, String sel, String[] args, String order) {
            // The URI is ignored, so images and videos are answered from the same table.
            // Projection, selection, arguments and order pass straight through.
            return db.query("files", p, sel, args, null, null, order);
        }
        @Override public Uri insert(Uri uri, ContentValues v) {
            // Inserts through a video URI get `media_type` 3 and all others get 1, matching
            // MediaStore's video and image type values.
            v.put("media_type", uri.getPath().contains("/video/") ? 3 : 1);
            // The new row id is appended to the table URI, so the returned Uri matches what the
            // picker later returns as a result.
            return ContentUris.withAppendedId(uri, db.insert("files", null, v));
        }
        /**
         * Types, deletes and updates are never needed, so they answer null or 0.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    Uri video, camera, screenshot;
    ActivityController<PicLibActivity> controller;
    View root;

    @Before
    public void mediaStore() {
        // "media" is MediaStore's authority, so the picker's queries reach this provider.
        Robolectric.setupContentProvider(Media.class, "media");
    }

    /**
     * The bucket name serves as both bucket id and display name. `date` sets the order, where a
     * higher value is newer.
     */
    Uri put(Uri table, String mime, String bucket, int date) {
        ContentValues v = new ContentValues();
        v.put("mime_type", mime);
        v.put("bucket_id", bucket);
        v.put("bucket_display_name", bucket);
        v.put("date_added", date);
        return RuntimeEnvironment.getApplication().getContentResolver().insert(table, v);
    }

    /**
     * Inserts three images and one video with dates 3, 2, 1 and 4. The video is newest, and the
     * GIF is the one row the grid leaves out.
     */
    void putFour() {
        Uri images = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        camera = put(images, "image/jpeg", "Camera", 3);
        screenshot = put(images, "image/png", "Screenshots", 2);
        put(images, "image/gif", "Camera", 1);
        video = put(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, "video/mp4", "Camera", 4);
    }

    void start(Intent intent) {
        // `setup()` runs create, start and resume. The idle that follows lets the fragment load
        // its media.
        controller = Robolectric.buildActivity(PicLibActivity.class, intent).setup();
        idle();
        // The fragment is looked up by its class-name tag. `requireView` throws if its view was
        // never created.
        Fragment f = controller.get().getSupportFragmentManager().findFragmentByTag(ShowMediaFragment.class.getName());
        root = f.requireView();
    }

    void idle() {
        // Runs the main-looper tasks that fall due within the next second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    <T extends View> T view(int id) {
        return root.findViewById(id);
    }

    RecyclerView grid() {
        return view(R.id.rv_us_pic_lib_local_media);
    }

    void tapMark(int position) {
        // A holder exists only for a laid-out position; a position off screen would throw here.
        grid().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_us_pic_lib_media_sel).performClick();
        idle();
    }

    String mark(int position) {
        return ((TextView) grid().findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_us_pic_lib_media_sel)).getText().toString();
    }

    @Test
    public void choosesAnAlbumSelectsAndSends() {
        putFour();
        start(new Intent());
        assertEquals(3, grid().getAdapter().getItemCount()); // newest first, no GIF
        RecyclerView albums = view(R.id.rv_us_pic_lib_bucket);
        assertEquals(3, albums.getAdapter().getItemCount()); // Recent, Camera, Screenshots

        // Tapping the bucket header opens the album list.
        view(R.id.ll_us_pic_lib_choose_bucket).performClick();
        idle();
        assertEquals(View.VISIBLE, albums.getVisibility());
        // Position 2 is Screenshots, in the order noted above.
        albums.findViewHolderForAdapterPosition(2).itemView.performClick();
        idle();
        assertEquals("Screenshots", ((TextView) view(R.id.tv_us_pic_lib_bucket_name_show)).getText().toString());
        assertEquals(View.GONE, albums.getVisibility());
        // Only the PNG lies in Screenshots.
        assertEquals(1, grid().getAdapter().getItemCount());

        tapMark(0);
        TextView send = view(R.id.bt_us_pic_lib_show_send);
        // The send label counts the selection, and its text turns white once something is
        // selected.
        assertEquals("Send(1)", send.getText().toString());
        assertEquals(ContextCompat.getColor(root.getContext(), R.color.pic_lib_white), send.getCurrentTextColor());
        send.performClick();
        idle();
        ShadowActivity shadow = shadowOf(controller.get());
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The result's data is the selected row's content Uri.
        assertEquals(screenshot, shadow.getResultIntent().getData());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void selectionKeepsItsOrderAndItsLimit() {
        putFour();
        // The limit of 2 comes through `EXTRA_MAX_NUM`.
        start(new Intent().putExtra(PicLibActivity.EXTRA_MAX_NUM, 2));
        tapMark(0);
        tapMark(1);
        tapMark(2); // over the limit: not taken
        // The third tap is refused, so its mark stays empty.
        assertEquals("", mark(2));
        tapMark(0); // deselected: the next one moves up
        assertEquals("", mark(0));
        // Deselecting the first item renumbers the remaining one from 2 to 1.
        assertEquals("1", mark(1));
        assertEquals("Send(1)", ((TextView) view(R.id.bt_us_pic_lib_show_send)).getText().toString());

        // the preview screen is not built: the host logs it and the grid stays
        view(R.id.tv_us_pic_lib_preview).performClick();
        idle();
        assertFalse(controller.get().getSupportFragmentManager().findFragmentByTag(ShowMediaFragment.class.getName()).isHidden());

        view(R.id.iv_us_pic_lib_show_cancel).performClick();
        idle();
        // Cancel finishes the activity with `RESULT_CANCELED`.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void noMediaShowsAnEmptyGridThatFollowsRotation() {
        start(new Intent());
        assertEquals(0, grid().getAdapter().getItemCount());
        GridLayoutManager layout = (GridLayoutManager) grid().getLayoutManager();
        int portrait = layout.getSpanCount();
        // "+land" switches the qualifiers to landscape, and `configurationChange` applies them to
        // the running activity.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(); // closes the album panel that was never built
        idle();
        // The span count is recomputed from the current resources and must differ from the
        // portrait count.
        assertEquals(ScreenAdaptation.getItemCount(controller.get().getResources()), layout.getSpanCount());
        assertNotEquals(portrait, layout.getSpanCount());
    }

    @Test
    public void otherAppPicksAnImage() {
        start(new Intent());
        view(R.id.iv_us_pic_lib_show_other).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Image
        idle();
        ShadowActivity shadow = shadowOf(controller.get());
        ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
        assertEquals("image/*", asked.intent.getType());
        // The chooser asks for any image through `ACTION_GET_CONTENT`, using request code
        // `TO_OTHER`.
        assertEquals(ShowMediaFragment.TO_OTHER, asked.requestCode);

        Uri picked = Uri.parse("content://other.app/picture/7");
        // The other app's answer is passed on as the picker's own result, with the same Uri and no
        // clip data.
        shadow.receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(picked, shadow.getResultIntent().getData());
        assertNull(shadow.getResultIntent().getClipData());
    }
}
