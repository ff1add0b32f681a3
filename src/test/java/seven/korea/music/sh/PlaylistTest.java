/*
 * Checks Playlist's navigation and identity rules on a three-track fixture that playlist() builds:
 * next and previous under each repeat mode, next and previous under shuffle following
 * shuffleOrder, shuffle() keeping a permutation, and isSameAs comparing tracks while ignoring
 * modes and playback state. Each test builds its own playlists, so no state is shared between
 * tests.
 */
package seven.korea.music.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

/** The rules the player rests on: what plays next and before, and when two playlists are one. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    /**
     * Builds tracks a, b and c as assets with the given modes, then overwrites shuffleOrder so
     * shuffle tests see the fixed order 2, 0, 1 instead of a random one.
     */
    private static Playlist playlist(Playlist.RepeatMode repeatMode, Playlist.ShuffleMode shuffleMode) {
        Playlist.Builder builder = new Playlist.Builder(RuntimeEnvironment.getApplication());
        builder.path = "Audio45046/playlist";
        builder.setTracks(new String[]{"a.wav", "b.wav", "c.wav"}, new String[]{"A", "B", "C"},
                new String[]{"", "", ""}, new String[]{"asset", "asset", "asset"});
        builder.repeatMode = repeatMode;
        builder.shuffleMode = shuffleMode;
        Playlist playlist = builder.build();
        // Wrapped in an ArrayList because Arrays.asList gives a fixed-size list, and shuffle()
        // replaces this order later in the shuffle test.
        playlist.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        return playlist;
    }

    @Test
    public void nextAndPreviousFollowTheRepeatMode() {
        Playlist off = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        // A fresh playlist's first manual next lands on index 0; from 0, with repeat off, there is
        // no earlier track, so previous returns false.
        assertTrue(off.next(Playlist.Trigger.MANUAL));
        assertEquals(0, off.getCurrentIndex());
        assertFalse(off.previous());
        off.setCurrentIndex(2);
        // At the last index with repeat off, a finished track does not wrap, so next returns false
        // and the index stays 2, letting previous step to 1.
        assertFalse(off.next(Playlist.Trigger.TRACK_ENDED));
        assertTrue(off.previous());
        assertEquals(1, off.getCurrentIndex());

        Playlist one = playlist(Playlist.RepeatMode.ONE_TRACK, Playlist.ShuffleMode.SEQUENTIAL);
        one.setCurrentIndex(1);
        // ONE_TRACK replays index 1 only when the track ended; a manual next still advances to 2.
        assertTrue(one.next(Playlist.Trigger.TRACK_ENDED));
        assertEquals(1, one.getCurrentIndex());
        assertTrue(one.next(Playlist.Trigger.MANUAL));
        assertEquals(2, one.getCurrentIndex());

        Playlist all = playlist(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SEQUENTIAL);
        all.setCurrentIndex(2);
        // ALL_TRACKS wraps both ways: 2 goes to 0 when the track ends, and previous from 0 goes
        // back to 2.
        assertTrue(all.next(Playlist.Trigger.TRACK_ENDED));
        assertEquals(0, all.getCurrentIndex());
        assertTrue(all.previous());
        assertEquals(2, all.getCurrentIndex());
    }

    @Test
    public void shuffleFollowsTheShuffleOrder() {
        Playlist shuffled = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SHUFFLE);
        // Index 2 is first in the order 2, 0, 1, so next visits 0 and then 1; 1 is last in the
        // order, so with repeat off the end of that track stops, and previous returns to 0, the
        // entry before 1.
        shuffled.setCurrentIndex(2);
        assertTrue(shuffled.next(Playlist.Trigger.MANUAL));
        assertEquals(0, shuffled.getCurrentIndex());
        assertTrue(shuffled.next(Playlist.Trigger.MANUAL));
        assertEquals(1, shuffled.getCurrentIndex());
        assertFalse(shuffled.next(Playlist.Trigger.TRACK_ENDED));
        assertTrue(shuffled.previous());
        assertEquals(0, shuffled.getCurrentIndex());

        // The new order is random, so only its sorted contents are checked: a permutation of 0 to
        // 2 with no repeat or gap.
        shuffled.shuffle();
        ArrayList<Integer> order = new ArrayList<>(shuffled.shuffleOrder);
        order.sort(null);
        assertEquals(Arrays.asList(0, 1, 2), order);
    }

    @Test
    public void isSameAsIgnoresStateButNotTracks() {
        // b differs from a in repeat mode, shuffle mode, index and player state but holds the same
        // tracks, so isSameAs is true until one track's uri changes; a null argument gives false.
        Playlist a = playlist(Playlist.RepeatMode.OFF, Playlist.ShuffleMode.SEQUENTIAL);
        Playlist b = playlist(Playlist.RepeatMode.ALL_TRACKS, Playlist.ShuffleMode.SHUFFLE);
        b.setCurrentIndex(2);
        b.playerState = AudioService.State.Playing;
        assertTrue(a.isSameAs(b));
        b.items.get(1).uri = "other.wav";
        assertFalse(a.isSameAs(b));
        assertFalse(a.isSameAs(null));
    }
}
