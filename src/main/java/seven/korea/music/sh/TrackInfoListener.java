package seven.korea.music.sh;

/**
 * Hears a TrackInfoTask's result. A listener implements either form of onTrackInfo: the tasks
 * report a TrackInfo, which reaches the four-string form unless the TrackInfo form is overridden,
 * and an error, which reaches onTrackInfo with null unless onError is overridden.
 */
public interface TrackInfoListener {
    default void onTrackInfo(String title, String album, String artist, String year) {
    }

    default void onTrackInfo(TrackInfo trackInfo) {
        if (trackInfo == null)
            onError();
        else
            onTrackInfo(trackInfo.title, trackInfo.album, trackInfo.artist, trackInfo.year);
    }

    default void onError() {
        onTrackInfo((TrackInfo) null);
    }
}
