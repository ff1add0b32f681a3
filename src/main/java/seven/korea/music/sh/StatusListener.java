package seven.korea.music.sh;

/** Receives the status, progress and downloaded flag of cached items. */
public interface StatusListener {
    void setItemStatus(String songURI, CacheItem.Status status);

    void setItemProgress(String songURI, int progress);

    void setItemFlag(String songURI, boolean flag);

    /** Told each time an item's status changes. */
    interface StatusCallback {
        void onStatusChanged(String songURI, CacheItem.Status status);
    }
}
