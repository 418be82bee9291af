/*
 * Stand-in for the station and podcast servers that can't be had here: serves audio files,
 * live streams (counting connected listeners), M3U lists, the podcast RSS feed and
 * SHOUTcast v1 /7.html stats computed from its own state.
 * Run: java stubs/StationServer.java [port]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class StationServer {

    public static final int DEFAULT_PORT = 8765;

    static final int SAMPLE_RATE = 8000;
    static final int BITRATE_KBPS = 128;
    static final int MAX_LISTENERS = 32;
    static final int EPISODES = 3;
    static final long STREAM_LIMIT_MILLIS = 10 * 60 * 1000;
    static final long SONG_MILLIS = 30_000;
    static final String[] SONGS = {
        "Stand-in Song 1", "Stand-in Song 2", "Stand-in Song 3", "Stand-in Song 4"
    };
    static final DateTimeFormatter RFC_822 =
        DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US);

    private final int requestedPort;
    private final AtomicInteger listeners = new AtomicInteger();
    private final AtomicInteger peak = new AtomicInteger();
    private final Set<String> uniqueListeners = ConcurrentHashMap.newKeySet();
    private HttpServer server;
    private ExecutorService executor;
    private long startMillis;

    public StationServer(int port) {
        this.requestedPort = port;
    }

    public StationServer start() throws IOException {
        startMillis = System.currentTimeMillis();
        executor = Executors.newCachedThreadPool();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
        }
    }

    public int getPort() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    public int listeners() {
        return listeners.get();
    }

    public int peakListeners() {
        return peak.get();
    }

    private void handle(HttpExchange ex) throws IOException {
        try (HttpExchange exchange = ex) {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            if (!method.equals("GET") && !method.equals("HEAD")) {
                ex.getResponseHeaders().set("Allow", "GET, HEAD");
                send(ex, 405, "text/plain; charset=utf-8", text("Method not allowed: " + method + "\n"));
            } else if (path.startsWith("/audio/") && path.endsWith(".wav") && path.length() > 11) {
                send(ex, 200, "audio/wav", wav(path.substring(7, path.length() - 4)));
            } else if (path.startsWith("/live/") && path.length() > 6) {
                stream(ex, path.substring(6));
            } else if (path.startsWith("/m3u/") && path.endsWith(".m3u") && path.length() > 9) {
                send(ex, 200, "audio/x-mpegurl", text(m3u(ex, path.substring(5, path.length() - 4))));
            } else if (path.equals("/podcast/feed.xml")) {
                send(ex, 200, "application/rss+xml; charset=utf-8", text(feed(ex)));
            } else if (path.equals("/7.html")) {
                send(ex, 200, "text/html", text(status()));
            } else if (path.equals("/page.html")) {
                send(ex, 200, "text/html; charset=utf-8", text(
                    "<!DOCTYPE html>\n<html><head><title>Not audio</title></head>"
                    + "<body><p>This is a web page, not a media file.</p></body></html>\n"));
            } else {
                send(ex, 404, "text/plain; charset=utf-8", text("Not found: " + path + "\n"));
            }
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", Integer.toString(body.length));
            ex.sendResponseHeaders(code, -1);
        } else {
            ex.sendResponseHeaders(code, body.length);
            ex.getResponseBody().write(body);
        }
    }

    private void stream(HttpExchange ex, String station) throws IOException {
        // Request headers are ignored here. Unlike an ICY server asked with Icy-MetaData: 1, this
        // one sends no icy-metaint header and never interleaves song titles into the audio.
        ex.getResponseHeaders().set("Content-Type", "audio/mpeg");
        ex.getResponseHeaders().set("icy-name", station);
        ex.getResponseHeaders().set("icy-br", Integer.toString(BITRATE_KBPS));
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.sendResponseHeaders(200, -1);
            return;
        }
        int now = listeners.incrementAndGet();
        peak.accumulateAndGet(now, Math::max);
        uniqueListeners.add(ex.getRemoteAddress().getAddress().getHostAddress());
        try {
            ex.sendResponseHeaders(200, 0);
            OutputStream out = ex.getResponseBody();
            // The body is labelled audio/mpeg but holds raw 8-bit sine samples at the bitrate's
            // byte rate, not MPEG frames as a station's stream would.
            byte[] chunk = new byte[BITRATE_KBPS * 1000 / 8 / 10];   // 100 ms worth at the bitrate
            double pitch = pitchFor(station);
            long sample = 0;
            // A live station stream runs until the listener leaves, whereas this one closes after
            // ten minutes.
            long end = System.currentTimeMillis() + STREAM_LIMIT_MILLIS;
            while (System.currentTimeMillis() < end) {
                for (int i = 0; i < chunk.length; i++, sample++) {
                    chunk[i] = (byte) (100 * Math.sin(2 * Math.PI * pitch * sample / SAMPLE_RATE));
                }
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        } catch (IOException | InterruptedException disconnected) {
            // client went away or the server is stopping: the stream ends here
        } finally {
            listeners.decrementAndGet();
        }
    }

    private String m3u(HttpExchange ex, String station) {
        String host = host(ex);
        StringBuilder sb = new StringBuilder("#EXTM3U\n");
        for (int i = 1; i <= 2; i++) {
            sb.append("#EXTINF:-1,").append(station).append(' ').append(i).append('\n')
              .append("http://").append(host).append("/live/").append(station).append('-').append(i).append('\n');
        }
        return sb.toString();
    }

    private String feed(HttpExchange ex) {
        String base = "http://" + xml(host(ex));
        ZonedDateTime day = Instant.ofEpochMilli(startMillis).atZone(ZoneOffset.UTC)
            .toLocalDate().atTime(8, 0).atZone(ZoneOffset.UTC);
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n")
          .append("<rss version=\"2.0\" xmlns:itunes=\"http://www.itunes.com/dtds/podcast-1.0.dtd\">\n")
          .append("<channel>\n")
          .append("  <title>Stand-in Podcast</title>\n")
          .append("  <link>").append(base).append("/podcast/</link>\n")
          .append("  <description>A podcast served by the stand-in station server.</description>\n")
          .append("  <language>en-us</language>\n")
          .append("  <itunes:author>Stand-in Host</itunes:author>\n");
        for (int n = 1; n <= EPISODES; n++) {
            String name = "episode-" + n;
            byte[] audio = wav(name);
            long seconds = (audio.length - 44) / 2 / SAMPLE_RATE;
            sb.append("  <item>\n")
              .append("    <title>Episode ").append(n).append("</title>\n")
              .append("    <description>Episode ").append(n).append(" of the stand-in podcast.</description>\n")
              .append("    <enclosure url=\"").append(base).append("/audio/").append(name)
              .append(".wav\" length=\"").append(audio.length).append("\" type=\"audio/wav\"/>\n")
              .append("    <guid isPermaLink=\"false\">stand-in-").append(name).append("</guid>\n")
              .append("    <pubDate>").append(RFC_822.format(day.minusDays(n))).append("</pubDate>\n")
              .append("    <itunes:author>Stand-in Host</itunes:author>\n")
              .append("    <itunes:duration>").append(seconds / 60).append(':')
              .append(String.format("%02d", seconds % 60)).append("</itunes:duration>\n")
              .append("  </item>\n");
        }
        return sb.append("</channel>\n</rss>\n").toString();
    }

    private String status() {
        long elapsed = System.currentTimeMillis() - startMillis;
        String song = SONGS[(int) ((elapsed / SONG_MILLIS) % SONGS.length)];
        // The second field, stream status, is fixed at 1, while a real status page reports 0 when
        // no source feeds the server.
        return "<html><head><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>"
            + listeners() + ",1," + peakListeners() + "," + MAX_LISTENERS + "," + uniqueListeners.size()
            + "," + BITRATE_KBPS + "," + song + "</body></html>";
    }

    /** About one second of a sine tone as a PCM 16-bit mono WAV file; the pitch comes from the name. */
    static byte[] wav(String name) {
        int samples = SAMPLE_RATE;
        int dataSize = samples * 2;
        ByteBuffer b = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize)
         .put("WAVE".getBytes(StandardCharsets.US_ASCII))
         .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
         .putShort((short) 1).putShort((short) 1)            // PCM, mono
         .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2)         // sample rate, byte rate
         .putShort((short) 2).putShort((short) 16)            // block align, bits per sample
         .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
        double pitch = pitchFor(name);
        for (int i = 0; i < samples; i++) {
            b.putShort((short) (8000 * Math.sin(2 * Math.PI * pitch * i / SAMPLE_RATE)));
        }
        return b.array();
    }

    static double pitchFor(String name) {
        return 220 + Math.floorMod(name.hashCode(), 660);
    }

    private String host(HttpExchange ex) {
        String host = ex.getRequestHeaders().getFirst("Host");
        return host == null || host.isBlank() ? "localhost:" + getPort() : host;
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] text(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        StationServer s = new StationServer(port).start();
        System.out.println("StationServer on http://localhost:" + s.getPort() + "/");
    }
}
