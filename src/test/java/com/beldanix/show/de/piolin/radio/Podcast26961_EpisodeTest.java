/*
 * Opens the first episode of the podcast list and checks its screen in two modes. By default, play
 * streams the episode, and pause, stop and Up navigation are checked. With the podcast_player_type
 * preference set to download, play first fetches the WAV into AudioCacheService and then plays it
 * from the cache, followed by rewind, delete and a download cancelled mid-transfer. Every test
 * must call open first, since press, choose and text all read the episode field it sets.
 */
package com.beldanix.show.de.piolin.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.format.DateUtils;
import android.text.format.Formatter;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.StationServer;

/** One podcast episode, opened from the podcast list: shown, streamed or downloaded first; rewind, delete, cancel, Up. */
@RunWith(RobolectricTestRunner.class)
public class Podcast26961_EpisodeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private StationServer server;
    private Activity episode;

    @Before
    public void setUp() throws Exception {
        server = new StationServer(StationServer.DEFAULT_PORT).start();
        // Every media source reports a 60 s duration and prepares with no delay, so playback can
        // start at once and advance when the looper clock moves.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        // The download test stops the server itself and sets the field to null, so the guard skips
        // a second stop.
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void showsTheEpisodeStreamsItAndGoesUp() throws Exception {
        open();
        assertEquals("Episode 1", text(R.id.title_text));
        // the stand-in feed dates episode 1 at 08:00 UTC the day before the server started
        long posted = LocalDate.now(ZoneOffset.UTC).atTime(8, 0).toInstant(ZoneOffset.UTC).toEpochMilli()
                - DateUtils.DAY_IN_MILLIS;
        // The expected text is built with the same relative-time call the screen is assumed to
        // use, taking the current time and a one-minute resolution, so the episode posted
        // yesterday at 08:00 UTC matches.
        assertEquals(DateUtils.getRelativeTimeSpanString(posted, System.currentTimeMillis(), DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString(), text(R.id.date_text));
        assertEquals("Stand-in Host", text(R.id.artist_text));
        assertEquals("Episode 1 of the stand-in podcast.", text(R.id.description_text));

        press(R.id.play);
        AudioService audio = host.service(AudioService.class);
        assertTrue(audio.isPlaying() && audio.isStreaming());
        // In streaming mode, AudioService plays straight from the episode's feed URI, which is
        // also the first playlist item's URI.
        assertEquals(Podcast26961_PlaylistManager.getPlaylist().getItem(0).uri, audio.getCurrentItem().uri);
        press(R.id.pause);
        assertEquals("Paused", text(R.id.status_text));
        press(R.id.play);
        assertTrue(audio.isPlaying());
        assertEquals("Playing", text(R.id.status_text));
        choose(R.id.stop);
        // choose only idles the main looper, so the stop intent waits in Robolectric's record
        // until this pump delivers it to AudioService.
        host.pump();
        assertFalse(audio.isPlaying() || audio.isPaused());
        assertEquals("", text(R.id.status_text));

        // Up must start the podcast list with CLEAR_TOP, so the list already on the back stack is
        // reused rather than stacked again.
        assertTrue(shadowOf(episode).clickMenuItem(android.R.id.home));
        Intent up = shadowOf(episode).getNextStartedActivity();
        assertEquals(Podcast26961.class.getName(), up.getComponent().getClassName());
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    @Test
    public void downloadsFirstThenPlaysTheFileAndRewindsDeletesCancels() throws Exception {
        // commit writes synchronously, so the preference is in place before open builds the
        // screens that read it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("podcast_player_type", "download").commit();
        // Marks external storage as mounted, so the cache service has somewhere to write the
        // downloaded file.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open();
        String uri = Podcast26961_PlaylistManager.getPlaylist().getItem(0).uri;
        AudioCacheService cache = host.service(AudioCacheService.class);
        AudioService audio = host.service(AudioService.class);
        ProgressBar bar = episode.findViewById(R.id.download_progress);
        List<String> progress = new ArrayList<>();
        // A local broadcast reaches this receiver only if its action and its default category both
        // match the filter.
        IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.FileDownloader.broadcast.PROGRESS");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Takes a snapshot of what the user sees at each progress broadcast: the status
                // line and the bar's progress against its maximum.
                progress.add(text(R.id.status_text) + " " + bar.getProgress() + "/" + bar.getMax());
            }
        }, filter);

        press(R.id.play);
        // the stand-in episode is a 16044-byte WAV file, fetched in one piece
        String size = Formatter.formatFileSize(app, 16044);
        // The 16044-byte file arrives in one read, so exactly one broadcast is expected, with "x
        // of y" both set to the formatted 16044 bytes and the bar at 15 of 15.
        assertEquals(Arrays.asList(app.getString(R.string.downloading_x_of_y_bytesize, size, size) + " 15/15"), progress);
        assertTrue(cache.isItemCached(uri) && new File(cache.getItemPath(uri)).exists());
        assertTrue(audio.isPlaying() && audio.isPlayingFromCache());

        // Two seconds of simulated main-looper time advance the player, so the seek bar must read
        // at least 1000 before rewind sends it back to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        SeekBar seekBar = episode.findViewById(R.id.seekbar);
        assertTrue(seekBar.getProgress() >= 1000);
        choose(R.id.rewind);
        assertEquals(0, seekBar.getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(0, cache.getItemSize(uri));

        // The path is taken before deletion, so the test can check afterwards that the file itself
        // is gone.
        File file = new File(cache.getItemPath(uri));
        choose(R.id.delete);
        // Deletion finishes asynchronously, so the test pumps until the status line reads Deleted.
        assertTrue(host.waitFor(() -> text(R.id.status_text).equals("Deleted"), 5000));
        assertFalse(file.exists() || cache.isItemCached(uri));

        // The server answers no more, so the next download is still running when it is cancelled.
        server.stop();
        server = null;
        // A bare socket on the server's port accepts the downloader's request but stays silent,
        // which holds the download open for as long as the test needs.
        try (ServerSocket stalled = new ServerSocket(StationServer.DEFAULT_PORT)) {
            choose(R.id.download);
            FileDownloader downloader = host.service(FileDownloader.class);
            // choose did not pump, so the download intent is still in Robolectric's record and is
            // taken from there by hand.
            Intent download = shadowOf(app).getNextStartedService();
            // onHandleIntent blocks on the silent socket, so it runs on its own thread while this
            // thread sends the cancel.
            Thread worker = new Thread(() -> downloader.onHandleIntent(download));
            worker.start();
            // accept returns only once the downloader has connected, so the cancel is sure to
            // arrive mid-download.
            try (Socket request = stalled.accept()) {
                choose(R.id.cancel_download);
                // The cancel intent is given straight to onStartCommand, because the download
                // thread is blocked inside onHandleIntent.
                downloader.onStartCommand(shadowOf(app).getNextStartedService(), 0, 1);
                // The four response bytes let the blocked read return, so the download thread can
                // notice the cancel; closing the socket then ends the transfer.
                request.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 4\r\n\r\nRIFF"
                        .getBytes(StandardCharsets.US_ASCII));
            }
            // Waits at most 10 s, so a download thread that never returns cannot hang the test.
            worker.join(10000);
        }
        host.pump();
        assertEquals("Cancelled", text(R.id.status_text));
        // A cancelled download must leave the cache item marked CANCELLED, with no cached entry
        // and no file left on disk.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItemState(uri));
        assertFalse(cache.isItemCached(uri) || file.exists());
    }

    /** Launcher, drawer entry Podcast26961, then the first episode of its list. */
    private void open() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity first = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        int position = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf("Podcast26961");
        ((ListView) first.findViewById(R.id.drawer_list)).performItemClick(null, position, position);
        // The podcast activity is built from the intent the drawer click recorded, since
        // Robolectric does not start it.
        Activity podcast = Robolectric.buildActivity(Podcast26961.class, shadowOf(first).getNextStartedActivity()).setup().get();
        RecyclerView list = podcast.findViewById(R.id.recycler);
        assertTrue(host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3, 10000));
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // Clicking the first laid-out row should start the episode screen with that item.
        list.getLayoutManager().findViewByPosition(0).performClick();
        Intent opened = shadowOf(podcast).getNextStartedActivity();
        assertEquals(Podcast26961_Episode.class.getName(), opened.getComponent().getClassName());
        episode = Robolectric.buildActivity(Podcast26961_Episode.class, opened).setup().get();
        // Delivers the service intents that the new screen started while it was being created.
        host.pump();
    }

    private void press(int button) {
        // The pump after the click delivers any service intents it started, so the assertions see
        // their effect.
        episode.findViewById(button).performClick();
        host.pump();
    }

    /** Chooses a menu item that the toolbar's menu shows (started services wait for the caller). */
    private void choose(int item) {
        // Idling first applies menu updates posted to the main looper, and checking the toolbar's
        // menu makes a hidden item fail the test instead of being clicked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((Toolbar) episode.findViewById(R.id.toolbar)).getMenu().findItem(item).isVisible());
        assertTrue(shadowOf(episode).clickMenuItem(item));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String text(int id) {
        return ((TextView) episode.findViewById(id)).getText().toString();
    }
}
