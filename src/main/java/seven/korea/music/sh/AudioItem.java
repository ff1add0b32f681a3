package seven.korea.music.sh;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Its uri is an asset path relative to the playlist folder, a file path,
 * or an http(s) address of a file or of a live stream.
 */
public class AudioItem implements Parcelable {
    /** The track types of the Audio45046_track_types array. */
    public enum Type {
        ASSET, FILE, URL, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /** "asset", "file", "url" or "live_stream", in any case; anything else is a FILE. */
        static Type parse(String name) {
            for (Type type : values())
                if (type.name().equalsIgnoreCase(name))
                    return type;
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isLink() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /** An asset's path: relative to the playlist folder when one is set. */
    public String assetPath(String folder) {
        return folder != null && folder.length() > 0 ? folder + "/" + uri : uri;
    }

    /** A remote file that can be stored in the audio cache; a live stream never ends, so it is not. */
    public boolean isDownloadable() {
        return isLink() && !type.isLiveStream();
    }

    /** Trims the address and drops a trailing slash, so that variants of one address compare equal. */
    public static String normalizeUri(String uri) {
        if (uri == null)
            return "";
        String normalized = uri.trim();
        while (normalized.endsWith("/"))
            normalized = normalized.substring(0, normalized.length() - 1);
        return normalized;
    }

    /** True when both are null, or both point at the same normalized address. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        if (a == null || b == null)
            return a == b;
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object other) {
        if (this == other)
            return true;
        if (!(other instanceof AudioItem))
            return false;
        AudioItem item = (AudioItem) other;
        return EqualityUtils.areEqual(uri, item.uri) && EqualityUtils.areEqual(title, item.title)
                && EqualityUtils.areEqual(description, item.description) && type == item.type;
    }

    @Override
    public int hashCode() {
        return uri == null ? 0 : uri.hashCode();
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        type = Type.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
