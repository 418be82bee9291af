/*
 * Runs one Robolectric test per Radio screen class found in a numbered range, against
 * StationServer on its default port. Each screen is opened through the drawer, and the test waits
 * for its three stream entries. It starts the first entry through the screen's item-click listener
 * and waits until playback runs and the track title shows the station name. It then stops
 * playback, picks Track info from the item's context menu, and waits for the dialog to show the
 * bitrate from the server's status page.
 */
package com.beldanix.show.de.piolin.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import stubs.StationServer;

/** Each radio screen, entered through the drawer: lists, plays, stops, and shows track info. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class RadioScreensTest {

    @Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        for (int n = 245714; n <= 245751; n++) {
            try {
                screens.add(new Object[] {Class.forName("com.beldanix.show.de.piolin.radio.Radio" + n).getSimpleName()});
            } catch (ClassNotFoundException e) {
                // 245729 and 245734 never existed
            }
        }
        return screens;
    }

    private final String screen;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ServiceHost host = new ServiceHost();
    private StationServer server;

    public RadioScreensTest(String screen) {
        this.screen = screen;
    }

    @Before
    public void setUp() throws Exception {
        server = new StationServer(StationServer.DEFAULT_PORT).start();
        // Every media source reports 60 s and prepares at once, so isPlaying can turn true while
        // the test waits.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listsPlaysStopsAndShowsListenerStats() throws Exception {
        Activity radio = openFromDrawer();
        RecyclerView list = radio.findViewById(R.id.recycler);
        // one direct stream and the two streams of the M3U list, expanded by the screen's manager
        assertTrue(host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3, 10000));

        AudioService audio = host.service(AudioService.class);
        ((AudioListAdapter.ItemClickListener) radio).onItemClick(0);
        assertTrue(host.waitFor(audio::isPlaying, 5000));
        // The station title of row 0 must appear in the now-playing text.
        String station = ((AudioItem) ((AudioListAdapter) list.getAdapter()).getItem(0)).title;
        TextView nowPlaying = radio.findViewById(R.id.track_title);
        assertTrue(host.waitFor(() -> nowPlaying.getText().toString().contains(station), 5000));

        radio.findViewById(R.id.stop).performClick();
        assertTrue(host.waitFor(audio::isStopped, 5000));

        // Fills a context menu through the screen's own callback, without needing a long press on
        // the row.
        ContextMenuBuilder menu = new ContextMenuBuilder(radio);
        ((AudioListAdapter.ContextMenuListener) radio).onCreateItemContextMenu(menu, 0);
        MenuItem trackInfo = null;
        // Looks up the item by its localized title, because the item's id is not used here; if
        // several match, the last one wins.
        for (int i = 0; i < menu.size(); i++) {
            if (radio.getString(R.string.audio_context_menu_track_info).equals(menu.getItem(i).getTitle().toString())) {
                trackInfo = menu.getItem(i);
            }
        }
        assertNotNull(trackInfo);
        radio.onContextItemSelected(trackInfo);
        // The expected text is formatted with 128, the bitrate that StationServer puts in its
        // status page.
        String bitrate = radio.getString(R.string.metadata_bitrate, 128);
        // The dialog may appear or change only after the background fetch, so the latest dialog is
        // polled until its text holds the bitrate.
        assertTrue(host.waitFor(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            TextView stats = dialog == null ? null : dialog.findViewById(R.id.shoutcast_text);
            return stats != null && dialog.isShowing() && stats.getText().toString().contains(bitrate);
        }, 10000));
    }

    private Activity openFromDrawer() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity first = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        List<String> entries = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes));
        int position = entries.indexOf(screen);
        ListView drawer = first.findViewById(R.id.drawer_list);
        drawer.performItemClick(null, position, position);
        Intent opened = shadowOf(first).getNextStartedActivity();
        assertEquals(app.getPackageName() + "." + screen, opened.getComponent().getClassName());
        return Robolectric.buildActivity(Class.forName(opened.getComponent().getClassName())
                .asSubclass(Activity.class), opened).setup().get();
    }
}
