/*
 * Reads four tags with MediaMetadataRetriever on the AsyncTask's background thread and hands them
 * to a TrackInfoListener on the main thread. doInBackground returns null on any IOException or
 * RuntimeException, and onPostExecute turns null into onError. setDataSource is package-private
 * and takes an Object, so a subclass may override it.
 */
package seven.korea.music.sh;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the title, album, artist and year of a file path or an http(s) address with
 * MediaMetadataRetriever. A source whose tags can't be read reports onError.
 */
public class TrackInfoTask extends ShowTrackInfoTask<Object, TrackInfo> {
    private final TrackInfoListener listener;

    public TrackInfoTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    void setDataSource(MediaMetadataRetriever retriever, Object source) throws IOException {
        String uri = (String) source;
        // Network addresses use the overload that takes request headers, here an empty map;
        // anything else is opened as a local path.
        if (uri.startsWith("http://") || uri.startsWith("https://"))
            retriever.setDataSource(uri, new HashMap<String, String>());
        else
            retriever.setDataSource(uri);
    }

    @Override
    protected TrackInfo doInBackground(Object... sources) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first argument to execute is read; a source that is not a String fails the
            // cast and reports onError.
            setDataSource(retriever, sources[0]);
            return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                    retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        } catch (IOException | RuntimeException err) {
            err.printStackTrace();
            return null;
        } finally {
            try {
                // Released on both outcomes, so the retriever is freed even when reading fails.
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo) {
        // AsyncTask skips onPostExecute for a cancelled task, so a cancelled fetch reaches neither
        // callback.
        if (trackInfo != null)
            listener.onTrackInfo(trackInfo);
        else
            listener.onError();
    }
}
