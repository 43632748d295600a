/*
 * Keeps cache items in a LinkedHashMap in insertion order, so trim evicts from the oldest end. A
 * new key enters only through obtain, which runs trim straight away. Status changes go out through
 * statusListener. Evicted files are deleted in the background by FileDeleter, whose result reaches
 * deleteListener on the main thread. save and load turn the whole map into a JSON array of objects
 * with uri, status, pinned, size and tempPath, and back.
 */
package com.synevo.com;

import android.content.Context;
import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Cache items by uri, oldest first. A map that holds more items than its capacity drops its oldest
 * unpinned item, deletes that item's file and reports the result to deleteListener. The cache file
 * format that AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater share is written and read
 * here. The methods are synchronized, since the saver and updater read maps on their worker
 * threads.
 */
public class AudioCacheMap {
    /**
     * Told once for each evicted item whose file existed at eviction, with the path that was
     * handed to FileDeleter.
     */
    public interface DeleteListener {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * With capacity 0, each obtain of a new key evicts every older unpinned item and keeps only
     * the new one, since trim spares keep.
     */
    static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * Both listeners are read once into a local before use, so another thread can swap them
     * without taking the lock.
     */
    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int capacity;
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * The folder audio_cache in java.io.tmpdir, which Android points at the app's cache directory.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getAbsolutePath();
    }

    /**
     * The cache folder plus the uri's last path segment, or "" when the uri has none.
     */
    public String getFilePath(String uri) {
        String name = Uri.parse(uri).getLastPathSegment();
        if (name == null || name.length() <= 0) {
            return "";
        }
        return new File(getDirectory(), name).getAbsolutePath();
    }

    /**
     * FileDownloader writes beside the target under the same name.
     */
    public String createTempPath(String uri) {
        return getFilePath(uri) + ".part";
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // An unknown key gets a fresh default item that is not stored, so changing that item
        // leaves the map as it was.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isQueued(String key) {
        CacheItem item = items.get(key);
        return item != null && (item.status == CacheItem.Status.QUEUED ||
                item.status == CacheItem.Status.DOWNLOADING);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    public synchronized void setPinned(String key, boolean pinned) {
        // On an unknown key these setters create the item, which may evict an older unpinned one.
        obtain(key).pinned = pinned;
    }

    public synchronized void setSize(String key, int size) {
        obtain(key).size = size;
    }

    public synchronized void setTempPath(String key, String tempPath) {
        obtain(key).tempPath = tempPath;
    }

    public synchronized String getTempPath(String key) {
        // Goes through getItem, so an unknown key gives the default tempPath without creating an
        // item.
        return getItem(key).tempPath;
    }

    public void setStatus(String key, CacheItem.Status status) {
        CacheItem.Status old;
        synchronized (this) {
            // obtain creates a new item in READY, so a first call with READY on a new key counts
            // as no change and tells no one.
            CacheItem item = obtain(key);
            old = item.status;
            item.status = status;
        }
        // Told outside the lock: the service's listener broadcasts.
        StatusListener listener = statusListener;
        if (old != status && listener != null) {
            listener.onStatusChanged(key, status);
        }
    }

    public void setSizeAndStatus(String key, int size, CacheItem.Status status) {
        // Two separately locked steps: the size is in place before the status listener hears of
        // the change.
        setSize(key, size);
        setStatus(key, status);
    }

    /**
     * Copies the items of other into this map. Where both hold a uri, other's item wins.
     */
    public void mergeFrom(AudioCacheMap other) {
        Map<String, CacheItem> copy;
        // Only one lock is held at a time, never both, so two maps merging into each other cannot
        // deadlock. The copy holds the same CacheItem objects, so afterwards both maps share them.
        synchronized (other) {
            copy = new LinkedHashMap<String, CacheItem>(other.items);
        }
        synchronized (this) {
            // LinkedHashMap keeps the position of a key already present, so an overlapping uri
            // keeps this map's age while taking other's item; new uris go after all existing ones,
            // in other's order.
            items.putAll(copy);
            // null spares no key, so merged-in items can be evicted too; pinned items never are,
            // and the map stays above capacity when too many are pinned.
            trim(null);
        }
    }

    private CacheItem obtain(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
            // keep is the new key, so trim never evicts the item about to be returned.
            trim(key);
        }
        return item;
    }

