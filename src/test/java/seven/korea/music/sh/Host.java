package seven.korea.music.sh;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part of running the app under Robolectric, for the launcher and the tests: it hands
 * each bind and each started intent to the real service, and tells the media shadows what a device
 * would read from the bundled files and from the network.
 */
final class Host {
    private static final Map<Class<?>, Service> services = new HashMap<>();
    private static int startId = 0;

    private Host() { }

    /**
     * A fresh run of the app: new service instances, bindable, and no broadcast receivers left
     * from an earlier run (register a test's own receivers after it); the bundled tracks'
     * durations and tags made known.
     */
    @SuppressWarnings("unchecked")
    static void install() throws Exception {
        services.clear();
        // A fresh process: no receivers or cache maps of an earlier app run are left.
        for (Field field : new Field[]{LocalBroadcastManager.class.getDeclaredField("mInstance"),
                AudioCacheService.class.getDeclaredField("cacheMaps")}) {
            field.setAccessible(true);
            field.set(null, null);
        }
        // A device's shared storage is there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        // The intents the app binds with: the player's START (PLAY when a track is asked for first), the cache's START.
        String[][] binds = {{"seven.korea.music.sh.audio.action.START", "seven.korea.music.sh.audio.action.PLAY"},
                {"seven.korea.music.sh.AudioCache.action.START"}};
        Class<?>[] bound = {AudioService.class, AudioCacheService.class};
        for (int i = 0; i < bound.length; i++) {
            Intent bind = new Intent(app, bound[i]);
            IBinder binder = service((Class<? extends Service>) bound[i]).onBind(bind);
            for (String action : binds[i])
                shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                        new Intent(action, null, app, bound[i]), bind.getComponent(), binder);
        }

        DataSource.setFileDescriptorTransform((fd, offset) -> "fd@" + offset);
        ShadowMediaPlayer.setMediaInfoProvider(Host::readMedia);
        for (String name : app.getAssets().list("Audio45046")) {
            String path = "Audio45046/" + name;
            byte[] bytes;
            try (InputStream input = app.getAssets().open(path)) {
                bytes = input.readAllBytes();
            }
            AssetFileDescriptor afd = app.getAssets().openFd(path);
            for (DataSource source : new DataSource[]{DataSource.toDataSource(afd),
                    DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength())}) {
                ShadowMediaPlayer.addMediaInfo(source, new MediaInfo(wavDuration(bytes), 0));
                Map<String, String> tags = wavTags(bytes);
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, tags.get("INAM"));
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, tags.get("IART"));
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, tags.get("IPRD"));
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, tags.get("ICRD"));
            }
            afd.close();
        }
    }

    /** install(), then the launcher activity as the system starts it, with its services run. */
    static ActivityController<Audio45046> launch(Intent intent) throws Exception {
        install();
        ActivityController<Audio45046> controller = Robolectric.buildActivity(Audio45046.class, intent).setup();
        run();
        return controller;
    }

    /** The one instance of a service class, created on first use. */
    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> type) {
        return (T) services.computeIfAbsent(type, t -> Robolectric.setupService((Class<T>) t));
    }

    /** Hands every started intent to its service, and idles the main looper, until nothing is left. */
    @SuppressWarnings("unchecked")
    static void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            Service service = service((Class<? extends Service>) Class.forName(intent.getComponent().getClassName()));
            service.onStartCommand(intent, 0, ++startId);
            if (service instanceof IntentService) {
                Field looper = IntentService.class.getDeclaredField("mServiceLooper");
                looper.setAccessible(true);
                shadowOf((Looper) looper.get(service)).idle();
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Runs the services and the main looper, with short real pauses for other threads, until the condition holds. */
    static void waitFor(BooleanSupplier condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; ; Thread.sleep(20)) {
            run();
            if (condition.getAsBoolean())
                return;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
        }
    }

    /**
     * What the player reads from an address or a file: a WAV file gives its length; a live stream
     * (no length given) plays until stopped; anything unreadable is unknown media.
     */
    private static MediaInfo readMedia(DataSource source) {
        try {
            Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            String address = (String) field.get(source);
            if (address.startsWith("http://") || address.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
                connection.setConnectTimeout(2000);
                connection.setReadTimeout(2000);
                try {
                    if (connection.getResponseCode() != 200)
                        return null;
                    if (connection.getContentLengthLong() < 0) {
                        MediaInfo live = new MediaInfo(-1, 0);
                        live.events.clear();
                        live.scheduleEventAtOffset(Integer.MAX_VALUE, (player, shadow) -> { });
                        return live;
                    }
                    try (InputStream input = connection.getInputStream()) {
                        return new MediaInfo(wavDuration(input.readAllBytes()), 0);
                    }
                } finally {
                    connection.disconnect();
                }
            }
            return new MediaInfo(wavDuration(Files.readAllBytes(new File(address).toPath())), 0);
        } catch (Exception e) {
            return null;
        }
    }

    /** The length in milliseconds of a PCM WAV file: its data size over its byte rate. */
    static int wavDuration(byte[] wav) {
        ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        int byteRate = buffer.getInt(28);
        for (int at = 12; at + 8 <= wav.length; at += 8 + ((buffer.getInt(at + 4) + 1) & ~1))
            if (new String(wav, at, 4, StandardCharsets.US_ASCII).equals("data"))
                return (int) (buffer.getInt(at + 4) * 1000L / byteRate);
        throw new IllegalArgumentException("not a WAV file");
    }

    /** The tags of a WAV file's LIST/INFO chunk, by their ids (INAM, IART, IPRD, ICRD). */
    static Map<String, String> wavTags(byte[] wav) {
        ByteBuffer buffer = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        Map<String, String> tags = new HashMap<>();
        for (int at = 12; at + 8 <= wav.length; at += 8 + ((buffer.getInt(at + 4) + 1) & ~1)) {
            if (!new String(wav, at, 4, StandardCharsets.US_ASCII).equals("LIST"))
                continue;
            int end = at + 8 + buffer.getInt(at + 4);
            for (int tag = at + 12; tag + 8 <= end; tag += 8 + ((buffer.getInt(tag + 4) + 1) & ~1))
                tags.put(new String(wav, tag, 4, StandardCharsets.US_ASCII),
                        new String(wav, tag + 8, buffer.getInt(tag + 4), StandardCharsets.UTF_8).replace("\0", ""));
        }
        return tags;
    }
}
