/*
 * Handles each request on an IntentService worker thread, one at a time. onHandleIntent reads the
 * item, its asset folder and a RingtoneManager type from extras and calls setAsSound. It then
 * sends exactly one local broadcast: RINGTONE_SET when setAsSound returns true, and ERROR when it
 * returns false or throws an IOException or RuntimeException. setAsSound maps the type to a shared
 * directory and a MediaStore flag column, streams the audio into a new MediaStore entry and makes
 * that entry the default sound for the type.
 */
package seven.korea.music.sh;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Sets a playlist item as the ringtone, notification or alarm sound: copies its audio (a bundled
 * asset under the playlist folder, or a file) into the shared folder for that sound type, adds the
 * copy to MediaStore and makes it the default. Broadcasts RINGTONE_SET, or ERROR when a step fails.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as ERROR, so every path that does not reach a true result reports failure; a
        // missing item extra ends in a NullPointerException, which is caught below.
        String action = "seven.korea.music.sh.SetRingtoneService.ERROR";
        try {
            AudioItem item = intent.getParcelableExtra("seven.korea.music.sh.SetRingtoneService.AUDIO_ITEM");
            String folder = intent.getStringExtra("seven.korea.music.sh.SetRingtoneService.AUDIO_FOLDER");
            // A missing extra gives -1, which matches no case, so setAsSound returns false.
            int type = intent.getIntExtra("seven.korea.music.sh.SetRingtoneService.RINGTONE_TYPE", -1);
            if (setAsSound(item, folder, type))
                action = "seven.korea.music.sh.SetRingtoneService.RINGTONE_SET";
        } catch (IOException | RuntimeException err) {
            err.printStackTrace();
        }

        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private boolean setAsSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String column;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                column = MediaStore.Audio.Media.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                column = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                column = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                // An unknown type returns before any stream is opened.
                return false;
        }

        // Bundled items are opened from the app's assets by a path built from the folder, and
        // other items by their uri as a plain file path.
        String path = item.isAsset() ? item.assetPath(folder) : item.uri;
        String name = new File(path).getName();
        InputStream in = item.isAsset() ? getAssets().open(path) : new FileInputStream(path);
        try {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name)));
            values.put(column, true);

            Uri uri;
            OutputStream out;
            // From Android 10 the row is inserted first and the audio is written through it. On
            // older versions the file is written in the public directory and the row points at it
            // through DATA.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Android 10 the shared folders are written through MediaStore.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                out = uri == null ? null : getContentResolver().openOutputStream(uri);
            } else {
                File target = new File(Environment.getExternalStoragePublicDirectory(directory), name);
                // The result of mkdirs is not checked; when the directory is missing,
                // FileOutputStream throws and the request reports ERROR.
                target.getParentFile().mkdirs();
                out = new FileOutputStream(target);
                values.put(MediaStore.MediaColumns.DATA, target.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            // Only the Android 10 branch can leave out null, when the insert returned no row.
            if (out == null)
                return false;
            try {
                byte[] buffer = new byte[8192];
                // Copies in 8 KB chunks until read returns -1 at the end of the stream.
                for (int count; (count = in.read(buffer)) > 0; )
                    out.write(buffer, 0, count);
            } finally {
                // The output is closed before the entry is made the default, so the stored sound
                // is complete.
                out.close();
            }
            // On older versions the insert comes after the file is written, so a null row here
            // leaves the file on disk and reports ERROR.
            if (uri == null)
                return false;

            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            return true;
        } finally {
            // The input is closed on every exit, including the early returns above.
            in.close();
        }
    }
}
