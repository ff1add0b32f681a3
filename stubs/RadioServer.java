/*
 * Stand-in for the internet radio server that the playlist's live entry points at; not part of
 * the app. It loops one WAV file to each listener and counts its listeners itself:
 *
 *   java stubs/RadioServer.java [port]      (from the project folder; port 8000 by default)
 *
 * Settings (system properties): port, file (default src/main/assets/Audio45046/morning.wav),
 * maxListeners (default 32), bitrate in kbps (default 64, the bundled tones' 8 kHz 8-bit mono).
 *   GET /listen.pls  a PLS playlist whose File1 is this server's /stream
 *   GET /stream      the file as audio/wav, looped in real time until the listener leaves
 *   GET /7.html      current listeners,status,peak,max,unique listeners,bitrate,title
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class RadioServer {
    static final AtomicInteger current = new AtomicInteger();
    static final AtomicInteger peak = new AtomicInteger();
    static final Set<String> addresses = ConcurrentHashMap.newKeySet();
    static byte[] header;
    static byte[] samples;
    static int byteRate;
    static String title = "";

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("port", 8000);
        int maxListeners = Integer.getInteger("maxListeners", 32);
        int bitrate = Integer.getInteger("bitrate", 64);
        readWav(System.getProperty("file", "src/main/assets/Audio45046/morning.wav"));

        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/listen.pls", exchange -> send(exchange, "audio/x-scpls",
                "[playlist]\nNumberOfEntries=1\nFile1=http://localhost:" + port + "/stream\nTitle1=" + title
                        + "\nLength1=-1\nVersion=2\n"));
        server.createContext("/7.html", exchange -> send(exchange, "text/html",
                "<html><body>" + current.get() + ",1," + peak.get() + "," + maxListeners + ","
                        + addresses.size() + "," + bitrate + "," + title + "</body></html>"));
        server.createContext("/stream", RadioServer::stream);
        server.start();
        System.out.println("Radio stand-in on http://localhost:" + port + "/listen.pls streaming \"" + title + "\"");
    }

    /** Keeps the format chunk, the INAM title and the samples; the header claims endless data. */
    static void readWav(String path) throws IOException {
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Paths.get(path))).order(ByteOrder.LITTLE_ENDIAN);
        byte[] format = null;
        for (int i = 12; i + 8 <= wav.limit(); ) {
            String id = new String(wav.array(), i, 4, StandardCharsets.US_ASCII);
            int size = wav.getInt(i + 4);
            if (id.equals("fmt ")) {
                format = Arrays.copyOfRange(wav.array(), i, i + 8 + size);
                byteRate = wav.getInt(i + 16);
            } else if (id.equals("data")) {
                samples = Arrays.copyOfRange(wav.array(), i + 8, i + 8 + size);
            } else if (id.equals("LIST")) {
                for (int j = i + 12; j + 8 <= i + 8 + size; j += 8 + ((wav.getInt(j + 4) + 1) & ~1))
                    if (new String(wav.array(), j, 4, StandardCharsets.US_ASCII).equals("INAM"))
                        title = new String(wav.array(), j + 8, wav.getInt(j + 4), StandardCharsets.UTF_8).replace("\0", "");
            }
            i += 8 + ((size + 1) & ~1);
        }
        if (format == null || samples == null || samples.length == 0)
            throw new IOException(path + " is not a PCM WAV file");
        ByteBuffer out = ByteBuffer.allocate(12 + format.length + 8).order(ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(-1).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        out.put(format).put("data".getBytes(StandardCharsets.US_ASCII)).putInt(-1);
        header = out.array();
    }

    static void send(HttpExchange exchange, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** One listener: counted while connected, fed a tenth of a second of sound each tenth. */
    static void stream(HttpExchange exchange) throws IOException {
        addresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        peak.accumulateAndGet(current.incrementAndGet(), Math::max);
        exchange.getResponseHeaders().set("Content-Type", "audio/wav");
        exchange.getResponseHeaders().set("icy-name", title);
        try (OutputStream out = exchange.getResponseBody()) {
            exchange.sendResponseHeaders(200, 0);
            out.write(header);
            int step = Math.max(1, byteRate / 10);
            for (int position = 0; ; position = (position + step) % samples.length) {
                int length = Math.min(step, samples.length - position);
                out.write(samples, position, length);
                out.flush();
                Thread.sleep(100L * length / step);
            }
        } catch (IOException | InterruptedException gone) {
            // The listener disconnected.
        } finally {
            current.decrementAndGet();
            exchange.close();
        }
    }
}
