/*
 * Holds a playlist's tracks with a current index and moves through them under its shuffle and
 * repeat modes. Builder turns four parallel arrays of files, titles, descriptions and types into a
 * playlist, fetching each remote .pls or .m3u file over HTTP and putting the addresses it lists in
 * its place. FileStore writes a playlist as one JSON object and loads it back, and the public
 * constructor then copies the loaded fields into a new instance. next and previous walk the order
 * from order(), which is the shuffle permutation only while its length matches the item count.
 */
package seven.korea.music.sh;

import android.content.Context;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen, with the current track, the play order and the modes that steer it. The
 * screen and the audio service share one instance while the service plays it.
 */
public class Playlist {
    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK repeats only when a track ends; a manual next still moves on.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum UpdateMode { AUTOMATIC }

    /** Who moves to another track: the user, or the end of the track playing. */
    public enum Trigger { MANUAL, TRACK_ENDED }

    public String id;
    public String title;
    public String description;
    public String genre;
    public String category;
    public String language;
    /** The playlist's asset path, e.g. "Audio45046/playlist_1"; its folder holds the bundled tracks. */
    public String path;
    public String folder;
    public String activityClassName;
    public Builder.Source source;
    public UpdateMode updateMode;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ArrayList<AudioItem> items = new ArrayList<>();
    /** The play order under SHUFFLE: item indexes. */
    public ArrayList<Integer> shuffleOrder = new ArrayList<>();
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track; it is not checked against the items when set.
     */
    private int currentIndex = -1;

    private Playlist() { }

    /** The playlist a FileStore loaded. */
    public Playlist(FileStore store, Context context) {
        // Fails with a NullPointerException unless the store has loaded a playlist; load sets it
        // only on success.
        Playlist loaded = store.playlist;
        id = loaded.id;
        title = loaded.title;
        description = loaded.description;
        genre = loaded.genre;
        category = loaded.category;
        language = loaded.language;
        path = loaded.path;
        folder = loaded.folder;
        activityClassName = loaded.activityClassName;
        source = loaded.source;
        updateMode = loaded.updateMode;
        shuffleMode = loaded.shuffleMode;
        repeatMode = loaded.repeatMode;
        // The item and shuffle-order lists are assigned by reference, so this instance and the
        // store's playlist share them.
        items = loaded.items;
        shuffleOrder = loaded.shuffleOrder;
        playerState = loaded.playerState;
        currentIndex = loaded.currentIndex;
    }

    /** Playlists are shared between the screen and the service, and are changed on the main thread only. */
    public static void checkState() {
        // Compares loopers rather than threads, so a background thread that has a Looper of its
        // own is still rejected.
        if (Looper.myLooper() != Looper.getMainLooper())
            throw new IllegalStateException("Playlists are changed on the main thread only");
    }

    /** True when the track files name a remote playlist file, which has to be fetched to give playable entries. */
    public static boolean isExpandable(Context context) {
        for (String file : context.getResources().getStringArray(R.array.Audio45046_track_files))
            if (isPlaylistFile(file))
                return true;
        return false;
    }

