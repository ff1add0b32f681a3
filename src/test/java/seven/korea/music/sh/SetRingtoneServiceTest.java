/*
 * Runs SetRingtoneService on one intent and records which local broadcasts it sends. A bundled
 * asset must become the default notification sound with identical bytes, and an unreadable file
 * must produce only the error broadcast. setAsSound registers the receiver first, runs the service
 * on the test thread, then idles the main looper so the queued broadcasts arrive before the
 * assertions.
 */
package seven.korea.music.sh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions of the received broadcasts in arrival order; JUnit makes a new instance for each
     * test, so each test starts with an empty list.
     */
    private final List<String> broadcasts = new ArrayList<>();

    /** Starts the service with the extras that Audio45046.setAsSound gives it. */
    private void setAsSound(AudioItem item, int type) {
        // Listens for both the success and the error action, so a test can assert that exactly one
        // outcome was sent; the default category is added because a filter must hold every
        // category an intent carries to match it.
        IntentFilter filter = new IntentFilter("seven.korea.music.sh.SetRingtoneService.RINGTONE_SET");
        filter.addAction("seven.korea.music.sh.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra("seven.korea.music.sh.SetRingtoneService.AUDIO_ITEM", item);
        // Names the assets folder the asset name is resolved in; the first test reads the same
        // file as Audio45046/noon.wav.
        intent.putExtra("seven.korea.music.sh.SetRingtoneService.AUDIO_FOLDER", "Audio45046");
        intent.putExtra("seven.korea.music.sh.SetRingtoneService.RINGTONE_TYPE", type);
        // handleIntent runs the service's work on this thread, so it has finished when the call
        // returns.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        // LocalBroadcastManager delivers through the main looper, so without idling it the list
        // would still be empty.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bundledTrackBecomesTheNotificationSound() throws Exception {
        setAsSound(new AudioItem("noon.wav", "Noon", "", AudioItem.Type.ASSET), RingtoneManager.TYPE_NOTIFICATION);

        assertEquals(List.of("seven.korea.music.sh.SetRingtoneService.RINGTONE_SET"), broadcasts);
        // The service must have stored a new default for TYPE_NOTIFICATION; reading that uri
        // through the content resolver and comparing every byte with the asset shows the whole
        // file was copied.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        try (InputStream asset = app.getAssets().open("Audio45046/noon.wav");
             InputStream copy = app.getContentResolver().openInputStream(sound)) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void unreadableTrackBroadcastsError() {
        // A FILE item whose path does not exist cannot be read, so ERROR must be the only
        // broadcast, with no RINGTONE_SET.
        setAsSound(new AudioItem("/no/such/track.wav", "Gone", "", AudioItem.Type.FILE), RingtoneManager.TYPE_RINGTONE);

        assertEquals(List.of("seven.korea.music.sh.SetRingtoneService.ERROR"), broadcasts);
    }
}
