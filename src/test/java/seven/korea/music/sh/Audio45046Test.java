/*
 * Robolectric tests that drive the Audio45046 screen through launch intents, its views, menus and
 * row context menus, and check both the views and the running AudioService. Each helper that acts
 * on the screen then calls Host.run, so nothing is asserted before the work started by the action
 * has been run. pass moves the main looper's clock forward, which is how playback time advances in
 * these tests. The fixed 360 by 640 dp screen lays out the rows that row() looks up.
 */
package seven.korea.music.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/** The screen's jobs, through the screen and the real services as the app joins them. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class Audio45046Test {
    private final Application app = RuntimeEnvironment.getApplication();
    private Audio45046 activity;
    private ActivityController<Audio45046> controller;

    /**
     * As the first test shows, true opens the screen without starting playback, and false starts
     * track zero.
     */
    private void open(boolean fromNotification) throws Exception {
        Intent intent = new Intent(app, Audio45046.class).putExtra("fromNotification", fromNotification);
        controller = Host.launch(intent);
        activity = controller.get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so only
        // rows on screen can be used here.
        return ((RecyclerView) activity.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView;
    }

    private AudioService service() {
        return Host.service(AudioService.class);
    }

    private void pass(int millis) throws Exception {
        // idleFor moves the main looper's clock forward and runs every task that falls due in that
        // time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        Host.run();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        Host.run();
    }

    @Test
    public void opensWithTheShippedPlaylistAndPlaysTrackZero() throws Exception {
        open(true);
        assertEquals("Korea Music", activity.getSupportActionBar().getTitle());
        String[] titles = {"Morning Tone", "Noon Tone", "Evening Tone", "Korea Radio"};
        for (int i = 0; i < titles.length; i++)
            assertEquals(titles[i], ((TextView) row(i).findViewById(android.R.id.text1)).getText());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.music_controls).getVisibility());
        assertEquals("no track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_total));
        assertTrue(service().isStopped());
        shadowOf(activity).clickMenuItem(R.id.goto_current_track);
        // Nothing has played yet, so jumping to the current track only shows a toast.
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());

        open(false);
        assertEquals("Morning Tone", text(R.id.track_title));
        assertTrue(service().isPlaying());

        // AutoPlayTrack picks the index to play, here 2.
        controller = Host.launch(new Intent(app, Audio45046.class).putExtra("AutoPlayTrack", 2));
        activity = controller.get();
        assertEquals("Evening Tone", text(R.id.track_title));
        // Stopped, then turned: the launch's track is not played again.
        shadowOf(activity).clickMenuItem(R.id.stop);
        // The screen is recreated with the same launch intent, and the service must stay stopped
        // after the stop.
        controller.recreate();
        Host.run();
        assertTrue(service().isStopped());
    }

    @Test
    public void tappingARowPlaysItAndTheControlsAct() throws Exception {
        open(true);
        row(1).performClick();
        Host.run();
        assertEquals("Noon Tone", text(R.id.track_title));
        // The seek bar's maximum is the track length in milliseconds: 5000 shows as "0:05".
        assertEquals(5000, ((SeekBar) activity.findViewById(R.id.seekbar)).getMax());
        assertEquals("0:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        pass(2000);
        assertEquals("0:02", text(R.id.time_current));
        // Two seconds of looper time show as "0:02", and the current row carries the Playing mark.
        assertTrue(((TextView) row(1).findViewById(android.R.id.text1)).getText().toString().startsWith("▶"));

        click(R.id.pause);
        assertTrue(service().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(service().isPlaying());
        // Playback resumes from the paused position, so the position is at least the 2000 ms
        // already played.
        assertTrue(service().getCurrentPosition() >= 2000);
        click(R.id.next);
        assertEquals("Evening Tone", service().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Noon Tone", service().getCurrentItem().title);

        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calling the listener with fromUser true acts like a drag; 3000 seeks the service and
        // shows "0:03".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 3000, true);
        Host.run();
        assertEquals(3000, service().getCurrentPosition());
        assertEquals("0:03", text(R.id.time_current));

        shadowOf(activity).clickMenuItem(R.id.stop);
        Host.run();
        assertTrue(service().isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatArePersistedAndSteerTheTrackEnd() throws Exception {
        open(true);
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        // Each tap on the repeat indicator moves to the next mode, and the toasts below show the
        // order: current song, all songs, off.
        click(R.id.indicator_repeat);
        assertEquals("Repeating current song", ShadowToast.getTextOfLatestToast());

        row(0).performClick();
        Host.run();
        // With repeat on the current song, 4.5 seconds of playback still leave Morning Tone
        // playing, even with shuffle on.
        pass(4500);
        assertEquals("Morning Tone", service().getCurrentItem().title);
        assertTrue(service().isPlaying());

        click(R.id.indicator_repeat);
        assertEquals("Repeating all songs", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
        // Reopening the screen shows that both modes, set through the indicator and the menu, come
        // back.
        open(true);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service().getRepeatMode());
    }

    @Test
    public void sharingSendsListeningTo() throws Exception {
        open(false);
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("Listening to Morning Tone",
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));

        // A row's text names the artist, album and year it has, and the address of a link.
        AudioItem item = service().getPlaylist().getItem(1);
        // Changes the live item in the service's playlist, so the share text is built from these
        // values: title, then artist and year in brackets, then the link.
        item.artist = "Seoul Tones";
        item.year = "2021";
        item.uri = "http://localhost:1/noon.wav";
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(1).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++)
            if ("Share".equals(menu.getItem(i).getTitle().toString()))
                activity.onContextItemSelected(menu.getItem(i));
        assertEquals("Listening to Noon Tone (Seoul Tones, 2021) http://localhost:1/noon.wav",
                shadowOf(app).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void anUnplayableTrackEndsInTheErrorText() throws Exception {
        open(true);
        ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter())
                .playlist.getItem(3).uri = "http://localhost:1/gone.pls";
        row(3).performClick();
        Host.run();
        assertEquals("Unable to play Korea Radio", text(R.id.track_title));
        assertTrue(service().isStopped());
    }

    @Test
    public void theNotificationReopensTheScreen() throws Exception {
        open(false);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification posted once playback starts; its content intent must reopen the screen
        // with fromNotification set.
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Morning Tone", notification.extras.getString(Notification.EXTRA_TEXT));
        notification.contentIntent.send();
        Intent reopen = shadowOf(app).getNextStartedActivity();
        assertEquals(Audio45046.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));
    }

    @Test
    public void recreationKeepsTheTrackInfoDialogAndTheTitle() throws Exception {
        open(false);
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(0).createContextMenu(menu);
        // Item 0 of a row's context menu opens the track info dialog, which appears only after
        // background work, hence the wait.
        activity.onContextItemSelected(menu.getItem(0));
        Host.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());

        // After recreation, the dialog must be showing again with the artist filled in, and the
        // title view must still show the track.
        controller.recreate();
        Host.run();
        activity = controller.get();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Seoul Tones", ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Morning Tone", text(R.id.track_title));
    }
}
