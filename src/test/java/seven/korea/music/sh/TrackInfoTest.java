/*
 * Drives the "Track info" context-menu action in a launched Audio45046 and checks the dialog it
 * ends on for a bundled asset, a file and the live stream entry, plus MetadataTask.parse on status
 * pages. For the stream, a local HttpServer answers /7.html; its handler counts requests and
 * blocks on the answer latch until a test releases it, which lets a test hold a fetch open while
 * cancelling its progress dialog. Dialogs are found through ShadowDialog, and tests wait on
 * activity fields such as trackInfoTask and showingTrackInfo with Host.waitFor.
 */
package seven.korea.music.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * Playlist position of the live stream entry; startServer repoints this entry at the test
     * server.
     */
    private static final int STREAM = 3;

    private HttpServer server;
    /**
     * Requests to /7.html so far, so a test can show that a failed fetch is not repeated.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Count of one: every handler waits until a test or stopServer counts it down, and stays
     * released afterwards.
     */
    private final CountDownLatch answer = new CountDownLatch(1);
    /**
     * Body of /7.html, which a test sets before releasing answer.
     */
    private String page = "";

    @After
    public void stopServer() {
        // Releases any handler still waiting before the server stops, so no handler thread is left
        // blocked on the latch.
        answer.countDown();
        if (server != null)
            server.stop(0);
    }

    /** A status server; the live entry is pointed at it, as the .pls would point it at its server. */
    private void startServer(Audio45046 activity) throws Exception {
        // Port 0 lets the system choose a free port; the real one is read back from getAddress for
        // the stream uri.
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/7.html", exchange -> {
            hits.incrementAndGet();
            try {
                // Holding the request here keeps the fetch in flight; an interrupt is ignored and
                // the page is still sent.
                answer.await();
            } catch (InterruptedException ignored) {
            }
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        item(activity, STREAM).uri = "http://localhost:" + server.getAddress().getPort() + "/stream";
    }

    private static Audio45046 launch() throws Exception {
        return Host.launch(new Intent(RuntimeEnvironment.getApplication(), Audio45046.class)).get();
    }

    private static AudioItem item(Audio45046 activity, int position) {
        // The adapter's playlist is the one the activity reads, so an item changed here changes
        // what Track info shows.
        return ((PlaylistAdapter) activity.recyclerView.getAdapter()).playlist.getItem(position);
    }

    /** Chooses "Track info" in the row's context menu, as onCreateItemContextMenu adds it. */
    private static void chooseTrackInfo(Audio45046 activity, int position) {
        // Cancels a dialog still open from an earlier choice and lets its cancel handling run, or
        // a leftover dialog would be taken for the new one.
        Dialog shown = ShadowDialog.getLatestDialog();
        if (shown != null && shown.isShowing())
            shown.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        // The item id is the row position, and group 6 selects the "Track info" action.
        RoboMenuItem menuItem = new RoboMenuItem(position);
        menuItem.setGroupId(6);
        activity.onContextItemSelected(menuItem);
    }

    private static Dialog showTrackInfo(Audio45046 activity, int position) throws Exception {
        chooseTrackInfo(activity, position);
        // Waits past the ProgressDialog shown while fetching, until the info dialog itself is
        // showing and the activity marks it shown.
        Host.waitFor(() -> activity.showingTrackInfo && ShadowDialog.getLatestDialog().isShowing()
                && !(ShadowDialog.getLatestDialog() instanceof ProgressDialog));
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        TextView view = dialog.findViewById(id);
        // Gives null for a hidden view, so assertNull means the field was hidden rather than
        // empty.
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    @Test
    public void bundledTrackShowsItsTags() throws Exception {
        Dialog dialog = showTrackInfo(launch(), 0);
        assertEquals("Morning Tone", text(dialog, R.id.title_text));
        assertEquals("Seoul Tones", text(dialog, R.id.artist_text));
        assertEquals("Tone Studies", text(dialog, R.id.album_text));
        assertEquals("2021", text(dialog, R.id.year_text));
    }

    @Test
    public void fileShowsItsTagsAndAnUnreadableFileNone() throws Exception {
        Audio45046 activity = launch();
        AudioItem file = item(activity, 1);
        file.type = AudioItem.Type.FILE;
        file.uri = "/sdcard/Music/broken.mp3";
        // The shadow retriever throws for this path, so reading tags fails: the task clears
        // without showing info, and the progress dialog stays the latest one.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(file.uri), new IllegalArgumentException());
        chooseTrackInfo(activity, 1);
        Host.waitFor(() -> activity.trackInfoTask == null);
        Host.run();
        assertFalse(activity.showingTrackInfo);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);

        file.uri = "/sdcard/Music/song.mp3";
        // Only title and artist exist for this file, so the album view is hidden and text returns
        // null.
        ShadowMediaMetadataRetriever.addMetadata(file.uri, MediaMetadataRetriever.METADATA_KEY_TITLE, "Song");
        ShadowMediaMetadataRetriever.addMetadata(file.uri, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Singer");
        Dialog dialog = showTrackInfo(activity, 1);
        assertEquals("Song", text(dialog, R.id.title_text));
        assertEquals("Singer", text(dialog, R.id.artist_text));
        assertNull(text(dialog, R.id.album_text));
    }

    @Test
    public void liveStreamShowsServerFiguresAndAFailureIsNotFetchedAgain() throws Exception {
        Audio45046 activity = launch();
        startServer(activity);
        // Fields in order: 2 current listeners, status 1, peak 5, max 32, 3 unique, 128 kbps, then
        // the title; the title keeps its comma because everything after the sixth number belongs
        // to it.
        page = "<html><body>2,1,5,32,3,128,Artist - Song, Live</body></html>";
        answer.countDown();
        Dialog dialog = showTrackInfo(activity, STREAM);
        // The station name, a blank line, then the stream title.
        assertEquals("Korea Radio\n\nArtist - Song, Live", text(dialog, R.id.title_text));
        assertEquals("Stream is online\nListeners: 2 (3 unique)\nPeak listeners: 5\nMax listeners: 32\n"
                + "Bitrate: 128 kbps", text(dialog, R.id.shoutcast_text));

        // With the server stopped, the second fetch fails: the dialog keeps only the station name,
        // the figures are empty, and lastHtml holds this stream's uri.
        server.stop(0);
        String uri = item(activity, STREAM).uri;
        showTrackInfo(activity, STREAM);
        // Robolectric shows a managed dialog again without onPrepareDialog, so the values it would
        // show are read from the screen.
        assertEquals("Korea Radio", activity.trackInfoTitle);
        assertEquals("", activity.trackInfoShoutcast);
        assertEquals(uri, activity.lastHtml);

        // A third choice for the same failed uri starts no task at all and still shows the dialog,
        // so hits stays at the single first request.
        chooseTrackInfo(activity, STREAM);
        assertNull(activity.trackInfoTask);
        Host.run();
        assertTrue(activity.showingTrackInfo);
        assertEquals(1, hits.get());
    }

    @Test
    public void cancellingTheProgressDialogCancelsTheFetch() throws Exception {
        Audio45046 activity = launch();
        startServer(activity);
        // The server withholds its answer, and waiting for the first hit ensures the request has
        // reached it before the cancel.
        chooseTrackInfo(activity, STREAM);
        ShowTrackInfoTask<?, ?> task = activity.trackInfoTask;
        Host.waitFor(() -> hits.get() == 1);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        // Cancelling the progress dialog must cancel the task and clear trackInfoTask at once.
        progress.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(task.isCancelled());
        assertNull(activity.trackInfoTask);

        // Once released, the cancelled task finishes but must not show the info dialog, so the
        // progress dialog remains the latest.
        answer.countDown();
        Host.waitFor(() -> task.getStatus() == AsyncTask.Status.FINISHED);
        assertFalse(activity.showingTrackInfo);
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void statusPageNeedsSixNumbersBeforeTheTitle() {
        // Six numbers followed by an empty title parse, with status 0 and 9 unique listeners from
        // the fifth field; fewer than six numbers, or a non-number among them, gives null.
        StreamMetadata metadata = MetadataTask.parse("<html><body>0,0,4,16,9,64,</body></html>");
        assertEquals(0, metadata.status);
        assertEquals(9, metadata.uniqueListeners);
        assertEquals("", metadata.getStreamTitle());
        assertNull(MetadataTask.parse("<html><body>1,1,1</body></html>"));
        assertNull(MetadataTask.parse("<html><body>1,on,1,1,1,1,Song</body></html>"));
    }
}
