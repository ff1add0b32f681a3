package seven.korea.music.sh;

/** One entry of an audio cache map: where a track is stored and what is happening to it. */
public class CacheItem {
    /** What the list shows for a track: its download or playback state. */
    public enum State { NONE, QUEUED, DOWNLOADING, DOWNLOADED, PLAYING, STREAMING, PAUSED, STOPPED }

    /** The download status reported by the cache service. */
    public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /** The file's name in the cache folder; empty until a path is assigned. */
    public String fileName = "";
    /** True once the file is stored on the device. */
    public boolean downloaded;
    public State state = State.NONE;
    /** The last download progress reported for the item. */
    public int progress;
    /** The stored playback position in milliseconds. */
    public int position;

    public static CacheItem empty() {
        return new CacheItem();
    }

    /** QUEUED, DOWNLOADING and DOWNLOADED show as the state of the same name; the others as NONE. */
    static State stateOf(Status status) {
        switch (status) {
            case QUEUED:
                return State.QUEUED;
            case DOWNLOADING:
                return State.DOWNLOADING;
            case DOWNLOADED:
                return State.DOWNLOADED;
            default:
                return State.NONE;
        }
    }
}
