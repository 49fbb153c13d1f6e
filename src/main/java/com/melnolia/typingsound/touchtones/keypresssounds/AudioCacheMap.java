/*
 * Keeps an insertion-ordered map from uri to CacheItem, guarded by this object's monitor. Every
 * public method is synchronized, and the private helpers obtain and isPathUsed rely on their
 * callers already holding that lock. Reads never create entries: an unknown uri yields a fresh
 * blank CacheItem. Every setter creates the entry on first use, and that can evict the eldest
 * entry. An eviction starts a background file delete that reports back later through
 * deleteListener. Status changes made through setStatus reach statusListener on the caller's
 * thread.
 */
package com.melnolia.typingsound.touchtones.keypresssounds;

import com.melnolia.typingsound.touchtones.keypresssounds.CacheItem.CacheItemStatus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The audio cache: uri to CacheItem, holding at most maxSize entries. When one more is added the
 * eldest is dropped and its downloaded file deleted. It is saved to and loaded from a plain JSON
 * file by AudioCacheSaver, AudioCacheLoader and AudioCacheUpdater.
 */
public class AudioCacheMap {
    public interface DeleteListener {
        void onDeleteResult(String uri, String path, boolean deleted);
    }

    /**
     * Its limit is 0, so a setter called on it adds an entry and evicts it again at once, and
     * reads always see an empty map.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(0, null);

    /**
     * Both listeners are volatile and are copied into a local before the null check, so another
     * thread can replace or clear them at any time.
     */
    public volatile AudioCacheStatusListener statusListener;
    public volatile DeleteListener deleteListener;

    /**
     * A LinkedHashMap in insertion order, not access order. Reads therefore do not refresh an
     * entry, the eldest is the uri first put, and putting an existing key again keeps its place.
     */
    private final Map<String, CacheItem> entries;

