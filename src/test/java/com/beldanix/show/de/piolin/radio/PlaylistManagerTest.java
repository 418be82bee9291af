/*
 * Drives one radio screen's playlist manager service with the EXPAND, LOAD and CANCEL intents the
 * screen sends, collecting its broadcasts into received. run() clears that list, starts the
 * service and pumps the host, so names() afterwards lists only that command's broadcasts as short
 * suffixes. A local HTTP server on the default port runs only around the expansions that must
 * succeed. The playlist is shared through the manager's static current playlist, which expand()
 * seeds and a load refills from the saved file.
 */
package com.beldanix.show.de.piolin.radio;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import stubs.StationServer;

/** A radio screen's playlist manager, driven with the intents the screen sends. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Actions carry the screen-specific prefix while extras use the plain PlaylistManager prefix,
     * so the two constants cannot be swapped.
     */
    private static final String PREFIX = "com.beldanix.show.de.piolin.radio.Radio245715.PlaylistManager.";
    private static final String EXTRA = "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    @Test
    public void expandsTheM3uEntrySavesItAndLoadsItBack() throws Exception {
        StationServer server = new StationServer(StationServer.DEFAULT_PORT).start();
        try {
            expand();
        } finally {
            server.stop();
        }
        // Expansion with SAVE_AFTER_EXPANDING must produce exactly two broadcasts in this order:
        // expanded, then saved.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", names());
        Playlist expanded = Radio245715_PlaylistManager.getCurrentPlaylist();
        // The expanded list holds three URIs: the base stream path followed by its -1 and -2
        // variants.
        assertEquals(3, expanded.size());
        assertEquals("http://localhost:8765/live/radio245715", expanded.getItem(0).uri);
        assertEquals("http://localhost:8765/live/radio245715-1", expanded.getItem(1).uri);
        assertEquals("http://localhost:8765/live/radio245715-2", expanded.getItem(2).uri);

        // Clearing the static list makes the check after load() depend on the file saved by the
        // expansion.
        Radio245715_PlaylistManager.setCurrentPlaylist(null);
        load("Radio245715_playlist.json");
        assertEquals("[PLAYLIST_LOADED]", names());
        // The LOADED broadcast carries the id set in expand(), so the saved file must keep it.
        assertEquals("Radio245715/radio_playlist_8", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The file was just written, well within the one-day age limit, so the status reads FRESH.
        assertEquals(PlaylistStatus.FRESH, Radio245715_PlaylistManager.readStatus(app));
        assertEquals(3, Radio245715_PlaylistManager.getCurrentPlaylist().size());

        load("Radio245715_missing.json");
        assertEquals("[PLAYLIST_NOT_LOADED]", names());
        // A file name that was never saved must yield NOT_LOADED with status NOT_FOUND, not an
        // error.
        assertEquals("NOT_FOUND", received.get(0).getStringExtra(EXTRA + "STATUS"));

        // With nothing listening on the port, the expansion must fail with a single ERROR carrying
        // ERROR_EXPANDING.
        expand(); // the server is down now
        assertEquals("[ERROR]", names());
        assertEquals("ERROR_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void aPlayWaitingForTheListPlaysTheExpandedTrack() throws Exception {
        // Every data source is reported as 60000 ms long, so whichever expanded URI the service
        // picks can be prepared without registering each one.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        AudioService audio = host.service(AudioService.class);
        Intent play = new Intent(audio.getPlayAction(), null, app, AudioService.class);
        play.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", 2);
        play.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_ID", "Radio245715/radio_playlist_8");
        // The play is sent before the expanded playlist with this id exists; the expansion that
        // follows supplies it.
        run(play);
        StationServer server = new StationServer(StationServer.DEFAULT_PORT).start();
        try {
            expand();
        } finally {
            server.stop();
        }
        // Index 2 of the expanded list is the -2 stream, so the waiting play must have used the
        // expanded tracks.
        assertEquals("http://localhost:8765/live/radio245715-2", audio.getCurrentItem().uri);
    }

    @Test
    public void aCancelBeforeExpandingIsReportedOnce() {
        // onStartCommand is called directly with start id 1, so the cancel is handled at once,
        // before any expansion intent is sent.
        host.service(Radio245715_PlaylistManager.class).onStartCommand(
                new Intent(Radio245715_PlaylistManager.ACTION_CANCEL, null, app, Radio245715_PlaylistManager.class), 0, 1);
        expand();
        assertEquals("[ERROR]", names());
        // The early cancel must show up as one ERROR on the next expansion, with the stored status
        // CANCELLED_EXPANDING.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Radio245715_PlaylistManager.readStatus(app));
    }

    /** As Radio245715.expandPlaylist(): the template list first, then EXPAND with saving. */
    private void expand() {
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(app);
        builder.id = "Radio245715/radio_playlist_8";
        // The template carries only the id; EXPAND then supplies the four parallel array resources
        // that describe the tracks and the file to save them to.
        Radio245715_PlaylistManager.setCurrentPlaylist(builder.build());
        Intent intent = new Intent(PREFIX + "action.EXPAND", null, app, Radio245715_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILES_RES_ID", R.array.Radio245715_track_files);
        intent.putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio245715_track_titles);
        intent.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio245715_track_descriptions);
        intent.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio245715_track_types);
        intent.putExtra(EXTRA + "FILENAME", "Radio245715_playlist.json");
        intent.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        run(intent);
    }

    /** As Radio245715.loadPlaylist(long) with the one-day age limit. */
    private void load(String fileName) {
        Intent intent = new Intent(PREFIX + "action.LOAD", null, app, Radio245715_PlaylistManager.class);
        intent.putExtra(EXTRA + "FILENAME", fileName);
        // 86400000 ms is 24 × 60 × 60 × 1000, one day.
        intent.putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L);
        run(intent);
    }

    private void run(Intent intent) {
        received.clear();
        app.startService(intent);
        host.pump();
    }

    private String names() {
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            // An action ending in "broadcast.PLAYLIST_SAVED" is logged as "PLAYLIST_SAVED".
            names.add(intent.getAction().substring((PREFIX + "broadcast.").length()));
        }
        return names.toString();
    }
}
