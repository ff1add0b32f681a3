package seven.korea.music.sh;

/**
 * The tags of a track, as a TrackInfoTask read them. Any of them may be null when the file has no
 * such tag.
 */
public class TrackInfo {
    public final String title;
    public final String album;
    public final String artist;
    public final String year;

    public TrackInfo(String title, String album, String artist, String year) {
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.year = year;
    }
}
