/*
 * Checks the app's two info tasks under Robolectric. StreamInfoTask is run against a live stream
 * of StationServer and against plain HTTP servers that answer every request the same way.
 * AssetInfoTask is run on an asset whose tags are registered with Robolectric's metadata shadow.
 * Each task reports through a callback that fills the result array, and ServiceHost.waitFor pumps
 * the main looper until the callback has run.
 */
package com.beldanix.show.de.piolin.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;

import stubs.StationServer;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {

    private final ServiceHost host = new ServiceHost();
    /**
     * JUnit builds a new instance for each test, so this array starts empty in every test; only
     * errorCode, which runs twice in one test, has to clear it.
     */
    private final Object[] result = new Object[2];

    @Test
    public void readsTheListenerStatsOfALiveStream() throws Exception {
        // Port 0 lets the system choose a free port; the URL is built from the port actually
        // bound.
        StationServer server = new StationServer(0).start();
        String url = "http://localhost:" + server.getPort() + "/live/x";
        HttpURLConnection listener = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream audio = listener.getInputStream()) {
            // Body bytes arrive only after the server has counted this connection, so reading them
            // makes the stats show exactly one listener.
            audio.read(new byte[16]);
            new StreamInfoTask(new StreamInfoTask.Listener() {
                @Override
                public void onStatsLoaded(ListenerStats stats) {
                    result[0] = stats;
                }
            }).execute(url);
            assertTrue(host.waitFor(() -> result[0] != null, 5000));
            ListenerStats stats = (ListenerStats) result[0];
            // Expected values: one listener, a stream status of 1, bitrate 128, and the first
            // song, because fewer than 30 s have passed since the server started.
            assertEquals(1, stats.currentListeners);
            assertEquals(1, stats.online);
            assertEquals(128, stats.bitrate);
            assertEquals("Stand-in Song 1", stats.getSongTitle());
        } finally {
            listener.disconnect();
            server.stop();
        }
    }

    @Test
    public void handsBackTheUrlAndCodeOfAServerThatIsNotShoutcast() throws Exception {
        // Pins the codes StreamInfoTask reports: -3 for a 404 answer and -1 for a 200 answer whose
        // body is an ordinary page.
        assertEquals(-3, errorCode(404, "Not found"));
        assertEquals(-1, errorCode(200, "<html><body><p>A web page, not a status page.</p></body></html>"));
    }

    @Test
    public void readsTheTagsOfAnAssetFile() throws Exception {
        AssetFileDescriptor afd = RuntimeEnvironment.getApplication().getAssets().openFd("track1.wav");
        // The shadow returns tags only for a data source equal to this one, so the descriptor,
        // offset and length must be those the task passes to the retriever.
        DataSource source = DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Track One");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");

        // AsyncTask hands the result back on the main looper, which waitFor pumps.
        new AssetInfoTask(info -> result[0] = info).execute(afd);
        assertTrue(host.waitFor(() -> result[0] != null, 5000));
        TrackInfo info = (TrackInfo) result[0];
        assertEquals("Track One", info.title);
        assertEquals("Artist", info.artist);
        assertEquals("Album", info.album);
        assertEquals("2001", info.year);
    }

    /** The code StreamInfoTask hands back for a server that answers every request the same. */
    private int errorCode(int status, String body) throws Exception {
        // Bound to loopback on a free port; a backlog of 0 leaves the queue length to the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        String url = "http://localhost:" + server.getAddress().getPort() + "/stream";
        // Only result[0] is cleared, since the wait checks just that slot; result[1] is set in the
        // same callback.
        result[0] = null;
        try {
            new StreamInfoTask(new StreamInfoTask.Listener() {
                @Override
                public void onStatsLoaded(ListenerStats stats) {
                }

                @Override
                public void onStatsError(String failedUrl, int code) {
                    // Records the URL and code from the error callback; the success callback is
                    // left empty so a wrong branch ends in a time-out.
                    result[0] = failedUrl;
                    result[1] = code;
                }
            }).execute(url);
            assertTrue(host.waitFor(() -> result[0] != null, 5000));
            assertEquals(url, result[0]);
            return (Integer) result[1];
        } finally {
            server.stop(0);
        }
    }
}
