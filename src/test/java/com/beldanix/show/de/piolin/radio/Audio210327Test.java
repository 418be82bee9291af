/*
 * Robolectric tests of the launcher screen, Audio210327. Each test launches the activity the
 * launcher would start, and the tests then check the track list and the drawer, drive AudioService
 * through buttons, the seek bar and the options menu, and use the track context menu. Every asset
 * track is opened as one registered media source, so the player and the tag reader both get its
 * fixed duration and metadata. After each UI action the tests call host.pump() before they check
 * any state, and host.service gives the running AudioService whose state they read.
 */
package com.beldanix.show.de.piolin.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;
import java.util.List;

/** The first screen, entered from the launcher: its list and drawer, its player controls, its track menu. */
@RunWith(RobolectricTestRunner.class)
public class Audio210327Test {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One host per test instance; its pump() follows every click or menu action below, and its
     * waitFor polls when the result comes from a background task.
     */
    private final ServiceHost host = new ServiceHost();
    /**
     * The single source key: setUp maps every asset file descriptor to it, and both MediaInfo and
     * the tag metadata are registered against it.
     */
    private final DataSource asset = DataSource.toDataSource("asset");
    /**
     * Kept so that a test can recreate the activity and check what survives.
     */
    private ActivityController<? extends Activity> controller;
    private Audio210327 screen;

    @Before
    public void setUp() throws Exception {
        // The screen and the player open the asset tracks themselves: every asset file descriptor
        // stands for the one registered source.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset");
        // MediaInfo(duration, preparation delay): a 5000 ms track with no delay, so the 2000 ms
        // seek further down lands inside it.
        ShadowMediaPlayer.addMediaInfo(asset, new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The launch intent comes from the package manager, so the test starts whichever activity
        // the manifest marks as launcher; the cast on screen then fails if that is not
        // Audio210327.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup();
        host.pump();
        screen = (Audio210327) controller.get();
    }

    @After
    public void tearDown() {
        // Clears the descriptor transform and the registered sources so they don't carry into
        // other test classes.
        DataSource.reset();
    }

    @Test
    public void startsOnTheTrackListWithEveryScreenInTheDrawer() {
        assertEquals("Audio", ((AppCompatActivity) screen).getSupportActionBar().getTitle());
        RecyclerView list = screen.findViewById(R.id.recycler);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("Track 1", rowTitle(list, 0));
        assertEquals("Track 2", rowTitle(list, 1));

        Resources res = app.getResources();
        // Drawer rows must follow R.array.activity_000_classes in order, each titled by the string
        // named "<class>_activity_title", e.g. Market144129 uses Market144129_activity_title.
        List<String> classes = Arrays.asList(res.getStringArray(R.array.activity_000_classes));
        ListView drawer = screen.findViewById(R.id.drawer_list);
        assertEquals(classes.size(), drawer.getAdapter().getCount());
        for (int i = 0; i < classes.size(); i++) {
            int title = res.getIdentifier(classes.get(i) + "_activity_title", "string", app.getPackageName());
            assertEquals(res.getString(title), drawer.getAdapter().getItem(i));
        }
        // The store entry must open a market link for the app's own package.
        int store = classes.indexOf("Market144129");
        drawer.performItemClick(null, store, store);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("market://details?id=com.beldanix.show.de.piolin.radio", opened.getDataString());
    }

    @Test
    public void controlsAndMenuDriveThePlayerAndTheModesAreRemembered() {
        AudioService audio = host.service(AudioService.class);
        RecyclerView list = screen.findViewById(R.id.recycler);
        // Row 1 is the second track, so the playlist index must become 1.
        list.getChildAt(1).performClick();
        host.pump();
        assertTrue(audio.isPlaying());
        assertEquals(1, audio.getPlaylist().getCurrentIndex());

        press(R.id.pause);
        assertTrue(audio.isPaused());
        SeekBar seekBar = screen.findViewById(R.id.seekbar);
        // fromUser is true, as a drag by the user would send; the service must then report exactly
        // 2000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.pump();
        assertEquals(2000, audio.getPosition());
        press(R.id.play);
        assertTrue(audio.isPlaying());
        // From index 1, prev goes to 0 and next returns to 1, still playing.
        press(R.id.prev);
        assertEquals(0, audio.getPlaylist().getCurrentIndex());
        press(R.id.next);
        assertEquals(1, audio.getPlaylist().getCurrentIndex());
        assertTrue(audio.isPlaying());
        // Stop is an options menu item, not a button on the screen.
        shadowOf(screen).clickMenuItem(R.id.stop);
        host.pump();
        assertTrue(audio.isStopped());

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.getRepeatMode());
        // A fresh menu is built on the recreated activity, so the checked items can only come from
        // the modes the app stored.
        Activity recreated = controller.recreate().get();
        ContextMenuBuilder menu = new ContextMenuBuilder(recreated);
        recreated.onCreateOptionsMenu(menu);
        recreated.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackMenuShowsTheTagsAndSetsTheRingtone() {
        // Track 0 reads the same source, so these tags are what the info dialog shows.
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged One");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ARTIST, "An Artist");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_ALBUM, "An Album");
        ShadowMediaMetadataRetriever.addMetadata(asset, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        screen.onCreateItemContextMenu(menu, 0);

        screen.onContextItemSelected(item(menu, R.string.audio_context_menu_track_info));
        // The tags are read off the main thread, so this polls up to 5000 ms until the artist
        // appears; text() gives "" while no dialog or view exists, so the check does not throw.
        assertTrue(host.waitFor(() -> text(ShadowDialog.getLatestDialog(), R.id.artist_text).equals("An Artist"), 5000));
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals("Tagged One", text(info, R.id.title_text));
        assertEquals("An Album", text(info, R.id.album_text));
        assertEquals("1999", text(info, R.id.year_text));

        // Storage permission and mounted storage are set before the ringtone action runs.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        screen.onContextItemSelected(item(menu, R.string.audio_context_menu_ringtone));
        host.pump();
        Cursor row = app.getContentResolver().query(
                RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE), null, null, null, null);
        assertTrue(row.moveToFirst());
        // The row keeps the playlist title "Track 1", not the tag "Tagged One", because
        // SetRingtoneService uses the item's own title whenever it is non-empty.
        assertEquals("Track 1", row.getString(row.getColumnIndex(MediaStore.MediaColumns.TITLE)));
        row.close();
    }

    /**
     * Clicks a player button, then pumps the host so the service has handled it before the caller
     * asserts.
     */
    private void press(int button) {
        screen.findViewById(button).performClick();
        host.pump();
    }

    private static String rowTitle(RecyclerView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.row_title)).getText().toString();
    }

    /**
     * Returns "" when there is no dialog or no such view, so a polling condition can call it
     * early.
     */
    private static String text(Dialog dialog, int id) {
        TextView view = dialog == null ? null : dialog.findViewById(id);
        return view == null ? "" : view.getText().toString();
    }

    /**
     * Finds a context menu entry by its shown title and fails with that title when it is missing.
     */
    private MenuItem item(ContextMenuBuilder menu, int title) {
        for (int i = 0; i < menu.size(); i++) {
            if (screen.getString(title).equals(menu.getItem(i).getTitle().toString())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + screen.getString(title));
    }
}
