/*
 * Shows a radio playlist in a list and drives playback through a bound AudioService. onCreate
 * either builds the playlist from resource arrays or asks Radio245739_PlaylistManager to load or
 * expand a JSON copy. That result comes back as a local broadcast, which replaces the playlist and
 * hands it to the service. onStart binds the service and registers three receivers, which onStop
 * unregisters after saving; service broadcasts update the title, the time and the play/pause
 * buttons. Buttons, rows and menus send intents to the audio and cache services, and a
 * set-as-sound request waits in two fields across permission dialogs and results.
 */
package com.beldanix.show.de.piolin.radio;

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
 * Acts as the click listener for the player buttons and as the adapter's item-click and
 * context-menu listener. List rows and controls therefore all call back into this one activity and
 * share its playlist and service references.
 */
public class Radio245739 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener, PlaylistEvents.OnTrackSelectedListener, PlaylistEvents.ContextListener {

    ////////////////////////////////////////////////////////////////
    ///
    /// Attributes
    ///
    ////////////////////////////////////////////////////////////////

    int currentTrackIndex = -1;
    private static boolean firstRunDone = true;
    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it with the string material.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();
    private int toolbarColor;
    /**
     * Hold a set-as-sound request while it waits on a rationale dialog, the runtime storage
     * permission prompt or the system write-settings screen. Types 1, 2 and 3 are the ringtone,
     * notification and alarm codes used by the context menu groups. A value of -1 in either field
     * means no request is pending, and each outcome path resets both fields to -1.
     */
    private int permissionRequestType = -1;
    private int permissionTrackIndex = -1;

    /**
     * Last text written to the track title view. It survives recreation through instance state and
     * is compared with the no_track string when playback stops or the now-playing text changes.
     */
    private String statusText;
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created on the first showToast call and then reused, so a new message replaces the text of
     * the same Toast instead of building another one.
     */
    private Toast toast = null;

    /**
     * Starting tint for the player controls. applyToolbarColors overwrites it from the theme or
     * from the toolbar swatch, and accentColor is derived from it there.
     */
    private int tintColor = -536870913;
    private int accentColor = -536870913;
    /**
     * audioServiceBound is set by the connection callback. bindPending is set as soon as
     * bindService is called, so onStart does not bind a second time before the callback arrives.
     * onStop unbinds when either flag is true.
     */
    private boolean audioServiceBound = false;
    private boolean bindPending = false;
    /**
     * Capability switches read by onCreateItemContextMenu and checked again by
     * onContextItemSelected, so a menu entry is acted on only while its switch is on.
     * canShareOption decides whether the share action stays in the options menu.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = false;
    private boolean canShareOption = false;
    /**
     * Flipped by the blink runnable on every tick, so the current time view alternates between
     * visible and invisible while paused.
     */
    private boolean titleVisible = false;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Constructed along with the activity on the main thread, so runnables posted from task
     * callbacks do their dialog and view work on that thread.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;

    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. Once both the
     * playlist and the audio service are available, it is used and reset to -1, either on service
     * connection or in refreshPlaylistView.
     */
    private int autoPlayTrack = -1;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand. It
     * selects the loading path in onCreate, enables saving in onStop and enables reloading in
     * onRestart.
     */
    private boolean playlistIsExpandable;
    /**
     * When set, track 0 is played once the playlist and the service are both ready. onCreate
     * clears it, and both places that act on it reset it.
     */
    private boolean refreshPending;
    private boolean retainingInstance;

    private MenuItem refreshMenuItem;
    /**
     * Records that the refresh spinner was requested before the refresh menu item existed;
     * onCreateOptionsMenu starts the spinner when it sees this flag. needRefreshAction decides
     * whether the refresh item is kept in the menu at all.
     */
    private boolean startProgressWhenActionReady;
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. It is saved across recreation so
     * that onPrepareDialog can rebuild the dialog content.
     */
    boolean showingTrackInfo;