    private static boolean isPlaylistFile(String file) {
        String lower = file.toLowerCase();
        return (lower.startsWith("http://") || lower.startsWith("https://"))
                && (lower.endsWith(".pls") || lower.endsWith(".m3u"));
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        // Guarding -1 keeps "no current track" from matching a caller's -1 sentinel.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** A new play order for SHUFFLE. */
    public void shuffle() {
        // A fresh identity list 0..n-1 is permuted, so each index appears once; with three items
        // the result could be [2, 0, 1].
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            shuffleOrder.add(i);
        Collections.shuffle(shuffleOrder);
    }

    /** The item indexes in play order. */
    private List<Integer> order() {
        // The size check makes a stale permutation fall back to list order instead of naming
        // indexes that are gone or missing.
        if (shuffleMode == ShuffleMode.SHUFFLE && shuffleOrder != null && shuffleOrder.size() == items.size())
            return shuffleOrder;
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            order.add(i);
        return order;
    }

    /**
     * Moves to the next track in play order. A track that ends under ONE_TRACK plays again; past
     * the last track the order starts over only under ALL_TRACKS. False when nothing is next.
     */
    public boolean next(Trigger trigger) {
        if (items.isEmpty())
            return false;
        // The index stays put and true tells the caller to play the same track again.
        if (trigger == Trigger.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return true;
        List<Integer> order = order();
        // indexOf gives -1 when the current index is not in the order, so the move goes to the
        // first entry in play order. With order [2, 0, 1] and current 0, the position is 2 and the
        // new current index is 1.
        int position = order.indexOf(currentIndex) + 1;
        if (position >= order.size()) {
            // From current 1 in that order the position is 3; only ALL_TRACKS wraps it to 0,
            // giving index 2, otherwise the current index is left as it was.
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = 0;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** Moves to the previous track in play order; before the first only under ALL_TRACKS, to the last. */
    public boolean previous() {
        if (items.isEmpty())
            return false;
        List<Integer> order = order();
        // With no current track this is -2, so previous reaches the last entry only under
        // ALL_TRACKS and otherwise fails.
        int position = order.indexOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = order.size() - 1;
        }
        currentIndex = order.get(position);
        return true;
    }

    /** The same list, whatever its current track, order, modes and player state. */
    public boolean isSameAs(Playlist other) {
        // Items are compared element by element with AudioItem's equals, in order.
        return other != null && EqualityUtils.areEqual(id, other.id) && EqualityUtils.areEqual(path, other.path)
                && EqualityUtils.areEqual(activityClassName, other.activityClassName)
                && EqualityUtils.areEqual(items, other.items);
    }

    /** Makes a playlist from the four track arrays, fetching remote playlist files when it expands them. */
    public static class Builder {
        public enum Source { ARRAYS }

        public enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        public String id;
        public String title;
        public String description;
        public String genre;
        public String category;
        public String language;
        public String path;
        public String activityClassName;
        public Source source;
        public UpdateMode updateMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /**
         * Volatile so that a cancel made on another thread is seen by the loop in addTracks.
         */
        public volatile State state = State.PENDING;
        private final ArrayList<AudioItem> items = new ArrayList<>();

        public Builder(Context context) { }

        public Builder(String id, String title) {
            this.id = id;
            this.title = title;
        }

        /** The tracks as the arrays give them. */
        public Builder setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Replaces earlier tracks; addTracks appends instead.
            items.clear();
            // titles, descriptions and types are read at each file's index, so each must be at
            // least as long as files.
            for (int i = 0; i < files.length; i++)
                items.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.Type.parse(types[i])));
            return this;
        }

        /**
         * The tracks of the arrays, each remote playlist file replaced by the entries it lists,
         * which keep its title, description and type. One that can't be fetched stays as it is.
         */
        public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            state = State.RUNNING;
            // Cancellation is checked before each file, so tracks already added stay and the rest
            // are skipped.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.Type type = AudioItem.Type.parse(types[i]);
                List<String> entries = null;
                if (isPlaylistFile(files[i])) {
                    try {
                        // An IOException from the fetch is logged and the file falls back to a
                        // single item; a runtime exception still reaches the caller.
                        entries = readPlaylistFile(files[i]);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (entries == null || entries.isEmpty())
                    entries = Collections.singletonList(files[i]);
                // A .pls that lists two streams gives two items that share the one title,
                // description and type.
                for (String entry : entries)
                    items.add(new AudioItem(entry, titles[i], descriptions[i], type));
            }
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            // With no id, the path stands in as the identifier.
            playlist.id = id != null ? id : path;
            playlist.title = title;
            playlist.description = description;
            playlist.genre = genre;
            playlist.category = category;
            playlist.language = language;
            playlist.path = path;
            // For "Audio45046/playlist_1" the folder becomes "Audio45046"; a path with no slash or
            // only a leading one leaves it null.
            if (path != null && path.lastIndexOf('/') > 0)
                playlist.folder = path.substring(0, path.lastIndexOf('/'));
            playlist.activityClassName = activityClassName;
            playlist.source = source;
            playlist.updateMode = updateMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // A copy, so later changes to the builder's items don't reach the playlist.
            playlist.items = new ArrayList<>(items);
            // A permutation is made even under SEQUENTIAL, so a later switch to SHUFFLE finds one
            // of the right size.
            playlist.shuffle();
            if (state != State.CANCELLED)
                state = State.FINISHED;
            return playlist;
        }

        public void cancel() {
            state = State.CANCELLED;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /** The addresses a .pls (FileN= lines) or .m3u (lines that are not comments) file lists. */
    static List<String> readPlaylistFile(String address) throws IOException {
        // An HTTP error status surfaces as an IOException from getInputStream, which addTracks
        // treats as a file it could not fetch.
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(5000);
        List<String> entries = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
            boolean pls = address.toLowerCase().endsWith(".pls");
            for (String line; (line = reader.readLine()) != null; ) {
                line = line.trim();
                if (pls && line.toLowerCase().startsWith("file") && line.indexOf('=') > 0)
                    entries.add(line.substring(line.indexOf('=') + 1).trim());
                else if (!pls && line.length() > 0 && !line.startsWith("#"))
                    entries.add(line);
            }
        } finally {
            // The connection is released whether reading finished or threw.
            connection.disconnect();
        }
        return entries;
    }

    /** Writes a playlist to a file and reads it back, as JSON, with the time it was written. */
    public static class FileStore {
        public enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        public volatile State state = State.PENDING;
        /** When the loaded file was written, in milliseconds. */
        public long timestamp;
        private Playlist playlist;

        public FileStore() { }

        public FileStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public void write(DataOutputStream output) throws IOException {
            try {
                JSONObject json = new JSONObject();
                // The write time goes into the JSON and comes back as timestamp on load.
                json.put("timestamp", System.currentTimeMillis());
                // org.json drops a key whose value is null, and load's optString(name, null) turns
                // the missing key back into null.
                json.put("id", playlist.id).put("title", playlist.title).put("description", playlist.description);
                json.put("genre", playlist.genre).put("category", playlist.category).put("language", playlist.language);
                json.put("path", playlist.path).put("folder", playlist.folder).put("activityClassName", playlist.activityClassName);
                json.put("source", name(playlist.source)).put("updateMode", name(playlist.updateMode));
                json.put("shuffleMode", name(playlist.shuffleMode)).put("repeatMode", name(playlist.repeatMode));
                json.put("playerState", name(playlist.playerState)).put("currentIndex", playlist.currentIndex);
                json.put("shuffleOrder", new JSONArray(playlist.shuffleOrder));
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items)
                    items.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("artist", item.artist).put("album", item.album)
                            .put("year", item.year).put("type", item.type.name()));
                json.put("items", items);
                // Only the bytes are written; closing and flushing the stream are left to the
                // caller.
                output.write(json.toString().getBytes(StandardCharsets.UTF_8));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        /** Reads the app's file of that name; FileNotFoundException when there is none. */
        public void load(Context context, String filename) throws IOException {
            // A FileNotFoundException from openFileInput leaves the state at RUNNING.
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream input = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // The whole file is buffered in memory before parsing; a cancel stops the copy
                // after the current block.
                for (int count; (count = input.read(buffer)) > 0 && !isCancelled(); )
                    bytes.write(buffer, 0, count);
            }
            // A cancelled load keeps the state CANCELLED and leaves the previous playlist and
            // timestamp as they were.
            if (isCancelled())
                return;
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                Playlist loaded = new Playlist();
                loaded.id = json.optString("id", null);
                loaded.title = json.optString("title", null);
                loaded.description = json.optString("description", null);
                loaded.genre = json.optString("genre", null);
                loaded.category = json.optString("category", null);
                loaded.language = json.optString("language", null);
                loaded.path = json.optString("path", null);
                loaded.folder = json.optString("folder", null);
                loaded.activityClassName = json.optString("activityClassName", null);
                // source and updateMode may be absent; the modes, player state, index, shuffle
                // order, items and timestamp below are required.
                if (json.has("source"))
                    loaded.source = Builder.Source.valueOf(json.getString("source"));
                if (json.has("updateMode"))
                    loaded.updateMode = UpdateMode.valueOf(json.getString("updateMode"));
                // A missing key throws a JSONException and an unknown enum name an
                // IllegalArgumentException; both end in FAILED.
                loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.playerState = AudioService.State.valueOf(json.getString("playerState"));
                loaded.currentIndex = json.getInt("currentIndex");
                JSONArray order = json.getJSONArray("shuffleOrder");
                for (int i = 0; i < order.length(); i++)
                    loaded.shuffleOrder.add(order.getInt(i));
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    JSONObject entry = items.getJSONObject(i);
                    AudioItem item = new AudioItem(entry.optString("uri", null), entry.optString("title", null),
                            entry.optString("description", null), AudioItem.Type.valueOf(entry.getString("type")));
                    item.artist = entry.optString("artist", null);
                    item.album = entry.optString("album", null);
                    item.year = entry.optString("year", null);
                    loaded.items.add(item);
                }
                timestamp = json.getLong("timestamp");
                // Assigned only after every field parsed, so a failed load never exposes a
                // half-read playlist.
                playlist = loaded;
                state = State.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }

        private static String name(Enum<?> value) {
            // Null stays null, which makes put drop the key.
            return value != null ? value.name() : null;
        }
    }
}
