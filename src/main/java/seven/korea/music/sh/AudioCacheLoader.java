/*
 * Loads a cache map from the app's private files into AudioCacheService's registry and reports the
 * outcome by local broadcast. onHandleIntent picks the status: FILE_NOT_FOUND when no file exists,
 * ERROR when reading throws, otherwise LOADED after the map is registered. All the request's
 * extras travel on the reply. read parses the layout that AudioCacheSaver.write produces.
 */
package seven.korea.music.sh;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME from the app's files, registers the map under that name and
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with the request's FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        String filename = request.getStringExtra("seven.korea.music.sh.extra.FILENAME");
        String status = "LOADED";
        // The file's existence is checked first, so a first run with no saved map reports
        // FILE_NOT_FOUND instead of ERROR.
        if (!getFileStreamPath(filename).exists()) {
            status = "FILE_NOT_FOUND";
        }
        else {
            try {
                AudioCacheService.registerCacheMap(filename, read(this, filename));
            }
            catch (IOException | IllegalArgumentException exception) {
                status = "ERROR";
            }
        }
        Intent intent = new Intent("seven.korea.music.sh.AudioCacheLoader.broadcast." + status);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    /** Reads a map in the form that AudioCacheSaver.write gives it. */
    static AudioCacheMap read(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
            // The leading int is the item count; a count of zero or less gives an empty map.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.obtain(in.readUTF());
                item.fileName = in.readUTF();
                item.downloaded = in.readBoolean();
                item.state = CacheItem.State.valueOf(in.readUTF());
                item.position = in.readInt();
            }
        }
        return map;
    }
}
