package com.dev.fileread;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The files of the download library's base folder (the app's external files folder, where a
 * download job's "automated/..." paths land). copy puts the files that the app ships under
 * assets/orbit/ there, keeping their paths, so the library finds them on disk and does not fetch
 * them again; a file already there with the same size is left alone. show lists the folder's
 * files with their sizes in a dialog (a test view).
 */
public class DownFileReader {
    private static final String TAG = "DownFileReader";
    static final String ASSET_DIR = "orbit";

    public static File baseDir(Context ctx) {
        File dir = ctx.getExternalFilesDir(null);
        return dir != null ? dir : ctx.getFilesDir();
    }

    /** Copies the shipped files; returns how many were written. */
    public static int copy(Context ctx) {
        try {
            return copyDir(ctx.getAssets(), ASSET_DIR, baseDir(ctx));
        } catch (IOException e) {
            Log.w(TAG, "copy: " + e);
            return 0;
        }
    }

    private static int copyDir(AssetManager assets, String path, File target) throws IOException {
        String[] names = assets.list(path);
        if (names == null || names.length == 0) {
            return copyFile(assets, path, target) ? 1 : 0;
        }
        int copied = 0;
        for (String name : names) {
            copied += copyDir(assets, path + "/" + name, new File(target, name));
        }
        return copied;
    }

    private static boolean copyFile(AssetManager assets, String path, File target) throws IOException {
        try (InputStream in = assets.open(path)) {
            int size = in.available();
            if (target.isFile() && target.length() == size) {
                return false;
            }
            File parent = target.getParentFile();
            if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
                throw new IOException("cannot make " + parent);
            }
            try (OutputStream out = new FileOutputStream(target)) {
                byte[] chunk = new byte[8192];
                for (int n; (n = in.read(chunk)) > 0; ) {
                    out.write(chunk, 0, n);
                }
            }
            return true;
        }
    }

    /** Shows the files under dir (a path in the base folder; null for the whole folder). */
    public static void show(Context ctx, String dir) {
        final File root = dir == null ? baseDir(ctx) : new File(baseDir(ctx), dir);
        List<String> lines = new ArrayList<>();
        list(root, "", lines);
        Collections.sort(lines);
        StringBuilder text = new StringBuilder();
        for (String line : lines) {
            text.append(line).append('\n');
        }
        final String message = lines.isEmpty() ? "no files" : text.toString().trim();
        Log.i(TAG, root + ":\n" + message);
        if (!(ctx instanceof Activity)) {
            return;
        }
        final Activity activity = (Activity) ctx;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity)
                        .setTitle(root.getPath())
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        });
    }

    private static void list(File dir, String prefix, List<String> lines) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                list(file, prefix + file.getName() + "/", lines);
            } else {
                lines.add(prefix + file.getName() + " " + file.length());
            }
        }
    }
}
