/*
 * Tests the playlist manager service by starting its intents and recording, in order, every local
 * broadcast it sends as "NAME STATUS". listen() runs before each test. It calls Host.install()
 * first, which drops every receiver, and then registers the recorder, so the recorder sees each
 * broadcast before any screen does. run(...) clears the record, starts the intents, lets Host
 * deliver them, and returns a copy of the record. Two tests work on Playlist alone: one parses
 * remote PLS and M3U files served by a local HTTP server, and the other round-trips a playlist
 * through FileStore.
 */
package seven.korea.music.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.DataOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions are PREFIX + "action." + NAME and broadcasts are PREFIX + "broadcast." + NAME.
     * Extras use the separate EXTRA prefix.
     */
    private static final String PREFIX = "seven.korea.music.sh.Audio45046.PlaylistManager.";
    private static final String EXTRA = "seven.korea.music.sh.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Each entry is "NAME STATUS". STATUS reads "null" when the broadcast carries no status extra,
     * e.g. "PLAYLIST_SAVED null".
     */
    private final List<String> received = new ArrayList<>();
    private Audio45046 screen;
    /**
     * Set by the recorder as PLAYLIST_EXPANDED arrives, so it captures the refresh item's state at
     * that moment, before a later broadcast can change it.
     */
    private boolean spunWhileExpanding;

    @Before
    public void listen() throws Exception {
        // Must come before the registration below, because install() clears the broadcast manager.
        Host.install();
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(PREFIX + "broadcast." + name);
        // A broadcast matches only if every category it carries is in the filter, so the filter
        // accepts ones sent with the default category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Before any screen's own receiver.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                // Strips both prefixes, e.g. "...PlaylistManager.broadcast.ERROR" gives "ERROR".
                String name = intent.getAction().substring(PREFIX.length() + "broadcast.".length());
                received.add(name + " " + intent.getStringExtra(EXTRA + "STATUS"));
                if (screen != null && name.equals("PLAYLIST_EXPANDED"))
                    spunWhileExpanding = refreshSpins();
            }
        }, filter);
    }

    private Intent intent(String action, String filename) {
        // The explicit component lets Host.run() find the service class from the component name.
        Intent intent = new Intent(PREFIX + "action." + action, null, app, Audio45046_PlaylistManager.class);
        return intent.putExtra(EXTRA + "FILENAME", filename);
    }

    /** The broadcasts the manager sends for the intents. */
    private List<String> run(Intent... intents) throws Exception {
        received.clear();
        for (Intent intent : intents)
            app.startService(intent);
        Host.run();
        // A copy is returned, so the next run's clear() leaves the returned list unchanged.
        return new ArrayList<>(received);
    }

    private Intent expandIntent(String filename, boolean save) {
        // EXPAND reads four parallel resource arrays. SAVE_AFTER_EXPANDING decides whether
        // PLAYLIST_SAVED follows PLAYLIST_EXPANDED.
        return intent("EXPAND", filename)
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio45046_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio45046_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio45046_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio45046_track_types)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", save);
    }

    private static Playlist bundled() {
        // A new two-track asset list is built on each call, so tests can change it freely.
        return new Playlist.Builder("list", "Tones").setTracks(new String[]{"morning.wav", "noon.wav"},
                new String[]{"Morning", "Noon"}, new String[]{"a", "b"}, new String[]{"asset", "asset"}).build();
    }

    private PlaylistStatus status() {
        return Audio45046_PlaylistManager.readStatus(app);
    }

    private boolean refreshSpins() {
        try {
            Field field = Audio45046.class.getDeclaredField("refreshMenuItem");
            field.setAccessible(true);
            return ((MenuItem) field.get(screen)).isActionViewExpanded();
        } catch (ReflectiveOperationException e) {
            // The checked exception is wrapped because the broadcast receiver that calls this
            // method cannot throw it.
            throw new AssertionError(e);
        }
    }

    @Test
    public void screenExpandsAndSavesThenReloadsAndRefreshes() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity is built directly instead of through Host.launch(), which would call
        // install() again and drop the recorder registered in listen().
        ActivityController<Audio45046> first = Robolectric.buildActivity(Audio45046.class, launch).setup();
        screen = first.get();
        Host.run();
        // No saved file: expanded while the refresh item spins, then saved.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND", "PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), received);
        assertTrue(spunWhileExpanding);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // The two bundled tracks were expanded from the resource arrays to four rows, and the
        // fourth row is the live radio.
        assertEquals(4, list.getAdapter().getItemCount());
        AudioItem radio = Audio45046_PlaylistManager.getCurrentPlaylist().getItem(3);
        assertEquals("Korea Radio LIVE_STREAM", radio.title + " " + radio.type);

        list.findViewHolderForAdapterPosition(2).itemView.performClick();
        // Tapping row 2 makes it current. The shuffle order is kept so it can be compared after
        // the relaunch.
        List<Integer> order = Audio45046_PlaylistManager.getCurrentPlaylist().shuffleOrder;
        first.pause().stop().destroy();
        // Runs whatever the screen started while closing, before the preferences below are
        // written.
        Host.run();
        // These modes must override the saved file's modes when the app is relaunched.
        app.getSharedPreferences("seven.korea.music.sh.AudioActivity", 0).edit()
                .putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();

        // Relaunched: the saved list, with the preferences' modes.
        received.clear();
        ActivityController<Audio45046> second = Robolectric.buildActivity(Audio45046.class, launch).setup();
        screen = second.get();
        Host.run();
        assertEquals("PLAYLIST_LOADED null", received.get(0));
        Playlist loaded = Audio45046_PlaylistManager.getCurrentPlaylist();
        assertEquals(2, loaded.getCurrentIndex());
        // The order is unchanged, so switching to SHUFFLE from the preferences did not reshuffle
        // the loaded list.
        assertEquals(order, loaded.shuffleOrder);
        assertEquals("SHUFFLE ALL_TRACKS", loaded.shuffleMode + " " + loaded.repeatMode);

        received.clear();
        spunWhileExpanding = false;
        shadowOf(screen).clickMenuItem(R.id.refresh);
        Host.run();
        assertEquals(List.of("PLAYLIST_EXPANDED null", "PLAYLIST_SAVED null"), received);
        assertTrue(spunWhileExpanding);
        // The refresh item spun during the expand and has stopped once the run is over.
        assertFalse(refreshSpins());
        second.pause().stop().destroy();
        Host.run();
    }

    @Test
    public void loadReportsWhatItFound() throws Exception {
        // Fresh after install(): no file exists yet.
        assertEquals(List.of("PLAYLIST_NOT_LOADED NOT_FOUND"), run(intent("LOAD", "list.json")));

        Playlist saved = bundled();
        Audio45046_PlaylistManager.setCurrentPlaylist(saved);
        assertEquals(List.of("PLAYLIST_SAVED null"), run(intent("SAVE", "list.json")));
        assertEquals(PlaylistStatus.SAVED, status());

        assertEquals(List.of("PLAYLIST_LOADED null"), run(intent("LOAD", "list.json")));
        // The status moves from SAVED to FRESH once the saved file has been loaded.
        assertEquals(PlaylistStatus.FRESH, status());
        assertTrue(saved.isSameAs(Audio45046_PlaylistManager.getCurrentPlaylist()));

        // Sleeping 5 ms guarantees the file is older than the 1 ms maximum age asked for below.
        Thread.sleep(5);
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE"),
                run(intent("LOAD", "list.json").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1L)));
        // The reload intent the screen hands the player checks no age.
        assertEquals(List.of("PLAYLIST_LOADED null"), run(Audio45046_PlaylistManager.createLoadIntent(app, "list.json")));

        // A file that exists but does not parse reports ERROR_LOADING rather than NOT_FOUND.
        Files.write(app.getFileStreamPath("list.json").toPath(), "not a playlist".getBytes(StandardCharsets.UTF_8));
        assertEquals(List.of("PLAYLIST_NOT_LOADED ERROR_LOADING"), run(intent("LOAD", "list.json")));
        // An empty filename makes SAVE fail. It sends an ERROR broadcast instead of
        // PLAYLIST_SAVED.
        assertEquals(List.of("ERROR ERROR_SAVING"), run(intent("SAVE", "")));
    }

    @Test
    public void expandWithoutSaving() throws Exception {
        Audio45046_PlaylistManager.setCurrentPlaylist(null);
        // Expanding needs a current playlist. Without one the expand fails, even with saving asked
        // for.
        assertEquals(List.of("ERROR ERROR_EXPANDING"), run(expandIntent("expanded.json", true)));

        Audio45046_PlaylistManager.setCurrentPlaylist(bundled());
        assertEquals(List.of("PLAYLIST_EXPANDED null"), run(expandIntent("expanded.json", false)));
        assertEquals(PlaylistStatus.EXPANDED, status());
        // With saving off, the expanded list stays in memory only.
        assertFalse(app.getFileStreamPath("expanded.json").exists());
        Playlist expanded = Audio45046_PlaylistManager.getCurrentPlaylist();
        // The id is kept, the 2 tracks become 4, and position 2 holds "evening.wav" from the
        // resource arrays.
        assertEquals("list 4 evening.wav", expanded.id + " " + expanded.size() + " " + expanded.getUri(2));

        // Expanded again while the player holds the list: the player takes the new one, with the modes asked for.
        AudioService player = Host.service(AudioService.class);
        player.setPlaylist(expanded);
        Playlist asked = bundled();
        asked.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Audio45046_PlaylistManager.setCurrentPlaylist(asked);
        run(expandIntent("expanded.json", false));
        // The player holds the same instance as the manager, not a copy.
        assertSame(Audio45046_PlaylistManager.getCurrentPlaylist(), player.getPlaylist());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.getPlaylist().repeatMode);
    }

    @Test
    public void cancelStopsTheWorkQueuedBehindIt() throws Exception {
        Audio45046_PlaylistManager.setCurrentPlaylist(bundled());
        // A saved file exists, so the LOAD below would otherwise succeed.
        run(intent("SAVE", "list.json"));

        // CANCEL and LOAD are started in one run. The load reports that it was cancelled and never
        // sends PLAYLIST_LOADED.
        assertEquals(List.of("ERROR CANCELLED_LOADING"), run(intent("CANCEL", null), intent("LOAD", "list.json")));
        // The cancellation still holds for an expand started in a later run.
        assertEquals(List.of("ERROR CANCELLED_EXPANDING"), run(expandIntent("list.json", true)));
        assertFalse(received.contains("PLAYLIST_EXPANDED null"));
    }

    @Test
    public void remotePlaylistFilesGiveTheirEntries() throws Exception {
        // Port 0 lets the system pick a free port. Each context answers with its fixed body and
        // exact length.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        String[][] files = {{"/radio.pls", "[playlist]\nFile1=http://a/1\nTitle1=One\nFile2=http://a/2\n"},
                {"/radio.m3u", "#EXTM3U\n#EXTINF:-1,One\nhttp://b/1\n\nhttp://b/2\n"}};
        for (String[] file : files)
            server.createContext(file[0], exchange -> {
                byte[] body = file[1].getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            Playlist playlist = new Playlist.Builder("id", "title").addTracks(
                    new String[]{"noon.wav", base + "/radio.pls", base + "/radio.m3u", base + "/gone.pls"},
                    new String[]{"N", "P", "M", "G"}, new String[]{"n", "p", "m", "g"},
                    new String[]{"asset", "live_stream", "url", "live_stream"}).build();
            List<String> items = new ArrayList<>();
            for (AudioItem item : playlist.items)
                items.add(item.uri + " " + item.title + item.description + " " + item.type);
            assertEquals(List.of("noon.wav Nn ASSET", "http://a/1 Pp LIVE_STREAM", "http://a/2 Pp LIVE_STREAM",
                    "http://b/1 Mm URL", "http://b/2 Mm URL", base + "/gone.pls Gg LIVE_STREAM"), items);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void fileStoreKeepsTheWholePlaylist() throws Exception {
        Playlist playlist = bundled();
        AudioItem item = playlist.items.get(0);
        // Each String field is set to its own name, so a value written or read into the wrong
        // field shows up as a mismatch.
        for (Object target : new Object[]{playlist, item})
            for (Field field : target.getClass().getDeclaredFields())
                if (field.getType() == String.class)
                    field.set(target, field.getName());
        // Each non-string field gets a value of its own, so the comparison below proves it was
        // stored.
        playlist.source = Playlist.Builder.Source.ARRAYS;
        playlist.updateMode = Playlist.UpdateMode.AUTOMATIC;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        playlist.playerState = AudioService.State.Paused;

        long before = System.currentTimeMillis();
        try (DataOutputStream output = new DataOutputStream(app.openFileOutput("store.json", 0))) {
            new Playlist.FileStore(playlist).write(output);
        }
        Playlist.FileStore store = new Playlist.FileStore();
        store.load(app, "store.json");
        Playlist loaded = new Playlist(store, app);

        // The store's timestamp must fall within the time taken to write it.
        assertTrue(store.timestamp >= before && store.timestamp <= System.currentTimeMillis());
        // Every declared field of the playlist and of its first item must match after the round
        // trip.
        for (Object[] pair : new Object[][]{{playlist, loaded}, {item, loaded.items.get(0)}})
            for (Field field : pair[0].getClass().getDeclaredFields()) {
                field.setAccessible(true);
                assertEquals(field.getName(), field.get(pair[0]), field.get(pair[1]));
            }
    }
}
