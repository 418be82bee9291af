/*
 * Drives the podcast screen through the app's own navigation under Robolectric, against a
 * StationServer that each test starts on its default port and stops afterwards. The launcher
 * activity is built, and the drawer row for the screen is clicked. The recorded start intent is
 * then built into the real activity. The test waits for three episodes, checks each row's title
 * and date, presses refresh, and checks that the list holds new item objects with the same
 * content.
 */
package com.beldanix.show.de.piolin.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.List;

import stubs.StationServer;

/** The podcast screen, entered through the drawer: lists the feed's episodes with their dates, refreshes. */
@RunWith(RobolectricTestRunner.class)
public class Podcast26961Test {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created with each test instance, so every test starts with fresh services and a fresh local
     * broadcast manager.
     */
    private final ServiceHost host = new ServiceHost();
    private StationServer server;

    @Before
    public void setUp() throws Exception {
        server = new StationServer(StationServer.DEFAULT_PORT).start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listsTheEpisodesWithTheirDatesAndRefreshes() throws Exception {
        Activity podcast = openFromDrawer("Podcast26961");
        RecyclerView list = podcast.findViewById(R.id.recycler);
        // waitFor keeps pumping started services and the main looper, sleeping 20 ms between
        // checks, until the three episodes reach the adapter or 10 s pass.
        assertTrue(host.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3, 10000));
        // A RecyclerView binds no rows until it is measured and laid out; without this frame,
        // findViewByPosition returns null and the row loop fails.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // the stand-in feed dates episode n at 08:00 UTC, n days before the server started
        long day = LocalDate.now(ZoneOffset.UTC).atTime(8, 0).toInstant(ZoneOffset.UTC).toEpochMilli();
        for (int n = 1; n <= 3; n++) {
            View row = list.getLayoutManager().findViewByPosition(n - 1);
            assertEquals("Episode " + n, ((TextView) row.findViewById(R.id.row_title)).getText().toString());
            // Episode n is expected n days before today's 08:00 UTC, so for n = 2 the row must
            // show the abbreviated date of two days ago.
            String date = DateUtils.formatDateTime(app, day - n * DateUtils.DAY_IN_MILLIS,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            assertEquals(date, ((TextView) row.findViewById(R.id.row_date)).getText().toString());
        }

        // Kept so it can be compared by identity, because refresh must swap in new objects rather
        // than keep the old ones.
        Object before = ((PlaylistEvents) list.getAdapter()).getItem(0);
        assertTrue(shadowOf(podcast).clickMenuItem(R.id.refresh));
        // the manager fetches the feed again and the list shows the new copy
        assertTrue(host.waitFor(() -> ((PlaylistEvents) list.getAdapter()).getItem(0) != before, 10000));
        // The same count and first title after refresh show that the new copy has the same content
        // as before.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("Episode 1", ((AudioItem) ((PlaylistEvents) list.getAdapter()).getItem(0)).title);
        assertNotSame(before, Podcast26961_PlaylistManager.getPlaylist().getItem(0));
    }

    /**
     * Builds the launcher activity, clicks the drawer row at the index of screen in
     * activity_000_classes, and checks that the click started the activity named by the package
     * plus screen. It then builds that activity itself, because Robolectric only records the
     * start.
     */
    private Activity openFromDrawer(String screen) throws Exception {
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
