/*
 * Drives the audio cache service only through intents and local broadcasts, against a local HTTP
 * server started fresh for each test. setUp records every cache and download broadcast into one
 * list. Each test sends an action with download() or startService, waits until received() finds
 * the matching broadcast, then checks the service's item state and the file on disk. The
 * persistence test sends SAVE_CACHE before the first service is destroyed and LOAD_CACHE before
 * the new service is asked about the item. tearDown clears the registered cache map so tests do
 * not see each other's items.
 */
package com.beldanix.show.de.piolin.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import stubs.StationServer;

/** Downloads into the audio cache, its file surviving a new service, deleting from it, and setting a sound. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {

    /**
     * Action and extra names are this package prefix plus a short suffix, so
     * "AudioCache.broadcast.DOWNLOADED" becomes the full action the service broadcasts.
     */
    private static final String P = "com.beldanix.show.de.piolin.radio.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The receiver below fills this list and received() reads it; it is never cleared within a
     * test, so every check tells broadcasts apart by action and URI.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private StationServer server;
    private final ServiceHost host = new ServiceHost();

    @Before
    public void setUp() throws Exception {
        // Port 0 is passed and download() reads getPort() afterwards, so no URI relies on a fixed
        // port number.
        server = new StationServer(0).start();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"AudioCache.broadcast.DOWNLOADING", "AudioCache.broadcast.DOWNLOADED",
                "AudioCache.broadcast.ERROR", "AudioCache.broadcast.SAVED", "AudioCache.broadcast.DELETED",
                "FileDownloader.broadcast.PROGRESS"}) {
            filter.addAction(P + action);
        }
        // Every category an intent carries must appear in the filter for the intent to match, so
        // adding the default category lets broadcasts that include it still reach the list.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        server.stop();
        // Passing null under "audio_cache.dat" is the same step the persistence test uses to mimic
        // a new process, so a later test does not start with this test's in-memory map.
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
    }

    @Test
    public void downloadsARemoteFileIntoTheCache() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = download("/audio/x.wav");
        // DOWNLOADED is the completion signal; the DOWNLOADING and PROGRESS checks after it pass
        // only if those broadcasts also arrived for the same URI.
        assertTrue(host.waitFor(() -> received("AudioCache.broadcast.DOWNLOADED", uri) != null, 10000));

        assertTrue(received("AudioCache.broadcast.DOWNLOADING", uri) != null);
        assertTrue(received("FileDownloader.broadcast.PROGRESS", uri) != null);
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(uri).state);
        // The cached file must have exactly this byte length, so a truncated copy fails the test.
        assertEquals(16044, new File(cache.getItemPath(uri)).length());
    }

    @Test
    public void refusesAWebPage() {
        AudioCacheService cache = host.service(AudioCacheService.class);
        String uri = download("/page.html");
        // A page served as HTML must end in ERROR, not DOWNLOADED, and the checks below require
        // the message to name the content type and leave no file at the item's path.
        assertTrue(host.waitFor(() -> received("AudioCache.broadcast.ERROR", uri) != null, 10000));

        assertTrue(received("AudioCache.broadcast.ERROR", uri).getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getItemState(uri));
        assertFalse(new File(cache.getItemPath(uri)).exists());
    }

    @Test
    public void theCacheSurvivesANewServiceAndDeleteRemovesTheFile() {
        AudioCacheService first = host.service(AudioCacheService.class);
        // Naming the current file ties the downloaded item to the map that SAVE_CACHE writes and
        // that the second service later loads by the same name.
        first.setCurrentFile("audio_cache.dat");
        String uri = download("/audio/x.wav");
        assertTrue(host.waitFor(() -> received("AudioCache.broadcast.DOWNLOADED", uri) != null, 10000));
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        // A null URI matches the SAVED broadcast whatever its extras, since saving concerns the
        // whole map rather than one item.
        assertTrue(host.waitFor(() -> received("AudioCache.broadcast.SAVED", null) != null, 10000));

        // A new process: no service, no cache maps in memory.
        first.onDestroy();
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        host.restart(AudioCacheService.class);
        AudioCacheService second = host.service(AudioCacheService.class);
        app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "audio_cache.dat"));
        // The LOAD_CACHE command has to be handled before the state checks, so the pump comes
        // before setCurrentFile and the asserts.
        host.pump();
        second.setCurrentFile("audio_cache.dat");
        // The path is taken before the delete, so the same File can be checked for removal
        // afterwards.
        File file = new File(second.getItemPath(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, second.getItemState(uri));
        assertTrue(second.isItemCached(uri) && file.exists());

        // A local file is deleted offline too.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // With no active network, DELETE must still remove the already cached file and broadcast
        // DELETED for its URI.
        app.startService(new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri));
        assertTrue(host.waitFor(() -> received("AudioCache.broadcast.DELETED", uri) != null, 10000));
        assertFalse(file.exists());
        assertFalse(second.isItemCached(uri));
    }

    @Test
    public void setsAnAssetAsTheDefaultRingtone() {
        // The expander takes parallel arrays with one entry per track (file, title, description,
        // type), here a single asset track titled "Track 1", and item 0 is that track.
        AudioItem item = new Playlist.PlaylistExpander(app).expand(new String[] {"track1.wav"},
                new String[] {"Track 1"}, new String[] {""}, new String[] {"asset"}).build().getItem(0);
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(P + "SetRingtoneService.AUDIO_ITEM", item)
                .putExtra(P + "SetRingtoneService.AUDIO_FOLDER", "")
                .putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        // The ringtone service works from the started intent; pumping lets it finish before the
        // default ringtone is read back.
        host.pump();

        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The default ringtone URI is queried as a media row: IS_RINGTONE must be 1, the title
        // must be the playlist title, and the file at DATA must have the same length as the
        // downloaded file in the first test.
        Cursor row = app.getContentResolver().query(sound, null, null, null, null);
        assertTrue(row.moveToFirst());
        assertEquals(1, row.getInt(row.getColumnIndex(MediaStore.Audio.AudioColumns.IS_RINGTONE)));
        assertEquals("Track 1", row.getString(row.getColumnIndex(MediaStore.MediaColumns.TITLE)));
        assertEquals(16044, new File(row.getString(row.getColumnIndex(MediaStore.MediaColumns.DATA))).length());
        row.close();
    }

    private String download(String path) {
        // The returned URI is also the FROM_URI value that callers match broadcasts with and the
        // key they look up item state and path by.
        String uri = "http://localhost:" + server.getPort() + path;
        app.startService(new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri));
        return uri;
    }

    /** The last broadcast of this action (for this FROM_URI unless null), or null. */
    private Intent received(String action, String uri) {
        // Walking from the end returns the newest match: after two DOWNLOADED broadcasts for one
        // URI, the second is returned.
        for (int i = broadcasts.size() - 1; i >= 0; i--) {
            Intent intent = broadcasts.get(i);
            if (intent.getAction().equals(P + action)
                    && ((uri == null) || uri.equals(intent.getStringExtra(P + "extra.FROM_URI")))) {
                return intent;
            }
        }
        return null;
    }
}
