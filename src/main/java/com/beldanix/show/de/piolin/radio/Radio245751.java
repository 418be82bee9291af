/*
 * Runs a radio-station list screen: it builds or loads a playlist of tracks, shows it in a
 * RecyclerView, and drives playback through a bound AudioService by sending it play, pause, stop,
 * next and previous intents. When the resource arrays need expanding, the playlist comes from
 * Radio245751_PlaylistManager, which loads, expands and saves it as a JSON file and reports back
 * through local broadcasts handled by PlaylistManagerReceiver. AudioServiceReceiver turns the
 * service's state, position and text broadcasts into button, title and elapsed-time updates.
 * Context-menu entries set ringtones after permission checks, share text, manage cached downloads
 * or open a track-info dialog filled by background tasks. The service is bound and the receivers
 * registered in onStart, and both are released in onStop.
 */
package com.beldanix.show.de.piolin.radio;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Registers itself as the click listener for the play, pause and stop buttons in onCreate, and as
 * both item-click and context-menu listener when refreshList builds the AudioListAdapter, so one
 * instance handles every user action on the screen.
 */
public class Radio245751 extends AndromoActivity
        implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener,
        PlaylistEvents.OnTrackSelectedListener,
        PlaylistEvents.ContextListener {

    private static boolean enabled = true;
    /**
     * Static, so one checker is shared by every instance of this screen; isParentReachable asks it
     * whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so after onStop
     * unbinds it can still point at the service; code that sends intents checks it for null rather
     * than checking serviceBound.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * These trackInfo fields hold the text shown by the track-info dialog (id 2);
     * onSaveInstanceState writes them out and onCreate reads them back so the dialog can be filled
     * again after a configuration change.
     */
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose details are being fetched while the progress dialog (id 3) is up; it is set
     * before showDialog(3), cleared by the task callbacks, and saved under "GettingTrackInfo" so a
     * fetch survives rotation.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * True when Playlist.isExpandable reports that the resource arrays must be expanded; then the
     * playlist comes from the PlaylistManager service and is saved back to file in onStop, and
     * onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    int labelIndex = -1;
    /**
     * When true, the next of onServiceConnected or refreshList to find both a playlist and a
     * service starts track 0; both clear it after acting so playback is not restarted on a later
     * reconnect.
     */
    private boolean selectFirstPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * permissionType and permissionIndex carry a pending sound request (type 1, 2 or 3 and the row
     * position) across the storage-permission dialog and the system write-settings screen; -1 in
     * either means nothing is pending, and every outcome resets both.
     */
    private int permissionType = -1;
    private int permissionIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences, so this initial value only lasts until the
     * first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Initial value kept until applyToolbarColor assigns a color; if the theme attribute is
     * missing and -1 is passed, this value stays in place.
     */
    private int primaryColor = -536870913;
    private int toolbarColor;
    private int accentColor = -536870913;
    /**
     * serviceBinding means bindService was called but the connection has not arrived; serviceBound
     * means onServiceConnected ran. onStop unbinds when either is set, so a bind still in progress
     * is released too.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    private boolean cacheBound;
    /**
     * These flags gate which context-menu entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on the matching group, so a disabled entry does nothing even if
     * its group id arrives.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;
    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * constructs the activity, which for an Android activity is the main thread; task callbacks
     * use it to touch views and dialogs.
     */
    private final Handler handler = new Handler();
    private AudioCacheService audioCacheService;
    /**
     * Rotation of the default display captured in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent; whichever of
     * onServiceConnected or refreshList consumes it resets it to -1.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef, whose get() can yield null, which
            // is why the code below checks audioService before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Refreshes buttons and time from the service's current state before the playlists are
            // reconciled, so a screen reopened during playback shows the running track at once.
            updatePlayerUi();
            // Reconnecting while the service is paused on this same list resumes the blinking of
            // the elapsed-time text, matching what the Paused broadcast does.
            if (audioService != null && isPlayingThisList()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) blinkController.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist or an empty one receives this screen's list without
                // autoplay; the player type 3 written here is the same value every call from this
                // screen sets.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) adapter.setPlaylist(servicePlaylist);
                }
                // A pending auto-play track wins over selectFirstPending and both are cleared; for
                // example, launched with AutoPlayTrack 2, this calls playTrack(2) and sets
                // autoPlayTrack back to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    selectFirstPending = false;
                }
                else if (selectFirstPending) {
                    playTrack(0);
                    selectFirstPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }

    };

    @SuppressWarnings("FieldCanBeLocal")
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;
            // The current cache file name is set before loadAndMerge reads the per-screen file
            // "Radio245751_cache.dat", so the merged entries land in the shared cache file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio245751" + "_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // Dropping the handle lets a later bind start from a fresh connection handle.
            cacheConnection = null;
        }

    };

    private CacheConnectionHandle cacheConnection;
    private CacheSyncTask cacheSyncTask;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    /**
     * Each run flips the elapsed-time view between VISIBLE and INVISIBLE; BlinkController decides
     * how often it runs, and the Stopped, Preparing and Playing branches stop it and force the
     * view visible again.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Starts false, so the first blink run hides the time text and the next shows it.
     */
    private boolean blinkVisible = false;
    /**
     * Reschedules itself every 1000 ms only while the service reports playing, so the loop ends by
     * itself once playback pauses or stops; a position of -1 from the service is shown as "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }
                    // With a seek bar the repost goes through the bar, otherwise through the time
                    // view; either way the runnable runs on the UI thread.
                    if (audioService.isPlaying()) seekBar.postDelayed(progressRunnable, 1000);
                }
                else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying()) timeCurrentView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView trackTitleView;

    /**
     * @param type either 1, 2 or 4
     */
    private String getSoundName(int type) {
        // Accepts the RingtoneManager constants TYPE_RINGTONE (1), TYPE_NOTIFICATION (2) and
        // TYPE_ALARM (4); setSound turns its alarm code 3 into TYPE_ALARM before anything reaches
        // here, and any other value throws.
        switch (type) {

            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: " + type);
    }

    /**
     * Builds the share text from the item: title followed by the non-empty parts among album,
     * artist and year in parentheses, plus the URI for remote items; with no title it uses the URI
     * alone. For title "Song", artist "X", year "1999" and no album the status is "Song (X,
     * 1999)". A null item leaves the status empty before it is placed into the listening_to
     * string.
     */
    private String getListeningText(AudioItem item) {
        String status = "";
        if (item != null) {
            String trackTitle = item.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                status = trackTitle;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                String albumInfo = "";
                // The nested branches only decide where commas go: each present part after the
                // first is prefixed by ", ", so album, artist and year give "(A, B, C)" and year
                // alone gives "(C)".
                if (hasAlbum || hasArtist || hasYear) {
                    albumInfo += "(";
                    if (hasAlbum) {
                        albumInfo += album;
                        if (hasArtist) {
                            albumInfo += ", " + artist;
                            if (hasYear) {
                                albumInfo += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                albumInfo += ", " + year;
                            }
                        }
                    }
                    else {
                        if (hasArtist) {
                            albumInfo += artist;
                            if (hasYear) {
                                albumInfo += ", " + year;
                            }
                        }
                        else {
                            if (hasYear) {
                                albumInfo += year;
                            }
                        }
                    }
                    albumInfo += ")";
                    status += " " + albumInfo;
                }
                // A remote item gets its URI appended after a space so the shared text identifies
                // the stream.
                if (item.isRemote()) {
                    status = (status.length() > 0 ? status + " " : status) + item.uri;
                }
            }
            else {
                String itemName = item.uri;
                if (itemName != null && itemName.length() > 0) {
                    status = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, status);
    }

    /**
     * A color of -1 means derive the primary color from the toolbar theme attribute; any other
     * value is used as given. The primary color then tints the play, pause and stop icons with
     * SRC_IN and colors the title and elapsed-time text, each view skipped if absent from the
     * layout.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.primaryColor = color;
            }
        }
        else {
            this.primaryColor = color;
        }

        // The accent starts equal to the primary color and is replaced by the theme's secondary
        // color only when the toolbar theme attribute resolves.
        this.accentColor = this.primaryColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.primaryColor);
        }

        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) titleView.setTextColor(primaryColor);
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) currentTime.setTextColor(primaryColor);
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) stopView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Checks run in order: external storage mounted, playlist present, index valid, item not a
     * live stream, and telephony available when setting a ringtone; each failure shows a long
     * toast and returns. On success SetRingtoneService is started with the item, the playlist's
     * audio folder and the RingtoneManager type, and its result arrives through
     * SetRingtoneReceiver.
     */
    private void applySound(int index, int type) {
        if (isStorageMounted()) {
            Playlist playlist = this.playlist;
            if (playlist != null) {
                AudioItem itemToSet = null;
                if (playlist.isValidIndex(index)) {
                    itemToSet = playlist.getItem(index);
                }
                if (itemToSet != null) {
                    // A live stream has no file that could become a ringtone, so it is refused
                    // with the sound's label from getSoundName.
                    if (itemToSet.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                        getSoundName(type)),
                                Toast.LENGTH_LONG).show();
                        return; // cancel
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return; // cancel
                    }
                    Intent setIntent = new Intent(this, SetRingtoneService.class);
                    setIntent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_ITEM",
                            itemToSet);
                    setIntent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_FOLDER",
                            this.playlist.audioFolder);
                    setIntent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(setIntent);
                }
                else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    return; // cancel
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                return; // cancel
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getSoundName(type)),
                    Toast.LENGTH_LONG).show();
            return; // cancel
        }

    }

    /**
     * From API 23 writing system settings needs a per-app grant checked with
     * Settings.System.canWrite; on older releases no such grant exists, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    /**
     * Builds a playlist from an expander that has no resource arrays attached, with the same id
     * used in onCreate, and registers it as the manager's current playlist before starting the
     * EXPAND action. The resource array ids and JSON file name travel as extras, and
     * SAVE_AFTER_EXPANDING asks the manager to write the file afterwards. The result comes back as
     * PLAYLIST_EXPANDED or ERROR, and the refresh spinner stays up until hideRefreshItem runs on
     * either.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.beldanix.show.de.piolin.radio.Radio245751.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio245751_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio245751/radio_playlist_42";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist expandingPlaylist = expander.build();
        Radio245751_PlaylistManager.setCurrentPlaylist(expandingPlaylist);
        expandIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio245751_track_files);
        expandIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio245751_track_titles);
        expandIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio245751_track_descriptions);
        expandIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio245751_track_types);
        expandIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
                "Radio245751_playlist.json");
        expandIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(expandIntent);
        showRefreshItem();
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the saved scroll position and handles any pending start request. A pending track starts only
     * when the service is stopped, or paused on a different list, so a list that is already
     * playing is not interrupted; the request is cleared either way. For example, autoPlayTrack 3
     * while the service plays another list gives interrupt false, so nothing starts and
     * autoPlayTrack becomes -1.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio245751));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(playlist);
        }
        restoreListPosition();
        if (playlist != null && audioService != null) {
            boolean selectTrack = autoPlayTrack >= 0;
            // Without a pending track or first-track request there is nothing to decide, so the
            // flags stay as they are.
            if (!selectTrack && !selectFirstPending) return;
            boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
            boolean interrupt =
                    audioService.isStopped() ||
                            (audioService.isPaused() && !samePlaylist);
            if (selectTrack) {
                int selectThis = autoPlayTrack;
                if (interrupt) {
                    playTrack(selectThis);
                }
                autoPlayTrack = -1;
            }
            else if (interrupt) {
                playTrack(0);
            }
            selectFirstPending = false;
        }
    }

    /**
     * maxAge is passed as MAX_AGE_MILLISECS; onCreate passes 0 when restoring track-info state and
     * one day (24 × 60 × 60 × 1000 = 86,400,000 ms) otherwise. The manager answers with
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent load = new Intent(
                "com.beldanix.show.de.piolin.radio.Radio245751.PlaylistManager.action.LOAD",
                null,
                this,
                Radio245751_PlaylistManager.class);
        load.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
                "Radio245751_playlist.json");
        load.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(load);
    }

    /**
     * Named preferences file holding the repeat and shuffle modes; the list scroll position uses
     * getPreferences, a separate file private to this activity.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.beldanix.show.de.piolin.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Precedence is the local playlist's mode, then the service's mode, then SEQUENTIAL; if the
     * local playlist's own shuffleMode field is null the result is null, and the shuffle toggle in
     * onClick then treats it as not SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }

    /**
     * Defaults to row 0 when nothing was saved; called from refreshList after the adapter is in
     * place so the position exists.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex",0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // RecyclerView.NO_POSITION (-1) is stored as 0, so an empty or unmeasured list
            // restores to the top.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            index = index != RecyclerView.NO_POSITION? index : 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Alongside the scroll row, the playlist's playback state name and current
                        // index are stored; commit writes synchronously, which matters because
                        // this runs in onPause.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is connected, the screen has a playlist, and the service's list
     * is the same list; broadcast handling and the play/pause buttons depend on it.
     */
    private boolean isPlayingThisList() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only an explicit PHONE_TYPE_NONE
        // reports false, which hides the ringtone menu entry and blocks setting a ringtone.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    // true when the cache service knows the file and it exists on disk
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the string "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected void onToolbarSwatchReady(int darkVibrant, int darkMuted) {
        // A darkVibrant of -1 leaves the controls background unchanged; darkMuted goes to
        // applyToolbarColor, where -1 means fall back to the toolbar theme's color.
        if (darkVibrant != -1) {
            this.toolbarColor = darkVibrant;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) controls.setBackgroundColor(toolbarColor);
        }
        applyToolbarColor(darkMuted);
    }

    /**
     * Empty body without a call to super, so the base class does nothing when the user leaves via
     * Home.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the pending request, then explains why the settings grant is needed. OK opens the
     * system write-settings screen for this package with request code 50, which onActivityResult
     * picks up; the negative button or cancelling clears the pending request.
     */
    private void requestWriteSettings(final int type, final int index) {
        permissionType = type;
        permissionIndex = index;
        showPermissionRationale(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {

                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.beldanix.show.de.piolin.radio"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionType = -1;
                                permissionIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionType = -1;
                        permissionIndex = -1;
                    }
                });
    }

    /**
     * Both buttons share okListener, which tells them apart by the which argument, while
     * dismissing the dialog without a button goes to cancelListener.
     */
    private void showPermissionRationale(String rationale,
                                         DialogInterface.OnClickListener okListener,
                                         DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(rationale)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Type comes from the context-menu group: 1 ringtone, 2 notification, 3 alarm. Without storage
     * permission the permission is requested with the type as the request code, so
     * onRequestPermissionsResult knows which sound to set; if a rationale is due, the request
     * waits behind the dialog. With permission already held, the sound is applied at once and the
     * pending fields are cleared.
     */
    private void setSound(final int type, final int index) {
        permissionType = type;
        permissionIndex = index;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Permission is not granted
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored permissionType rather than the
                                        // parameter, so the request code matches the sound chosen
                                        // when the dialog was opened.
                                        ActivityCompat.requestPermissions(Radio245751.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionType = -1;
                                        permissionIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionType = -1;
                                permissionIndex = -1;
                            }
                        });
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        }
        else {
            // Permission has already been granted
            switch (type) {

                case 1: // ringtone
                    applySound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2: // notification sound
                    applySound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3: // alarm sound
                    applySound(index, RingtoneManager.TYPE_ALARM);
                    break;

            }
            permissionType = -1;
            permissionIndex = -1;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the write-settings screen opened by requestWriteSettings; on return
        // the grant is checked again and, if present, setSound continues with the
        // storage-permission step. Every request code is also passed to super.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionType != -1 && permissionIndex != -1) {
                    setSound(permissionType, permissionIndex);
                }
            }
            else {
                permissionType = -1;
                permissionIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Looks the view up lazily and keeps it, since onStop does not clear this cache.
     */
    private void setTimeText(String addcurrent) {
        if (timeCurrentView == null)
            timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(addcurrent);
    }

    boolean showingTrackInfo;
    private String statusText;
    /**
     * Sets the index on the local list first, then reads the item through the adapter, so an
     * adapter must already be attached. The service receives the playlist and a play intent with
     * TRACK_INDEX; trackTitleView is cleared so updatePlayerUi writes the new title. If the
     * service is not connected nothing is sent, though the index change stays on the playlist.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", index);
                startService(intent);
                trackTitleView = null;
                // A service that was started but never bound gets bound here; onServiceConnected
                // then refreshes the UI, so only the already-bound case calls updatePlayerUi
                // directly.
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                }
                else {
                    updatePlayerUi();
                }
            }
        }
    }

    /**
     * The save intent carries only the file name, so the playlist reaches the manager through
     * setCurrentPlaylist, which must run before startService.
     */
    private void savePlaylistToFile() {
        Intent save = new Intent(
                "com.beldanix.show.de.piolin.radio.Radio245751.PlaylistManager.action.SAVE",
                null,
                this,
                Radio245751_PlaylistManager.class);
        save.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
                "Radio245751_playlist.json");
        Radio245751_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * Acts only when the service is playing this screen's list. The title is rewritten only when
     * the cached title view was cleared, as playTrack and onStop do; if the service is playing,
     * progressRunnable is scheduled to start ticking after one second.
     */
    private void updatePlayerUi() {
        if (audioService != null) {
            if (isPlayingThisList()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        setTimeText(TimeFormatter.format(seekPosition));
                    }
                    else
                        setTimeText("0:00");
                    if (audioService.isPlaying()) {
                        if (timeCurrentView != null)
                            timeCurrentView.postDelayed(progressRunnable, 1000);
                    }
                }
                else {
                    setTimeText("0:00");
                }
                updatePlayButtons(audioService.isPlaying());
            }
        }
    }

    private void updatePlayButtons(boolean visible) {
        // The argument means "is playing"; pause shows and play hides only when that is true and
        // the service is on this list. For example, true while the service plays a different list
        // still shows the play button.
        boolean doVisible = visible && isPlayingThisList();
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            if (doVisible) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            if (doVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setTrackTitle(String title) {
        // statusText is saved in onSaveInstanceState and compared against the no_track string by
        // the receiver, so it must be updated even when the view is missing.
        statusText = title;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Applies the mode to the service and the local list, then persists it under REPEAT_MODE; a
     * null or empty toast text, as the options menu passes, changes the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toast) {
        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) showToast(toast);
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toast) {
        if (playlist != null) playlist.shuffleMode = mode;
        // The service's playlist may be a different object from the local one, so both are updated
        // and the mode is persisted under PLAYLIST_MODE.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toast != null && toast.length() > 0) showToast(toast);
    }

    /**
     * One Toast is reused, so rapid taps on the repeat or shuffle indicators replace the text
     * instead of queuing several toasts.
     */
    private void showToast(String str) {
        if (str != null && str.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(str);
                toast.show();
            }
        }
    }

    /**
     * If the refresh menu item exists, its action view becomes the progress layout now; otherwise
     * startProgressWhenReady is set so onCreateOptionsMenu shows the spinner once the menu is
     * built.
     */
    private void showRefreshItem() {
        boolean waitForIt = true;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            waitForIt = false;
        }
        startProgressWhenReady = waitForIt;
    }

    /**
     * Restores the normal refresh icon and drops any deferred spinner request.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private MenuItem refreshItem;
    /**
     * Saved across configuration changes so a spinner requested before the menu existed still
     * appears after recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Set when the playlist is expandable; decides whether the refresh entry stays in the options
     * menu.
     */
    private boolean needRefreshAction;

    private static String getEventKey() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio245751_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share entry is forced into the action bar with its icon only when showShareAction is
        // set, otherwise it is removed from the menu.
        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh entry is kept and cached only when the playlist can be re-expanded; a
        // spinner requested earlier is applied now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) showRefreshItem();
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The result comes from the base class's three-argument overload.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Setting result to true marks the item handled here; the shuffle cases leave it false, so
        // they also reach super after changing the mode, and the repeat cases count as handled
        // only when a playlist exists.
        boolean result = false;
        int id = item.getItemId();
        switch (id) {

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:
                // The scroll position is saved before expanding so the rebuilt list can scroll
                // back to it through refreshList.
                saveListPosition();
                expandPlaylist();
                getEventKey();
                getActivityTitleForAnalytics();
                result = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;
            // Prefers the service's now-playing text unless it is the no_track placeholder string,
            // then appends the URI of a remote current item. Without a service track it falls back
            // to the local playlist's current item, and if the text is still empty, to the label
            // from AppLabels.
            case R.id.share: {
                String shareText = "";
                String trackName = null;
                if (audioService != null && audioService.hasTrack()) {
                    trackName = audioService.getNowPlayingText();
                    if (trackName != null && trackName.length() > 0
                            && !trackName.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to,
                                trackName);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        String uriText = currentItem.uri;
                        if (shareText.length() > 0) shareText += " ";
                        shareText += uriText;
                    }
                }
                else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        // playlist has track to select
                        AudioItem currentItem = playlist.getCurrentItem();
                        shareText = getListeningText(currentItem);
                    }
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            AppLabels.getLabel(
                                    this, labelIndex));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                result = true;
                break; }
            case R.id.stop:
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                result = true;
                break;
        }

        return result ? true : super.onOptionsItemSelected(item);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * True for any non-null string that differs from lastBadHtml. lastBadHtml records a
     * live-stream URI whose statistics came back empty, so a later info request for that URI skips
     * the network fetch.
     */
    private boolean isNewHtml(String html) {
        boolean newHtml = false;
        if (html != null) {
            if (!html.equals(lastBadHtml)) newHtml = true;
        }
        return newHtml;
    }

    private View trackInfoView;

    /**
     * Dialog 2 shows track details and clears showingTrackInfo when closed by OK or by cancelling;
     * dialog 3 is an indeterminate progress dialog shown while a task fetches details.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {

            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info,
                        null);
                AlertDialog trackInfoDialog = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;

                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface which) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                dialog = trackInfoDialog;
                break;

            case 3:
                ProgressDialog getInfoDialog = new ProgressDialog(this);
                getInfoDialog.setMessage(getString(R.string.getting_track_info));
                getInfoDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and removes dialog 3, so
                // the next showDialog(3) builds it again and onPrepareDialog starts a new fetch;
                // with no task running, cancelling does nothing extra.
                getInfoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface which) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = getInfoDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    volatile String lastBadHtml;
    int trackInfoScrollY;

    /**
     * Called from stream-info callbacks. Task and item are cleared at once, and the dialog work is
     * posted to the UI thread, where the progress dialog is removed and the details dialog is
     * filled. Empty stats are recognised by reference to ListenerStats.empty(), so only that
     * instance counts as empty.
     */
    private void showTrackInfo(final AudioItem item,
                               final ListenerStats stats) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) handler.post(new Runnable() {
            @Override
            public void run() {
                removeDialog(3);
                if (stats == null || stats == ListenerStats.empty()) {
                    trackInfoTitle = item.title;
                    trackInfoShoutcast = "";
                }
                else {
                    String newline = System.getProperty("line.separator");
                    // With a song title in the stats, the item title and the song title are joined
                    // by two line separators; for example "Station" and "Artist - Song" become
                    // "Station", a blank line, then "Artist - Song".
                    trackInfoTitle = stats.getSongTitle().length() > 0 ?
                            item.title + newline + newline + stats.getSongTitle() : item.title;
                    // The listener-statistics text has five lines: online or offline status,
                    // current and unique listeners, peak, maximum, and bitrate, each built from a
                    // formatted string resource.
                    trackInfoShoutcast = getString(stats.online != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline)
                            + newline + getString(R.string.metadata_current_listeners,
                            stats.currentListeners, stats.uniqueListeners)
                            + newline + getString(R.string.metadata_peak_listeners,
                            stats.peakListeners)
                            + newline + getString(R.string.metadata_max_listeners,
                            stats.maxListeners)
                            + newline + getString(R.string.metadata_bitrate,
                            stats.bitrate);
                }
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                // A live stream that yielded no statistics has its URI remembered, so the next
                // request for it goes straight to the details dialog without a network fetch.
                if ((stats == null || stats == ListenerStats.empty()) && item.type.isLiveStream() && isNewHtml(item.uri)) {
                    lastBadHtml = item.uri;
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the sound types setSound passed when requesting storage
        // permission; each grant applies the matching RingtoneManager type to the remembered row,
        // and any other code goes to super.
        switch (requestCode) {

            case 1: // ringtone
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(permissionIndex,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2: // notification sound
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(permissionIndex,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3: // alarm sound
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    applySound(permissionIndex,
                            RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        // The pending request is cleared after every result, granted, denied or unrelated, so a
        // later permission result cannot reapply an old sound.
        permissionType = -1;
        permissionIndex = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();

            switch (id) {

                // Play hands the local list to the service and starts the current index with
                // PLAYER_TYPE 3; with no playlist the index is 0.
                case R.id.play:
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        Intent intent = new Intent(audioService.getPlayAction(),
                                null,
                                this,
                                audioService.getClass());
                        int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventKey();
                        getActivityTitleForAnalytics();
                    }
                    break;
                case R.id.pause:
                    if (audioService != null)
                        startService(new Intent(audioService.getPauseAction(),
                                null,
                                this,
                                audioService.getClass()));
                    break;
                case R.id.stop:
                    if (audioService != null)
                        startService(new Intent(audioService.getStopAction(),
                                null,
                                this,
                                audioService.getClass()));
                    break;
                // When the service is on this list, previous and next go to the service; otherwise
                // only the local cursor moves and the rows are redrawn, so nothing starts playing.
                case R.id.prev:
                    if (isPlayingThisList()) {
                        startService(new Intent(audioService.getPreviousAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    else if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                case R.id.next:
                    if (isPlayingThisList()) {
                        startService(new Intent(audioService.getNextAction(),
                                null,
                                this,
                                audioService.getClass()));
                    }
                    else if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    break;
                // Each tap cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF with a toast naming
                // the new mode; a missing playlist or null mode counts as OFF, so the first tap
                // gives ONE_TRACK.
                case R.id.indicator_repeat:
                    Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ?
                            playlist.repeatMode : Playlist.RepeatMode.OFF;
                    switch (repeatMode) {

                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                    getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                    getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF,
                                    getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
                case R.id.indicator_shuffle:
                    // Anything other than SEQUENTIAL, including a null mode, switches to
                    // SEQUENTIAL, so the toggle always lands on one of the two modes.
                    if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                getString(R.string.audio_shuffle_is_on));
                    }
                    else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                getString(R.string.audio_shuffle_is_off));
                    }
                    break;
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Inflates the controls, wires the buttons and sets up the list, then restores saved dialog
     * and menu state and reads the auto-play extra. After that it picks the playlist source: the
     * manager when the arrays are expandable, or a list built directly from the resource arrays
     * otherwise. When the manager is already loading or expanding, no new request is started and
     * only the menu flags and spinner are set up.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio245751_activity_title);

        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated layout keeps the id it declares in its own resource.
            controlsStub.setInflatedId(View.NO_ID);
            View view = controlsStub.inflate();
            if (view == null) controlsStub.setVisibility(View.GONE);
        }
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // Fixed size is declared because row content changes do not change the list's overall
        // dimensions.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean configChange = false;
        if (savedInstanceState != null) {
            configChange = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = configChange;
            // The key "LastBad7Html" must match the one written in onSaveInstanceState or the
            // remembered bad URI is lost.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch that was in progress counts as a configuration change, so the playlist
            // reload below asks for a maximum age of 0.
            if (trackInfoItem != null) configChange = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Re-applies the saved title to the view before the service reconnects.
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack",-1);
            intent.getBooleanExtra("fromNotification",false);
        }

        selectFirstPending = false;

        if (!Radio245751_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio245751_track_types,
                    R.array.Radio245751_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Restoring track-info state passes a maximum age of 0, a normal launch passes one
                // day (86,400,000 ms), and the list is shown when PLAYLIST_LOADED arrives.
                loadPlaylist(showingTrackInfo || configChange ? 0 : 24 * 60 * 60 * 1000);
            }
            else {
                // The arrays need no expanding, so the list is built directly from the four
                // resource arrays with the same id the manager path uses, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio245751/radio_playlist_42";
                expander = expander
                        .withResources(this, R.array.Radio245751_track_files,
                                R.array.Radio245751_track_titles,
                                R.array.Radio245751_track_descriptions,
                                R.array.Radio245751_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // A recreated activity already restored these flags from the bundle, so they are
            // recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio245751_track_types,
                        R.array.Radio245751_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio245751_PlaylistManager.isExpanding(this)) showRefreshItem();
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // Applies theme colors now; onToolbarSwatchReady may replace them later with colors taken
        // from the toolbar swatch.
        applyToolbarColor(-1);

    }

    /**
     * Runs on every showDialog call. For dialog 2 each section, artist, album, year, statistics
     * and description, shows its heading, line and text only when the text is non-empty. For
     * dialog 3 it starts the fetch that will fill dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {

            case 2:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView =
                            (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        // An empty or null title shows the track_has_no_title string so the title
                        // area is not blank.
                        String title = (trackInfoTitle != null &&
                                trackInfoTitle.length() > 0) ?
                                trackInfoTitle : getString(R.string.track_has_no_title);
                        titleTextView.setText(title);
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView =
                            (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistLine != null) artistLine.setVisibility(View.GONE);
                        if (artistTextView != null) artistTextView.setVisibility(View.GONE);
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView =
                            (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null &&
                            trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumLine != null) albumLine.setVisibility(View.GONE);
                        if (albumTextView != null) albumTextView.setVisibility(View.GONE);
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView =
                            (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null &&
                            trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearLine != null) yearLine.setVisibility(View.GONE);
                        if (yearTextView != null) yearTextView.setVisibility(View.GONE);
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView =
                            (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView =
                            (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null &&
                            trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog has laid out
                                // the new text, restoring the position saved in
                                // onSaveInstanceState.
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                        if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
                    }
                }
                break;

            // Live streams use StreamInfoTask unless the URI is already known to give no stats;
            // asset tracks are read from the APK through AssetInfoTask, and anything else goes to
            // RemoteInfoTask. With no item set, the progress dialog is removed and an error toast
            // is shown.
            case 3:
                final AudioItem item = trackInfoItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.Listener() {
                                @Override
                                public void onStatsLoaded(ListenerStats listenerStats) {
                                    // Both the success and error callbacks go through
                                    // showTrackInfo, so the progress dialog is removed either way.
                                    showTrackInfo(item, listenerStats);
                                }

                                @Override
                                public void onStatsError(String url, int code) {
                                    // couldn't extract track info
                                    showTrackInfo(item, ListenerStats.empty());
                                }
                            });
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        }
                        else {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                    }
                    else {
                        // get local track info
                        trackInfoItem = item;
                        TrackInfoListener infoListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                // Runs on the task's callback thread, so only fields are cleared
                                // here and all view and dialog work is posted to the handler.
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        String title = null;
                                        String album = null;
                                        String artist = null;
                                        String year = null;
                                        if (info != null) {
                                            title = info.title;
                                            album = info.album;
                                            artist = info.artist;
                                            year = info.year;
                                        }
                                        // An empty tag title falls back to the playlist title, and
                                        // missing album, artist or year become empty strings, so
                                        // their sections are hidden.
                                        trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
                                        trackInfoAlbum = album != null ? album : "";
                                        trackInfoArtist = artist != null ? artist : "";
                                        trackInfoYear = year != null ? year : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        };
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
                            trackInfoTask = assetInfoTask;
                            try {
                                String fileName = item.uri;
                                String path = playlist != null ? playlist.audioFolder : null;
                                // Asset paths are relative to the playlist's audio folder when one
                                // is set; for folder "audio" and uri "a.mp3" the asset opened is
                                // "audio/a.mp3".
                                if (path != null && !"".equals(path)) {
                                    fileName = path + "/" + fileName;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(fileName);
                                assetInfoTask.execute(fd);
                            }
                            catch(IOException ioe) {
                                ioe.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                // When the asset cannot be opened, the dialog still appears with
                                // the playlist title and the description followed by a blank line
                                // and the file name.
                                if (handler != null) handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        String title = item.title;
                                        String newline = System.getProperty("line.separator");
                                        String description = item.description;
                                        String trackName = item.uri;
                                        if (trackName != null) {
                                            description += newline + newline;
                                            description += trackName;
                                        }
                                        trackInfoTitle = title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                        else {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(item.uri);
                        }
                    }
                }
                else {
                    if (handler != null) handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Radio245751.this,
                                    R.string.error_no_track_info,
                                    Toast.LENGTH_LONG).show();
                        }
                    });
                }
                break;
        }
    }

    /**
     * The list this screen shows; the service receivers, the manager receiver and
     * onServiceConnected may replace it, and it may be the same object the service holds.
     */
    private Playlist playlist;

    @Override
    public void onStart() {
        super.onStart();

        // The player type is reloaded on every start so a preference change takes effect when the
        // screen returns.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding at most once per start; the START intent carries PLAYER_TYPE 3 and
        // BIND_AUTO_CREATE creates the service if it is not running.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            Intent intent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is created and registered only when its field is null, and onStop
        // unregisters them and nulls the fields, so each start registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) broadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) broadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.Radio245751.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245751.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245751.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245751.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) broadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // Shows the state already known; when the bind completes, onServiceConnected refreshes
        // again.
        updatePlayerUi();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving here, before onStop, keeps the scroll row and current index even if the process
        // is killed afterwards.
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On restart an expandable list is refreshed according to the manager's stored status:
        // EXPANDED triggers a new expansion and SAVED a load with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio245751_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Set when the activity is about to be recreated for a configuration change and reset in
        // onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The in-flight item is saved only when present; onCreate treats its presence as a reason
        // to reload the list with a maximum age of 0.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view, so it is current only while the
        // details dialog is showing.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is written to file on stop unless the manager is already saving or
        // expanding, which avoids two writers of the same JSON file.
        if (playlistExpandable && !Radio245751_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still in progress; audioService itself is kept until
        // onDestroy.
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Clearing the cached views makes the next updatePlayerUi rewrite the title and the time
        // view look itself up again.
        trackTitleView = null;
        seekBar = null;

        hideRefreshItem();
    }

    @Override
    public void onDestroy() {
        // A fetch still running when the activity is destroyed is cancelled so its callback does
        // not post work for a dead screen.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onItemClick(int index) {
        // Negative positions are ignored.
        if (index >= 0) {
            playTrack(index);
            getEventKey();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Group ids encode the action and item ids encode the row position: 6 track info, 1 ringtone
     * (only with telephony), 2 notification, 3 alarm and 4 share, each of the last four only when
     * its flag is set; onContextItemSelected decodes both.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        AudioItem item;
        if (playlist != null && playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set when the menu was built; -1 is passed straight to
        // super.
        int index = item.getItemId();
        if (index != -1) {
            Intent intent = null;
            switch (item.getGroupId()) {

                // Sound entries check the write-settings grant first; setSound then checks storage
                // permission, so both grants are needed before SetRingtoneService starts.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            setSound(1, index);
                        }
                        else {
                            requestWriteSettings(1, index);
                        }
                    }
                    break;
                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            setSound(2, index);
                        }
                        else {
                            requestWriteSettings(2, index);
                        }
                    }
                    break;
                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            setSound(3, index);
                        }
                        else {
                            requestWriteSettings(3, index);
                        }
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        String shareText ;
                        if (playlist != null) {
                            AudioItem selectedItem = playlist.getItem(index);
                            if (selectedItem != null) {
                                shareText = getListeningText(selectedItem);
                                if (shareText.length() == 0) {
                                    shareText = getString(R.string.listening_to,
                                            AppLabels.getLabel(
                                                    this, labelIndex));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                            }
                            else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist,
                                    Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) startActivity(intent);
                    }
                    break;
                // Storing the item before showDialog(3) lets onPrepareDialog pick it up and start
                // the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem trackInfo = playlist.getItem(index);
                        if (trackInfo != null) {
                            trackInfoItem = trackInfo;
                            showDialog(3); // ProgressDialog
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrack(index);
                    getEventKey();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the row is the current track of the list the
                // service is playing.
                case 16:
                    if (audioService != null && playlist != null &&
                            (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(),null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null &&
                            (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(),null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // For the current track the service seeks to 0 and the cached size is reset; for
                // other tracks only the cached size is reset, which needs a bound cache service.
                // Rows redraw only when something changed.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if ((playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(
                                        playlist.getUri(index),
                                        0);
                            }
                            changed = true;
                        }
                        else {
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(
                                        playlist.getUri(index),
                                        0);
                                changed = true;
                            }
                        }
                        if (changed) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                // Downloads only downloadable, non-live items, through the bound cache service
                // when present or otherwise by starting the cache service with a DOWNLOAD intent
                // and AUTOPLAY false.
                case 12:
                    if (playlist != null) {
                        AudioItem downloadItem = playlist.getItem(index);
                        if (downloadItem != null && downloadItem.isDownloadable()
                                && !downloadItem.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI",
                                        downloadItem.uri);
                                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY",
                                        false);
                                startService(intent);
                            }
                            else {
                                audioCacheService.requestDownload(downloadItem.uri, false);
                            }
                        }
                    }
                    break;
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem stopItem = playlist.getItem(index);
                        if (stopItem != null) {
                            audioCacheService.cancelDownload(stopItem.uri);
                        }
                    }
                    break;
                // Downloads the track and then plays it: a PLAY intent for AudioService with the
                // index, player type, playlist id and title is wrapped in a PendingIntent, along
                // with a second PendingIntent that reloads the playlist. Each gets its own request
                // code from RequestCodes.next(), so the two PendingIntents stay distinct.
                case 11:
                    if (playlist != null) {
                        AudioItem currentTrack = playlist.getItem(index);
                        if (currentTrack != null && currentTrack.isDownloadable()) {
                            if (!currentTrack.type.isLiveStream()) {
                                int requestCode = RequestCodes.next();
                                Playlist currentPlaylist = playlist;
                                String name = currentTrack.title;
                                Intent playTempIntent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.PLAY",
                                        null,
                                        this,
                                        AudioService.class);
                                playTempIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", index);
                                playTempIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                                if (currentPlaylist != null) {
                                    playTempIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_ID",
                                            currentPlaylist.id);
                                }
                                playTempIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                        Radio245751_PlaylistManager.getActionPrefix());
                                if (name != null && !name.isEmpty()) {
                                    playTempIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TITLE", name);
                                }
                                Intent loadIntent =
                                        Radio245751_PlaylistManager.newLoadIntent(
                                                this,
                                                "Radio245751_playlist.json");
                                playTempIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_LOAD_INTENT",
                                        PendingIntent.getService(this,
                                                RequestCodes.next(),
                                                loadIntent,
                                                0));
                                PendingIntent playTempPending = PendingIntent.getService(
                                        this, requestCode, playTempIntent, 0);
                                if (playTempPending != null) {
                                    if (audioCacheService != null) {
                                        audioCacheService.downloadFile(
                                                currentTrack.uri,
                                                false,
                                                true,
                                                playTempPending);
                                    }
                                    else {
                                        intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI",
                                                currentTrack.uri);
                                        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY",
                                                true);
                                        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT",
                                                playTempPending);
                                        startService(intent);
                                    }
                                    getEventKey();
                                    getActivityTitleForAnalytics();
                                }
                                else {
                                    Toast.makeText(this,
                                            R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                    }
                    break;
                // Deletes the cached file through the bound cache service, or by starting the
                // service with a DELETE intent when it is not bound.
                case 19:
                    if (playlist != null) {
                        AudioItem deleteItem = playlist.getItem(index);
                        if (deleteItem != null) {
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(deleteItem.uri);
                            }
                            else {
                                intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI",
                                        deleteItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    // brings a freshly loaded playlist in line with the one the audio service is playing
    private void restoreServiceState(Playlist loadedPlaylist) {
        // When the service holds a different object that is the same list, the loaded list takes
        // over the service's current track, located by item and then by URI if the service's index
        // no longer points at its current item. A service list that is not the same list causes an
        // early return, so the service keeps its own. For example, a service index of 4 whose item
        // still matches sets index 4 on the loaded list.
        if (audioService != null && loadedPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(loadedPlaylist)) return;
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            index = loadedPlaylist.indexOf(track);
                            if (index == -1) {
                                index = loadedPlaylist.indexOf(track.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (loadedPlaylist.isValidIndex(index)) {
                        loadedPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the playback state lets the list rows show playing or paused correctly
                // for the loaded list.
                loadedPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.playerType = 3;
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service is playing this screen's list, so another
            // list's playback never changes these controls.
            if (!isPlayingThisList()) return;
            if ("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.STATE");
                intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name.
                AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (state) {

                    // On stop the seek bar and time reset, the play button returns, blinking stops
                    // with the time left visible, and the title is cleared unless it already shows
                    // the no_track text.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)Radio245751.this.findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    case Preparing:
                        if (audioService != null)
                            Radio245751.this.setTrackTitle(
                                    audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;

                    // Paused keeps the current time and starts blinking it.
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkController != null) blinkController.start();
                        break;

                    case Playing:
                        updatePlayerUi();
                        updatePlayButtons(true);
                        if (blinkController != null && timeCurrentView != null) {
                            blinkController.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                }
                // After any state change every row is redrawn so per-row play indicators follow
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    int position = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String track = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string; while the service is stopped, a
                // non-empty text is blanked instead unless the title already shows no_track.
                if (track == null || track.length() == 0) {
                    track = getString(R.string.no_track);
                }
                else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track)))
                            track = "";
                    }
                }
                setTrackTitle(track);
            }
            else if ("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.beldanix.show.de.piolin.radio.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Reconciles the cache records of every playlist item with the cache files and the service,
     * off the UI thread; it returns whether any record changed, and onPostExecute redraws the rows
     * unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio245751 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] args) {
            Playlist playlist = activity.playlist;
            boolean refreshView = false;
            if (playlist != null && activity.audioCacheService != null) {
                // hasNetwork holds the Wi-Fi check and hasWiFi the online check; the conditions
                // below use them in that sense.
                boolean hasNetwork = NetworkUtils.isWifi();
                boolean hasWiFi = NetworkUtils.isOnline();

                if (activity.audioService != null) {
                    boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is compared against
                    // instead of the service's current item.
                    AudioItem playingItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isPlaying = item.isSameAs(playingItem);
                            if (activity.audioCacheService.isItemSaved(url)) {
                                CacheItem cached = activity.audioCacheService.getItem(url);
                                if (cached.pinned) {
                                    // An item stays marked as downloaded only while on Wi-Fi
                                    // and its cached file still exists. Otherwise the
                                    // flag is cleared.
                                    if (!(hasNetwork && activity.cachedFileExists(cached.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        refreshView = true;
                                    }
                                }
                                else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasNetwork && activity.cachedFileExists(cached.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    refreshView = true;
                                }
                                CacheItem.CacheState state = cached.state;
                                // Queued items are started only when online, and only when they are
                                // downloadable and not a live stream.
                                if (hasWiFi && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) &&
                                        (!playingPlaylist || !isPlaying)) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    refreshView = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while it plays, depending on isStreaming, and PAUSED while paused.
                            if (playingPlaylist && isPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemState(url,
                                                CacheItem.CacheState.STREAMING);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(url,
                                                CacheItem.CacheState.PLAYING);
                                    }
                                    refreshView = true;
                                }
                                else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemState(url,
                                            CacheItem.CacheState.PAUSED);
                                    refreshView = true;
                                }
                            }
                        }
                    }
                }
                else {
                    // Without a service only the pinned and downloaded reconciliation runs; items
                    // in any other state are skipped without marking a redraw.
                    int size = activity.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isItemSaved(url)) {
                                CacheItem cached = activity.audioCacheService.getItem(url);
                                if (cached.pinned) {
                                    if (hasNetwork && activity.cachedFileExists(cached.fileName)) continue;
                                    activity.audioCacheService.setItemFlag(url, false);
                                }
                                else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasNetwork && activity.cachedFileExists(cached.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                else {
                                    continue;
                                }
                                refreshView = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return Boolean.valueOf(refreshView);
        }

        @Override
        protected void onPostExecute(Object result) {
            Boolean refreshView = (Boolean) result;
            // Runs on the UI thread; the cancelled check keeps a stopped screen from redrawing.
            if (!isCancelled() && refreshView && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.beldanix.show.de.piolin.radio.Radio245751.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist is replaced: true when the service has no list or
                // holds the screen's previous list, so the service is switched to the loaded one.
                boolean ensureSameList = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the replacement so the previous list's shuffle mode carries over;
                // repeat is set to OFF on every load.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio245751_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Reconciling with the service comes before refreshList so a pending auto-play
                    // sees the service's current track on the new list.
                    restoreServiceState(playlist);
                    refreshList();
                    // The loaded list is written back to file right away.
                    savePlaylistToFile();
                    if (ensureSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlayerUi();
                    if (audioService != null) {
                        if (isPlayingThisList()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                if (blinkController != null) blinkController.start();
                            }
                        }
                    }
                }
            }
            else if ("com.beldanix.show.de.piolin.radio.Radio245751.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is rebuilt by expansion and the result
                // arrives as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            else if ("com.beldanix.show.de.piolin.radio.Radio245751.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean ensureSameList = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio245751_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    restoreServiceState(playlist);
                    refreshList();
                    if (ensureSameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner is hidden even when the manager has no playlist to hand over.
                hideRefreshItem();
            }
            else if ("com.beldanix.show.de.piolin.radio.Radio245751.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.beldanix.show.de.piolin.radio.Radio245751.PlaylistManager.broadcast.ERROR".equals(action)) {
                String playlistStatus = intent.getStringExtra(
                        "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS");
                if (playlistStatus != null) {
                    // Only ERROR_EXPANDING hides the spinner; valueOf throws for an unknown status
                    // name.
                    PlaylistStatus status = PlaylistStatus.valueOf(playlistStatus);
                    switch (status) {

                        case ERROR_EXPANDING:
                            hideRefreshItem();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
}
