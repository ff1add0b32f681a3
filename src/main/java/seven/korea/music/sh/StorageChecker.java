package seven.korea.music.sh;

import android.os.Environment;

/** Tells whether the cache folder on external storage can be written. */
public final class StorageChecker {
    private StorageChecker() { }

    /** True when external storage is mounted writable. */
    public static boolean isAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** True when queued tracks can be downloaded now: they need writable storage. */
    public static boolean canDownload() {
        return isAvailable();
    }
}
