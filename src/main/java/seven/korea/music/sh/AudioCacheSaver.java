/*
 * Saves the in-memory cache map named by the request to the app's private file of that name and
 * broadcasts the result locally. onStartCommand puts the service in the foreground before the
 * request is queued, since it is started with startForegroundService. write, shared with
 * AudioCacheUpdater, fixes the layout that AudioCacheLoader.read parses: an item count, then for
 * each item its URI, file name, downloaded flag, state name and position.
 */
package seven.korea.music.sh;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Writes the cache map registered under FILENAME to the app's file of that name and broadcasts
 * SAVED, CANCELLED (no such map) or ERROR with FILENAME. Started with startForegroundService.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs before super queues the intent, because a service started with
        // startForegroundService has to call startForeground soon after it starts.
        showForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("seven.korea.music.sh.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String status = "SAVED";
        // With no registered map there is nothing to save; the file is left as it was and
        // CANCELLED is sent.
        if (map == null) {
            status = "CANCELLED";
        }
        else {
            try {
                write(this, filename, map);
            }
            catch (IOException exception) {
                status = "ERROR";
            }
        }
        Intent intent = new Intent("seven.korea.music.sh.AudioCacheSaver.broadcast." + status);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Writes the map's items to the app's file: their count, then each item's URI and fields. */
    static void write(Context context, String filename, AudioCacheMap map) throws IOException {
        // The entries are copied first so the count written matches the items that follow, even if
        // the concurrent map changes meanwhile.
        Map<String, CacheItem> items = new HashMap<>(map.items);
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.fileName);
                out.writeBoolean(item.downloaded);
                // The state is stored by enum name, so renaming a CacheItem.State constant makes
                // older files load with ERROR.
                out.writeUTF(item.state.name());
                out.writeInt(item.position);
            }
        }
    }

    /** Shows the notification that a service started with startForegroundService owes. */
    static void showForeground(Service service) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created once; before Android O channels do not exist and the
            // builder's channel id is ignored.
            if (manager.getNotificationChannel("audio_cache") == null) {
                manager.createNotificationChannel(new NotificationChannel("audio_cache",
                        service.getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW));
            }
        }
        service.startForeground(R.id.audio_cache_notification,
                new NotificationCompat.Builder(service, "audio_cache")
                        .setContentTitle(service.getString(R.string.saving_audio_cache))
                        .setSmallIcon(android.R.drawable.stat_notify_sync).build());
    }
}