    /**
     * The list's own playlist. The audio service may hold a different instance, so comparisons go
     * through isSameAs, and several paths hand this object to the service with setPlaylist.
     */
    private Playlist playlist;
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Contents of the track info dialog. setTrackInfo and the track info listener write them,
     * onPrepareDialog reads them, and they are carried through instance state so a recreated
     * dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    int trackInfoScrollY;
    /**
     * Item whose details are being fetched behind the progress dialog. A non-null value means a
     * fetch is due or running, and in onCreate it makes the playlist load pass a maximum age of
     * zero.
     */
    AudioItem pendingItem;
    /**
     * The running info task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask trackInfoLoader;
    private CacheConnectionHandle cacheHandle;
    private boolean cacheServiceBound;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * URI of the last live stream whose info lookup returned no listener stats. Later info
     * requests for that same URI skip the network lookup and show the dialog with empty stats.
     * Declared volatile, so a write from one thread is visible to reads on others.
     */
    volatile String lastBadHtml;
    /**
     * Views looked up lazily with findViewById and cached. onStop drops titleView and seekBar so
     * the next start looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private View trackInfoView;

    // Blinks the current time while playback is paused.
    private BlinkController blinkHandler = new BlinkController(new Runnable() { @Override public final void run() {
        // Each tick shows or hides the current time according to titleVisible and then flips the
        // flag, so successive ticks alternate. Nothing happens until the time view has been looked
        // up.
        if (currentTimeView != null) {
            currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
            titleVisible = !titleVisible;
        }
    } });

    /**
     * On connection the activity takes the service from the binder and refreshes the controls. It
     * resumes the pause blink if the service is paused on this playlist, then reconciles the two
     * playlists and runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override public final void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService)((ServiceBinder)service).serviceRef.get();
            audioServiceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkHandler != null) {
                    blinkHandler.start();
                }
            }

            // If playlist is loaded and not the audio service's playlist, we need to set it.
            if (playlist != null && audioService != null) {
                // This local shadows the field: playlist below is the service's copy, and
                // Radio245739.this.playlist is the list's own.
                Playlist playlist = audioService.getPlaylist();
                // A missing or empty service playlist is filled with the list's playlist, with
                // player type 3 and autoplay off, the same settings playTrack applies.
                if (playlist == null || playlist.size() == 0) {
                    // Audio service doesn't *have* the playlist yet, load it now.
                    audioService.setPlaylist(Radio245739.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (Radio245739.this.playlist.isSameAs(playlist)) {
                    // When both hold the same playlist, the activity adopts the service's
                    // instance, so list and service share one object, and the adapter is rebound
                    // to it. A different non-empty service playlist is left untouched here.
                    Radio245739.this.playlist = playlist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(playlist);
                    }
                }
                // A pending autoPlayTrack wins over refreshPending, and both are cleared after one
                // use. Example: launched with AutoPlayTrack 2 while refreshPending is set, track 2
                // plays and neither request fires again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }
        }

        // Only the bound flag is cleared; the audioService reference is kept until onDestroy.
        @Override public final void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override public final void onServiceConnected(ComponentName className, IBinder service) {
            // Takes the cache service from the binder, then passes it two file names: the shared
            // one through setCurrentFile, followed by the one named after this activity through
            // loadAndMerge.
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheServiceBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio245739_cache.dat");
        }

        @Override public final void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            // cacheHandle is dropped along with the bound flag; cacheService keeps its last value.
            cacheHandle = null;
        }
    };

    /**
     * Polls the service position and shows it on the seek bar and in the time text. It reposts
     * itself one second later only while the service reports playing, so the loop ends by itself
     * after a pause or stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() { @Override public final void run() {
        if (audioService != null) {
            if (seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Without a seek bar, the loop reposts on the current time view instead, which
                // setCurrentTimeText looks up and caches.
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    } };

    /**
     * Builds the share text for an item. The title is followed by artist, album and year in
     * parentheses, joined by commas, with empty parts skipped. A remote item gets a space and its
     * URI appended, and an item without a title falls back to its URI. The text is then wrapped in
     * the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String nowPlaying = "";

        if (item != null) {
            String track = item.title;
            if (track != null && track.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Example: title Song, album Live, year 1999 and no artist gives Song (Live,
                // 1999). Title Song with only year 1999 gives Song (1999). With no artist, album
                // or year, the title stays Song.
                if (hasArtist || hasAlbum || hasYear) {
                    String text = track + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            text += year;
                        }
                    } else {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    }
                    track = text + ")";
                }
                // For a remote item the URI follows the title after one space, as in Song (Live)
                // followed by a space and item.uri; a local item keeps the title alone.
                nowPlaying = item.isRemote() ? (track.length() > 0 ? track + " " : track) + item.uri : track;
            } else {
                // A title-less item uses its URI. If that is also empty, or the item is null, the
                // inner text stays empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Stores the request first, so every asynchronous path can finish it later. If the storage
     * permission is already granted, the matching sound type is set at once. Otherwise the
     * rationale dialog or the system prompt is shown, with the type itself as the request code,
     * which onRequestPermissionsResult switches on.
     */
    private void setAsSound(final int type, final int trackIndex) {

        permissionRequestType = type;
        permissionTrackIndex = trackIndex;

        int hasStorageAccess = ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE");
        if (hasStorageAccess != PackageManager.PERMISSION_GRANTED) {

            // The rationale dialog appears only when the system asks for one. Its positive button
            // requests the permission, while the negative button or a cancel drops the pending
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() { @Override public final void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE: {
                            // The request code is read from the field at click time, which still
                            // holds the type recorded on entry.
                            ActivityCompat.requestPermissions(Radio245739.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequestType);
                            break;
                        }
                        default: {
                            permissionRequestType = -1;
                            permissionTrackIndex = -1;
                            break;
                        }
                    }
                } }, new DialogInterface.OnCancelListener() { @Override public final void onCancel(DialogInterface dialog) {
                    permissionRequestType = -1;
                    permissionTrackIndex = -1;
                } });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
        } else {
            // Permission is present: codes 1, 2 and 3 map to ringtone, notification and alarm. Any
            // other code starts nothing, and the pending request is cleared in every case.
            switch (type) {
                case 1: {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    startSetRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            permissionRequestType = -1;
            permissionTrackIndex = -1;
        }
    }

    /**
     * Asks the manager service to load the saved JSON playlist, passing a maximum age in
     * milliseconds. The receiver registered in onStart listens for the manager's loaded and
     * not-loaded broadcasts; a not-loaded broadcast leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMilleSeconds) {
        Intent pmIntent = new Intent("com.beldanix.show.de.piolin.radio.Radio245739.PlaylistManager.action.LOAD",
            null, this, Radio245739_PlaylistManager.class);
        pmIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245739_playlist.json");
        pmIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilleSeconds);
        startService(pmIntent);
    }

    /**
     * Clears the loader and pending item right away, then posts the dialog switch to the main
     * thread. There the progress dialog is removed, the info fields are filled, the scroll offset
     * resets to the top and the info dialog is shown.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoLoader = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() { @Override public final void run() {
                removeDialog(3);
                setTrackInfo(item, stats);
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                showDialog(2);
                // Stats count as missing when null or when they are the very ListenerStats.empty()
                // instance. A live stream with missing stats has its URI recorded, so the next
                // info request for it skips the lookup.
                if ((stats == null || stats == ListenerStats.empty()) && item.type.isLiveStream() && isNewBadHtml(item.uri)) {
                    lastBadHtml = item.uri;
                }
            } });
        }
    }

    /**
     * Sets the mode on the list's playlist and on the service's playlist, which may be a different
     * object. The enum name is then stored under PLAYLIST_MODE, where getShuffleMode looks first;
     * commit writes synchronously. A null or empty message shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told through setRepeatMode, and the list's playlist gets the field directly;
     * the name is stored under REPEAT_MODE. Playlists built or loaded in this class start with
     * repeat OFF regardless of the stored value.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * With live stats, the stream's song title is appended after a blank line, and five lines are
     * built: online status, current and unique listeners, peak, max and bitrate. A status of 0
     * counts as offline. Stats are compared with ListenerStats.empty() by reference. Artist, album
     * and year are always cleared, which hides those rows in the dialog.
     */
    private void setTrackInfo(AudioItem item, ListenerStats stats) {
        String shoutcastText;
        if (stats != null && stats != ListenerStats.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + separator + separator + stats.getSongTitle() : item.title;
            shoutcastText = new StringBuilder()
                .append(getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                .append(getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners))).append(separator)
                .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners))).append(separator)
                .append(getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners))).append(separator)
                .append(getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Builds a two-button dialog in which OK and Cancel share one click listener, so listeners
     * tell them apart by which. Back or a tap outside the dialog goes to the cancel listener
     * instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener,
        DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * notInitialized is true only when playing is true and the service holds this playlist; then
     * pause shows and play hides, otherwise the reverse. The buttons are looked up and cached on
     * first use.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean notInitialized = playing && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (notInitialized) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (notInitialized) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null URI returns false. Any other URI returns true unless it equals the last stream URI
     * that produced no stats.
     */
    private boolean isNewBadHtml(final String badUrl) {
        return badUrl != null && !badUrl.equals(lastBadHtml);
    }

    /**
     * Records the request, explains the need and opens the system write-settings screen for this
     * package with request code 50. onActivityResult picks it up under that code and calls
     * setAsSound again when writing is now allowed.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {

        permissionRequestType = type;
        permissionTrackIndex = trackIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() { @Override public final void onClick(DialogInterface dialog, int which) {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    Intent settingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    settingsIntent.setData(Uri.parse("package:com.beldanix.show.de.piolin.radio"));
                    startActivityForResult(settingsIntent, 50);
                    break;
                }
                default: {
                    permissionRequestType = -1;
                    permissionTrackIndex = -1;
                    break;
                }
            }
        } }, new DialogInterface.OnCancelListener() { @Override public final void onCancel(DialogInterface dialog) {
            permissionRequestType = -1;
            permissionTrackIndex = -1;
        } });
    }

    // Hands the given playlist to the audio service, keeping the service's current track.
    private void synchronizePlaylistService(Playlist newPlaylist) {
        // Acts only when a service and a new playlist both exist. When the service has no playlist
        // yet, the new one is handed over as is.
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // When the service's playlist is not the list's current object, the new playlist
                // must describe the same playlist as the service's; otherwise the service keeps
                // its own and the method returns. The service's position is then carried over to
                // the new list.
                if (!audioPlaylist.equals(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is used only if it points at the item the service is
                    // playing. Otherwise the playing item is located in the new list by item, then
                    // by URI, and -1 means it was not found. Example: service index 4 while
                    // playing an item found at 2 in the new list gives 2.
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index outside the new list leaves that list's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied so the handed-over list reports the same
                // state.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Null or empty messages are ignored. A single Toast is kept in the field and its text
     * replaced, so quick messages do not stack.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {

            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * A tint of -1 means take the toolbar theme's primary color; if the theme attribute is absent,
     * the tint field keeps its previous value. The accent starts as the tint and is replaced by
     * the theme's secondary color when a toolbar theme exists. Then the play, pause and stop icons
     * are tinted and the title and time text are recolored.
     */
    private void applyToolbarColors(int tintColor) {
        if (tintColor == -1) {
            // No tint color provided as a parameter, get the default.
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                tintColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                this.tintColor = tintColor;
            }
        } else {
            this.tintColor = tintColor;
        }

        accentColor = this.tintColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), this.tintColor);
        }

        // SRC_IN keeps each icon's shape and replaces its color with the tint.
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.tintColor);
        }
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(this.tintColor);
        }
        ImageView stopImage = (ImageView)findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid item at the
     * index, not a live stream, and telephony when the type is ringtone. Each failure shows a long
     * toast. On success, SetRingtoneService starts with the item, the playlist's audio folder and
     * the RingtoneManager type.
     */
    private void startSetRingtone(int trackIndex, final int type) {

        if (Radio245739.isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Streams can't be downloaded to files.
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        // Wi-Fi only devices don't have ringtones.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);

                        intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Looks up the time view once and caches it; if the view is missing, the call does nothing.
     */
    private void setCurrentTimeText(String timeText) {

        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Saves the index in the list's playlist first, so it is kept even when playback cannot start.
     * The item comes from the adapter at the same index; with no item or no service, nothing more
     * happens. Otherwise the service gets this playlist and a play intent carrying the index.
     */
    private void playTrack(int trackIndex) {

        // Save the playlist position.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        // recyclerView is set in onCreate and is read here without a null check, so calls must
        // come after onCreate.
        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem)adapter.getItem(trackIndex) : null;

        // If the track is valid, start the service to play it.
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing titleView makes updatePlaybackUi write the service's now-playing text
            // again, since it sets the title only while that view is not cached.
            titleView = null;

            // A first play before the connection exists binds here and marks the bind as pending;
            // the connection callback then refreshes the controls.
            if (!audioServiceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * The text is also kept in statusText, so it survives recreation and can be compared in the
     * stop and now-playing handling.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(statusText);
        }
    }

    /**
     * Maps a RingtoneManager type to its label for toasts. Any other value throws
     * IllegalArgumentException, so callers pass only the three RingtoneManager constants.
     */
    private String getRingtoneTypeName(int type) {

        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION: {
                return getString(R.string.notification_sound);
            }
            case RingtoneManager.TYPE_ALARM: {
                return getString(R.string.alarm_sound);
            }
            case RingtoneManager.TYPE_RINGTONE: {
                return getString(R.string.ringtone);
            }
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Returns radio_event, built from the lowercased word Radio.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    ////////////////////////////////////////////////////////////////
    ///
    /// Launch The Service To Create The Playlist From The String Array
    ///
    ////////////////////////////////////////////////////////////////

    private void expandPlaylist() {
        // Asks the manager service to rebuild the playlist from the track resource arrays. First a
        // bare playlist is stored with the manager, carrying the fixed id, an automatic source,
        // the current shuffle mode, repeat OFF and this class name. Then the EXPAND intent passes
        // the four array ids and the JSON file name, with save-after-expanding set.
        final Intent pmIntent = new Intent("com.beldanix.show.de.piolin.radio.Radio245739.PlaylistManager.action.EXPAND",
            null, getApplicationContext(), Radio245739_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.id = "Radio245739/radio_playlist_30";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        // The playlist is stored before startService is called, so it is in place when the intent
        // is handled.
        Radio245739_PlaylistManager.setLoadedPlaylist(expander.build());

        pmIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio245739_track_files);
        pmIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio245739_track_titles);
        pmIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio245739_track_descriptions);
        pmIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio245739_track_types);
        pmIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245739_playlist.json");
        pmIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(pmIntent);
        // The spinner runs until the receiver sees PLAYLIST_EXPANDED, or an ERROR with status
        // ERROR_EXPANDING; both call stopRefreshing.
        startRefreshing();
    }

    /**
     * Shows the current playlist in the list, creating the adapter on first use and swapping its
     * playlist afterwards, then restores the saved scroll position. If a playlist and a service
     * are both present, it runs any pending autoplay.
     */
    private void refreshPlaylistView() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio245739));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        // If ready, start or continue playback.
        if (playlist != null && audioService != null) {
            boolean isPlaying = false;
            // isPlaying here decides whether to start: it is true when the service is stopped, or
            // paused on a different playlist. Example: with the service paused on this same
            // playlist and autoPlayTrack 2, nothing plays, yet autoPlayTrack still drops to -1 so
            // the request is not retried.
            if (autoPlayTrack >= 0) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSameAs(audioPlaylist);
                isPlaying = audioService.isStopped() || (audioService.isPaused() && !isSame);
                if (isPlaying) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (refreshPending) {
                Playlist audioPlaylist = audioService.getPlaylist();
                boolean isSame = playlist.isSameAs(audioPlaylist);
                isPlaying = audioService.isStopped() || (audioService.isPaused() && !isSame);
                if (isPlaying) {
                    playTrack(0);
                }
            } else {
                return;
            }
            refreshPending = false;
        }
    }

    /**
     * Shuffle and repeat modes live in a private preferences file named after AudioActivity. The
     * scroll position uses this activity's own getPreferences file instead.
     */
    private SharedPreferences getPlayerPreferences() {

        return getSharedPreferences("com.beldanix.show.de.piolin.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    ////////////////////////////////////////////////////////////////
    ///
    /// Shortcut For Getting The Current ShuffleMode
    ///
    ////////////////////////////////////////////////////////////////

    private Playlist.ShuffleMode getShuffleMode() {

        // Lookup order: the saved PLAYLIST_MODE name, then the list's playlist, then the service,
        // and finally SEQUENTIAL. A stored name that is not an enum constant makes valueOf throw
        // IllegalArgumentException.
        SharedPreferences prefs = getPlayerPreferences();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void restoreScrollPosition() {
        // Scrolls to the index saved by saveScrollPosition, or to 0 when none was saved. Nothing
        // happens before the layout manager exists.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    ////////////////////////////////////////////////////////////////
    ///
    /// Save The Position And State
    ///
    ////////////////////////////////////////////////////////////////

    private void saveScrollPosition() {
        // Stores the first fully visible row, or 0 when no row is fully visible, plus the
        // playlist's playback state name and current index. Nothing is written while the layout
        // manager is missing.
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // Compares with isSameAs rather than by object, so a reloaded copy of the same playlist
        // still counts. Returns false when the service or the list's playlist is missing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // From API 23, writing system settings needs the user's grant, checked with
        // Settings.System.canWrite; below that level this returns true.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as telephony present, so only a manager reporting
        // PHONE_TYPE_NONE blocks ringtone setting.
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // True only for the MEDIA_MOUNTED state, so read-only or absent storage fails the check.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    ////////////////////////////////////////////////////////////////
    ///
    /// Methods To Start And Stop The Progress Spinner
    ///
    ////////////////////////////////////////////////////////////////

    private void startRefreshing() {
        // Puts the progress layout into the refresh item. Before the options menu exists, the
        // request is recorded instead, and onCreateOptionsMenu starts the spinner once it finds
        // the item.
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        startProgressWhenActionReady = pending;
    }

    private void stopRefreshing() {
        // Removes the progress view and clears any deferred start, so a later menu creation does
        // not bring the spinner back.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenActionReady = false;
    }

    private void updatePlaybackUi() {
        // Acts only when the service plays this playlist. With a track, the title is set only if
        // titleView is not cached, the time shows the position (0:00 for -1), and the one-second
        // progress loop is scheduled while playing. The play and pause buttons are updated in both
        // cases.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The playlist is handed to the manager through its static slot before the SAVE intent
        // starts; the intent names the JSON file to write.
        Intent pmIntent = new Intent("com.beldanix.show.de.piolin.radio.Radio245739.PlaylistManager.action.SAVE",
            null, this, Radio245739_PlaylistManager.class);
        pmIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245739_playlist.json");
        Radio245739_PlaylistManager.setLoadedPlaylist(playlist);
        startService(pmIntent);
    }

    @Override
    public final void onItemClick(int trackIndex) {
        // Negative indexes from the adapter are ignored; any other index goes straight to
        // playTrack.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // The group id carries the action and the item id carries the track index, which
        // onContextItemSelected reads back. Group 6 is track info, 1 ringtone (which also needs
        // telephony), 2 notification sound, 3 alarm sound and 4 share. An index outside the
        // playlist adds nothing.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotificationSound) {
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarmSound) {
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    ////////////////////////////////////////////////////////////////
    ///
    /// AndromoActivity Overridden Methods
    ///
    ////////////////////////////////////////////////////////////////

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio245739_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        // Activity type reported for analytics.
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent class names come from the activity_000_classes string array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {

        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {

        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request code 50 comes from the write-settings screen. If writing is now allowed and a
        // request is pending, setAsSound runs again and continues to the storage permission check;
        // otherwise the pending request is dropped.
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (permissionRequestType != -1 && permissionTrackIndex != -1) {
                        setAsSound(permissionRequestType, permissionTrackIndex);
                    }
                } else {
                    permissionRequestType = -1;
                    permissionTrackIndex = -1;
                }
                break;
            }
            default: {
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
    }

    ////////////////////////////////////////////////////////////////
    ///
    /// View.OnClickListener Implementation
    ///
    ////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View v) {
        // Play hands the list's playlist to the service and starts its current index, or 0 without
        // a playlist; pause and stop only send the service's action. Previous and next go through
        // the service when it plays this playlist. Otherwise they only move the list's cursor and
        // redraw the rows.
        if (v != null) {
            final int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final Intent intent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE starting from getShuffleMode, so
                // a saved preference takes precedence over the playlist's own field.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, starting from OFF when
                // there is no playlist or no mode set.
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                // Cycle through repeat options.
                switch (repeatMode) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////
    ///
    /// Context Menu And Options Menu... What Should We Do?
    ///
    ////////////////////////////////////////////////////////////////

    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // The item id is a track index and the group id an action code; an id of -1 and unknown
        // groups go to the superclass. Every known group returns true, even when its capability
        // switch is off and nothing is done.
        int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
                default: {
                    return super.onContextItemSelected(item);
                }
                case 1: {
                    if (canSetRingtone) {
                        // Setting a sound needs permission to write settings first. Without it,
                        // the write-settings request runs, and onActivityResult continues from
                        // there.
                        if (canWriteSettings()) {
                            setAsSound(1, id);
                        } else {
                            requestWriteSettingsPermission(1, id);
                        }
                    }
                    break;
                }
                case 2: {
                    if (canSetNotificationSound) {
                        if (canWriteSettings()) {
                            setAsSound(2, id);
                        } else {
                            requestWriteSettingsPermission(2, id);
                        }
                    }
                    break;
                }
                case 3: {
                    if (canSetAlarmSound) {
                        if (canWriteSettings()) {
                            setAsSound(3, id);
                        } else {
                            requestWriteSettingsPermission(3, id);
                        }
                    }
                    break;
                }
                case 4: {
                    if (canShare) {
                        // Shares the item's now-playing text as plain text. An empty text falls
                        // back to the listening_to string with the app label. A missing playlist
                        // or item shows a toast, and no share starts.
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem shareItem = playlist.getItem(id);
                            if (shareItem != null) {
                                String nowPlaying = buildNowPlayingText(shareItem);
                                if (nowPlaying.length() == 0) {
                                    nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, currentTrackIndex));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlaying);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }
                case 6: {
                    if (playlist != null) {
                        AudioItem selectedTrack = playlist.getItem(id);
                        if (selectedTrack != null) {
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads pendingItem to choose and start the matching info task.
                            pendingItem = selectedTrack;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 11: {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(id);
                        // Download-then-play applies only to downloadable items that are not live
                        // streams.
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Wait for the item to be cached, then play it.
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;
                            // The play intent names the track index, player type 3, the playlist
                            // id, the manager's action prefix and, when present, the title, so the
                            // service can find and start the track once the file is cached.
                            Intent broadcastIntent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.PLAY", null, this, AudioService.class);
                            broadcastIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", id);
                            broadcastIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                broadcastIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                            }
                            broadcastIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio245739_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                broadcastIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio245739_PlaylistManager.createLoadIntent(this, "Radio245739_playlist.json");

                            // A nested PendingIntent to the manager's load intent travels with the
                            // play intent, so the playlist file can be loaded when the play
                            // request fires.
                            broadcastIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            // The two request codes from RequestCodes.next keep the play
                            // PendingIntent and the nested load PendingIntent distinct.
                            // PendingIntents that differ only in their extras would otherwise
                            // match the same one.
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, broadcastIntent, 0);
                            if (pendingIntent != null) {
                                // With a bound cache service, the download is requested directly
                                // with the PendingIntent. Otherwise a DOWNLOAD intent carries the
                                // URI, the autoplay flag and the PendingIntent to the cache
                                // service.
                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                                } else {
                                    final Intent intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    if (playlist != null) {
                        AudioItem selectedTrack = playlist.getItem(id);
                        if (selectedTrack != null && selectedTrack.isDownloadable() && !selectedTrack.type.isLiveStream()) {
                            // Downloads without playing, through the bound service or through a
                            // DOWNLOAD intent with AUTOPLAY false.
                            if (cacheService != null) {
                                cacheService.requestDownload(selectedTrack.uri, false);
                            } else {
                                final Intent intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", selectedTrack.uri);
                                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    // Cancelling needs the bound cache service; without one, the selection is
                    // ignored.
                    if (playlist != null && cacheService != null) {
                        AudioItem selectedTrack = playlist.getItem(id);
                        if (selectedTrack != null) {
                            cacheService.cancelDownload(selectedTrack.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    // Both group codes play the selected track through playTrack.
                    playTrack(id);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    if (audioService != null && playlist != null) {
                        // playlist here is the UI playlist and may not be the
                        // same as the audio service playlist.
                        final Playlist audioPlaylist = audioService.getPlaylist();
                        // Pause acts only when the service holds this playlist and the selected
                        // row is its current item; other rows are ignored.
                        if (playlist.isSameAs(audioPlaylist) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            final Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 17: {
                    if (audioService != null && playlist != null) {
                        // playlist here is the UI playlist and may not be the
                        // same as the audio service playlist.
                        final Playlist audioPlaylist = audioService.getPlaylist();
                        // Same guard as the pause entry: only the current item of the shared
                        // playlist is stopped.
                        if (playlist.isSameAs(audioPlaylist) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            final Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                case 18: {
                    boolean shouldRefreshView = false;
                    if (audioService != null && playlist != null) {
                        // playlist here is the UI playlist and may not be the
                        // same as the audio service playlist.
                        final Playlist audioPlaylist = audioService.getPlaylist();
                        // For the current item of the shared playlist, the service seeks to 0 and,
                        // with a cache service, the item's recorded size is reset to 0. For other
                        // rows only the size is reset, and only if the cache service is bound. The
                        // list redraws whenever something changed.
                        if (playlist.isSameAs(audioPlaylist) && playlist.isCurrentIndex(id)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setItemSize(playlist.getUri(id), 0);
                            }
                            shouldRefreshView = true;
                        } else if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(id), 0);
                            shouldRefreshView = true;
                        }
                        if (shouldRefreshView) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }
                case 19: {
                    if (playlist != null) {
                        AudioItem selectedTrack = playlist.getItem(id);
                        if (selectedTrack != null) {
                            // Deletes the cached file through the bound service, or through a
                            // DELETE intent when the service is not bound.
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(selectedTrack.uri);
                            } else {
                                final Intent intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", selectedTrack.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
            }
        } else {
            return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {

        // Setup order matters. The control stub is inflated before the buttons are looked up, and
        // the list and its layout manager exist before refreshPlaylistView or
        // restoreScrollPosition can run.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio245739_activity_title);

        ViewStub placeholder = (ViewStub)findViewById(R.id.music_controls);
        if (placeholder != null) {
            placeholder.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 leaves the inflated root with the id from its own layout.
            placeholder.setInflatedId(-1);
            View view = placeholder.inflate();
            if (view == null) {
                placeholder.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // showingDialog becomes true when the info dialog was visible or an info fetch was
        // pending. It then makes the playlist load pass a maximum age of 0 instead of one day.
        boolean showingDialog = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingDialog = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            showingDialog = showingDialog || pendingItem != null;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Puts the restored title text back into the view right away.
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        refreshPending = false;

        // When the manager is not already loading, an expandable playlist is loaded from its JSON
        // file with a maximum age, while a fixed playlist is built directly from the resource
        // arrays and shown at once. When loading is already under way, the activity waits for the
        // broadcast and restarts the spinner only if an expansion is running.
        if (!Radio245739_PlaylistManager.isLoading(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio245739_track_types, R.array.Radio245739_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // 86400000 ms is 24 hours, the same age limit onRestart uses.
                long maxAgeMilleSeconds = showingDialog ? 0L : 86400000L;
                loadPlaylist(maxAgeMilleSeconds);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

                expander.id = "Radio245739/radio_playlist_30";
                Playlist.PlaylistExpander loaded = expander.withResources(this, R.array.Radio245739_track_files,
                    R.array.Radio245739_track_titles,
                    R.array.Radio245739_track_descriptions,
                    R.array.Radio245739_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getShuffleMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        } else {
            // Fresh starts compute the flags here; after recreation they were already restored
            // from the bundle.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio245739_track_types, R.array.Radio245739_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Radio245739_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        // The display rotation at creation time is kept in lastRotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 asks applyToolbarColors for the theme's default tint.
        applyToolbarColors(-1);
    }

    /**
     * Creates each managed dialog once per id: 2 is the track info dialog and 3 the indeterminate
     * progress shown while info loads. onPrepareDialog fills the content on each show, and
     * removeDialog(3) discards the progress dialog so the next request builds a new one.
     */
    @SuppressWarnings("deprecation") @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog;
        Dialog.OnCancelListener cancelListener;
        switch (id) {
            case 2: {
                final LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                cancelListener = new Dialog.OnCancelListener() { @Override public final void onCancel(DialogInterface dialog) {
                    // OK and cancel both clear showingTrackInfo, so the dialog is not restored
                    // after recreation.
                    showingTrackInfo = false;
                } };
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() { @Override public final void onClick(DialogInterface dialog, int which) {
                    showingTrackInfo = false;
                } }).setOnCancelListener(cancelListener).create();
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                cancelListener = new Dialog.OnCancelListener() { @Override public final void onCancel(DialogInterface dialog) {

                    // Cancelling the progress dialog cancels the running task and drops the
                    // pending item, then removes the dialog; with no task running, nothing is
                    // cleared.
                    final TrackInfoTask task = trackInfoLoader;
                    if (task != null) {
                        task.cancel(true);
                        trackInfoLoader = null;
                        pendingItem = null;

                        removeDialog(3);
                    }
                } };
                progress.setOnCancelListener(cancelListener);

                dialog = progress;
                break;
            }
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // The share action is pinned to the toolbar when canShareOption is on, and removed
        // otherwise. The refresh item is kept only when needRefreshAction is set, and a spinner
        // requested earlier starts now that the item exists.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (canShareOption) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        // After the superclass handles the delayed load, the banner is loaded into the content
        // layout again.
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);
    }

    ////////////////////////////////////////////////////////////////
    ///
    /// AndromoActivity Overridden Lifecycle Methods
    ///
    ////////////////////////////////////////////////////////////////

    @Override
    public void onDestroy() {
        // Cancels a running info task and clears the pending state before dropping the service
        // reference. Unbinding is left to onStop.
        final TrackInfoTask task = trackInfoLoader;
        if (task != null) {
            task.cancel(true);
            trackInfoLoader = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    ////////////////////////////////////////////////////////////////
    ///
    /// Menu Handling In Here
    ///
    ////////////////////////////////////////////////////////////////

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for handled items. Unhandled items, and repeat items while there is no
        // playlist, go to the superclass.
        int id = item.getItemId();

        boolean handled = false;
        switch (id) {
            case R.id.goto_current_track: {
                // This entry only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before expansion, so refreshPlaylistView can scroll
                // the rebuilt list back to it.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            }
            case R.id.share: {
                String nowPlaying = "";

                // Prefers the service's now-playing text unless it is empty or the no_track text,
                // and appends the URI of a remote current item after one space. Without a service
                // track, the list's current item is described instead. An empty result falls back
                // to the app label.
                if (audioService != null && audioService.hasTrack()) {

                    final String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppLabels.getLabel(this, currentTrackIndex));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {

        super.onPause();
        // The scroll position and playback state are written on every pause, so they are saved
        // before the activity can be stopped.
        saveScrollPosition();
        retainingInstance = false;
    }

    ////////////////////////////////////////////////////////////////
    ///
    /// Dialog Handlers
    ///
    ////////////////////////////////////////////////////////////////

    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {

        // Dialog 2 is filled only while showingTrackInfo is set and its view exists; an empty
        // title shows the no-title string.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        titleTextView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistTextView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section pairs a heading, a divider and a text view. All three show only
                    // when the text is non-empty and are hidden otherwise. setTrackInfo clears
                    // artist, album and year, so those sections are hidden unless the tag listener
                    // fills them.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setText(trackInfoArtist);
                            artistTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistTextView != null) {
                            artistTextView.setVisibility(View.GONE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumTextView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setText(trackInfoAlbum);
                            albumTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumTextView != null) {
                            albumTextView.setVisibility(View.GONE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearTextView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setText(trackInfoYear);
                            yearTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearTextView != null) {
                            yearTextView.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastTextView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setText(trackInfoShoutcast);
                            shoutcastTextView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastTextView != null) {
                            shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionTextView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setText(trackInfoDescription);
                            descriptionTextView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Posted so the scroll runs after the text has been laid out,
                                // restoring the offset saved in onSaveInstanceState.
                                scrollView.post(new Runnable() { @Override public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                } });
                            }
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionTextView != null) {
                            descriptionTextView.setVisibility(View.GONE);
                        }
                    }
                    // Returns after filling the dialog; the break below is reached only when the
                    // dialog should not be showing.
                    return;
                }
                break;
            }
            case 3: {
                // Dialog 3 starts the info lookup for pendingItem. Live streams query listener
                // stats unless their URI already failed, assets read tags from the packaged file,
                // and other items use the remote task. With no pending item, the progress dialog
                // is removed.
                final AudioItem trackItem = pendingItem;
                if (trackItem != null) {
                    if (trackItem.type.isLiveStream()) {
                        // Streams get their listener statistics from the server.
                        if (isNewBadHtml(trackItem.uri)) {
                            pendingItem = trackItem;
                            StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                                @Override
                                public void onStatsLoaded(ListenerStats stats) {
                                    showTrackInfo(trackItem, stats);
                                }
                            };
                            final StreamInfoTask task = new StreamInfoTask(listener);
                            trackInfoLoader = task;
                            task.execute(new String[]{trackItem.uri});
                        } else {
                            // A URI that already yielded no stats skips the lookup and shows the
                            // dialog with empty stats.
                            showTrackInfo(trackItem, ListenerStats.empty());
                        }
                    } else {
                        pendingItem = trackItem;
                        TrackInfoListener sharedListener = new TrackInfoListener() {
                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // The listener resets the loader, removes the progress dialog and
                                // fills the fields from the item with no stats. It then overrides
                                // title, artist, album and year with the found tags. A null info
                                // keeps the item's own title and description.
                                trackInfoLoader = null;
                                pendingItem = null;
                                removeDialog(3);
                                setTrackInfo(trackItem, null);
                                if (info != null) {
                                    trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : trackItem.title;
                                    trackInfoArtist = info.artist;
                                    trackInfoAlbum = info.album;
                                    trackInfoYear = info.year;
                                }
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                            }
                        };
                        if (trackItem.isAsset()) {
                            final AssetInfoTask task = new AssetInfoTask(sharedListener);
                            trackInfoLoader = task;
                            try {
                                String assetPath = trackItem.uri;
                                String folder = playlist != null ? playlist.audioFolder : null;
                                // Asset paths are relative to the playlist's audio folder: folder
                                // audio with URI a.mp3 opens audio/a.mp3, while an empty or
                                // missing folder uses the URI alone.
                                if (folder != null && !"".equals(folder)) {
                                    assetPath = folder + "/" + assetPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                                task.execute(new AssetFileDescriptor[]{afd});
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoLoader = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() { @Override public final void run() {
                                        showTrackInfo(trackItem, ListenerStats.empty());
                                    } });
                                }
                            }
                        } else {
                            final RemoteInfoTask task = new RemoteInfoTask(sharedListener);
                            trackInfoLoader = task;
                            task.execute(new String[]{trackItem.uri});
                        }
                    }
                } else {
                    // With nothing to look up, the progress dialog is removed on the next
                    // main-thread turn rather than inside its own prepare call.
                    if (handler != null) {
                        handler.post(new Runnable() { @Override public final void run() {
                            removeDialog(3);
                        } });
                    }
                }
                break;
            }
        }
    }

    @Override
    @SuppressWarnings("deprecation") public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    ////////////////////////////////////////////////////////////////
    ///
    /// Any Permissions To Route?
    ///
    ////////////////////////////////////////////////////////////////

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types passed by setAsSound, and a grant starts the
        // matching sound with the saved track index. The pending request is cleared after every
        // result, including denials and other codes.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0) {
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startSetRingtone(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestType = -1;
        permissionTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists react. An EXPANDED manager status leads to a new expansion, a
        // SAVED status leads to a load with a one-day age limit, and other statuses do nothing.
        if (playlistIsExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio245739_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // Check the playlist's age. If it's too old, refresh it.
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {

        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // Marks that state is being retained across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    ////////////////////////////////////////////////////////////////
    ///
    /// Everything We Need To Save
    ///
    ////////////////////////////////////////////////////////////////

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // The keys written here are the ones onCreate reads back, so renaming one side breaks
        // restoration. The dialog scroll offset is captured only while the info dialog is showing.
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is read again on every start.
        playerType = PodcastPreferences.getPlayerType(this);
        // Binds only when neither bound nor already binding, and the START intent carries player
        // type 3. Each receiver is registered only when its field is null; onStop unregisters and
        // nulls them, so every start is paired with a stop.
        if (!audioServiceBound && !bindPending) {
            bindPending = true;
            final Intent intent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.START",
                null, this, AudioService.class);
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED");
            broadcastFilter.addAction("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            broadcastFilter.addAction("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED");
            broadcastFilter.addAction("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED");
            broadcastFilter.addAction("com.beldanix.show.de.piolin.radio.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = this.new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, broadcastFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET");
            broadcastFilter.addAction("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = this.new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, broadcastFilter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter broadcastFilter = new IntentFilter("com.beldanix.show.de.piolin.radio.Radio245739.PlaylistManager.broadcast.PLAYLIST_LOADED");
            broadcastFilter.addAction("com.beldanix.show.de.piolin.radio.Radio245739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcastFilter.addAction("com.beldanix.show.de.piolin.radio.Radio245739.PlaylistManager.broadcast.PLAYLIST_SAVED");
            broadcastFilter.addAction("com.beldanix.show.de.piolin.radio.Radio245739.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcastFilter.addAction("com.beldanix.show.de.piolin.radio.Radio245739.PlaylistManager.broadcast.ERROR");
            broadcastFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = this.new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, broadcastFilter);
            }
        }
        // Controls are refreshed from any service that is already connected; otherwise the
        // connection callback does it.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {

        super.onStop();

        // Save the playlist as is (no outstanding tasks).
        if (playlistIsExpandable && !Radio245739_PlaylistManager.isBusy(this)) {
            // The playlist is saved only when it is expandable and the manager has no outstanding
            // work.
            savePlaylist();
        }
        final CacheSyncTask syncTask = cacheSyncTask;
        if (syncTask != null) {
            syncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds when bound or still waiting for the connection, since bindService was already
        // called in both cases.
        if (audioServiceBound || bindPending) {
            unbindService(audioConnection);
            audioServiceBound = false;
            bindPending = false;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached title and seek bar are dropped so the next start finds them again, and the
        // spinner is stopped.
        titleView = null;
        seekBar = null;

        stopRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int accentBody) {

        // A vibrant color of -1 leaves the controls background unchanged. The accent is passed on
        // to applyToolbarColors, where -1 again means use the theme.
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(accentBody);
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    protected void setContentView() {

        // Uses the audio_main layout; onCreate inflates the radio controls into its music_controls
        // stub.
        setContentView(R.layout.audio_main);
    }

    ////////////////////////////////////////////////////////////////
    ///
    /// Class: AudioCacheServiceReceiver
    ///
    ////////////////////////////////////////////////////////////////

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    ////////////////////////////////////////////////////////////////
    ///
    /// Class: AudioServiceReceiver
    ///
    ////////////////////////////////////////////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service plays this playlist, so playback of
            // another list does not change these controls.
            final String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.STATE");
                intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 0);

                // Paused shows the play button and starts blinking the time. Playing and Preparing
                // show pause, stop the blinking and force the time visible. Preparing also takes
                // the new now-playing text and resets the progress to 0:00.
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Paused: {
                        // Update the play/pause buttons.
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            // Updates status from now playing, which may have changed.
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    // Stopped resets progress to 0:00, shows play and stops the blinking. It
                    // blanks the title unless the title already shows the no_track text.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHandler != null && currentTimeView != null) {
                            blinkHandler.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Update the progress bars on all list items.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Every state change redraws all rows, so each item's progress indicator follows
                // the service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position updates the seek bar when it is cached, and always updates the
                // time text.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    final String timeDisplay = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeDisplay);
                } else {
                    int seekPosition = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                    final String timeDisplay = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeDisplay);
                }
            } else if ("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is blanked while the service is
                // stopped and the title is not already no_track, so a stopped player keeps an
                // empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                    && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.beldanix.show.de.piolin.radio.broadcast.ERROR".equals(action)) {
                // An error message replaces the title; a missing message leaves the title as it
                // was.
                String errorMessage = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////
    ///
    /// Class: PlaylistManagerReceiver
    ///
    ////////////////////////////////////////////////////////////////

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @SuppressWarnings("ResourceType") @Override
        public void onReceive(Context context, Intent intent) {

            // LOADED and EXPANDED both replace the list's playlist with the manager's, reset
            // repeat to OFF, apply the current shuffle mode, sync the playlist into the service
            // and redraw. LOADED also saves the playlist and refreshes the controls, and
            // NOT_LOADED triggers an expansion.
            String action = intent.getAction();
            if ("com.beldanix.show.de.piolin.radio.Radio245739.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Make sure the old playlist isn't the audio service playlist
                // before it's overwritten.
                boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The flag computed before the field is replaced is true when the service has no
                // playlist or holds one matching the old list. In that case the service is given
                // the new object as well.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist savedPlaylist = Radio245739_PlaylistManager.getLoadedPlaylist();

                if (savedPlaylist != null) {
                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    synchronizePlaylistService(playlist);

                    refreshPlaylistView();
                    savePlaylist();
                    if (isPlayingThisPlaylist) {
                        // Reset the audio service's playlist to be sure nothing
                        // got messed up in a reload while playing.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // Resumes the pause blink when the service is still paused on this playlist
                    // after the reload.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkHandler != null) {
                            blinkHandler.start();
                        }
                    }
                }
            } else if ("com.beldanix.show.de.piolin.radio.Radio245739.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.beldanix.show.de.piolin.radio.Radio245739.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Make sure the old playlist isn't the audio service playlist
                // before it's overwritten.
                boolean isPlayingThisPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist savedPlaylist = Radio245739_PlaylistManager.getLoadedPlaylist();

                if (savedPlaylist != null) {

                    playlist = savedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    synchronizePlaylistService(playlist);

                    refreshPlaylistView();

                    if (isPlayingThisPlaylist) {
                        // Reset the audio service's playlist to be sure nothing
                        // got messed up in a reload while playing.
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops after an expansion result even when the manager supplied no
                // playlist.
                stopRefreshing();
            } else if ("com.beldanix.show.de.piolin.radio.Radio245739.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.beldanix.show.de.piolin.radio.Radio245739.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR_EXPANDING status stops the spinner; other statuses and a missing
                // status change nothing.
                String phase = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS");
                if (phase != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(phase);
                    switch (status) {
                        case ERROR_EXPANDING: {
                            stopRefreshing();
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                }
            }
        }
    }

    ////////////////////////////////////////////////////////////////
    ///
    /// Class: SetRingtoneReceiver
    ///
    ////////////////////////////////////////////////////////////////

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {

            } else if ("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR".equals(action)) {

            }
        }
    }

    ////////////////////////////////////////////////////////////////
    ///
    /// Class: CacheSyncTask
    ///
    ////////////////////////////////////////////////////////////////

    final class CacheSyncTask extends AsyncTask {
        /**
         * activity must be assigned before execute, since doInBackground dereferences it
         * immediately.
         */
        Radio245739 activity;

        @Override
        protected final Object doInBackground(Object[] args) {
            // Walks the playlist in the background, reconciling cache records with files and
            // playback, and stops early when cancelled. The result tells onPostExecute whether any
            // record changed.
            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {
                int count = activity.playlist.size();

                // Both network checks are read once per run: haveConnection also gates the file
                // checks below, and wifi gates restarting queued downloads.
                final boolean haveConnection = NetworkUtils.isWifi();
                final boolean wifi = NetworkUtils.isOnline();

                if (activity.audioService != null) {
                    final boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, each item is compared against
                    // AudioItem.empty() as the active item.
                    final AudioItem activeItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;

                            final boolean isSameItem = item.isSameAs(activeItem);
                            if (activity.cacheService.isItemSaved(uri)) {
                                CacheItem ci = activity.cacheService.getItem(uri);
                                // Pinned records lose their saved flag when the file check fails.
                                // Downloaded records are flagged again when the file passes the
                                // check, or reset to NONE when it fails, and count as a change
                                // either way.
                                if (ci.pinned) {
                                    // A locally-sourced item whose saved file is gone is no longer saved.
                                    boolean saved = haveConnection && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.cacheService.getItemPath(ci.fileName)).exists();
                                    if (!saved) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean saved = haveConnection && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.cacheService.getItemPath(ci.fileName)).exists();
                                    // If not saved, set it not downloaded.
                                    if (saved) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // Restart queued downloads; stop items shown as playing that aren't.
                                CacheItem.CacheState state = ci.state;
                                // Queued downloads are requested again for downloadable items that
                                // are not live streams. Records marked playing or streaming become
                                // STOPPED unless they are the item the service is playing from
                                // this playlist.
                                if (wifi && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(item.uri, false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isSameItem) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The active item is then marked STREAMING or PLAYING while the
                            // service plays, or PAUSED while it is paused; a stopped service
                            // leaves the record unchanged.
                            if (samePlaylist && isSameItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service, only the file checks run and playback states are not
                    // touched.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.cacheService.isItemSaved(uri)) {
                                CacheItem ci = activity.cacheService.getItem(uri);
                                if (ci.pinned) {
                                    // A locally-sourced item whose saved file is gone is no longer saved.
                                    boolean saved = haveConnection && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.cacheService.getItemPath(ci.fileName)).exists();

                                    if (!saved) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (ci.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean saved = haveConnection && activity.cacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.cacheService.getItemPath(ci.fileName)).exists();
                                    // If not saved, set it not downloaded.
                                    if (saved) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override protected final void onCancelled() {
        }

        @Override protected final void onPostExecute(final Object isUpdated) {
            // Redraws the list only when the run was not cancelled, something changed and the list
            // exists; the result arrives boxed as a Boolean.
            if (!isCancelled() && (Boolean)isUpdated && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