    public AudioCacheMap(final int maxSize, DeleteListener deleteListener) {
        this.deleteListener = deleteListener;
        this.entries = new LinkedHashMap<String, CacheItem>() {
            @Override
            protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
                // LinkedHashMap calls this after a new key is added. With maxSize 3, adding a
                // fourth distinct uri makes size() 4, so the first uri put is evicted.
                if (size() <= maxSize) {
                    return false;
                }
                final CacheItem item = eldest.getValue();
                // Only an entry marked downloaded with a non-empty path has its file deleted. Any
                // other evicted entry loses its slot, and files at its path are left on disk.
                if (item.downloaded && item.path.length() > 0) {
                    // The delete runs as an AsyncTask, so removal from the map does not wait for
                    // the disk. The result reaches deleteListener later through the task's
                    // onPostExecute, after this lock has been released.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public void onResult(boolean deleted) {
                            DeleteListener listener = AudioCacheMap.this.deleteListener;
                            if (listener != null) {
                                listener.onDeleteResult(item.uri, item.path, deleted);
                            }
                        }
                    }).execute(item.path);
                }
                // Returning true makes LinkedHashMap drop eldest whether or not a delete was
                // started.
                return true;
            }
        };
    }

    /**
     * Downloaded files live in a folder of the app's cache: Android points java.io.tmpdir there.
     */
    public String getDirectory() {
        // Nothing here creates the folder; reservePath only builds names inside it.
        return new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    }

    public synchronized boolean hasEntry(String uri) {
        return entries.containsKey(uri);
    }

    public synchronized CacheItem getEntry(String uri) {
        CacheItem item = entries.get(uri);
        // The blank item has an empty uri and path, is not downloaded, has status READY and is not
        // stored, so changing it does not affect the map.
        return item != null ? item : CacheItem.empty();
    }

    public synchronized boolean isStored(String uri) {
        return getEntry(uri).downloaded;
    }

    public synchronized String getFilePath(String uri) {
        return getEntry(uri).path;
    }

    public synchronized String getFileName(String uri) {
        // For an unknown uri the path is empty, so the returned name is empty too.
        return new File(getFilePath(uri)).getName();
    }

    /**
     * Not synchronized itself; only the synchronized setters call it. Creating an entry here can
     * evict the eldest.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = entries.get(uri);
        if (item == null) {
            item = new CacheItem();
            item.uri = uri;
            entries.put(uri, item);
        }
        return item;
    }

    public synchronized void setPath(String uri, String path) {
        obtain(uri).path = path;
    }

    public synchronized void setDownloaded(String uri, boolean downloaded) {
        obtain(uri).downloaded = downloaded;
    }

    public synchronized void setProgress(String uri, int newProgressPercent) {
        obtain(uri).progressPercent = newProgressPercent;
    }

    public synchronized void setProgressStatus(String uri, int newProgressPercent, CacheItemStatus status) {
        // Both steps run while this lock is held, so no other thread sees the new progress next to
        // the old status. Only the status change reaches statusListener.
        setProgress(uri, newProgressPercent);
        setStatus(uri, status);
    }

    /**
     * Creates a missing entry. Only a change of status reaches statusListener.
     */
    public synchronized void setStatus(String uri, CacheItemStatus status) {
        CacheItem item = obtain(uri);
        // When the status changes, the listener runs on the calling thread while this map's lock
        // is still held.
        if (item.status != status) {
            item.status = status;
            AudioCacheStatusListener listener = statusListener;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    /**
     * A file named after the uri's last segment, numbered when another entry or a file has it.
     */
    public synchronized String reservePath(String uri) {
        String name = uri.replaceFirst("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        File file = new File(getDirectory(), name);
        // Tries name, then 1_name, 2_name and so on, until the path neither exists on disk nor
        // belongs to any entry. Nothing is recorded here, so the caller stores the result with
        // setPath for later calls to skip it.
        for (int i = 1; file.exists() || isPathUsed(file.getPath()); i++) {
            file = new File(getDirectory(), i + "_" + name);
        }
        return file.getPath();
    }

    private boolean isPathUsed(String path) {
        // A linear scan over all entries, bounded by the map's size limit.
        for (CacheItem item : entries.values()) {
            if (item.path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Adds the entries of other that this map lacks.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        // Holds both monitors, this map's first, so other cannot change while it is read.
        synchronized (other) {
            for (CacheItem item : other.entries.values()) {
                if (!entries.containsKey(item.uri)) {
                    // Afterwards both maps hold the same CacheItem object, so a setter on either
                    // map changes it in both. Each new key can evict this map's eldest entry, and
                    // that may be an entry merged just before.
                    entries.put(item.uri, item);
                }
            }
        }
    }

    public synchronized void save(File file) throws IOException {
        JSONArray array = new JSONArray();
        try {
            // progressPercent is not written, so an entry that is saved and loaded again comes
            // back with progress 0. load reads the status back with valueOf.
            for (CacheItem item : entries.values()) {
                array.put(new JSONObject()
                        .put("uri", item.uri)
                        .put("path", item.path)
                        .put("downloaded", item.downloaded)
                        .put("status", item.status.name()));
            }
        } catch (JSONException e) {
            // Wrapped so that callers need to handle only IOException.
            throw new IOException(e);
        }
        // FileOutputStream replaces the file's contents, and the stream is closed even when write
        // throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(array.toString().getBytes("UTF-8"));
        }
    }

    /**
     * Adds the entries saved in file, replacing those of the same uri.
     */
    public synchronized void load(File file) throws IOException {
        // Reads the whole file into one array sized by its length. A missing file has length 0,
        // and FileInputStream then throws FileNotFoundException, which AudioCacheLoader reports on
        // its own.
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
        }
        try {
            // A missing key, a wrong type or an unknown status name becomes an IOException.
            // Entries read before the bad one stay in the map.
            JSONArray array = new JSONArray(new String(data, "UTF-8"));
            for (int i = 0; i < array.length(); i++) {
                JSONObject object = array.getJSONObject(i);
                CacheItem item = new CacheItem();
                item.uri = object.getString("uri");
                item.path = object.getString("path");
                item.downloaded = object.getBoolean("downloaded");
                item.status = CacheItemStatus.valueOf(object.getString("status"));
                // A uri already present is replaced in place and keeps its position. New uris go
                // to the end and can evict the eldest as loading goes on.
                entries.put(item.uri, item);
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException(e);
        }
    }
}
