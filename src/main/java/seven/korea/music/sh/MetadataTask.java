package seven.korea.music.sh;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Reads a live stream's figures from its server's status page, /7.html on the stream's host and
 * port, whose body reads "current listeners,stream status,peak listeners,max listeners,unique
 * listeners,bitrate,song title". Reports showMetadata, or showError on any failure.
 */
public class MetadataTask extends ShowTrackInfoTask<String, StreamMetadata> {
    /** The stream page's status and the figures read from it. */
    public interface Listener {
        void onStatus(String html, int statusCode);

        void onMetadata(StreamMetadata metadata);
    }

    private static final int TIMEOUT_MS = 10000;

    private final MetadataListener listener;

    public MetadataTask(MetadataListener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamMetadata doInBackground(String... uris) {
        HttpURLConnection connection = null;
        try {
            URI stream = new URI(uris[0]);
            URL url = new URL("http", stream.getHost(), stream.getPort(), "/7.html");
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Stream servers answer the page only to a browser; others get the stream.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                return null;

            BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
            StringBuilder html = new StringBuilder();
            try {
                for (String line; (line = reader.readLine()) != null; )
                    html.append(line);
            } finally {
                reader.close();
            }
            return parse(html.toString());
        } catch (IOException | URISyntaxException | RuntimeException err) {
            err.printStackTrace();
            return null;
        } finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /**
     * The page's text without its tags, split at the first six commas: the song title is the
     * rest, commas and all. Null when a figure is missing or not a number.
     */
    static StreamMetadata parse(String html) {
        String[] figures = html.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (figures.length < 7)
            return null;
        try {
            int[] numbers = new int[6];
            for (int i = 0; i < 6; i++)
                numbers[i] = Integer.parseInt(figures[i].trim());
            return new StreamMetadata(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4],
                    numbers[5], figures[6].trim());
        } catch (NumberFormatException err) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        if (metadata != null)
            listener.showMetadata(metadata);
        else
            listener.showError();
    }
}
