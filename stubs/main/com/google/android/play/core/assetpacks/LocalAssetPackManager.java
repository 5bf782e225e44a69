// Stand-in for Play Asset Delivery (com.google.android.play:asset-delivery, which no registry here serves):
// a pack is a folder under the app's files folder (assetpacks/<name>, its assets in assets/); fetch makes it
// (pending, downloading, completed, each reported on the main thread), cancel stops a fetch not yet done,
// removePack deletes it. Every answer comes from these states and folders.
package com.google.android.play.core.assetpacks;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

class LocalAssetPackManager implements AssetPackManager {
    static final int PENDING = 1;
    static final int DOWNLOADING = 2;
    static final int COMPLETED = 4;
    static final int CANCELED = 6;
    static final int WAITING_FOR_WIFI = 7;
    static final int NOT_INSTALLED = 8;
    static final int INVALID_REQUEST = -3;

    private final Context context;
    private final File root;
    private final Map<String, Integer> statuses = new LinkedHashMap<>();
    private final List<AssetPackStateUpdateListener> listeners = new CopyOnWriteArrayList<>();
    private final Handler main = new Handler(Looper.getMainLooper());

    LocalAssetPackManager(Context context) {
        this.context = context;
        root = new File(context.getFilesDir(), "assetpacks");
        File[] packs = root.listFiles(File::isDirectory);
        if (packs != null) {
            for (File pack : packs) {
                statuses.put(pack.getName(), COMPLETED);
            }
        }
    }

    boolean isFor(Context context) {
        return this.context == context;
    }

    private synchronized AssetPackState state(String name) {
        Integer status = statuses.get(name);
        long size = status != null && status == COMPLETED ? size(new File(root, name)) : 0;
        // In this stub, the error code is always 0, and both byte counts are the pack folder's
        // size once it is completed and 0 before that. No download progress is ever reported,
        // unlike Play Asset Delivery, whose states count the bytes as a download goes on.
        return new AssetPackState(name, status == null ? NOT_INSTALLED : status, 0, size, size);
    }

    private static long size(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += size(child);
        }
        return size;
    }

    private AssetPackStates states(List<String> names) {
        Map<String, AssetPackState> states = new LinkedHashMap<>();
        for (String name : names) {
            states.put(name, state(name));
        }
        return new AssetPackStates(states);
    }

    private void setStatus(String name, int status) {
        synchronized (this) {
            statuses.put(name, status);
        }
        final AssetPackState state = state(name);
        main.post(() -> {
            for (AssetPackStateUpdateListener listener : listeners) {
                listener.onStateUpdate(state);
            }
        });
    }

    @Override
    public Task<AssetPackStates> fetch(List<String> packNames) {
        final List<String> started = new ArrayList<>();
        for (String name : packNames) {
            if (state(name).status() != COMPLETED) {
                setStatus(name, PENDING);
                started.add(name);
            }
        }
        main.post(() -> {
            for (String name : started) {
                if (state(name).status() != PENDING) {
                    continue;
                }
                setStatus(name, DOWNLOADING);
                // In this stub, fetch only creates an empty assets folder on the main thread and
                // reports DOWNLOADING and then COMPLETED at once. Play Asset Delivery instead
                // downloads the pack's contents from Google Play, so a pack fetched here holds no
                // files.
                new File(root, name + "/assets").mkdirs();
                setStatus(name, COMPLETED);
            }
        });
        return Tasks.forResult(states(packNames));
    }

    @Override
    public AssetPackStates cancel(List<String> packNames) {
        for (String name : packNames) {
            int status = state(name).status();
            if (status == PENDING || status == DOWNLOADING || status == WAITING_FOR_WIFI) {
                setStatus(name, CANCELED);
            }
        }
        return states(packNames);
    }

    @Override
    public Task<AssetPackStates> getPackStates(List<String> packNames) {
        return Tasks.forResult(states(packNames));
    }

    @Override
    public Task<Void> removePack(String packName) {
        if (state(packName).status() != COMPLETED) {
            return Tasks.forException(new IllegalStateException("error " + INVALID_REQUEST + ": pack not installed: " + packName));
        }
        delete(new File(root, packName));
        setStatus(packName, NOT_INSTALLED);
        return Tasks.forResult(null);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }

    @Override
    public AssetPackLocation getPackLocation(String packName) {
        if (state(packName).status() != COMPLETED) {
            return null;
        }
        File pack = new File(root, packName);
        return new AssetPackLocation(0, pack.getAbsolutePath(), new File(pack, "assets").getAbsolutePath());
    }

    @Override
    public synchronized Map<String, AssetPackLocation> getPackLocations() {
        Map<String, AssetPackLocation> locations = new LinkedHashMap<>();
        for (String name : statuses.keySet()) {
            AssetPackLocation location = getPackLocation(name);
            if (location != null) {
                locations.put(name, location);
            }
        }
        return locations;
    }

    /** Lets the packs that wait for Wi-Fi go on over mobile data: RESULT_OK if there were any, else RESULT_CANCELED. */
    @Override
    public Task<Integer> showConfirmationDialog(Activity activity) {
        // In this stub, no dialog is shown and the activity is ignored, so packs waiting for Wi-Fi
        // are fetched again at once. In Play Asset Delivery, a dialog asks the user before such
        // packs go on over mobile data.
        List<String> waiting = new ArrayList<>();
        synchronized (this) {
            for (Map.Entry<String, Integer> entry : statuses.entrySet()) {
                if (entry.getValue() == WAITING_FOR_WIFI) {
                    waiting.add(entry.getKey());
                }
            }
        }
        if (!waiting.isEmpty()) {
            fetch(waiting);
        }
        return Tasks.forResult(waiting.isEmpty() ? Activity.RESULT_CANCELED : Activity.RESULT_OK);
    }

    @Override
    public void registerListener(AssetPackStateUpdateListener listener) {
        listeners.add(listener);
    }

    @Override
    public void unregisterListener(AssetPackStateUpdateListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void clearListeners() {
        listeners.clear();
    }
}
