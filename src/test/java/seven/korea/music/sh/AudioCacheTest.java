/*
 * Robolectric tests of AudioCacheService against a real HTTP server on the loopback address, which
 * serves a bundled WAV file, an HTML page and a slow stream. Each test records the service's local
 * broadcasts in order, and actions() reduces each one to its action suffix plus any STATUS extra,
 * e.g. "STATUS_CHANGE QUEUED". Requests go in as the intents the screen sends, through
 * startService and Host.run, and the running service is then looked up to check its map, its files
 * and its foreground state. The last tests open the screen itself and check the cache work that
 * opening starts.
 */
package seven.korea.music.sh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefixes of the intent actions, broadcast actions and extra keys; the tests add only the
     * suffixes.
     */
    private static final String ACTION = "seven.korea.music.sh.AudioCache.action.";
    private static final String BROADCAST = "seven.korea.music.sh.AudioCache.broadcast.";
    private static final String EXTRA = "seven.korea.music.sh.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    /**
     * Keeps every broadcast in arrival order, so a test can compare the exact sequence.
     */
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private HttpServer server;
    private String base;
    private byte[] song;

    @Before
    public void setUp() throws Exception {
        Host.install();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "ERROR", "DELETED", "SAVED"})
            filter.addAction(BROADCAST + action);
        // An intent filter matches only when it lists every category the intent carries, and the
        // service's broadcasts carry DEFAULT.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // The served body is the asset's bytes, so the downloaded file can be compared with it
        // byte for byte.
        try (InputStream input = app.getAssets().open("Audio45046/noon.wav")) {
            song = input.readAllBytes();
        }
        // Port 0 lets the system pick a free port; base is built from the chosen one once the
        // server has started.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/noon.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            exchange.sendResponseHeaders(200, song.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(song);
            }
        });
        server.createContext("/page", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            // A length of 0 sends a chunked body, here closed at once, so the client sees an HTML
            // type with no audio.
            exchange.sendResponseHeaders(200, 0);
            exchange.getResponseBody().close();
        });
        // A slow stream: a little every 50 ms for about ten seconds, until the client goes away.
        server.createContext("/slow.wav", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/x-wav");
            // A chunked body lets the stream go on without a declared length until the loop ends
            // or the write fails.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 200; i++) {
                    out.write(song, 0, 1000);
                    out.flush();
                    Thread.sleep(50);
                }
            } catch (IOException | InterruptedException gone) {
                // the download was stopped
            }
        });
        server.start();
        base = "http://localhost:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** The DOWNLOAD intent the screen sends when the cache service is not bound. */
    private Intent downloadIntent(String uri) {
        Intent intent = new Intent(ACTION + "DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(EXTRA + "FROM_URI", uri);
        intent.putExtra(EXTRA + "AUTOPLAY", true);
        // The test later looks for this broadcast to see that autoplay fired.
        intent.putExtra(EXTRA + "AUTOPLAY_INTENT",
                PendingIntent.getBroadcast(app, 0, new Intent("AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE));
        return intent;
    }

    private AudioCacheService start(Intent intent) throws Exception {
        app.startService(intent);
        Host.run();
        // The instance that handled the intent, for reading its map and files.
        return Host.service(AudioCacheService.class);
    }

    private List<String> actions() {
        List<String> actions = new ArrayList<>();
        for (Intent intent : broadcasts)
            actions.add(intent.getAction().substring(BROADCAST.length())
                    + (intent.hasExtra(EXTRA + "STATUS") ? " " + intent.getStringExtra(EXTRA + "STATUS") : ""));
        return actions;
    }

    @Test
    public void downloadStoresTheFileInTheCacheFolderAndAutoplays() throws Exception {
        String uri = base + "/noon.wav";
        AudioCacheService cache = start(downloadIntent(uri));

        File file = new File(cache.getFilePath(uri));
        // The file sits directly in the cache map's directory and holds exactly the served bytes.
        assertEquals(new File(cache.cache.getDirectory()), file.getParentFile());
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        assertTrue(cache.isCached(uri));
        assertEquals(CacheItem.State.DOWNLOADED, cache.getItem(uri).state);
        // The exact order: queued, downloading with its progress broadcast, then downloaded.
        assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE DOWNLOADING", "DOWNLOADING",
                "STATUS_CHANGE DOWNLOADED", "DOWNLOADED"), actions());
        ShadowService shadow = shadowOf(cache);
        // The service ran in the foreground with the download notification and left the foreground
        // when done.
        assertEquals(R.id.audio_download_notification, shadow.getLastForegroundNotificationId());
        assertTrue(shadow.isForegroundStopped());
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "AUTOPLAY".equals(i.getAction())));
    }

    @Test
    public void downloadOfACachedFileAnswersAlreadyInCache() throws Exception {
        String uri = base + "/noon.wav";
        start(downloadIntent(uri));
        // Cleared, so only the second request's broadcasts are compared.
        broadcasts.clear();

        AudioCacheService cache = start(downloadIntent(uri));

        assertEquals(List.of("STATUS_CHANGE READY", "ALREADY_IN_CACHE"), actions());
        // The second broadcast carries the cached file's path.
        assertEquals(cache.getFilePath(uri), broadcasts.get(1).getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(cache).isForegroundStopped());
        // An empty uri is refused and does not put the service back in the foreground.
        assertFalse(cache.download(""));
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void webPageInPlaceOfAudioEndsInError() throws Exception {
        String uri = base + "/page";
        AudioCacheService cache = start(downloadIntent(uri));

        assertEquals(List.of("STATUS_CHANGE QUEUED", "STATUS_CHANGE ERROR", "ERROR"), actions());
        assertEquals(uri, broadcasts.get(2).getStringExtra(EXTRA + "FILE"));
        // The error message names the content type the server sent, and no file or cache entry is
        // left.
        assertEquals("Download failed: text/html", broadcasts.get(2).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
    }

    @Test
    public void cancelStopsTheDownload() throws Exception {
        String uri = base + "/slow.wav";
        AudioCacheService cache = Host.service(AudioCacheService.class);
        // onStartCommand is called directly, and the downloader gets the intent the cache service
        // started, so the cancel arrives while the slow stream is still being read.
        cache.onStartCommand(downloadIntent(uri), 0, 1);
        // The downloader starts on its own thread while the screen sends the cancel.
        Host.service(FileDownloader.class).onStartCommand(shadowOf(app).getNextStartedService(), 0, 2);
        Intent cancel = new Intent("seven.korea.music.sh.FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        cancel.putExtra(EXTRA + "FROM_URI", uri);
        cancel.putExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis());
        start(cancel);

        // contains rather than an exact list, because the number of progress broadcasts from the
        // slow stream can differ from run to run.
        assertTrue(actions().contains("STATUS_CHANGE CANCELLED"));
        assertFalse(cache.isCached(uri));
        assertFalse(new File(cache.getFilePath(uri)).exists());
        assertTrue(shadowOf(cache).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() throws Exception {
        String uri = base + "/noon.wav";
        AudioCacheService cache = start(downloadIntent(uri));
        String path = cache.getFilePath(uri);

        Intent delete = new Intent(ACTION + "DELETE", null, app, AudioCacheService.class);
        start(delete.putExtra(EXTRA + "FROM_URI", uri));
        // Deletion finishes after the request returns, so the test waits for the DELETED
        // broadcast.
        Host.waitFor(() -> actions().contains("DELETED"));

        assertFalse(new File(path).exists());
        assertFalse(cache.isCached(uri));

        // The service goes before the file does: the map still learns of it.
        start(downloadIntent(uri));
        AudioCacheMap map = cache.cache;
        broadcasts.clear();
        // The service is destroyed right after the delete request, and the map object kept from
        // before must still lose the entry.
        cache.deleteItem(uri);
        cache.onDestroy();
        Host.waitFor(() -> actions().contains("DELETED"));
        assertFalse(map.isCached(uri));
    }

    @Test
    public void savedMapLoadsBack() throws Exception {
        AudioCacheService cache = Host.service(AudioCacheService.class);
        String uri = base + "/noon.wav";
        // A flagged item with a path, a state and a position, so each field can be checked after
        // the round trip.
        cache.setItemFlag(uri, true);
        cache.cache.setPath(uri, "/somewhere/noon.wav");
        cache.setState(uri, CacheItem.State.PAUSED);
        cache.setPlaybackPosition(uri, 1234);

        start(new Intent(ACTION + "SAVE_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "other.dat"));
        assertEquals(List.of("SAVED"), actions());
        start(new Intent(ACTION + "LOAD_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "other.dat"));

        // getCacheMap gives a map loaded from the file, a separate object from the service's own.
        AudioCacheMap loaded = AudioCacheService.getCacheMap("other.dat");
        assertNotSame(cache.cache, loaded);
        CacheItem item = loaded.getItem(uri);
        assertTrue(item.downloaded);
        // Only the last path segment is kept as the file name.
        assertEquals("noon.wav", item.fileName);
        assertEquals(CacheItem.State.PAUSED, item.state);
        assertEquals(1234, item.position);
        // Loaded again on request.
        start(new Intent(ACTION + "LOAD_CACHE", null, app, AudioCacheService.class).putExtra(EXTRA + "FILENAME", "other.dat"));
        // A second LOAD_CACHE request replaces the loaded map with a new object.
        assertNotSame(loaded, AudioCacheService.getCacheMap("other.dat"));
    }

    /** The screen as the system opens it, with its services run. */
    private ActivityController<Audio45046> open() throws Exception {
        ActivityController<Audio45046> controller =
                Robolectric.buildActivity(Audio45046.class, new Intent(app, Audio45046.class)).setup();
        Host.run();
        return controller;
    }

    @Test
    public void openingTheScreenMergesAndDeletesTheMergeFile() throws Exception {
        // An old merge file holding one flagged entry, written where the screen looks for it.
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFlag("http://example.invalid/old.mp3", true);
        AudioCacheSaver.write(app, "Audio45046_cache.dat", old);

        open();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        // The screen merges the old file into the service's map, deletes the file and marks its
        // name as not found.
        Host.waitFor(() -> !app.getFileStreamPath("Audio45046_cache.dat").exists());

        assertTrue(cache.isCached("http://example.invalid/old.mp3"));
        assertTrue(AudioCacheService.isMarkedNotFound(app, "Audio45046_cache.dat"));
    }

    @Test
    public void openingTheScreenMarksThePlayingTrack() throws Exception {
        ActivityController<Audio45046> controller = open();
        AudioCacheService cache = Host.service(AudioCacheService.class);
        AudioService player = Host.service(AudioService.class);
        // The screen's cache service works on this file name.
        assertEquals("audio_cache.dat", cache.currentFilename);
        Host.waitFor(player::isPlaying);

        // Reopened while the first track plays.
        controller.stop().restart();
        String uri = player.getCurrentItem().uri;
        Host.waitFor(() -> cache.getItem(uri).state == CacheItem.State.PLAYING);
    }
}
