/*
 * Exercises the audio service the way a screen would, with start, play, pause, next, previous and
 * stop intents, and checks it through a compact log of its broadcasts. setUp builds a three-track
 * remote playlist whose media Robolectric reports as 5000 ms long. It binds the service to get the
 * instance and pumps the host so the connection callback has run. Each broadcast becomes one
 * string in events: a state name, "#" plus a track index, or the now-playing text in quotes, so a
 * whole sequence is compared with one toString(). Track completion is reached by advancing the
 * main looper's clock past the track length.
 */
package com.beldanix.show.de.piolin.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.StationServer;

/** AudioService driven by intents the way a screen drives it, watched through its broadcasts. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static final String P = "com.beldanix.show.de.piolin.radio.";
    /**
     * play() sends this same id that the playlist is built with, so play requests refer to the
     * playlist the tests hand to the service.
     */
    private static final String ID = "AudioServiceTest/radio_playlist_1";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private final List<String> events = new ArrayList<>();
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        String[] files = new String[3];
        for (int i = 0; i < 3; i++) {
            files[i] = "http://localhost:" + StationServer.DEFAULT_PORT + "/audio/track" + i + ".wav";
            // MediaInfo(5000, 0) gives each URI a 5000 ms duration and no preparation delay, which
            // is why idling 5100 ms later completes a track.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i]), new ShadowMediaPlayer.MediaInfo(5000, 0));
        }
        playlist = new Playlist.PlaylistExpander(ID, "Test")
                .expand(files, new String[] {"One", "Two", "Three"}, new String[3],
                        new String[] {"remote", "remote", "remote"})
                .build();
        IntentFilter filter = new IntentFilter(P + "broadcast.STATE_CHANGED");
        filter.addAction(P + "broadcast.NOW_PLAYING_TEXT_CHANGED");
        filter.addAction(P + "broadcast.TRACK_CHANGED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // A TRACK_CHANGED for index 2 becomes "#2", a text change to Three becomes
                // "'Three'", and a state change is logged as its STATE extra as is, such as
                // "Playing".
                events.add(action.endsWith("STATE_CHANGED") ? intent.getStringExtra(P + "extra.STATE")
                        : action.endsWith("TRACK_CHANGED") ? "#" + intent.getIntExtra(P + "extra.TRACK_INDEX", -1)
                        : "'" + intent.getStringExtra(P + "extra.NOW_PLAYING_TEXT") + "'");
            }
        }, filter);
        host.service(AudioService.class);
        Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
        start.putExtra(P + "extra.PLAYER_TYPE", 3);
        app.bindService(start, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                // The binder's serviceRef yields the service object itself, so tests can call
                // setPlaylist and read state directly as well as send intents.
                service = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // onServiceConnected must have run before any test touches service, so the pump is the
        // last step of setUp.
        host.pump();
    }

    private void send(String action) {
        app.startService(new Intent(action, null, app, AudioService.class));
        // Pumping after each command lets its broadcasts land in events before the next command is
        // sent.
        host.pump();
    }

    private Intent play(int index) {
        Intent intent = new Intent(service.getPlayAction(), null, app, AudioService.class);
        intent.putExtra(P + "extra.TRACK_INDEX", index);
        // Player type 3 matches the START intent in setUp; a test can put the same key again to
        // replace it, as the sound-player test does with 0.
        intent.putExtra(P + "extra.PLAYER_TYPE", 3);
        intent.putExtra(P + "extra.PLAYLIST_ID", ID);
        return intent;
    }

    @Test
    public void playsPausesSkipsAndStops() {
        service.setPlaylist(playlist);
        service.playerType = 3;
        service.setAutoPlay(false);
        app.startService(play(2));
        host.pump();
        // Index 2 is the third title, so the log reads the track change, its text "Three", then
        // preparation and playback.
        assertEquals("[#2, 'Three', Preparing, Playing]", events.toString());
        assertEquals("Three", service.getNowPlayingText());
        events.clear();
        send(service.getPauseAction());
        send(service.getNextAction());
        send(service.getPreviousAction());
        send(service.getStopAction());
        // Next from track 2 wraps to #0 'One', previous from 0 goes back to #2 'Three', and stop
        // ends with Stopped and an empty text.
        assertEquals("[Paused, #0, 'One', Preparing, Playing, #2, 'Three', Preparing, Playing, Stopped, '']",
                events.toString());
        assertTrue(service.isStopped());
    }

    @Test
    public void completedLastTrackWrapsToFirstWithRepeatAll() {
        service.setPlaylist(playlist);
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        app.startService(play(2));
        host.pump();
        events.clear();
        // 5100 ms passes the 5000 ms length of track 2, so it completes, and under ALL_TRACKS the
        // next track is index 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertEquals("[#0, 'One', Preparing, Playing]", events.toString());
    }

    @Test
    public void aSoundPlayerStopsAfterItsTrackUnlessARepeatModeIsSet() {
        service.setPlaylist(playlist);
        Intent sound = play(-1); // no track chosen yet: the first
        // This putExtra replaces the player type 3 set by play(), making the request one for a
        // sound player.
        sound.putExtra(P + "extra.PLAYER_TYPE", 0);
        app.startService(sound);
        host.pump();
        assertEquals("One", service.getNowPlayingText());
        // Past the 5000 ms length with no repeat mode set, the sound player must end stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        app.startService(sound);
        host.pump();
        events.clear();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5100));
        // Under ONE_TRACK the completed track is prepared again at index 0, and the expected log
        // holds no now-playing text entry.
        assertEquals("[#0, Preparing, Playing]", events.toString()); // the same track again
    }

    @Test
    public void playOfAnUnheldPlaylistLoadsItThenPlays() {
        Intent request = play(1);
        // The service has no playlist with this id, so this PendingIntent is its way to ask for
        // one; the broadcast it sends is recorded by the shadow application.
        request.putExtra(P + "extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getBroadcast(app, 0, new Intent("test.LOAD"), PendingIntent.FLAG_IMMUTABLE));
        app.startService(request);
        host.pump();
        assertEquals("test.LOAD", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // Until the playlist arrives, the play request leaves the service stopped.
        assertTrue(service.isStopped());
        // Handing over the playlist lets the pending play of index 1 go ahead, which is why the
        // text is "Two".
        AudioService.onPlaylistLoaded(playlist);
        host.pump();
        assertTrue(service.isPlaying());
        assertEquals("Two", service.getNowPlayingText());
    }
}