    /**
     * Drops the oldest unpinned items, except keep, until the map is within its capacity.
     */
    private void trim(String keep) {
        Iterator<Map.Entry<String, CacheItem>> it = items.entrySet().iterator();
        // Example with capacity 2 holding a (pinned) and b, then adding c: size 3, a is skipped as
        // pinned, b is removed and its file deleted, size 2 stops the loop and c stays.
        while (items.size() > capacity && it.hasNext()) {
            Map.Entry<String, CacheItem> entry = it.next();
            if (!entry.getValue().pinned && !entry.getKey().equals(keep)) {
                it.remove();
                deleteFileOf(entry.getKey());
            }
        }
    }

    private void deleteFileOf(final String key) {
        final String path = getFilePath(key);
        // A uri with no last path segment, or with no file on disk, leaves nothing to delete and
        // nothing to report.
        if (path.length() <= 0 || !new File(path).exists()) {
            return;
        }
        FileDeleter.DeleteCallback callback = new FileDeleter.DeleteCallback() {
            @Override
            public void onResult(boolean success) {
                // Read when the result arrives, not when the delete starts, so whichever listener
                // is set at that moment is told.
                DeleteListener listener = deleteListener;
                if (listener != null) {
                    listener.onDeleteResult(key, path, success);
                }
            }
        };
        (new FileDeleter(callback)).execute(path);
    }

    /**
     * Writes the items, oldest first, as a JSON array to the app's private file filename.
     */
    void save(Context context, String filename) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // Only building the array holds the lock; the file is written after it is released, so
            // a slow write does not block other callers.
            synchronized (this) {
                for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                    CacheItem item = entry.getValue();
                    array.put(new JSONObject()
                            .put("uri", entry.getKey())
                            .put("status", item.status.name())
                            .put("pinned", item.pinned)
                            .put("size", item.size)
                            .put("tempPath", item.tempPath));
                }
            }
        }
        catch (JSONException e) {
            throw new IOException(e);
        }
        OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            out.write(array.toString().getBytes("UTF-8"));
        }
        finally {
            out.close();
        }
    }

    /**
     * Reads the app's private file filename into a new map of the default capacity. A missing file
     * throws FileNotFoundException, a corrupt one IOException.
     */
    static AudioCacheMap load(Context context, String filename) throws IOException {
        String text = readPrivateFile(context, filename);
        // Items are put straight into the map, without obtain or trim, so a loaded map keeps every
        // entry of the file even beyond its capacity. It also has no listeners.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        try {
            JSONArray array = new JSONArray(text);
            for (int i = 0; i < array.length(); i++) {
                JSONObject o = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                // valueOf throws IllegalArgumentException for a name that is not a Status; it is
                // caught below together with the JSON errors.
                item.status = CacheItem.Status.valueOf(o.getString("status"));
                item.pinned = o.getBoolean("pinned");
                item.size = o.getInt("size");
                item.tempPath = o.getString("tempPath");
                // A uri that appears twice keeps its first position and the later item.
                map.items.put(o.getString("uri"), item);
            }
        }
        catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    /**
     * The text of the app's private file filename. Playlist files are read with it too.
     */
    static String readPrivateFile(Context context, String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        InputStream in = context.openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            // read returns -1 at the end. The bytes are decoded only once all have been read, so a
            // UTF-8 character split across two reads stays whole.
            for (int n; (n = in.read(buffer)) > 0; ) {
                bytes.write(buffer, 0, n);
            }
        }
        finally {
            in.close();
        }
        return bytes.toString("UTF-8");
    }
}
