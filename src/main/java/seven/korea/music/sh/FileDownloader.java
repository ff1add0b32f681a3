package seven.korea.music.sh;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after another, and reports each step with a
 * local broadcast that carries the request's extras. A CANCEL for a URI stops its running download
 * and the requests for it that were made before the cancel.
 */
public class FileDownloader extends IntentService {
    private static final String CANCEL = "seven.korea.music.sh.FileDownloader.action.CANCEL";
    private static final String EXTRA = "seven.korea.music.sh.extra.";

    /** The time of the last cancel of each URI. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is noted here, before the worker queue, so that it reaches a running download.
        if (intent != null && CANCEL.equals(intent.getAction()) && intent.hasExtra(EXTRA + "FROM_URI")) {
            cancelTimes.put(intent.getStringExtra(EXTRA + "FROM_URI"),
                    intent.getLongExtra(EXTRA + "TIMESTAMP", System.currentTimeMillis()));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /** True when the URI was cancelled at or after the time of the request. */
    private boolean isCancelled(String uri, long requestTime) {
        Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && cancelTime >= requestTime;
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || CANCEL.equals(request.getAction()))
            return;
        String uri = request.getStringExtra(EXTRA + "FROM_URI");
        long requestTime = request.getLongExtra(EXTRA + "TIMESTAMP", 0);
        File file = new File(request.getStringExtra(EXTRA + "TO_PATH"));
        if (isCancelled(uri, requestTime)) {
            send(broadcast(request, "CANCELLED"));
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            String accept = request.getStringExtra(EXTRA + "ACCEPT_HEADER");
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                sendError(request, "HTTP " + code);
                return;
            }
            String type = connection.getContentType();
            String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                sendError(request, mimeType);
                return;
            }
            send(broadcast(request, "DOWNLOADING"));

            long total = connection.getContentLength();
            long bytes = 0;
            long lastReport = 0;
            boolean cancelled;
            byte[] buffer = new byte[8192];
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                int count;
                while (!(cancelled = isCancelled(uri, requestTime)) && (count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    // Progress goes out at most twice a second, and once more at the end.
                    long now = System.currentTimeMillis();
                    if (now - lastReport >= 500) {
                        lastReport = now;
                        sendProgress(request, bytes, total);
                    }
                }
            }
            if (cancelled) {
                file.delete();
                send(broadcast(request, "CANCELLED"));
                return;
            }
            sendProgress(request, bytes, total);
            send(broadcast(request, "DOWNLOADED"));
        }
        catch (IOException exception) {
            file.delete();
            sendError(request, exception.toString());
        }
        finally {
            if (connection != null)
                connection.disconnect();
        }
    }

    /** A broadcast of the given status with all extras of the request. */
    private static Intent broadcast(Intent request, String status) {
        Intent intent = new Intent("seven.korea.music.sh.FileDownloader.broadcast." + status);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private void sendProgress(Intent request, long bytes, long total) {
        Intent intent = broadcast(request, "PROGRESS");
        intent.putExtra(EXTRA + "PROGRESS_BYTES", bytes);
        intent.putExtra(EXTRA + "TOTAL_BYTES", total);
        send(intent);
    }

    private void sendError(Intent request, String reason) {
        Intent intent = broadcast(request, "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", getString(R.string.download_failed, reason));
        send(intent);
    }
}
