package seven.korea.music.sh;

import android.os.Environment;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cached tracks of one cache file, keyed by track URI. Downloaded files are kept in one folder
 * on external storage. AudioCacheLoader reads a map and AudioCacheSaver writes it.
 */
public class AudioCacheMap {
    /** Told the result of deleting an item's file. */
    public interface DeleteCallback {
        void onDeleted(String songURI, String path, boolean success);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    /** Read from background tasks too, so it is a concurrent map. */
    final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    StatusListener.StatusCallback statusCallback;
    DeleteCallback deleteCallback;

    public AudioCacheMap(DeleteCallback deleteCallback) {
        this.deleteCallback = deleteCallback;
    }

    /** The item for a URI, created when the map has none. */
    final CacheItem obtain(String songURI) {
        CacheItem item = items.get(songURI);
        if (item == null) {
            item = CacheItem.empty();
            items.put(songURI, item);
        }
        return item;
    }

    public final void setStatus(String songURI, CacheItem.Status status) {
        obtain(songURI).state = CacheItem.stateOf(status);
        if (statusCallback != null)
            statusCallback.onStatusChanged(songURI, status);
    }

    public final void setProgress(String songURI, int progress) {
        obtain(songURI).progress = progress;
    }

    /** Sets whether the item's file is downloaded. */
    public final void setFlag(String songURI, boolean flag) {
        obtain(songURI).downloaded = flag;
    }

    /** Keeps the name of the file at this path in the cache folder. */
    public final void setPath(String songURI, String path) {
        obtain(songURI).fileName = new File(path).getName();
    }

    /** The item for a URI, or an empty one that is not in the map. */
    public final CacheItem getItem(String songURI) {
        CacheItem item = songURI == null ? null : items.get(songURI);
        return item != null ? item : CacheItem.empty();
    }

    public final CacheItem.State getState(String songURI) {
        return getItem(songURI).state;
    }

    public final boolean hasItem(String songURI) {
        return songURI != null && items.containsKey(songURI);
    }

    public final boolean isCached(String songURI) {
        return getItem(songURI).downloaded;
    }

    /** The full path of the item's file, or empty if it has none. */
    public final String getFilePath(String songURI) {
        String fileName = getItem(songURI).fileName;
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getPath() : "";
    }

    /** The cache folder on external storage. */
    public final String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/seven.korea.music.sh/files/audio_cache").getPath();
    }

    /**
     * A path in the cache folder that no file has yet, named after the URI's hash and last segment,
     * so that two URIs ending in the same name get different files.
     */
    public final String newPath(String songURI) {
        String name = Integer.toHexString(songURI.hashCode()) + "_"
                + songURI.substring(songURI.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        File file = new File(getDirectory(), name);
        for (int i = 1; file.exists(); i++)
            file = new File(getDirectory(), i + "_" + name);
        return file.getPath();
    }

    /** Copies the other map's items into this one, replacing items with the same URI. */
    public final void mergeFrom(AudioCacheMap other) {
        items.putAll(other.items);
    }
}
