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
 * Acts as its own click listener for the transport buttons and as the list adapter's item-click
 * and context-menu callback, so taps and long-presses on rows and buttons all come back into this
 * activity's methods.
 */
public class Radio245725 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener,
        PlaylistEvents.OnTrackSelectedListener, PlaylistEvents.ContextListener {
    private static boolean firstRun = true;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. Binding is
     * asynchronous, so nearly every method tests it for null before use; it is not cleared on
     * disconnect, only serviceBound is.
     */
    private AudioService audioService;

    // these flags are for the custom menu items themselves, not the toolbar item
    private boolean ringtoneEnabled = false;
    /**
     * onCreateItemContextMenu adds the matching entry only while its flag is true, and
     * onContextItemSelected checks the same flag again before acting, so both places must agree
     * when a flag changes.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * When true, onCreateOptionsMenu shows the toolbar share item as an always-visible action with
     * a share icon; when false it removes the share item from the menu entirely.
     */
    private boolean shareAsAction = false;

    /**
     * The three receivers are created and registered in onStart only while their field is null,
     * and unregistered and nulled in onStop; the null test is what keeps a receiver from being
     * registered twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * Shared by every instance because it is static; isParentReachable asks it whether the parent
     * screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentReachability = new AndromoActivity.ParentChecker();

    /**
     * The list this activity shows. It is replaced whenever the playlist manager broadcasts a
     * loaded or expanded playlist, and onServiceConnected swaps in the service's own object when
     * the two are equivalent, so both then share one current index and playback state.
     */
    private Playlist playlist;
    protected LinearLayoutManager layoutManager;

    /**
     * bindPending is set as soon as bindService is called and serviceBound once the connection
     * arrives. onStart binds only when both are false, and onStop unbinds when either is true, so
     * a bind still in flight is released too.
     */
    private boolean bindPending = false;
    private boolean serviceBound = false;

    /**
     * The last text given to setTrackTitle. It is saved in the instance state, restored in
     * onCreate, and compared with the no_track string to decide whether a stop should clear the
     * title.
     */
    private String statusText;
    /**
     * Primary toolbar color from onToolbarSwatchReady; it is used as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Both colors start at the same fixed value and are overwritten by applyThemeColors, which
     * onCreate calls with -1 and onToolbarSwatchReady calls with the toolbar text color.
     */
    private int activeColor = -536870913;
    private int accentColor = -536870913;

    /**
     * Cached view lookups: setTrackTitle, setTimeText and resetProgress fill them lazily with
     * findViewById. onStop nulls trackTitleView and seekBar, and playTrack nulls trackTitleView,
     * so the next update looks them up again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    /**
     * Vertical scroll of the track info dialog; it is saved only while that dialog shows and is
     * reapplied by onPrepareDialog.
     */
    int trackInfoScrollY;

    /**
     * Contents of the track info dialog (id 2). They live in fields and in the saved instance
     * state so onPrepareDialog can refill the dialog after the activity is recreated; empty or
     * null ones hide their section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from the moment the info dialog is opened until its OK button or a cancel; saved across
     * recreation, and when set onCreate loads the playlist with a maximum age of 0.
     */
    boolean showingTrackInfo;
    /**
     * Item whose details are being fetched while the progress dialog (id 3) shows. It is saved as
     * a parcelable, and a non-null value on restore makes onCreate load the playlist with a
     * maximum age of 0.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy,
     * and cleared when results reach showTrackInfo or the info listener.
     */
    TrackInfoTask pendingTask;
    /**
     * Uri of the last live stream whose stats came back null or empty. isNewBadHtml compares
     * against it, and onPrepareDialog skips the stats fetch for that uri and shows the dialog
     * straight away.
     */
    volatile String lastBadHtml;

    /**
     * Inflated in onCreateDialog for dialog 2 and searched by onPrepareDialog and
     * onSaveInstanceState for the text and scroll views.
     */
    private View trackInfoView;
    /**
     * refreshItem is the toolbar refresh item, or null while the menu is missing or has no refresh
     * item. startProgressWhenReady records a spinner request made while refreshItem was null;
     * onCreateOptionsMenu honours it. needRefreshAction decides whether the refresh item stays in
     * the menu.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    /**
     * Looked up lazily by onCreate and updatePlayButtons; any of them can stay null when the
     * inflated controls layout lacks that id.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * cacheService and cacheBound are set only through cacheConnection; context menu actions fall
     * back to intents for AudioCacheService while cacheService is null. cacheTask is cancelled and
     * dropped in onStop.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheSyncTask cacheTask;
    /**
     * Resource id passed to AppLabels.getLabel to build a fallback share text when no track
     * description is available.
     */
    int shareFallbackId = -1;

    /**
     * PLAYLIST_FILENAME is the file the playlist manager loads, saves and expands into; the other
     * two names are given to the cache service when it connects.
     */
    private static final String PLAYLIST_FILENAME = "Radio245725_playlist.json";
    private static final String CACHE_FILENAME = "audio_cache.dat";
    private static final String LIST_OFFSETS_FILENAME = "Radio245725_cache.dat";

    /**
     * Ringtone type (one of the PERMISSION_REQUEST_* codes) and track position kept across the
     * confirmation dialog, the runtime permission request and the write-settings screen. -1 means
     * nothing is pending, and each way out of that flow resets both to -1.
     */
    private int pendingRingtoneType = -1;
    private int pendingTrackIndex = -1;

    private boolean retainingForConfigChange;
    /**
     * These three values are used at once as runtime permission request codes, as applyAsSound's
     * type argument and as context menu group ids, so the group picked in the menu flows unchanged
     * into onRequestPermissionsResult; changing one use changes all three.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int PERMISSION_REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult checks it to resume the
     * ringtone flow.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;
    /**
     * Name of the shared preferences file that stores the shuffle and repeat modes under the two
     * keys below, separate from the activity-private preferences used for the list position.
     */
    private static final String AUDIO_PLAYER_ID = "com.beldanix.show.de.piolin.radio.AudioActivity";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PERMISSION_WRITE_EXTERNAL_STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";
    /**
     * Track index from the launching intent's AutoPlayTrack extra. It is consumed once, reset to
     * -1, by onServiceConnected or refreshPlaylistView, whichever first runs with both playlist
     * and service present.
     */
    private int autoPlayTrack = -1;
    /**
     * Read from PodcastPreferences in onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * A single Toast reused by showToast, which sets new text on the same object before showing it
     * again.
     */
    private Toast toast = null;

    /**
     * True when the resource track list has to be expanded by the playlist manager. Then the
     * playlist goes through the saved file: onCreate loads it, onStop saves it and onRestart
     * reloads or re-expands it.
     */
    private boolean playlistExpandable;

    /**
     * When set and no autoPlayTrack is pending, track 0 starts once both service and playlist are
     * present; onCreate sets it false.
     */
    private boolean playFirstOnConnect;

    /**
     * Visibility the next blink step applies to the time text; flipped on every step.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity on the main thread, so work posted to it, such as showTrackInfo's
     * dialog updates, runs on that thread.
     */
    private final Handler uiHandler = new Handler();
    protected RecyclerView recyclerView;
    /**
     * Screen rotation read in onCreate; it stays -1 when no display is available.
     */
    private int displayRotation = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is reached through the binder's serviceRef; the steps below still test
            // audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Fills the title, time and play/pause buttons from the service as soon as it is
            // available.
            updateNowPlaying();

            // A service paused on our playlist resumes the blinking time text that marks a pause.
            if (audioService != null && isPlayingOurPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();

                // With no playlist in the service, it takes ours without auto-playing, so
                // connecting alone never starts audio.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // The service's object replaces ours and goes to the adapter, so position and
                    // state changes made by the service show in the list without copying.
                    if (playlist.isSameAs(serviceList)) {
                        playlist = serviceList;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(serviceList);
                        }
                    }
                }

                // autoPlayTrack wins over playFirstOnConnect; either way both flags are cleared so
                // a reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstOnConnect = false;
                } else if (playFirstOnConnect) {
                    playTrack(0);
                    playFirstOnConnect = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Opens the fixed cache file and merges the per-list data from LIST_OFFSETS_FILENAME
            // as soon as the cache service is bound.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheBound = true;

            cacheService.setCurrentFile(CACHE_FILENAME);
            cacheService.loadAndMerge(LIST_OFFSETS_FILENAME);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // infoLoader is dropped together with the cache connection.
            infoLoader = null;
        }
    };
    private CacheConnectionHandle infoLoader;

    // toggles the visibility of the current time while playback is paused
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // blinkState flips on every run, so successive runs alternate visible and invisible
            // while the blinker keeps calling this.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Updates the seek bar and time text once and reposts itself after 1000 ms only while the
     * service reports playing, so the loop ends by itself after a pause or stop. Position -1 is
     * shown as 0:00. Without a seek bar it reposts through currentTimeView, which must then have
     * been looked up.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        seekBar.setProgress(progress);
                        String timeText = TimeFormatter.format(progress);
                        setTimeText(timeText);
                    } else {
                        seekBar.setProgress(progress);
                        String timeText = "0:00";
                        setTimeText(timeText);
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int progress = audioService.getPosition();
                    if (progress != -1) {
                        String timeText = TimeFormatter.format(progress);
                        setTimeText(timeText);
                    } else {
                        String timeText = "0:00";
                        setTimeText(timeText);
                    }
                    if (audioService.isPlaying()) {
                        Radio245725.this.currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for an item as listening_to with a description. With title "Song",
     * artist "A", no album and year "1999" the description is "Song (A, 1999)"; with only album
     * "B" it is "Song (B)"; with only the year it is "Song (1999)". Remote items get a space and
     * the uri appended, items without a title use the uri alone, and a null item or one with
     * neither gives listening_to with an empty argument, which onOptionsItemSelected detects by
     * comparison.
     */
    private String describeNowPlaying(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // present; a bare title stays as it is.
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // For a remote item titled "Song" the text becomes "Song " followed by the item's
                // uri.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Remembers type and position, then needs WRITE_EXTERNAL_STORAGE. If already granted it
     * applies the sound at once and clears the pending pair. Otherwise it requests the permission,
     * first showing an explanation dialog when the platform says one is due, using the type itself
     * as request code; onRequestPermissionsResult finishes the job with the remembered position.
     */
    private void applyAsSound(int type, int position) {
        pendingRingtoneType = type;
        pendingTrackIndex = position;

        int permissionResult = ContextCompat.checkSelfPermission(this, PERMISSION_WRITE_EXTERNAL_STORAGE);
        if (permissionResult != PackageManager.PERMISSION_GRANTED) {
            // should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, PERMISSION_WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            switch (i) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio245725.this,
                                            new String[]{PERMISSION_WRITE_EXTERNAL_STORAGE}, pendingRingtoneType);
                                    break;

                                // showConfirmDialog gives both buttons this listener, so the
                                // negative button lands here and clears the pending request.
                                default:
                                    // cancel or neutral
                                    pendingRingtoneType = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            pendingRingtoneType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
            } else {
                ActivityCompat.requestPermissions(this, new String[] { PERMISSION_WRITE_EXTERNAL_STORAGE }, type);
            }

            // the results will come in onRequestPermissionsResult
        } else {
            // Maps the request code to the RingtoneManager type; an unknown type does nothing.
            switch (type) {
                case PERMISSION_REQUEST_RINGTONE:
                    setAsRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;

                case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                    setAsRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case PERMISSION_REQUEST_ALARM_SOUND:
                    setAsRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            pendingRingtoneType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAge in
     * milliseconds. Its answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver, and a not-loaded answer makes the activity expand the playlist from
     * resources.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245725.PlaylistManager.action.LOAD", null,
                this, Radio245725_PlaylistManager.class);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Finishes a live-stream info fetch, or any fetch that yields no file tags. It clears the
     * pending fetch, then on the UI thread closes the progress dialog (3), fills the trackInfo
     * fields and opens the info dialog (2). Artist, album and year are emptied because only the
     * item's title and description and the stream stats are known here.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        pendingTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String status = "";
                    String newline = System.getProperty("line.separator");
                    // Stats count as missing when null or when they are the object
                    // ListenerStats.empty() returns, compared with != rather than by contents.
                    if (stats != null && stats != ListenerStats.empty()) {
                        if (stats.getSongTitle().length() > 0) {
                            // A stream song title is placed under the item title after a blank
                            // line, for example "Radio One", two line separators, then "Current
                            // Song".
                            trackInfoTitle = item.title + newline + newline + stats.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // One line each for online or offline status, current and unique
                        // listeners, peak listeners, max listeners and bitrate, joined with the
                        // platform line separator.
                        status = getString(stats.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, stats.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, stats.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = status;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    // A live stream that gave no stats is remembered so the next info request for
                    // it skips the fetch and opens the dialog at once.
                    if ((stats == null || stats == ListenerStats.empty()) && item.type.isLiveStream()
                            && isNewBadHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Shows an OK/Cancel dialog where both buttons call the same listener; callers tell them apart
     * by testing for BUTTON_POSITIVE, and the cancel listener covers back presses and touches
     * outside.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener buttonClickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, buttonClickListener)
            .setNegativeButton(android.R.string.cancel, buttonClickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Shows exactly one of play and pause: pause only when the caller says playing and the service
     * is playing this activity's playlist, so another screen's playback leaves play visible here.
     */
    private void updatePlayButtons(boolean isPlaying) {
        boolean isReallyPlaying = isPlaying && isPlayingOurPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (isReallyPlaying) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (isReallyPlaying) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Installs newPlaylist in the service while keeping the service's current track. When the
     * service list differs from playlist but matches newPlaylist, its index is reused if it still
     * points at the service's current item; otherwise that item is looked up in newPlaylist, first
     * as an item, then by uri. A service list matching neither makes it return without touching
     * the service. A null service list skips straight to installing newPlaylist.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.prepare();

                // Callers pass the playlist field itself, so this compares the service list with
                // newPlaylist.
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = serviceList.getCurrentIndex();
                    // Example: the service list has index 2, but its item 2 is no longer the
                    // service's current item; that item is found at 5 in newPlaylist, so
                    // newPlaylist's current index becomes 5. An index of -1 fails isValidIndex and
                    // leaves newPlaylist's own index as it is.
                    if (index == -1 || !AudioItem.areSame(serviceList.getItem(index),
                            audioService.getCurrentItem())) {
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
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // newPlaylist takes the service's playback state, so the rows show the right play
                // or pause state after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            // Every place that hands the service a playlist sets playerType to 3, the same value
            // this activity sends as the PLAYER_TYPE extra.
            audioService.playerType = 3;
        }
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, then restores the
     * saved scroll position. A pending auto-play starts only while the service is stopped, or is
     * paused on another playlist, so a track that is already playing is not interrupted.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }

        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
        if (adapter == null) {
            adapter = new AudioListAdapter(this, this, this, this.playlist,
                    R.layout.audio_list_row_radio245725);
            this.recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter audioListAdapter = (AudioListAdapter)adapter;
            if (audioListAdapter != null) {
                audioListAdapter.setPlaylist(this.playlist);
            }
        }
        // Runs after the adapter has the new list, so the saved row index refers to the rows being
        // shown.
        restoreListPosition();
        if (this.playlist != null && this.audioService != null) {
            if (autoPlayTrack >= 0) {
                // A service paused on a different playlist may be taken over, but one paused on an
                // equivalent list is left as it is.
                boolean isOurService = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isOurService)) {
                    playTrack(autoPlayTrack);
                }
                // Cleared even when playback was skipped, so a later connect does not start the
                // track after all.
                autoPlayTrack = -1;
            } else if (playFirstOnConnect) {
                boolean isOurService = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isOurService)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            playFirstOnConnect = false;
        }
    }

    /**
     * Chooses the mode in this order: the name saved in the player preferences, then the
     * activity's playlist, then the service, then SEQUENTIAL. A saved name that is not a
     * ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPlayerPrefs();
        String name = (prefs != null) ? prefs.getString(PLAYLIST_MODE_KEY, null) : null;
        if (name != null) {
            mode = Playlist.ShuffleMode.valueOf(name);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Only the saved preference counts; without one the mode is OFF whatever the playlist holds,
     * and an unknown saved name makes valueOf throw.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences prefs = getPlayerPrefs();
        String name = (prefs != null) ? prefs.getString(REPEAT_MODE_KEY, null) : null;
        return (name != null) ? Playlist.RepeatMode.valueOf(name) : Playlist.RepeatMode.OFF;
    }

    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences(AUDIO_PLAYER_ID, Context.MODE_PRIVATE);
    }

    /**
     * Scrolls to the row saved under listIndex in the activity's own preferences, or to row 0 when
     * nothing was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row for restoreListPosition and, when a playlist exists, its
     * playback state name and current track index. Runs in onPause and before a manual refresh.
     */
    private void saveListPosition() {
        if (this.layoutManager == null) {
            return;
        }

        int position = this.layoutManager.findFirstCompletelyVisibleItemPosition();
        if (position == RecyclerView.NO_POSITION) {
            // may not be one visible, default to zero
            position = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt("listIndex", position);
                if (this.playlist != null) {
                    AudioService.PlaybackState state = this.playlist.playbackState;
                    // playlist.playbackState must not be null here, because name() is called on
                    // it.
                    ed.putString("playerState", state.name());
                    int trackIndex = this.playlist.getCurrentIndex();
                    ed.putInt("currentTrack", trackIndex);
                }
                ed.commit();
            }
        }
    }

    /**
     * Sets the mode on the activity's playlist and on the service's playlist, which may be the
     * same object, then saves it so getShuffleMode returns it from now on. A null or empty message
     * shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioServiceList = (audioService != null) ?
                audioService.getPlaylist() : null;
        if (audioServiceList != null) {
            audioServiceList.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * The service takes the mode through setRepeatMode, the activity's playlist through its field;
     * the mode is saved so getRepeatMode returns it later.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(REPEAT_MODE_KEY, repeatMode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * A null uri never counts as new, so the live-stream stats fetch is skipped for it.
     */
    private boolean isNewBadHtml(String url) {
        return (url != null && !url.equals(lastBadHtml));
    }

    /**
     * Empty or null messages are ignored; the toast is made once with empty text and then only
     * re-texted.
     */
    private void showToast(String message) {
        if (message == null || message.length() == 0) {
            return;
        }
        if (this.toast == null) {
            this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (this.toast != null) {
            this.toast.setText(message);
            this.toast.show();
        }
    }

    /**
     * Explains the need, then opens the system screen where the user allows this package to modify
     * system settings. onActivityResult receives REQUEST_CODE_WRITE_SETTINGS and continues with
     * applyAsSound when the permission is now held; declining here clears the pending request.
     */
    private void requestWriteSettings(final int type, final int position) {
        this.pendingRingtoneType = type;
        this.pendingTrackIndex = position;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.beldanix.show.de.piolin.radio"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;

                            default:
                                // cancel or neutral
                                Radio245725.this.pendingRingtoneType = -1;
                                Radio245725.this.pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        Radio245725.this.pendingRingtoneType = -1;
                        Radio245725.this.pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Equivalence comes from isSameAs, not from identity, so a reloaded copy of the same list
     * still counts as ours.
     */
    private boolean isPlayingOurPlaylist() {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Looks the time view up on first use and silently does nothing when the layout lacks it.
     */
    private void setTimeText(String timeText) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(timeText);
        }
    }

    /**
     * Starts toggling the time text through the blinker, which marks a paused track.
     */
    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Only runs once the time view is known; it makes the text visible again because a blink step
     * may have left it hidden.
     */
    private void stopBlinking() {
        if (blinker != null && this.currentTimeView != null) {
            blinker.stop();
            this.currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Finds the seek bar if needed and puts it and the time text back to zero.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * Sets the playlist's current index first, so the list reflects the choice even when nothing
     * plays. Only when the adapter has an item at index and the service is connected does it
     * install the playlist and send a play intent with TRACK_INDEX. If the service is not bound
     * yet it binds with that intent and leaves the screen update to onServiceConnected.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", index);
            startService(intent);
            // updateNowPlaying writes the title only while trackTitleView is null, so clearing it
            // forces the new track's title to be shown.
            this.trackTitleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlaying();
        }
    }

    /**
     * Refreshes title, time and buttons from the service, only for our playlist. The title is
     * written only when the cached title view is null, and the progress loop is started only while
     * the service is playing.
     */
    private void updateNowPlaying() {
        if (audioService == null || playlist == null) {
            return;
        }
        if (!isPlayingOurPlaylist()) {
            // nothing happens if we're not the ones playing now
            return;
        }
        // Without a loaded track the time shows 0:00 and the title is kept.
        if (audioService.hasTrack()) {
            if (this.trackTitleView == null) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int currentPosition = audioService.getPosition();
            String currentTime = (currentPosition != -1) ?
                    TimeFormatter.format(currentPosition) :
                    "0:00";
            setTimeText(currentTime);

            if (audioService.isPlaying()) {
                if (this.currentTimeView != null) {
                    this.currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        } else {
            setTimeText("0:00");
        }

        updatePlayButtons(audioService.isPlaying());
    }

    /**
     * The intent carries only the file name; the playlist itself goes to the manager through its
     * static setLoadedPlaylist before the service starts.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245725.PlaylistManager.action.SAVE", null,
                this, Radio245725_PlaylistManager.class);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio245725_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * From API 23 writing system settings needs an explicit user grant; older versions grant it
     * with the app, so this returns true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as a phone; only PHONE_TYPE_NONE is treated as a device
     * without phone calls.
     */
    private boolean isPhoneDevice() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True only when external storage is mounted with read and write access.
     */
    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Background pass over the playlist that reconciles the cache service's per-uri records with
     * files on disk and with what the service is playing. It returns whether any record changed so
     * onPostExecute redraws the list once. activity must be assigned before execute, because
     * doInBackground reads it directly.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio245725 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean itemChanged = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // Network state is read once for the whole pass.
                boolean isWifi = NetworkUtils.isWifi();
                boolean isOnline = NetworkUtils.isOnline();

                if (activity.audioService != null) {
                    boolean isOurService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, AudioItem.empty() is used so no row is
                    // treated as the current track.
                    AudioItem currentItem = (isOurService) ? activity.audioService.getCurrentItem() :
                            AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    // isCancelled is checked on every step, so onStop's cancel(true) ends the loop
                    // at the next item.
                    for (int index = 0; index < numTracks && !this.isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        boolean isCurrentItem = item.isSameAs(currentItem);
                        if (activity.cacheService.isItemSaved(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            // A pinned item keeps its flag only when on Wi-Fi and its file exists;
                            // off Wi-Fi cachedFile is false whatever is on disk, so the flag is
                            // cleared.
                            if (cacheItem.pinned) {
                                boolean cachedFile = isWifi && isCachedFileOnDisk(activity, cacheItem.fileName);
                                if (!cachedFile) {
                                    activity.cacheService.setItemFlag(url, false);
                                    itemChanged = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cachedFile = isWifi && isCachedFileOnDisk(activity, cacheItem.fileName);
                                if (cachedFile) {
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                                itemChanged = true;
                            }

                            // Uses the state of cacheItem as fetched above, before the updates
                            // just made.
                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items are sent for download only while online, and never for
                            // live streams or items that cannot be downloaded.
                            if (isOnline && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.requestDownload(item.uri, false);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!isOurService || !isCurrentItem)) {
                                activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                itemChanged = true;
                            }
                        }

                        // The current track's record follows the service: STREAMING while
                        // streaming, PLAYING while playing from the file, PAUSED while paused.
                        if (isOurService && isCurrentItem) {
                            if (activity.audioService.isPlaying()) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isStreaming()) {
                                    cacheService = activity.cacheService;
                                    cacheState = CacheItem.CacheState.STREAMING;
                                } else {
                                    cacheService = activity.cacheService;
                                    cacheState = CacheItem.CacheState.PLAYING;
                                }
                                cacheService.setItemState(url, cacheState);
                                itemChanged = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                itemChanged = true;
                            }
                        }
                    }
                } else {
                    // Without a service only pinned and downloaded records are reconciled; the
                    // continue statements skip the change flag when a record is left alone.
                    int numTracks = activity.playlist.size();
                    for (int index = 0; index < numTracks && !this.isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) {
                            continue;
                        }

                        String url = item.uri;
                        if (activity.cacheService.isItemSaved(url)) {
                            CacheItem cacheItem = activity.cacheService.getItem(url);
                            if (cacheItem.pinned) {
                                boolean cachedFile = isWifi && isCachedFileOnDisk(activity, cacheItem.fileName);
                                if (!cachedFile) {
                                    activity.cacheService.setItemFlag(url, false);
                                } else {
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cachedFile = isWifi && isCachedFileOnDisk(activity, cacheItem.fileName);
                                if (cachedFile) {
                                    activity.cacheService.setItemFlag(url, true);
                                } else {
                                    activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            itemChanged = true;
                        }
                    }
                }
            }
            return Boolean.valueOf(itemChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The adapter is redrawn once, and only for a pass that was not cancelled and changed
         * something.
         */
        @Override
        protected final void onPostExecute(Object result) {
            if (!this.isCancelled()) {
                boolean itemChanged = (Boolean)result;
                if (itemChanged && activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Mirrors AudioService broadcasts in the controls. Everything is ignored unless the service
     * holds our playlist, since the updates below would otherwise show another screen's playback
     * here.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingOurPlaylist()) {
                // the following methods will not have any effect or will produce unintended results
                // if our playlist isn't the one that the service is actually playing.
                // avoid them altogether.
                return;
            }

            if ("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.STATE");
                intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 0);

                // The STATE extra must name a PlaybackState constant; valueOf throws for a missing
                // or unknown value.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button as if playing, stops blinking and resets
                    // the time to 0:00 while the new track loads.
                    case Preparing:
                        if (audioService != null) {
                            String title = audioService.getNowPlayingText();
                            setTrackTitle(title);
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (Radio245725.this.seekBar != null) {
                            Radio245725.this.seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // A stop clears the title unless it already shows the no_track text.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;

                    // A pause shows play and starts blinking the time; the blinking stops on the
                    // next preparing, playing or stopped state.
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the rows so their per-track state follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);

                    String timeText = TimeFormatter.format(progress);
                    setTimeText(timeText);
                } else {
                    int progress = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                    String timeText = TimeFormatter.format(progress);
                    setTimeText(timeText);
                }
            } else if ("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. After a stop, other incoming text is
                // blanked unless the title currently shows no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    title = "";
                }
                setTrackTitle(title);
            } else if (!"com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.beldanix.show.de.piolin.radio.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies the playlist manager's results: a loaded or expanded playlist becomes the current
     * one, a missing saved file starts an expansion, and an expansion error stops the spinner.
     * Saved notices need no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.beldanix.show.de.piolin.radio.Radio245725.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Decided against the playlist as it was before the new one replaces it: true with
                // no service, a service without a playlist, or a service holding an equivalent
                // list.
                boolean isOurService = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

                // Saved modes override whatever the loaded file carried; repeat falls back to OFF.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loaded = Radio245725_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Redraws the list and may start a pending auto-play, then writes the loaded
                    // list back through savePlaylist.
                    refreshPlaylistView();
                    savePlaylist();

                    if (isOurService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    // Resumes the pause blinking when the service is paused on the new playlist.
                    if (audioService != null && isPlayingOurPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.beldanix.show.de.piolin.radio.Radio245725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No saved playlist could be loaded, so the list is rebuilt from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.beldanix.show.de.piolin.radio.Radio245725.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                boolean isOurService = !(audioService == null ||
                        (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Radio245725_PlaylistManager.getLoadedPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (isOurService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshSpinner();
            } else if (!"com.beldanix.show.de.piolin.radio.Radio245725.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.beldanix.show.de.piolin.radio.Radio245725.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has an effect, stopping the refresh spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Colors the playback controls. -1 means use the primary color of the toolbar theme; if that
     * theme attribute cannot be resolved, activeColor keeps its previous value. accentColor
     * becomes the theme's secondary color based on activeColor, or activeColor itself. Play, pause
     * and stop are tinted and the title and time texts colored with activeColor.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            // use the default color from the current theme
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }

        this.accentColor = this.activeColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.activeColor);
        }

        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.activeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.activeColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid item at position, not
     * a live stream, and for the ringtone type a device with phone calls; each failure shows a
     * long toast. Passing all hands the item, the playlist's audio folder and the type to
     * SetRingtoneService. A position of -1 fails isValidIndex and gives the selected-item error.
     */
    private void setAsRingtone(int position, int type) {
        if (isStorageMounted()) {
            if (this.playlist != null) {
                AudioItem item = this.playlist.isValidIndex(position) ? this.playlist.getItem(position) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String typeName = getRingtoneTypeLabel(type);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                        serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_ITEM", item);
                        serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_FOLDER",
                                this.playlist.audioFolder);
                        serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(serviceIntent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = getRingtoneTypeLabel(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types have labels; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * statusText is recorded even when the title view is missing, so saved state and later
     * comparisons still see the last title.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(title);
        }
    }

    /**
     * A cache file counts as present only with a connected cache service and a non-empty name, and
     * only when the path the service gives for that name exists.
     */
    private static boolean isCachedFileOnDisk(Radio245725 activity, String path) {
        return activity.cacheService != null && path != null && path.length() > 0
                && new File(activity.cacheService.getItemPath(path)).exists();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Sets up the controls and list, restores saved dialog and title state, then obtains the
     * playlist: an expandable one is requested from the playlist manager unless it is already
     * busy, a fixed one is built from resource arrays and shown at once. Ends with the volume
     * stream, ad banner, rotation and default colors.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio245725_activity_title);

        // Inflates the radio controls into the stub; with NO_ID as inflated id the inflated root
        // keeps the id from its own layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View inflated = controlsStub.inflate();
            if (inflated == null) {
                controlsStub.setVisibility(View.GONE);
            }
        }

        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        if (this.stopButton == null) {
            this.stopButton = (ImageButton) findViewById(R.id.stop);
        }
        if (this.stopButton != null) {
            this.stopButton.setOnClickListener(this);
        }

        // The layout manager is kept in a field because saveListPosition and restoreListPosition
        // use it to read and set the scroll position.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean reloadFirst = false;
        // These keys must match the ones written in onSaveInstanceState, including LastBad7Html.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A fetch cut off by recreation makes the playlist load with maximum age 0.
            if (pendingItem != null) {
                reloadFirst = true;
            }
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

        Intent intent = getIntent();
        if (intent != null) {
            // A missing extra gives -1, meaning no auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        this.playFirstOnConnect = false;
        // When the manager is already loading or expanding, for example across a rotation, no new
        // request is sent; its broadcast will deliver the playlist.
        boolean loadPlaylist = Radio245725_PlaylistManager.isLoadingOrExpanding(this);
        if (!loadPlaylist) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio245725_track_types, R.array.Radio245725_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;

                // we have an expandable playlist, load or expand from scratch
                long maxAgeMs = (showingTrackInfo || reloadFirst) ?
                        0 :
                        24 * 60 * 60 * 1000; // 86400000
                loadPlaylist(maxAgeMs);
            } else {
                // A fixed list is built from the resource arrays with the same id expandPlaylist
                // uses, the saved shuffle mode and repeat OFF, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio245725/radio_playlist_18";
                Playlist.PlaylistExpander configured = expander.withResources(this, R.array.Radio245725_track_files,
                        R.array.Radio245725_track_titles, R.array.Radio245725_track_descriptions,
                        R.array.Radio245725_track_types);
                configured.source = Playlist.PlaylistSource.AUTOMATIC;
                configured.shuffleMode = getShuffleMode();
                configured.repeatMode = Playlist.RepeatMode.OFF;
                configured.ownerClassName = getClass().getName();
                playlist = configured.build();

                refreshPlaylistView();
            }
        } else {
            // On a fresh start the expandable flag is worked out again; after recreation it was
            // restored from the saved state.
            if (savedInstanceState == null) {
                // loading or expanding already; we just need to know if it's expandable or not
                playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio245725_track_types,
                            R.array.Radio245725_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion in progress shows the spinner, or queues it until the menu exists.
            if (Radio245725_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's primary color until onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    /**
     * Id 2 is the track info dialog built on a freshly inflated trackInfoView; OK and cancel both
     * clear showingTrackInfo so it is not reopened after recreation. Id 3 is an indeterminate
     * progress dialog whose cancel stops the pending fetch and removes the dialog, so it is
     * rebuilt next time.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    /**
     * Binds the audio service with a START intent carrying PLAYER_TYPE 3 unless a bind exists or
     * is pending, registers the three receivers with the local broadcast manager, so only
     * broadcasts from this app process arrive, and refreshes the now-playing views.
     */
    @Override
    public void onStart() {
        super.onStart();

        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            Intent serviceIntent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.START", null,
                    this, AudioService.class);
            serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, this.audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.beldanix.show.de.piolin.radio.Radio245725.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245725.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245725.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245725.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245725.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    /**
     * Mirrors onStart. It saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache pass, unbinds (a pending bind as well), unregisters the
     * receivers, forgets cached views and stops the spinner.
     */
    @Override
    public void onStop() {
        super.onStop();

        boolean saveNow = playlistExpandable && !Radio245725_PlaylistManager.isSavingOrExpanding(this);
        if (saveNow) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (this.serviceBound || this.bindPending) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }

        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            broadcastManager.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // Views are looked up again after the restart, since the layout may have been rebuilt.
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshSpinner();
    }

    /**
     * The scroll offset is saved only while the info dialog shows and its view exists; the other
     * dialog fields are always saved, so a fetch or dialog in progress survives recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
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

    @Override
    public void onPause()  {
        super.onPause();

        // Saves the list position, track index and playback state on every pause so a later
        // onCreate can restore the scroll.
        saveListPosition();
        // Set true only by onRetainCustomNonConfigurationInstance.
        this.retainingForConfigChange = false;
    }

    /**
     * For expandable playlists only: an EXPANDED status from the manager triggers a new expansion,
     * and SAVED reloads the file with a one-day maximum age (86,400,000 ms).
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus playlistStatus = Radio245725_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAgeMs = 24 * 60 * 60 * 1000; // 86400000
                loadPlaylist(maxAgeMs);
            }
        }
    }

    /**
     * Stops a running info fetch so it does not call back into a destroyed activity, and drops the
     * service reference.
     */
    @Override
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    private static String getEventName() {
        // Produces "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio245725_activity_title);
    }

    /**
     * Dispatches the control buttons. Prev and next drive the service only when it holds our
     * playlist; otherwise they only move the list's current index and redraw the rows, without
     * starting playback. Shuffle toggles between SEQUENTIAL and SHUFFLE; repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS and back to OFF, each change toasting.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play hands the service this playlist first and sends its current index, or 0
                    // without a playlist, so the service starts the row the list shows as current.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null , this, audioService.getClass());
                    intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null , this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null , this, audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null , this, audioService.getClass());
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
                if (isPlayingOurPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null , this, audioService.getClass());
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
                Playlist.ShuffleMode mode = getShuffleMode();
                // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;

                    case ALL_TRACKS:
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;

                    case ONE_TRACK:
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * Each entry's item id is the row position and its group id the action, which
     * onContextItemSelected switches on. Track info needs a non-null item, the ringtone entry
     * needs a device with phone calls, and the other entries depend on their enabled flags.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (this.ringtoneEnabled && isPhoneDevice()) {
            menu.add(PERMISSION_REQUEST_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (this.notificationEnabled) {
            menu.add(PERMISSION_REQUEST_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (this.alarmEnabled) {
            menu.add(PERMISSION_REQUEST_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (this.shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Reads the row position from the item id and the action from the group id. Group 6 records
     * the item and opens the progress dialog, whose preparation starts the info fetch. Groups 1 to
     * 3 go through write settings, then storage permission, before setting the sound. Other groups
     * share, download, cancel, play, pause, stop, restart or delete cached files for that row.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        // An item id of -1 belongs to no row, so the superclass handles it.
        if (position == -1) {
            return super.onContextItemSelected(menuItem);
        }
        int group = menuItem.getGroupId();
        if (group == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    this.pendingItem = item;
                    showDialog(3);
                }
            }
            return true;
        }

        switch (group) {
            case PERMISSION_REQUEST_RINGTONE:
                if (this.ringtoneEnabled) {
                    // Write-settings access is needed first; without it the user is sent to the
                    // system screen and the flow resumes in onActivityResult.
                    if (canWriteSettings()) {
                        applyAsSound(PERMISSION_REQUEST_RINGTONE, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_RINGTONE, position);
                    }
                }
                break;

            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if (this.notificationEnabled) {
                    if (canWriteSettings()) {
                        applyAsSound(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION_SOUND, position);
                    }
                }
                break;

            case PERMISSION_REQUEST_ALARM_SOUND:
                if (this.alarmEnabled) {
                    if (canWriteSettings()) {
                        applyAsSound(PERMISSION_REQUEST_ALARM_SOUND, position);
                    } else {
                        requestWriteSettings(PERMISSION_REQUEST_ALARM_SOUND, position);
                    }
                }
                break;

            case 4: {
                if (this.shareEnabled) {
                    Intent intent = null;
                    if (playlist == null) {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    } else {
                        AudioItem item = playlist.getItem(position);
                        if (item != null) {
                            String message = describeNowPlaying(item);
                            // The fallback uses the app label from shareFallbackId when the
                            // description text is empty.
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to,
                                        AppLabels.getLabel(this, shareFallbackId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }

            // Builds a PLAY intent for this track with the playlist id, the manager prefix, the
            // title and a PendingIntent that reloads the playlist file, wraps it in a
            // PendingIntent and asks the cache to download the file and fire it afterwards.
            // Without a connected cache service the request goes to AudioCacheService as an
            // intent.
            case 11: {
                // download the track and play it once it is cached
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        int requestCode = RequestCodes.next();
                        Playlist currentPlaylist = playlist;
                        String title = item.title;
                        Intent playIntent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                        if (currentPlaylist != null) {
                            playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_ID",
                                    currentPlaylist.id);
                        }
                        playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio245725_PlaylistManager.getPackagePrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio245725_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // Each PendingIntent gets its own request code from
                        // RequestCodes.next(). With flags 0, a PendingIntent that matches an
                        // existing one in component, action and request code reuses the earlier
                        // one and keeps its extras, so shared codes would start the wrong track or
                        // load the wrong file.
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                                cacheService.downloadFile(item.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", item.uri);
                                downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT",
                                        playPendingIntent);
                                startService(downloadIntent);
                            }
                            String eventName = getEventName();
                            String activityTitle = getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            // Queues a download without playing; only downloadable, non-live items qualify.
            case 12: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent downloadIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            cacheService.requestDownload(item.uri, false);
                        }
                    }
                }
                break;
            }

            // Cancelling needs a connected cache service; otherwise nothing happens.
            case 13: {
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            }

            case 14:
            case 15: {
                playTrack(position);
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                break;
            }

            // Pause and stop act only when the row is the service's current track in our playlist,
            // so they never touch other playback.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // For the current track of our playlist it seeks to 0 and sets the cache size record
            // to 0; for any other row only the size record is reset, and only with a connected
            // cache service. The rows redraw when something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            }

            // Deletes the cached file directly through a connected cache service, or through a
            // DELETE intent to AudioCacheService.
            case 19: {
                if (playlist != null) {
                    AudioItem item = playlist.getItem(position);
                    if (item != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", item.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCachedFile(item.uri);
                        }
                    }
                }
                break;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Keeps or removes the share and refresh items according to the flags. A spinner requested
     * before the menu existed is started now that refreshItem is set, and the superclass finishes
     * building the menu with the same inflater.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (this.shareAsAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles toolbar items. Share builds its text from the service's now-playing text plus the
     * uri of a remote track, else from the list's current item, else from the app label. Shuffle
     * items also pass to the superclass, repeat items do so without a playlist, and the refresh
     * item saves the scroll position and expands the playlist again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        boolean handled = true;
        if (id == R.id.share) {
            String msg = "";
            if (audioService != null && audioService.hasTrack()) {
                String title = audioService.getNowPlayingText();
                String defaultTitle = getString(R.string.no_track);
                // The no_track placeholder is not shared as a title.
                if (title != null && title.length() > 0 && !title.equals(defaultTitle)) {
                    msg = getString(R.string.listening_to, title);
                }

                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (msg.length() > 0) {
                        msg += " ";
                    }
                    msg += currentItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem currentItem = playlist.getCurrentItem();
                String text = describeNowPlaying(currentItem);
                // Text equal to listening_to with an empty argument means describeNowPlaying found
                // nothing, so it is discarded in favour of the fallback.
                if (!text.equals(getString(R.string.listening_to, ""))) {
                    msg = text;
                }
            }

            if (msg.length() == 0) {
                msg = getString(R.string.listening_to,
                        AppLabels.getLabel(this, shareFallbackId));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, msg);
            startActivity(intent);
        }  else if (id == R.id.shuffle_mode_off) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(mode, null);
            // handled stays false so the superclass also sees the shuffle choice through the final
            // return.
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(mode, null);
            handled = false;
        } else if (id == R.id.repeat_mode_all) {
            if (this.playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(mode, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (this.playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(mode, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.repeat_mode_off) {
            if (this.playlist != null) {
                Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                setRepeatMode(mode, null);
            } else {
                handled = false;
            }
        } else if (id == R.id.refresh) {
            saveListPosition();
            expandPlaylist();

            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
        } else if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null , this, audioService.getClass());
                startService(intent);
            }
        } else {
            handled = false;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * For id 2, fills the info dialog from the trackInfo fields, showing each optional section
     * with its heading and divider only when its text is non-empty. For id 3, starts the fetch for
     * pendingItem: stream stats for a new live stream, the dialog at once for a known one, file
     * tags for assets and remote files. Without a pending item the progress dialog is closed.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // track info
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView titleView = (TextView)this.trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    String title = (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) ?
                            this.trackInfoTitle :
                            getString(R.string.track_has_no_title);
                    titleView.setText(title);
                }

                View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(this.trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
                View albumLine = this.trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(this.trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
                View yearLine = this.trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(this.trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(this.trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(this.trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Posted so the saved scroll offset is applied after the new text has been
                        // laid out; it is restored only when a description is shown.
                        final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // getting track info
            final AudioItem item = this.pendingItem;
            if (item != null) {
                // A live stream already known to give no stats skips the fetch and opens the
                // dialog with empty stats.
                if (item.type.isLiveStream()) {
                    boolean newItem = isNewBadHtml(item.uri);
                    if (newItem) {
                        this.pendingItem = item;
                        StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                            @Override
                            public void onStatsLoaded(ListenerStats stats) {
                                showTrackInfo(item, stats);
                            }
                        };
                        // The stats arrive in onStatsLoaded, which passes them to showTrackInfo
                        // along with the item captured here.
                        StreamInfoTask task = new StreamInfoTask(listener);
                        this.pendingTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                } else {
                    this.pendingItem = item;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            // The file's tags fill the dialog; without them it shows the item's
                            // own title and description.
                            if (info == null) {
                                showTrackInfo(item, null);
                                return;
                            }
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(3);
                            trackInfoTitle = (info.title != null && info.title.length() > 0) ? info.title : item.title;
                            trackInfoArtist = info.artist;
                            trackInfoAlbum = info.album;
                            trackInfoYear = info.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };

                    // Assets are opened relative to playlist.audioFolder. With folder "audio" and url
                    // "a.mp3" the asset name becomes "audio/a.mp3"; with a null or empty folder
                    // the url is used unchanged.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        this.pendingTask = task;
                        try {
                            String assetName = item.uri;
                            String folder = this.playlist != null ? this.playlist.audioFolder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(assetName);
                            task.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.pendingTask = null;
                            this.pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        showTrackInfo(item, ListenerStats.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        // remote file
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        this.pendingTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // Nothing is pending, for example when the dialog is recreated after the fetch
                // ended, so the progress dialog is removed in a posted step after this preparation
                // returns.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause resets the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        this.retainingForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Request codes are the PERMISSION_REQUEST_* types from applyAsSound. A grant sets the sound
     * for the remembered track; a denial does nothing. The pending pair is cleared in every case,
     * including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSION_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        this.pendingRingtoneType = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Back from the write-settings screen, access is checked again. If granted and a request is
     * pending, applyAsSound resumes it, which may still ask for storage permission; if not
     * granted, the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                if (canWriteSettings()) {
                    if (this.pendingRingtoneType != -1 &&
                            this.pendingTrackIndex != -1) {
                        applyAsSound(this.pendingRingtoneType, this.pendingTrackIndex);
                    }
                } else {
                    this.pendingRingtoneType = -1;
                    this.pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of parent screens come from the activity_000_classes array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    /**
     * While the menu has no refresh item, the request is only recorded, and onCreateOptionsMenu
     * starts the spinner once it exists.
     */
    private void startRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears a recorded request, so a spinner asked for earlier is not started later.
     */
    private void stopRefreshSpinner() {
        if (this.refreshItem != null) {
            MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Rebuilds the playlist from resources through the playlist manager. An empty playlist with
     * the same id, modes and owner as onCreate's is handed over through setLoadedPlaylist, and the
     * intent carries the resource array ids, the file name and SAVE_AFTER_EXPANDING. The manager
     * answers with PLAYLIST_EXPANDED or ERROR, and the spinner runs until then.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.beldanix.show.de.piolin.radio.Radio245725.PlaylistManager.action.EXPAND",
                null, this.getApplicationContext(), Radio245725_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio245725/radio_playlist_18";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio245725_PlaylistManager.setLoadedPlaylist(expander.build());
        expandIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio245725_track_files);
        expandIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio245725_track_titles);
        expandIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio245725_track_descriptions);
        expandIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio245725_track_types);
        expandIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        expandIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshSpinner();
    }

    /**
     * Negative positions are ignored; any other row is played through playTrack.
     */
    @Override
    public final void onItemClick(final int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);

        String eventName = getEventName();
        String activityTitle = getActivityTitleForAnalytics();
    }

    /**
     * A primary color of -1 leaves the controls background unchanged; the text color, even -1, is
     * passed to applyThemeColors, which falls back to the theme color for -1.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int textColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }
}
