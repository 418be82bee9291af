/*
 * Shows a radio playlist screen: a track list, play, pause and stop controls, and a track-info
 * dialog filled by background metadata lookups. Playback runs in a bound audio service that the
 * screen drives with start-service intents. The service reports back through local broadcasts
 * handled by AudioServiceReceiver. The playlist is either built directly from resource arrays or
 * loaded and expanded by a playlist-manager service, whose results arrive in
 * PlaylistManagerReceiver and replace the activity's playlist. onStart binds the service and
 * registers the receivers, and onStop saves, unbinds and unregisters them. Ringtone-style actions
 * pass through a write-settings check and then a storage-permission request, with the pending
 * choice held in permissionRequestCode and permissionRequestTrack across those callbacks.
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
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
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
 * The activity is its own click listener for the control buttons and the adapter's item-click and
 * context-menu listener. Taps on rows and buttons therefore end up in onClick, onItemClick,
 * onCreateItemContextMenu and onContextItemSelected below, which turn them into service intents or
 * playlist changes.
 */
public class Radio245722 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener,
        PlaylistEvents.OnTrackSelectedListener, PlaylistEvents.ContextListener {

    /**
     * Managed dialog ids used with showDialog and removeDialog. DIALOG_GETTING_TRACK_INFO is the
     * progress dialog whose onPrepareDialog starts the metadata lookup; DIALOG_TRACK_INFO shows
     * whatever the lookup produced.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    /**
     * Key in the per-activity preferences (getPreferences(0)) for the first fully visible row.
     * saveListPosition writes it and restoreListPosition reads it, defaulting to row 0.
     */
    private static final String TRACK_LIST_POSITION = "listIndex";

    /**
     * Keys in the shared preferences file from getPrefs. The values are enum name() strings, read
     * back with valueOf, which throws IllegalArgumentException for a stored name that matches no
     * constant.
     */
    private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String REPEAT_MODE = "REPEAT_MODE";

    /**
     * Codes 1 to 3 do two jobs: they pick the kind of sound in ensureStoragePermissionAndSet, and
     * they are the request code passed to requestPermissions. This lets onRequestPermissionsResult
     * tell which kind to set. Code 50 marks the return from the system write-settings screen in
     * onActivityResult.
     */
    private static final int ADM_PERMISSION_RINGTONE = 1;
    private static final int ADM_PERMISSION_NOTIFICATION = 2;
    private static final int ADM_PERMISSION_ALARM = 3;
    private static final int ADM_PERMISSION_WRITE_SETTINGS = 50;

    private static boolean sFirstRun = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it with the
     * "material" argument.
     */
    private static AndromoActivity.ParentChecker sParentHelper = new AndromoActivity.ParentChecker();

    /**
     * Passed to AppLabels.getLabel to build fallback share text when no track text can be
     * composed.
     */
    int lastPlayingIndex = -1;

    /**
     * Pending sound request carried across the rationale dialog, the settings screen and the
     * permission callback. The value -1 means nothing is pending, and each path resets both fields
     * once the request is finished or abandoned.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestTrack = -1;

    /**
     * Dark swatch colour from onToolbarSwatchReady, painted on the music_controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is saved and restored with the instance state, and it
     * is compared against the no_track string so that a stopped player clears a real title but
     * keeps the placeholder.
     */
    private String statusText;

    /**
     * Set from the binder when the connection comes up, and cleared only in onDestroy. After
     * onStop it can still point at the previously connected service, so code that runs between
     * onStop and the next connection may use that instance.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so that the background cache walk does not outlive the
     * visible screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Inflated by onCreateDialog for DIALOG_TRACK_INFO. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;

    /**
     * Contents of the track-info dialog. They are written by setTrackInfo, TrackInfoCallback or
     * ShowTrackInfoRunnable, or restored from saved state. onPrepareDialog hides any section whose
     * string is null or empty, and trackInfoScrollY is reapplied after the description is set.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched. It is set before the progress dialog is shown and cleared
     * when a lookup finishes, fails or is cancelled. It is saved as "GettingTrackInfo", so a
     * recreated activity brings the progress dialog back and the lookup starts again.
     */
    AudioItem pendingTrackItem;
    /**
     * The lookup currently running, whichever task type it is. The progress dialog's cancel
     * listener and onDestroy cancel it through this reference.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of a live stream whose last lookup came back with no stats. The next info request for
     * the same uri skips the network and shows basic info straight away. It persists across
     * recreation under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays mark the playlist as expandable. It decides whether onCreate
     * asks the manager to load, whether onStop saves, whether onRestart reloads or re-expands, and
     * whether a refresh action exists.
     */
    private boolean playlistExpandable;
    /**
     * When set, track 0 is played once both the service and the playlist are available. It is
     * checked in onServiceConnected and refreshPlaylistView and cleared after use; an explicit
     * autoPlayTrack takes priority over it.
     */
    private boolean autoPlayPending;

    // Indicates whether the activity instance is being retained across a configuration change.
    private boolean wasRetained;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The refresh action, or null until onCreateOptionsMenu has run with needRefreshAction true.
     * startProgressWhenReady remembers a spinner request made before the menu existed, and
     * needRefreshAction decides whether the refresh item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * True while the info dialog is meant to be visible. The dialog's OK and cancel handlers clear
     * it. It is saved so a recreated activity knows the dialog was up, and onCreate then loads the
     * playlist with a max age of 0.
     */
    boolean showingTrackInfo;
    /**
     * The playlist the list shows. It can be replaced by the service's own instance in
     * onServiceConnected, or by the manager's result in PlaylistManagerReceiver, so holding an old
     * reference elsewhere can get out of step with the list.
     */
    private Playlist playlist;
    private CacheConnectionHandle cacheHandle;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Single toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another toast.
     */
    private Toast toast = null;
    /**
     * Starting colours, overwritten by applyToolbarColors once it runs with a resolved theme or
     * swatch colour.
     */
    private int accentColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * serviceBinding is set as soon as bindService is called, so onStart and playTrackAt do not
     * bind twice before the connection arrives. Only onStop clears it, together with serviceBound,
     * and onStop unbinds if either flag is set.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches. The context menu adds the ringtone, notification, alarm and share entries
     * only when the matching flag is set, and onContextItemSelected checks the same flags again
     * before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean showShareAction = false;
    /**
     * Visibility the next blink tick will apply to the time view; each tick flips it.
     */
    private boolean titleBlinkState = false;
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display, read once in onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none. It is played
     * once the service and playlist are ready and then reset to -1.
     */
    private int autoPlayTrack = -1;

    /**
     * Connection callbacks for the audio service. On connect, the activity agrees with the service
     * on which Playlist instance to share and then runs any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder exposes the service through serviceRef. Its get() can yield null, which
            // is why every use below checks audioService first.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Draws the title, time and buttons, but only when the service is on this playlist;
            // otherwise syncPlayerUi does nothing.
            syncPlayerUi();

            // A service already paused on this playlist gets the blinking time display straight
            // away, matching what the Paused broadcast does later.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();

                // A non-empty service playlist is kept. It is adopted only when it is the same
                // playlist as ours; a different playlist is left alone so other playback is not
                // interrupted.
                if (svcPlaylist != null && svcPlaylist.size() != 0) {
                    // If the service is already playing this playlist, use the service's instance.
                    if (playlist.isSameAs(svcPlaylist)) {
                        // From here on the activity and the service share one object, so index and
                        // state changes the service makes are what the adapter draws.
                        playlist = svcPlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }
                else {
                    // The service has no playlist yet, so give it ours.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }

                // An explicit track wins over the generic autoplay, and the early return skips the
                // track-0 path. For example, an intent with AutoPlayTrack 4 plays index 4 and
                // clears both autoPlayTrack and autoPlayPending.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps pointing at the old instance until
            // onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Connection callbacks for the cache service. On connect, the service is pointed at its
     * working cache file and then merges in this activity's own cache file.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;

            // The current file is set before loadAndMerge so the merged entries land in
            // "audio_cache.dat" rather than in whatever file was active before.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio245722_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            // Dropped together with the bound flag so nothing holds the handle of a disconnected
            // service.
            cacheHandle = null;
        }
    };

    /**
     * Blink tick for the paused state: each run flips currentTimeView between visible and
     * invisible. stopBlinking stops the controller and forces the view visible, so a stop can
     * never leave the time hidden.
     */
    private BlinkController titleBlinker = new BlinkController(new Runnable() { @Override public final void run() {

        if (currentTimeView != null) {
            currentTimeView.setVisibility(titleBlinkState ? View.VISIBLE : View.INVISIBLE);
            titleBlinkState = !titleBlinkState;
        }

    } });

    /**
     * Progress poll. It reads the service position, shows it, and reposts itself after 1000 ms
     * only while the service reports playing. Once playback stops the loop ends on its own, and
     * syncPlayerUi or the Playing broadcast starts it again.
     */
    private Runnable progressUpdater = new Runnable() { @Override public final void run() {

        if (audioService != null) {
            if (seekBar != null) {
                int pos = audioService.getPosition();
                // A position of -1 means the service has no position, so the time shows "0:00"
                // instead of a formatted value.
                if (pos != -1) {
                    seekBar.setProgress(pos);

                    String timeText = TimeFormatter.format(pos);
                    setCurrentTimeText(timeText);
                }
                else {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
            else {
                // Without a seek bar only the time text is updated, and the repost hangs off the
                // time view instead.
                int pos = audioService.getPosition();
                if (pos != -1) {
                    String timeText = TimeFormatter.format(pos);
                    setCurrentTimeText(timeText);
                }
                else {
                    setCurrentTimeText("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(this, 1000);
                }
            }
        }

    } };

    /**
     * Builds the share sentence for a track. Title, artist and year are combined as "title
     * (details)" and wrapped in the listening_to string. For example, title "Morning" with year
     * "1999" and no artist gives "Morning (1999)".
     */
    private String listeningToText(AudioItem trackItem) {
        String trackTitle = "";
        if (trackItem != null) {
            String albumTitle = trackItem.title;
            if (albumTitle != null && albumTitle.length() > 0) {
                boolean hasAlbumArtist, hasArtist, hasYear;
                String albumArtist = trackItem.artist; if (albumArtist == null || albumArtist.length() == 0) hasAlbumArtist = false; else hasAlbumArtist = true;
                String artist = trackItem.artist; if (artist == null || artist.length() == 0) hasArtist = false; else hasArtist = true;
                String year = trackItem.year; if (year == null || year.length() == 0) hasYear = false; else hasYear = true;

                // With no artist or year the bare title is used, without parentheses.
                if (hasAlbumArtist || hasArtist || hasYear) {
                    trackTitle = albumTitle  + " (";

                    if (hasAlbumArtist) {
                        trackTitle += albumArtist;
                        if (hasArtist) trackTitle += ", " + artist;
                        if (hasYear) trackTitle += ", " + year;

                    }
                    else if (hasArtist) {
                        trackTitle += artist;
                        if (hasYear) trackTitle += ", " + year;

                    }
                    else if (hasYear) {
                        trackTitle += year;
                    }

                    trackTitle +=")";
                }
                else {
                    trackTitle = albumTitle;
                }

                // Remote items get their uri appended after a space, so the shared text carries
                // the stream address.
                if (trackItem.isRemote()) {
                    if (trackTitle.length() > 0) trackTitle += " ";
                    trackTitle += trackItem.uri;
                }
            }
            else {
                // With no title the uri alone is used, and the remote append above is not reached,
                // so the uri appears only once.
                String t = trackItem.uri;
                if (t != null && t.length() > 0) {
                    trackTitle = trackItem.uri;
                }
            }
        }
        // An empty track title still yields the format string's own text, so callers that check
        // for length 0 will only see it if listening_to is itself empty.
        return getString(R.string.listening_to, trackTitle);
    }

    /**
     * Sets a track as ringtone, notification or alarm sound, first getting storage permission when
     * needed. The request is recorded before anything else, because the rationale dialog and
     * onRequestPermissionsResult run later and read it from the fields. Without permission, the
     * request goes through the dialog or directly to the system. With permission, the sound is set
     * immediately.
     */
    private void ensureStoragePermissionAndSet(int ringtoneType, int itemIndex) {
        permissionRequestCode = ringtoneType;
        permissionRequestTrack = itemIndex;
        int storagePermissionGranted = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (storagePermissionGranted != PackageManager.PERMISSION_GRANTED) {
            // Explain what the permission is used for before requesting it.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio245722.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        permissionRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                    }
                });
            }
            else {
                // The ringtone kind itself is the request code, so the result callback can map it
                // back to the right type.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
        }
        else {
            // Maps permission codes to the type values that setItemAsRingtone and ringtoneTypeName
            // accept. Ringtone 1 becomes 1, notification 2 becomes 2, alarm 3 becomes 4, and any
            // other code does nothing.
            switch (ringtoneType) {
                case ADM_PERMISSION_RINGTONE:
                    setItemAsRingtone(itemIndex, 1);
                    break;
                case ADM_PERMISSION_NOTIFICATION:
                    setItemAsRingtone(itemIndex, 2);
                    break;
                case ADM_PERMISSION_ALARM:
                    setItemAsRingtone(itemIndex, 4);
                    break;
                default:
                    break;
            }
            // The request was handled synchronously, so nothing remains pending.
            permissionRequestCode = -1;
            permissionRequestTrack = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist, passing the maximum age it may
     * have. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast;
     * PlaylistManagerReceiver expands the playlist on the latter.
     */
    private void loadPlaylistIfStale(long millisecsBeforeLoad) {
        Intent i = new Intent("com.beldanix.show.de.piolin.radio.Radio245722.PlaylistManager.action.LOAD", null,
                this, Radio245722_PlaylistManager.class);
        i.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245722_playlist.json");
        i.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", millisecsBeforeLoad);
        this.startService(i);
    }

    /**
     * Final step for live-stream lookups. The task and pending item are cleared first, so instance
     * state saved after this point will not restart the lookup. The dialog work is then posted to
     * the handler created with the activity, so it runs on that thread whatever thread delivered
     * the stats.
     */
    void showTrackInfo(final AudioItem track, final ListenerStats result) {

        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    setTrackInfo(track, result);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // An empty result, compared by reference with the shared empty() instance,
                    // marks the stream as bad so the next request skips the lookup. isNotLastBad
                    // keeps an already-marked uri from being written again.
                    if ((result == null || result == ListenerStats.empty()) && track.type.isLiveStream() && isNotLastBad(track.uri)) {
                        lastBadHtml = track.uri;
                    }
                }
            });
        }
    }

    /**
     * Fills the track-info fields from a metadata result. A null result, or the shared empty()
     * instance (compared by reference), leaves the shoutcast section empty, which hides it.
     */
    private void setTrackInfo(AudioItem track, ListenerStats result) {
        String shoutcastInfo;
        if (result != null && result != ListenerStats.empty()) {
            String eol = System.getProperty("line.separator");

            // The song title goes under the track title after two line separators, giving for
            // example "Station", a blank line, then "Song". An empty song title leaves just the
            // track title.
            trackInfoTitle = result.getSongTitle().length() > 0 ?
                    track.title + eol + eol + result.getSongTitle() :
                    track.title;

            // Any non-zero online value counts as online. The remaining lines append listener
            // counts and bitrate, one per line, with no separator after the last.
            shoutcastInfo = getString(result.online != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline) + eol;
            shoutcastInfo += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + eol;
            shoutcastInfo += getString(R.string.metadata_peak_listeners, result.peakListeners) + eol;
            shoutcastInfo += getString(R.string.metadata_max_listeners, result.maxListeners) + eol;
            shoutcastInfo += getString(R.string.metadata_bitrate, result.bitrate);
        }
        else {
            trackInfoTitle = track.title;
            shoutcastInfo = "";
        }

        trackInfoShoutcast = shoutcastInfo;
        // Stream stats carry no artist, album or year, so those are blanked, and onPrepareDialog
        // hides their sections.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * A null url counts as bad, so callers take the no-lookup path for it.
     */
    private boolean isNotLastBad(String url) {
        boolean notLastBad = url != null && !url.equals(lastBadHtml);
        return notLastBad;
    }

    /**
     * False when the cache service is not connected or the name is null or empty; otherwise it
     * checks that the file exists at the path the service maps the name to.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Ties stream stats back to the item they were requested for and passes both to showTrackInfo.
     */
    class TrackLoadListener implements StreamInfoTask.Listener {
        AudioItem trackItem;

        TrackLoadListener(AudioItem trackItem) {
            this.trackItem = trackItem;
        }

        @Override
        public void onStatsLoaded(final ListenerStats metadata) {
            showTrackInfo(trackItem, metadata);
        }
    }

    /**
     * Used for non-live tracks. Shows the file's tags; the title falls back to the item's own
     * title, and the description is always the item's.
     */
    class TrackInfoCallback implements TrackInfoListener {
        /**
         * Cleared on delivery, so one callback object serves one result.
         */
        AudioItem trackInfoItem;

        TrackInfoCallback(AudioItem trackItem) {
            this.trackInfoItem = trackItem;
        }

        @Override
        public void onTrackInfo(final TrackInfo info) {
            // The shared lookup state is cleared before posting, so a state save in between will
            // not persist a lookup that has already finished.
            trackInfoTask = null;
            final AudioItem trackItem = trackInfoItem;
            trackInfoItem = null;
            pendingTrackItem = null;

            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                        // A blank or missing description falls back to the item's uri, so the
                        // description section still shows something.
                        String tempDescription = trackItem.description != null ? trackItem.description : "";

                        if (tempDescription.trim().length() == 0) {
                            tempDescription = trackItem.uri;
                        }

                        // A missing or empty tag title falls back to the item title. A null info
                        // gives empty album, artist and year, and non-null info passes its own
                        // values through; null or empty values hide their sections.
                        trackInfoTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : trackItem.title;
                        trackInfoAlbum = info != null ? info.album : "";
                        trackInfoArtist = info != null ? info.artist : "";
                        trackInfoYear = info != null ? info.year : "";
                        trackInfoShoutcast = "";
                        trackInfoDescription = tempDescription;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(DIALOG_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Fallback used when an asset cannot be opened: it shows only the item's own title and
     * description, with every tag section hidden.
     */
    private class ShowTrackInfoRunnable implements Runnable {
        AudioItem pendingItem;

        ShowTrackInfoRunnable(AudioItem item) {
            pendingItem = item;
        }

        @Override
        public void run() {
            removeDialog(DIALOG_GETTING_TRACK_INFO);

            trackInfoTitle = pendingItem.title;
            trackInfoAlbum = "";
            trackInfoArtist = "";
            trackInfoYear = "";
            trackInfoShoutcast = "";
            trackInfoDescription = pendingItem.description;
            trackInfoScrollY = 0;

            showingTrackInfo = true;
            showDialog(DIALOG_TRACK_INFO);
        }
    }

    /**
     * Closes the progress dialog when it was prepared with no pending item, so the spinner is not
     * left on screen.
     */
    private class TrackInfoErrorRunnable implements Runnable {

        TrackInfoErrorRunnable() {
        }

        @Override
        public void run() {
            removeDialog(DIALOG_GETTING_TRACK_INFO);
        }
    }

    /**
     * Both buttons get the same click listener, so callers must switch on which. The cancel
     * listener covers dismissal by back or by touching outside, which produces no button click.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Playing counts only when the service is on this
     * playlist. For example, a service playing a different playlist leaves play visible here even
     * though audio is running.
     */
    private void updatePlayPauseButtons(boolean playState) {
        boolean isPlaying = playState && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            if (isPlaying) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping its place. If the service holds a
     * different playlist, nothing changes. If it holds another instance of the same playlist, the
     * current track is carried over: the service's index is used when that slot still matches its
     * current item, otherwise the item is searched for, then its uri. For example, service index 5
     * with the current item now found at 7 makes 7 current in the new playlist.
     */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                if (!svcPlaylist.equals(playlist)) {
                    if (!svcPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int newPlaylistTrackIndex = svcPlaylist.getCurrentIndex();
                    if (newPlaylistTrackIndex == -1 || !AudioItem.areSame(svcPlaylist.getItem(newPlaylistTrackIndex), audioService.getCurrentItem())) {
                        AudioItem trackItem = audioService.getCurrentItem();
                        if (trackItem != null) {
                            newPlaylistTrackIndex = newPlaylist.indexOf(trackItem);
                            if (newPlaylistTrackIndex == -1) {
                                newPlaylistTrackIndex = newPlaylist.indexOf(trackItem.uri);
                            }
                        }
                        else {
                            newPlaylistTrackIndex = -1;
                        }
                    }

                    // A -1 or out-of-range result leaves the new playlist's own index unchanged.
                    if (newPlaylist.isValidIndex(newPlaylistTrackIndex)) newPlaylist.setCurrentIndex(newPlaylistTrackIndex);
                }
                // The playback state is copied whenever the service has a playlist, including when
                // it is the activity's own instance.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Asks for the system write-settings permission before setting a sound. OK opens the settings
     * screen for this package, and its return is handled in onActivityResult, which resumes the
     * request via ensureStoragePermissionAndSet; declining drops the stored request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int itemIndex) {
        permissionRequestCode = ringtoneType;
        permissionRequestTrack = itemIndex;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The settings screen opens for the package named in this uri, so
                                // it has to match the installed application id.
                                intent.setData(Uri.parse("package:com.beldanix.show.de.piolin.radio"));
                                startActivityForResult(intent, ADM_PERMISSION_WRITE_SETTINGS);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                permissionRequestTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        permissionRequestTrack = -1;
                    }
                });
    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist, which may
     * be the same object, and persists the mode name with commit. commit writes synchronously, so
     * getPlaylistMode sees the new value at once.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String message) {

        if (playlist != null) playlist.shuffleMode = newMode;
        Playlist pl = audioService != null ? audioService.getPlaylist() : null;
        if (pl != null) pl.shuffleMode = newMode;
        SharedPreferences p = getPrefs();
        if (p != null) {
            SharedPreferences.Editor ed = p.edit();
            if (ed != null) {
                String modeS = newMode.name();
                ed.putString(PLAYLIST_MODE, modeS);
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The repeat mode reaches the service through its setter, not by setting the field on its
     * playlist, and is then stored for getPlaylistMode-style lookups by onClick.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String message) {

        if (audioService != null) audioService.setRepeatMode(newMode);
        if (playlist != null) playlist.repeatMode = newMode;
        SharedPreferences p = getPrefs();
        if (p != null) {
            SharedPreferences.Editor ed = p.edit();
            if (ed != null) {
                String modeS = newMode.name();
                ed.putString(REPEAT_MODE, modeS);
                ed.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Picks the accent colour and tints the controls with it. A value of -1 means the colour is
     * taken from the toolbar theme attribute; if that attribute is missing, accentColor keeps its
     * previous value. Any other value is used as the accent directly.
     */
    private void applyToolbarColors(int toolbarAccent) {
        if (toolbarAccent == -1) {
            int accentThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (accentThemeResId != 0) {
                toolbarAccent = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, accentThemeResId));
                accentColor = toolbarAccent;
            }
        }
        else {
            accentColor = toolbarAccent;
        }

        toolbarAccentColor = accentColor;

        // The secondary colour comes from the themed context, with the accent passed along;
        // without the theme attribute it stays equal to the accent.
        int accentThemeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (accentThemeResId != 0) {
            toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, accentThemeResId), accentColor);
        }

        // Play, pause and stop icons are tinted with SRC_IN, which keeps each icon's shape and
        // replaces its colour with the accent; the title and time texts get the same colour.
        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView t = (TextView) findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(accentColor);
        }
        t = (TextView) findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(accentColor);
        }
        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Validates the chosen item and hands it to SetRingtoneService. The checks run in order:
     * storage mounted, playlist present, index valid, not a live stream, and for type 1 a
     * phone-capable device. Each failure shows its own toast and stops. The result comes back as a
     * broadcast to SetRingtoneReceiver. ringtoneTypeName throws for types other than 1, 2 and 4,
     * and it is called on the storage and live-stream failure paths.
     */
    private void setItemAsRingtone(int itemIndex, int type) {
        if (!isStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem itemToSet = null;
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                itemToSet = playlist.getItem(itemIndex);
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        if (itemToSet == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }

        if (itemToSet.type.isLiveStream()) {
            final String errorMsg = getString(R.string.unable_to_set_live_stream, ringtoneTypeName(type));
            Toast.makeText(this, errorMsg, Toast.LENGTH_LONG).show();
            return;
        }

        // Type 1 needs a device with telephony; isCellularPhone also treats a missing telephony
        // service as a phone.
        if (!isCellularPhone() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent i = new Intent(this, SetRingtoneService.class);
        i.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_ITEM", itemToSet);
        // The playlist's audioFolder goes along so the service can locate the file.
        i.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
        i.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_TYPE", type);
        startService(i);
    }

    /**
     * Finds the time view lazily, because onStop and inflation order can leave the cached
     * reference null.
     */
    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(timeText);
    }

    /**
     * Plays the given index. The playlist's cursor moves first, then the adapter is asked for the
     * item, so an index the adapter cannot resolve sends nothing to the service. The service gets
     * the playlist and a play intent with the index.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) playlist.setCurrentIndex(trackIndex);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem itemToPlay = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (itemToPlay != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Clearing the cached title view makes syncPlayerUi fetch the now-playing text again,
            // since it only sets the title when that view is null.
            trackTitleView = null;

            // If the service is not bound yet, it is bound with the same intent and
            // onServiceConnected draws the UI; the early return skips a sync against a missing
            // service.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            syncPlayerUi();
        }
    }

    /**
     * Records the text as statusText so it survives recreation and can be compared later, then
     * sets the title view, looking it up if needed.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(text);
    }

    /**
     * Display name for a sound type used in error messages. Only 1, 2 and 4 are valid; any other
     * value throws IllegalArgumentException.
     */
    private String ringtoneTypeName(int type) {

        switch(type) {
            case 1:
                return getString(R.string.ringtone);
            case 2:
                return getString(R.string.notification_sound);
            case 4:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    /**
     * Always returns "radio_event"; the handlers call it and discard the result.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to rebuild the playlist from the resource arrays and save it
     * afterwards. A bare playlist carrying only the id and modes is installed as the manager's
     * current one first, and the arrays are sent by resource id. Repeat is fixed at OFF, and
     * shuffle comes from getPlaylistMode. The spinner starts now, and the PLAYLIST_EXPANDED or
     * ERROR broadcast stops it.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.beldanix.show.de.piolin.radio.Radio245722.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio245722_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Radio245722/radio_playlist_15";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();

        Radio245722_PlaylistManager.setCurrentPlaylist(builder.build());

        i.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio245722_track_files);
        i.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio245722_track_titles);
        i.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio245722_track_descriptions);
        i.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio245722_track_types);
        i.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245722_playlist.json");
        i.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        this.startService(i);
        startRefreshAnimation();
    }

    /**
     * Puts the current playlist into the list and runs any pending autoplay. The first call
     * creates the adapter; later calls swap the playlist into the existing one. The saved scroll
     * position is then restored.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) return;

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this,
                    this, this.playlist, R.layout.audio_list_row_radio245722));
        }
        else {
            AudioListAdapter plAdapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (plAdapter != null) {
                plAdapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay runs when the service is stopped, or when it is paused on some other
                // playlist. A pause on this playlist is left for the user to resume. The requested
                // index is cleared either way.
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingThis) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Nothing is pending, so the flag is left untouched.
                if (!autoPlayPending) return;
                boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isPlayingThis) {
                    playTrackAt(0);
                }
            }

            // Reached only when both playlist and service exist; without them autoPlayPending
            // stays set for onServiceConnected.
            autoPlayPending = false;
        }
    }

    /**
     * Preferences file shared under a fixed name, unlike getPreferences(0), which is keyed to this
     * activity class.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.beldanix.show.de.piolin.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Returns the shuffle mode to use. A stored name wins, then the activity's playlist, then the
     * service, then SEQUENTIAL. A stored name that matches no constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        String savedMode = getPrefs().getString(PLAYLIST_MODE, null);
        Playlist.ShuffleMode playlistMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;

        if (playlistMode == null) {
            if (playlist != null) {
                playlistMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                playlistMode = audioService.getShuffleMode();
            }
            else playlistMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return playlistMode;
    }

    /**
     * Scrolls to the stored row, or row 0 when nothing was stored; it does nothing until the
     * layout manager exists.
     */
    private void restoreListPosition() {
        SharedPreferences p = getPreferences(0);
        if (p != null) {
            int listIndex = p.getInt(TRACK_LIST_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row. When no row is fully visible the result is -1, which is
     * stored as 0. The playlist's playback state name and current index are also written, and all
     * of it is saved with one commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) listIndex = 0;
            SharedPreferences p = getPreferences(0);
            if (p != null) {
                SharedPreferences.Editor ed = p.edit();
                if (ed != null) {
                    ed.putInt(TRACK_LIST_POSITION, listIndex);

                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Forces the time view visible, because stopping the blinker could leave it in its hidden
     * phase.
     */
    private void stopBlinking() {
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The single test that decides whether service state belongs on this screen: the service and
     * playlist must both exist and the service's playlist must match ours via isSameAs.
     */
    private boolean isPlayingThisPlaylist() {
        boolean isPlaying = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
        return isPlaying;
    }

    /**
     * Before Android M the permission is granted at install, so the check reports true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Zeroes the seek bar and shows "0:00", looking up the seek bar first if onStop cleared it.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * True when the device reports any phone type, and also when the telephony service is
     * unavailable.
     */
    private boolean isCellularPhone() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Shows the refresh spinner in place of the refresh item. If the menu does not exist yet, the
     * request is remembered and onCreateOptionsMenu starts the spinner when it builds the item.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else startProgressWhenReady = true;
    }

    /**
     * Removes the spinner and clears any deferred request so a later menu build does not restart
     * it.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        startProgressWhenReady = false;
    }

    private void startBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    /**
     * Redraws title, time and buttons from the service, but only when it plays this playlist. The
     * title is set only when no title view is cached, which is the case after onStop or
     * playTrackAt. A playing service also starts the one-second progress loop.
     */
    private void syncPlayerUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int pos = audioService.getPosition();
                String timeText = "0:00";
                if (pos != -1) timeText = TimeFormatter.format(pos);
                setCurrentTimeText(timeText);

                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
            else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The manager reads the playlist from its static current slot, so the playlist has to be
     * placed there before the save intent is sent.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.beldanix.show.de.piolin.radio.Radio245722.PlaylistManager.action.SAVE", null,
                this, Radio245722_PlaylistManager.class);
        i.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245722_playlist.json");
        Radio245722_PlaylistManager.setCurrentPlaylist(playlist);
        this.startService(i);
    }

    /**
     * Negative positions, such as a row that is no longer bound, are ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds a row's context menu. The group id names the action and the item id carries the row
     * position, which onContextItemSelected decodes. The info entry uses group 6, ringtone 1,
     * notification 2, alarm 3 and share 4. A null item gets the generic header and no info entry.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem trackItem = playlist.getItem(position);
            if (trackItem != null) {
                menu.setHeaderTitle(trackItem.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed && isCellularPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        String title = getString(R.string.Radio245722_activity_title);
        return title;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        String type = "Radio";
        return type;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    /**
     * Delegates to the shared checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        boolean reachable = sParentHelper.isReachable(this, "material");
        return reachable;
    }

    @Override
    protected boolean isToolbarEnabled() { return true; }

    /**
     * Handles the return from the write-settings screen. If writing is now allowed and a request
     * is still recorded, it continues with the storage-permission step. If not, the request is
     * dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == ADM_PERMISSION_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestTrack != -1) {
                    ensureStoragePermissionAndSet(permissionRequestCode, permissionRequestTrack);
                }
            }
            else {
                permissionRequestCode = -1;
                permissionRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the control buttons. Play, pause and stop go to the service as intents. Previous and
     * next go to the service when it plays this playlist; otherwise they only move the playlist's
     * cursor and redraw the list. Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles
     * OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(View v) {

        if (v != null) {
            int id = v.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, index 0 is sent.
                    i.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    i.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                    startService(i);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(i);
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                }
            }
            else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent i = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(i);
                }
                else {
                    if (playlist != null) {
                        playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle) {
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // Without a playlist the current mode is read from preferences, defaulting to OFF,
                // so the cycle still advances from the last stored mode.
                Playlist.RepeatMode recentRepeatMode = playlist != null ? playlist.repeatMode
                        : Playlist.RepeatMode.valueOf(getPrefs().getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
                switch (recentRepeatMode) {
                    case OFF :
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK :
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS :
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes the menu built by onCreateItemContextMenu, where the group is the action and the
     * item id is the row position. Group 6 starts an info lookup, and groups 1 to 4 are sound and
     * share actions. Groups 11 to 19 cover cache and playback: 11 downloads and then plays, 12
     * downloads, 13 cancels a download, 14 and 15 play, 16 pauses, 17 stops, 18 rewinds and resets
     * the cached size, and 19 deletes the cached copy. Unknown groups fall through to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no row position, so the superclass handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem trackItem = playlist.getItem(itemId);
                if (trackItem != null) {
                    // Only the item is recorded and the progress dialog shown; onPrepareDialog for
                    // that dialog starts the actual lookup.
                    pendingTrackItem = trackItem;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }

        switch (groupId) {
            case 1:
                // Each sound kind first checks for write-settings permission; only when it is
                // granted does the storage-permission step run.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) ensureStoragePermissionAndSet(ADM_PERMISSION_RINGTONE, itemId);
                    else requestWriteSettingsPermission(ADM_PERMISSION_RINGTONE, itemId);
                }
                break;

            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings()) ensureStoragePermissionAndSet(ADM_PERMISSION_NOTIFICATION, itemId);
                    else requestWriteSettingsPermission(ADM_PERMISSION_NOTIFICATION, itemId);
                }
                break;

            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings()) ensureStoragePermissionAndSet(ADM_PERMISSION_ALARM, itemId);
                    else requestWriteSettingsPermission(ADM_PERMISSION_ALARM, itemId);
                }
                break;

            case 4:
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem trackItem = playlist.getItem(itemId);
                        if (trackItem != null) {
                            String text = listeningToText(trackItem);
                            // Falls back to a label-based sentence when the composed text is
                            // empty.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppLabels.getLabel(this, lastPlayingIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;

            case 11:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so the play intent and the playlist-load intent are kept as separate
                        // pending intents.
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = trackItem.title;
                        Intent playIntent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        // The play intent carries the playlist id, the manager's action prefix and
                        // a pending load intent, so the service can play this track even after the
                        // activity is gone.
                        playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio245722_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio245722_PlaylistManager.createLoadIntent(this, "Radio245722_playlist.json");
                        playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            // With the cache service connected, the download is requested
                            // directly; otherwise a DOWNLOAD intent with autoplay set starts the
                            // service and passes the play intent along.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(trackItem.uri, false, true, playPendingIntent);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", trackItem.uri);
                                downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case 12:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", trackItem.uri);
                            downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                        else {
                            audioCacheService.requestDownload(trackItem.uri, false);
                        }
                    }
                }
                break;

            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        audioCacheService.cancelDownload(trackItem.uri);
                    }
                }
                break;

            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause and stop act only on the track the service is playing from this playlist;
                // any other row is ignored.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    // For the current track the service rewinds to 0 and the cached size is reset.
                    // For other rows only the size is reset, and only when the cache service is
                    // connected. The list is redrawn only if something changed.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;

            case 19:
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(itemId);
                    if (trackItem != null) {
                        // Without a connected cache service, deletion goes through a DELETE intent
                        // instead of a direct call.
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", trackItem.uri);
                            startService(deleteIntent);
                        }
                        else {
                            audioCacheService.deleteCachedFile(trackItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Inflates the controls, wires the buttons, restores the dialog and status state, reads the
     * autoplay extra and decides where the playlist comes from. An expandable playlist is loaded
     * by the manager; otherwise it is built from resource arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio245722_activity_title);

        ViewStub vs = (ViewStub) findViewById(R.id.music_controls);
        if (vs != null) {
            vs.setLayoutResource(R.layout.radio_controls);
            // View.NO_ID lets the inflated layout keep its own root id.
            vs.setInflatedId(-1);
            View inflated = vs.inflate();
            if (inflated == null) vs.setVisibility(View.GONE);
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        if (stopButton == null) {
            stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // True when the info dialog was showing or a lookup was pending before recreation; the
        // load below then asks for a max age of 0.
        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            restoringTrackInfo = false;
        }

        // Get any intent arguments
        Intent intent = getIntent();
        if ( intent != null ) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // While the manager is busy, no new load is started; only expandability is worked out, and
        // the spinner resumes if an expand is running.
        if (!Radio245722_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio245722_track_types, R.array.Radio245722_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start accepts a saved playlist up to 86400000 ms old. A restore while
                // info is showing or pending passes 0.
                loadPlaylistIfStale(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Radio245722/radio_playlist_15";
                Playlist.PlaylistExpander resBuilder = builder.withResources(this,
                        R.array.Radio245722_track_files,
                        R.array.Radio245722_track_titles,
                        R.array.Radio245722_track_descriptions,
                        R.array.Radio245722_track_types);
                resBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resBuilder.shuffleMode = getPlaylistMode();
                resBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resBuilder.ownerClassName = getClass().getName();
                // A non-expandable playlist is ready at once, so the list is filled here without
                // waiting for any broadcast.
                playlist = resBuilder.build();

                refreshPlaylistView();
            }
        }
        else {
            // A fresh activity needs to work out whether the playlist can be expanded;
            // a recreated one restored that from its saved state.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio245722_track_types, R.array.Radio245722_track_files);
            }

            if (Radio245722_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set volume control stream type to STREAM_MUSIC.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout ll = (LinearLayout)
                findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, ll);

        // Display rotation is recorded once per creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) displayRotation = display.getRotation();

        // -1 tells applyToolbarColors to take the accent from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * Builds the two managed dialogs. The info dialog inflates trackInfoView, which
     * onPrepareDialog fills. The progress dialog's cancel listener stops a running lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so a later save does not record the
                // dialog as open.
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Acts only when a task exists; with no task the dialog is simply
                        // dismissed and the pending item stays set.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the options menu. The share item is forced into the action bar when showShareAction
     * is set, and removed otherwise. The refresh item is kept only when needRefreshAction is set;
     * refreshMenuItem is captured so that a deferred spinner can start now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                final int outAction = MenuItem.SHOW_AS_ACTION_ALWAYS;
                item.setShowAsAction(outAction);

                if (item != null) {
                    item.setShowAsAction(outAction);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) startRefreshAnimation();
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running lookup and drops the service reference; unbinding itself happens in
     * onStop.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * Handles the options menu. Refresh saves the scroll position and starts an expansion. Share
     * composes text from the service's now-playing text plus a remote uri, falls back to the
     * playlist's current item, and falls back again to a label. The repeat items are handled only
     * when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.share:
                String myNewListeningToText = "";

                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();

                    // The no_track placeholder is never shared as a title.
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        myNewListeningToText = getString(R.string.listening_to, trackTitle);
                    }

                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isRemote()) {
                        if (myNewListeningToText.length() > 0) myNewListeningToText += " ";
                        myNewListeningToText += trackItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    myNewListeningToText = listeningToText(playlist.getCurrentItem());
                }

                if (myNewListeningToText.length() == 0) {
                    myNewListeningToText = getString(R.string.listening_to, AppLabels.getLabel(this, lastPlayingIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, myNewListeningToText);
                startActivity(sendIntent);
                handled = true;
                break;

            // The shuffle items update the mode but report not handled, so the superclass also
            // sees them.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position whenever the screen loses focus, so the list returns to the same
     * row.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        wasRetained = false;
    }

    /**
     * Fills a managed dialog each time it is shown. For the info dialog, title, artist, album,
     * year, shoutcast and description each show their heading, line and text only when non-empty,
     * and an empty title shows the no-title string. For the progress dialog, it picks and starts
     * the lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore the scroll position the dialog had before it was recreated.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the new text is laid out;
                            // scrolling right away would use the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == DIALOG_GETTING_TRACK_INFO) {
            AudioItem trackItem = this.pendingTrackItem;
            if (trackItem != null) {
                // A live stream whose uri is not marked bad gets a StreamInfoTask; a marked one
                // goes straight to showTrackInfo with the empty result.
                if (trackItem.type.isLiveStream()) {
                    // A live stream whose uri equals lastBadHtml skips the network lookup and
                    // shows basic info with the empty result.
                    if (isNotLastBad(trackItem.uri)) {
                        this.pendingTrackItem = trackItem;
                        TrackLoadListener callback = new TrackLoadListener(trackItem);
                        StreamInfoTask trackTask = new StreamInfoTask(callback);
                        trackInfoTask = trackTask;
                        trackTask.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem, ListenerStats.empty());
                    return;
                }

                this.pendingTrackItem = trackItem;
                TrackInfoCallback callback = new TrackInfoCallback(trackItem);
                // Assets are opened from the playlist's audioFolder when one is set. For example,
                // folder "audio" and uri "a.mp3" open "audio/a.mp3". If opening fails, the item's
                // own title and description are shown instead.
                if (trackItem.isAsset()) {
                    AssetInfoTask trackTask = new AssetInfoTask(callback);
                    trackInfoTask = trackTask;
                    try {
                        String url = trackItem.uri;
                        String folder = playlist != null ? playlist.audioFolder : null;
                        if (folder != null && !"".equals(folder)) {
                            url = folder + "/" + url;
                        }
                        trackTask.execute(new AssetFileDescriptor[]{getAssets().openFd(url)});
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new ShowTrackInfoRunnable(trackItem));
                        }
                    }
                    return;
                }

                // Any other item is looked up by uri with a RemoteInfoTask.
                RemoteInfoTask trackTask = new RemoteInfoTask(callback);
                trackInfoTask = trackTask;
                trackTask.execute(new String[]{trackItem.uri});
                return;
            }

            // No pending item means there is nothing to look up, so the progress dialog is closed.
            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable());
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean ret = super.onPrepareOptionsMenu(menu);

        return ret;
    }

    /**
     * Completes a storage-permission request by setting the sound for the recorded track, mapping
     * codes 1, 2 and 3 to types 1, 2 and 4. A denied or cancelled request does nothing. The
     * pending fields are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case ADM_PERMISSION_RINGTONE:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(permissionRequestTrack, 1);
                }
                break;
            case ADM_PERMISSION_NOTIFICATION:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(permissionRequestTrack, 2);
                }
                break;
            case ADM_PERMISSION_ALARM:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setItemAsRingtone(permissionRequestTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }

        permissionRequestCode = -1;
        permissionRequestTrack = -1;
    }

    /**
     * On return to an expandable playlist, the manager's status decides the next step: an expanded
     * playlist is expanded again, and a saved one is reloaded if older than 86400000 ms.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio245722_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Always call the superclass so it can restore the view hierarchy
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Records that this instance is being retained for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        wasRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the dialog and status state that onCreate reads back. The scroll offset is read from
     * the live view only while the info dialog is showing; otherwise the last stored value is kept
     * in the field but not written.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save the user's current state
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View sv = trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                trackInfoScrollY = sv.getScrollY();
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

    /**
     * Binds to the audio service unless a bind is done or under way, and registers the playback,
     * ringtone and playlist receivers, each only once. syncPlayerUi then draws from the service
     * reference kept from an earlier connection, if there is one.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);

        // Bind to the Service that plays back the audio
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent audioIntent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.START", null,
                    this, AudioService.class);
            audioIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
            bindService(audioIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.ERROR");

            filter.addCategory( Intent.CATEGORY_DEFAULT );

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR");

            filter.addCategory( Intent.CATEGORY_DEFAULT );

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.Radio245722.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245722.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245722.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245722.PlaylistManager.broadcast.ERROR");

            filter.addCategory( Intent.CATEGORY_DEFAULT );

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        syncPlayerUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache walk,
     * unbinds, and unregisters the three receivers. The cached title view and seek bar are cleared
     * so the next sync looks them up again, and the spinner is stopped along with any deferred
     * spinner request.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio245722_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the PlaybackService
        if (serviceBound || serviceBinding) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * A dark swatch of -1 leaves the controls bar as it is; the light swatch goes to
     * applyToolbarColors, where -1 again means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int colorDark, int colorLight) {
        if (colorDark != -1) {
            toolbarColor = colorDark;
            LinearLayout bar = (LinearLayout) findViewById(R.id.music_controls);
            if (bar != null) {
                bar.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColors(colorLight);
    }

    @Override
    protected void onUserLeaveHint() {}

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET".equals(action) ) {
            }
            else if ( "com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR".equals(action) ) {
            }
        }
    }

    /**
     * Applies playlist-manager results. A loaded playlist replaces the activity's with repeat OFF
     * and the stored shuffle mode, is merged with the service's position, is shown and saved, and
     * goes to the service if the service was on it. NOT_LOADED triggers an expansion. EXPANDED is
     * handled like a load without the save, and then stops the spinner. An ERROR broadcast with
     * status ERROR_EXPANDING also stops it.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( "com.beldanix.show.de.piolin.radio.Radio245722.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // Worked out before the playlist is replaced: a service with no playlist, or with
                // one matching the old playlist, counts as playing this one.
                boolean isPlayingThis = audioService != null && (audioService.getPlaylist() == null ||
                    audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
                Playlist pl = Radio245722_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    savePlaylist();

                    if (isPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    syncPlayerUi();
                    // After a load, a service paused on this playlist resumes the blinking time,
                    // as the Paused broadcast would.
                    if (audioService != null && isPlayingThisPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            else if ( "com.beldanix.show.de.piolin.radio.Radio245722.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                expandPlaylist();
            }
            else if ( "com.beldanix.show.de.piolin.radio.Radio245722.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                boolean isPlayingThis = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode currentShuffleMode = getPlaylistMode();
                Playlist pl = Radio245722_PlaylistManager.getCurrentPlaylist();
                if (pl != null) {
                    playlist = pl;
                    playlist.repeatMode = currentRepeatMode;
                    playlist.shuffleMode = currentShuffleMode;

                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (isPlayingThis) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                stopRefreshAnimation();
            }
            else if ( "com.beldanix.show.de.piolin.radio.Radio245722.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) ) {

            }
            else if ( "com.beldanix.show.de.piolin.radio.Radio245722.PlaylistManager.broadcast.ERROR".equals(action) ) {
                String statusString = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS");
                if ( statusString != null ) {
                    // valueOf throws for a status string that matches no constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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

    /**
     * Mirrors playback broadcasts onto the controls, but only when the service is on this
     * playlist. State changes set the buttons, blinking and title; position changes set the seek
     * bar and time; now-playing text sets the title; an error message replaces the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                // Not associated with this playlist, so not of interest here.
                return;
            }
            if ( "com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED".equals(action) ) {
                String stateName = intent.getStringExtra( "com.beldanix.show.de.piolin.radio.extra.STATE" );
                int playerType = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // Preparing shows pause at once and zeroes the progress before the new track
                    // reports a position.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        stopBlinking();

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");

                        break;

                    case Stopped:
                        resetProgress();

                        updatePlayPauseButtons(false);

                        stopBlinking();

                        // Stopping clears a real title but leaves the no_track placeholder in
                        // place.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;

                    case Playing:

                        syncPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();

                        break;

                    case Paused:

                        updatePlayPauseButtons(false);

                        startBlinking();

                        break;

                    default:
                        break;
                }

                // Any state change redraws the list so the rows reflect the new playback state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ( "com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED".equals(action) ) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    String timeText = TimeFormatter.format(pos);
                    setCurrentTimeText(timeText);
                }
                else {
                    int pos = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(pos);
                    setCurrentTimeText(timeText);
                }
            }
            else if ( "com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. When the service is stopped and a
                // real title is showing, the text is blanked instead. For example, a Stopped
                // service with title "Song A" turns a late "Song A" broadcast into an empty title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            else if ( "com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED".equals(action) ) {

            }
            else if ( "com.beldanix.show.de.piolin.radio.broadcast.ERROR".equals(action) ) {
                String trackErrorMessage = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE");
                if (trackErrorMessage != null) {
                    setTrackTitle(trackErrorMessage);
                }
            }
        }
    }

    /**
     * Walks the playlist in the background and brings each cached item's record into line with the
     * files on disk and with the service. It returns whether anything changed, and onPostExecute
     * then redraws the list. It stops early between items once cancelled.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        Radio245722 activity;

        @Override
        protected final Boolean doInBackground(Void... voids) {
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // The two network checks are read once per run and applied to every item.
                boolean allowDownload = NetworkUtils.isWifi();
                boolean onlyCellularAllowed = NetworkUtils.isOnline();

                if (activity.audioService != null) {
                    boolean isCurrentAlbum = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, a placeholder item is compared instead of
                    // the service's current item.
                    AudioItem currentItem = isCurrentAlbum ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int trackCount = activity.playlist.size();
                    for (int cacheIndex = 0; cacheIndex < trackCount && !isCancelled(); cacheIndex++) {
                        AudioItem item = activity.playlist.getItem(cacheIndex);
                        if (item != null) {
                            String uri = item.uri;
                            boolean wasPlayingOrStreaming = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isItemSaved(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned item stays pinned only when allowDownload is true and
                                // its file exists; otherwise it is unpinned.
                                if (cacheItem.pinned) {
                                    if (!(allowDownload && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (allowDownload && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloadable items that are not live streams are
                                // requested again when onlyCellularAllowed is true. A PLAYING or
                                // STREAMING record for anything other than the service's current
                                // item becomes STOPPED.
                                if (onlyCellularAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri, false);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentAlbum || !wasPlayingOrStreaming)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The service's current item gets STREAMING, PLAYING or PAUSED to
                            // match the service. A service that is neither playing nor paused
                            // leaves the record unchanged.
                            if (isCurrentAlbum && wasPlayingOrStreaming) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }

                                activity.audioCacheService.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service only the pinned and downloaded checks run. Unlike the
                    // branch above, any saved item that is not skipped by a continue counts as
                    // changed.
                    int trackCount = activity.playlist.size();
                    for (int cacheIndex = 0; cacheIndex < trackCount && !isCancelled(); cacheIndex++) {
                        AudioItem item = activity.playlist.getItem(cacheIndex);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isItemSaved(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (allowDownload && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (allowDownload && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {

        }

        /**
         * Redraws the list only when the walk changed something, was not cancelled, and the list
         * still exists.
         */
        @Override
        protected final void onPostExecute(Boolean aBoolean) {
            boolean changed = aBoolean.booleanValue();
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
