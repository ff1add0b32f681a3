package seven.korea.music.sh;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as downloaded at PATH in the cache map AUDIO_CACHE_FILENAME (from
 * memory, else from its file) and saves that map; then broadcasts SAVED or ERROR with the
 * request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). Started with startForegroundService.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        AudioCacheSaver.showForeground(this);
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("seven.korea.music.sh.extra.AUDIO_CACHE_FILENAME");
        String key = request.getStringExtra("seven.korea.music.sh.extra.KEY");
        String status = "SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                map = getFileStreamPath(filename).exists()
                        ? AudioCacheLoader.read(this, filename) : new AudioCacheMap(null);
                AudioCacheService.registerCacheMap(filename, map);
            }
            map.setPath(key, request.getStringExtra("seven.korea.music.sh.extra.PATH"));
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            AudioCacheSaver.write(this, filename, map);
        }
        catch (IOException | IllegalArgumentException exception) {
            status = "ERROR";
        }
        Intent intent = new Intent("seven.korea.music.sh.AudioCacheUpdater.broadcast." + status);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
