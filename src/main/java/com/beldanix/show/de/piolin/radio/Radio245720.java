/*
 * Shows a radio playlist in a RecyclerView with a play, pause and stop bar, and drives a bound
 * AudioService that performs the playback. The activity keeps its own Playlist. When the service
 * holds the same list, the two sides adopt or hand over one shared instance, and controls check
 * isPlayingCurrentPlaylist before trusting service state. An expandable list comes from the
 * Radio245720_PlaylistManager service, whose LOAD, EXPAND and SAVE commands answer through local
 * broadcasts; otherwise the list is built from resource arrays. onStart binds the service and
 * registers three receivers, and onStop undoes both.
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
 * Receives control-bar clicks through onClick, row taps through onItemClick and row context menus
 * through onCreateItemContextMenu; the adapter built in refreshPlaylist is given this instance in
 * its first three arguments.
 */
public class Radio245720 extends AndromoActivity
          implements View.OnClickListener,
                     AudioListAdapter.ItemClickListener,
                     AudioListAdapter.ContextMenuListener,
                     PlaylistEvents.OnTrackSelectedListener,
                     PlaylistEvents.ContextListener
{
    /**
     * Static, so every instance shares it; only isParentReachable consults it, passing the
     * "material" key.
     */
    private static AndromoActivity.ParentChecker parentHelper = new AndromoActivity.ParentChecker();

    // Used internally ======================================================

    private static final String LIST_INDEX_PREF = "listIndex";
    /**
     * Stored next to the scroll index as the name of the playlist's playbackState enum constant;
     * unlike the other keys it has package access.
     */
    static final String PLAYER_STATE_PREF = "playerState";
    /**
     * Name of the shared preferences file holding the REPEAT_MODE and PLAYLIST_MODE strings;
     * getAudioPreferences opens it and getPlaybackOrder reads the shuffle mode back from it.
     */
    private static final String AUDIO_PREFERENCES = "com.beldanix.show.de.piolin.radio.AudioActivity";

    private static final long HOUR_MILLISECS = 60L * 60L * 1000L;
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, the age value sent with the LOAD command from onCreate
     * and onRestart.
     */
    private static final long DAY_MILLISECS = 24L * HOUR_MILLISECS;

    /**
     * Bundle keys shared by onSaveInstanceState and onCreate. A key renamed in one place but not
     * the other restores only the default (false, null or 0), with no error.
     */
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String LAST_BAD_7_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String STATUS_TEXT = "StatusText";

    /**
     * Launch-intent extra naming a row to start playing; -1, the default, means none, and the
     * index is consumed once, by onServiceConnected or refreshPlaylist.
     */
    private static final String AUTO_PLAY_EXTRA = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_EXTRA = "fromNotification";

    /**
     * Request code for the system write-settings screen. It is kept apart from the permission
     * request codes 1 to 3, which are the ringtone types themselves.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    /**
     * Hold the ringtone type (1 ringtone, 2 notification, 3 alarm) and row index while a
     * permission or settings round trip is under way. -1 in either means nothing is pending, and
     * the flow resets both when it finishes or is declined.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionTrack = -1;

    /**
     * Overwritten from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;
    /**
     * Index handed to AppLabels.getLabel when fallback share text is built; it starts at -1.
     */
    int selectedIndex = -1;

    /**
     * Text colour that tints the control bar. applyToolbarColor replaces it with the toolbar
     * theme's primary colour or with the colour the toolbar reports.
     */
    private int toolbarColor = 0xDFFFFFFF;
    /**
     * Background of the music_controls panel; it is set only when onToolbarSwatchReady receives a
     * swatch other than -1.
     */
    private int toolbarSwatchColor;
    private int toolbarAccentColor = 0xDFFFFFFF;
    /**
     * serviceBound turns true only in onServiceConnected, while bindRequested turns true as soon
     * as bindService is called. onStart checks both, so a start arriving before the connection
     * callback does not bind twice, and onStop unbinds when either is set.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;

    /**
     * Gate the ringtone, notification, alarm and share entries of the row context menu and the
     * share action of the options menu. onContextItemSelected checks the same flags again before
     * acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareMenuAllowed = false;

    /**
     * Created on the main thread along with the activity, so runnables posted to it, such as the
     * removeDialog calls from task callbacks, run on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Flipped by the blink runnable on each tick. Code that stops the blink forces the time view
     * visible afterwards, because the last tick may have hidden it.
     */
    private boolean blinkVisible = false;
    private int rotation = -1;

    private static boolean firstRun = true;

    /**
     * Last text passed to setTrackTitle. It is kept even when the title view is missing, so
     * onSaveInstanceState can carry it, and it is compared with the no_track string to decide
     * whether a stop clears the title.
     */
    private String statusText;

    /**
     * An explicit autoPlayTrackIndex wins over autoPlayFirst. Whichever path consumes them,
     * onServiceConnected or refreshPlaylist, resets both so a later reconnect does not start
     * playback again.
     */
    private int autoPlayTrackIndex = -1;
    private boolean autoPlayFirst;

    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;
    /**
     * Set when a refresh spinner was requested while no menu item existed to show it.
     * onCreateOptionsMenu then starts the spinner, and the flag survives recreation through the
     * bundle.
     */
    private boolean refreshInProgress;

    private MenuItem refreshMenuItem;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * playlistExpandable means the list comes from the playlist manager and is saved in onStop;
     * needsRefresh keeps the refresh action in the options menu. Both are restored from the bundle
     * or else recomputed from the track type and file arrays.
     */
    private boolean playlistExpandable;
    private boolean needsRefresh;

    /**
     * The activity's list. onServiceConnected replaces it with the service's own instance when
     * both describe the same list, and the playlist manager broadcasts replace it with the loaded
     * or expanded list.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnectionHandle playlistHolder;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Item whose details are being fetched while the progress dialog (id 3) shows. It is kept when
     * a fetch reports an error, and cleared when details are shown, when the dialog is cancelled,
     * when an asset cannot be opened and in onDestroy.
     */
    AudioItem pendingAudioItem;
    /**
     * The running info task. It is cancelled by the progress dialog's cancel listener and in
     * onDestroy, and each completion callback sets it back to null.
     */
    TrackInfoTask pendingTask;
    /**
     * True while the track info dialog (id 2) is meant to be visible. Its OK button and cancel
     * listener clear it, and onCreate uses it to choose a zero age for the playlist load.
     */
    boolean showingTrackInfo;
    /**
     * URI of the last stream whose statistics request failed. isNewHtml compares against it so the
     * same address is not queried again; volatile makes a write from a task callback visible on
     * other threads.
     */
    volatile String lastBadHtml;
    private View trackInfoView;
    /**
     * Vertical scroll of the track info text. It is captured in onSaveInstanceState while the
     * dialog shows, reapplied in onPrepareDialog, and reset to 0 by each new fetch.
     */
    int trackInfoScrollY;
    /**
     * Texts for the sections of the track info dialog; onPrepareDialog hides any section whose
     * text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Non-null exactly while registered with localBroadcastManager, from onStart to onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private AudioService audioService;
    /**
     * Connection for the bound AudioService; the bind is issued from onStart or from playTrack.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)  {
            // The local binder exposes the service object through serviceRef, and the code casts
            // it to AudioService.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Runs before the playlist checks, so the control bar shows whatever the service is
            // already doing.
            updateNowPlayingUi();

            // Start blinking if music is paused
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkTimer != null ) {
                        blinkTimer.start();
                    }
                }
            }

            // Check if the playlist needs to be replaced
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, receives this activity's list with
                // autoplay switched off.
                if (audioPlaylist == null || audioPlaylist.size() == 0) {
                    // Hand playlist to audio service
                    audioService.setPlaylist(playlist);
                    // The same player type value 3 goes on every request this class makes to the
                    // service: the bind intent in onStart, the PLAYER_TYPE extras and
                    // playerType.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When both describe the same list, the activity adopts the service's instance
                    // so that current index and playback state live in one object, and the adapter
                    // is pointed at that instance. A different list leaves the service untouched.
                    boolean isSameList = playlist.isSameAs(audioPlaylist);
                    if (isSameList) {
                        playlist = audioPlaylist;
                        int action = 3;
                        audioService.playerType = action;
                        audioService.setAutoPlay(false);
                        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (adapter != null) adapter.setPlaylist(audioPlaylist);
                    }
                }

                // A pending autoplay from the launch intent runs now that the service exists, and
                // an explicit index beats autoPlayFirst. Example: AutoPlayTrack=4 calls
                // playTrack(4) and then resets the index to -1.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    private AudioCacheService audioCacheService;
    private boolean audioCacheBound;
    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            // On each connection the cache file name is set first, and loadAndMerge is then called
            // with this activity's cache file.
            audioCacheService.setCurrentFile("audio_cache.dat");

            // Create copy of cache controller
            audioCacheService.loadAndMerge("Radio245720_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioCacheBound = false;
            // The holder is dropped together with the cache connection.
            playlistHolder = null;
        }
    };

    /**
     * Each tick swaps the time view between visible and invisible, which makes the elapsed time
     * blink while paused; a tick with no time view does nothing.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and elapsed time from the service, and a position of -1 shows 0:00.
     * It reposts itself after 1000 ms only while the service reports playing, so the loop ends on
     * its own after a pause or stop. It posts through the seek bar when there is one, otherwise
     * through the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // While music is playing, run every second
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTimeText(TimeFormatter.format(pos));
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // While music is playing, run every second
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds "title (album, artist, year)", leaving out missing parts. It appends the URI for
     * remote items, falls back to the URI when there is no title, and wraps the result in the
     * listening_to string. Example: title "Song", no album, artist "Band", year "1999" gives "Song
     * (Band, 1999)".
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String fullText = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String albumName = audioItem.album;
                String artistName = audioItem.artist;
                String albumYear = audioItem.year;
                boolean hasAlbumName = (albumName != null && albumName.length() > 0);
                boolean hasArtistName = (artistName != null && artistName.length() > 0);
                boolean hasAlbumYear = (albumYear != null && albumYear.length() > 0);
                if (hasAlbumName || hasArtistName || hasAlbumYear) {
                    fullText = trackTitle + " (";
                    if (hasAlbumName) {
                        fullText += albumName;
                        if (hasArtistName) fullText += (", " + artistName);
                        if (hasAlbumYear) fullText += (", " + albumYear);
                    } else if (hasArtistName) {
                        fullText += artistName;
                        if (hasAlbumYear) fullText += (", " + albumYear);
                    } else if (hasAlbumYear) fullText += albumYear;
                    fullText += ")";
                } else {
                    fullText = trackTitle;
                }
                // Remote items also carry their address, separated from the text by a space.
                if (audioItem.isRemote()) {
                    if (fullText.length() > 0) fullText += " ";
                    fullText += audioItem.uri;
                }
            } else if (audioItem.uri != null && audioItem.uri.length() > 0){
                // No track name, just show file name
                fullText = audioItem.uri;
            }
        }

        // Even when nothing was found, the result is the listening_to text with an empty argument.
        return getString(R.string.listening_to, fullText);
    }

    /**
     * Inflates the control bar, restores saved state, reads the autoplay extra, sets up the list,
     * and then picks where the playlist comes from. Binding to the service waits for onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio245720_activity_title);

        ViewStub stubMediaControls = (ViewStub)findViewById(R.id.music_controls);
        // The stub can be found only until it is inflated. With the inflated id set to NO_ID,
        // ViewStub leaves the inflated root with the id declared in the layout itself.
        if (stubMediaControls != null) {
            // Create music control panel if it doesn't exist
            stubMediaControls.setLayoutResource(R.layout.radio_controls);
            stubMediaControls.setInflatedId(View.NO_ID);
            if (stubMediaControls.inflate() == null) stubMediaControls.setVisibility(View.GONE);
        }

        // Each button is looked up once and wired only when present, so a layout without one of
        // them still loads.
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        // Restore state
        boolean trackInfoPending = false;
        // A track info dialog that was showing, or a fetch that was in progress, sets
        // trackInfoPending, which later makes the playlist load use age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            trackInfoPending = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_7_HTML);
            pendingAudioItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingAudioItem != null) trackInfoPending = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            // Reapplies the restored status line to the title view.
            if (statusText != null) setTrackTitle(statusText);

            // Get progress
            refreshInProgress = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);

            // Keep showing refresh button if the playlist is expandable
            needsRefresh = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // Get start track from intent
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the launch intent carries no track.
            autoPlayTrackIndex = intent.getIntExtra(AUTO_PLAY_EXTRA, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_EXTRA, false);
        }

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this); // 1st arg is context
        recyclerView.setLayoutManager(layoutManager);

        autoPlayFirst = false;

        // When the playlist manager is idle, the list is either loaded from storage (expandable
        // case) or built here from the resource arrays and shown at once. When the manager is
        // busy, only the flags are set, and only on a fresh start; the list then arrives later
        // through PlaylistManagerReceiver.
        if (!Radio245720_PlaylistManager.isLoadingOrExpanding(this)) {
            // Check if list is expandable from track list template
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio245720_track_types,
                    R.array.Radio245720_track_files);
            // Example: a fresh launch loads with DAY_MILLISECS, 86,400,000; a recreation with the
            // info dialog open or a fetch pending loads with 0.
            if (playlistExpandable) {
                // UI is refreshable if playlist is expandable from template
                needsRefresh = true;
                // Load saved playlist
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? DAY_MILLISECS : 0L);
            } else {
                // Build playlist from the resource arrays
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Same id, owner and shuffle and repeat setup as expandPlaylist uses for its
                // template.
                expander.id = "Radio245720/radio_playlist_13";
                expander = expander.withResources(this,
                        R.array.Radio245720_track_files,
                        R.array.Radio245720_track_titles,
                        R.array.Radio245720_track_descriptions,
                        R.array.Radio245720_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaybackOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                // Creates the adapter and handles any autoplay request for the new list.
                refreshPlaylist();
            }
        } else {
            // Check if list is expandable from resource array
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio245720_track_types,
                        R.array.Radio245720_track_files);
                // With a saved bundle, the flags restored earlier are kept instead.
                needsRefresh = playlistExpandable;
            }

            // Shows the spinner for an expansion started earlier. If the menu does not exist yet,
            // startRefreshAnimation defers the spinner through refreshInProgress.
            if (Radio245720_PlaylistManager.isExpanding(this)) {
                // Expanding already in progress
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Remember current display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) rotation = display.getRotation();

        // Tint the player controls with the toolbar text color
        applyToolbarColor(-1);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio245720_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A swatch of -1 leaves the panel background unchanged. The text colour, including -1, is
     * always forwarded to applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout mediaControlsPanel = (LinearLayout)findViewById(R.id.music_controls);
            if (mediaControlsPanel != null) mediaControlsPanel.setBackgroundColor(toolbarSwatchColor);
        }

        applyToolbarColor(textColor);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentHelper.isReachable(this, "material");
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * -1 selects the toolbar theme's primary colour, and the previous value stays when no theme
     * resolves. The accent colour comes from getSecondaryColor with toolbarColor as its second
     * argument, and stays toolbarColor without a theme. The method then tints the play, pause and
     * stop icons with SRC_IN and colours the title and time text.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            // Take the text color from the toolbar theme
            int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                toolbarColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeResId));
            }
        } else {
            toolbarColor = color;
        }

        toolbarAccentColor = toolbarColor;
        int themeResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeResId),
                    toolbarColor);
        }

        // Tint player & music control icons according to the toolbar text color
        final int tintColor = toolbarColor;
        ImageView iconView;
        iconView = (ImageView)findViewById(R.id.play);
        if (iconView != null) iconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        iconView = (ImageView)findViewById(R.id.pause);
        if (iconView != null) iconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        TextView trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setTextColor(tintColor);
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) timeView.setTextColor(tintColor);
        iconView = (ImageView)findViewById(R.id.stop);
        if (iconView != null) iconView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The share item is shown as an always-visible icon action only when shareMenuAllowed, and is
     * removed otherwise. The refresh item survives only when needsRefresh and is kept in
     * refreshMenuItem, so the spinner methods can reach it.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuAllowed) {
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

        if (needsRefresh) {
            // Find refresh action while creating the menu
            refreshMenuItem = menu.findItem(R.id.refresh);
            // The menu is built after onCreate, so a spinner requested earlier is started here.
            if (refreshInProgress) {
                // Make icon refresh indefinitely if expansion is in
                // progress, e.g. when the activity is restarted
                startRefreshAnimation();
            }
        } else {
            // Remove refresh action while creating the menu
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Items handled here return true. The rest go on to the superclass, and so do the shuffle
     * items, which change the mode but leave handled false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;

        switch (item.getItemId())
        {
        // Always answers with the no_current_track toast.
        case R.id.goto_current_track:
            handled = true;
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.OFF, null);
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                handled = true;
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
            }
            break;

        case R.id.share: {
            handled = true;
            // Send intent to share currently playing track
            String text = "";
            // The service's now-playing text is preferred while the service is active, except when
            // it is the no_track placeholder. Without a service, the playlist's current item is
            // described. Empty text falls back to listening_to with AppLabels.getLabel.
            if (audioService != null && audioService.hasTrack()) {
                String nowPlaying = audioService.getNowPlayingText();
                if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
                {
                    text = getString(R.string.listening_to, nowPlaying);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                // For a remote item its address follows the text after a space.
                if (audioItem != null && audioItem.isRemote()) {
                    if (text.length() > 0) text += " ";
                    text += audioItem.uri;
                }
            } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                text = getNowPlayingText(audioItem);
            }
            if (text.length() == 0) text = getString(R.string.listening_to, AppLabels.getLabel(this, selectedIndex));
            Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // Add data to the intent, the receiving app will decide what to do with it.
            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
            startActivity(shareIntent);
            } break;

        case R.id.stop:
            handled = true;
            // Stopping is sent as a service command rather than a direct call; with no service
            // bound, nothing happens.
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            break;

        case R.id.refresh:
            handled = true;
            // Saving the scroll first lets restoreScrollPosition return to the same row once the
            // expanded list is shown.
            saveScrollPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            break;
        default:
            break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that a configuration change is retaining the instance; onPause clears the mark.
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
                (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The item is saved only while a fetch is pending, so a non-null value in onCreate means a
        // fetch was interrupted.
        if (pendingAudioItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingAudioItem);
        }

        outState.putString(LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live dialog only while it shows; otherwise the key is
        // absent and onCreate restores 0.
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

        // Save state of progress
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshInProgress);

        // Save state of refresh button
        outState.putBoolean(NEED_REFRESH_ACTION, needsRefresh);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Asks the playlist manager to load the saved JSON file and passes the age value under
     * MAX_AGE_MILLISECS. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * latter makes the receiver start an expansion.
     */
    private void loadPlaylist(long loadDelayMilliSecs) {
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245720.PlaylistManager.action.LOAD",
                null,
                this,
                Radio245720_PlaylistManager.class);

        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
                "Radio245720_playlist.json");
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                loadDelayMilliSecs);
        startService(intent);
    }

    /**
     * Dialog 2 shows track details from trackInfoView, which is kept for onPrepareDialog and
     * onSaveInstanceState. Dialog 3 is the indeterminate progress dialog shown while details are
     * fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
        case 2:
            trackInfoView = LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        // Clearing the flag records that the dialog is closed; onSaveInstanceState
                        // saves it, and onPrepareDialog skips filling when it is false.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialogInterface) {
                            showingTrackInfo = false;
                        }
                    });
            dialog = builder.create();
            break;

        case 3: {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            // Cancelling stops the running task and forgets the item, and removeDialog discards
            // the dialog so the next showDialog(3) builds a fresh one. With no task running,
            // cancelling does nothing further.
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingAudioItem = null;
                        removeDialog(3);
                    }
                }
            });
        } break;

        default:
            dialog = super.onCreateDialog(id);
            break;
        }

        return dialog;
    }

    /**
     * Runs on every showDialog. For dialog 2 it copies the track info fields into the view. For
     * dialog 3 it starts the fetch whose callbacks later replace the progress dialog with dialog
     * 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        // Nothing is filled when the dialog is no longer meant to show or its view has not been
        // inflated.
        case 2: {
            // Showing track info
            if (!showingTrackInfo || trackInfoView == null) break;

            // Set title
            TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);

            String texT = (trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                    trackInfoTitle :
                    getString(R.string.track_has_no_title);
            if (textView != null) textView.setText(texT);
            View headingView;
            View lineView;

            // Set artist info
            headingView = trackInfoView.findViewById(R.id.artist_heading);
            lineView = trackInfoView.findViewById(R.id.artist_line);
            textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each section shows its heading, separator line and text together, or hides all
            // three. Example: an empty artist sets artist_heading, artist_line and artist_text to
            // GONE.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoArtist);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            // Set album info
            headingView = trackInfoView.findViewById(R.id.album_heading);
            lineView = trackInfoView.findViewById(R.id.album_line);
            textView = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoAlbum);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            // Set year info
            headingView = trackInfoView.findViewById(R.id.year_heading);
            lineView = trackInfoView.findViewById(R.id.year_line);
            textView = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoYear);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            // Set shoutcast info
            headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
            lineView = trackInfoView.findViewById(R.id.shoutcast_line);
            textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoShoutcast);
                    textView.setVisibility(View.VISIBLE);
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }

            // Set description
            headingView = trackInfoView.findViewById(R.id.description_heading);
            lineView = trackInfoView.findViewById(R.id.description_line);
            textView = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (headingView != null) headingView.setVisibility(View.VISIBLE);
                if (lineView != null) lineView.setVisibility(View.VISIBLE);
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the saved offset is applied after the new description text is
                        // laid out.
                        scrollView.post(new Runnable()
                        {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (headingView != null) headingView.setVisibility(View.GONE);
                if (lineView != null) lineView.setVisibility(View.GONE);
                if (textView != null) textView.setVisibility(View.GONE);
            }
        } break;

        case 3: {
            // Get streaming info
            if (pendingAudioItem != null) {
                // Live streams ask their server for listener statistics. Other items read the
                // file's own tags through an asset or remote task, and both of those report to one
                // TrackInfoListener.
                if (pendingAudioItem.type.isLiveStream()) {
                    // Stream from shoutcast or any server
                    if (isNewHtml(pendingAudioItem.uri)) {
                        final AudioItem audioItem = pendingAudioItem;
                        pendingAudioItem = audioItem;
                        StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                            @Override
                            public void onStatsLoaded(ListenerStats stats) {
                                // showTrackInfo posts to the handler, so the dialogs change on the
                                // main thread whatever thread this callback runs on.
                                pendingTask = null;
                                // Queue UI to update
                                showTrackInfo(audioItem, stats);
                            }

                            @Override
                            public void onStatsError(String url, int code) {
                                // On error the item is kept and the progress dialog is closed, and
                                // the next request for this URI skips the statistics query.
                                pendingAudioItem = audioItem;
                                pendingTask = null;

                                // Remember the address so that it is not requested again
                                lastBadHtml = audioItem.uri;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                        }
                                    });
                                }
                            }
                        };

                        StreamInfoTask streamInfoTask = new StreamInfoTask(listener);
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(pendingAudioItem.uri);
                    } else {
                        // Address failed before, show the track info without listener stats
                        showTrackInfo(pendingAudioItem, ListenerStats.empty());
                    }
                } else {
                    // Stream asset info
                    final AudioItem audioItem = pendingAudioItem;
                    pendingAudioItem = audioItem;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            pendingTask = null;

                            // When tags are found, the progress dialog closes and dialog 2 opens,
                            // filled from the tags. The playlist title is used when the tag title
                            // is empty, and the statistics section is blanked so values from a
                            // stream do not carry over.
                            if (info != null) {
                                // Update track info UI with the file's tags
                                pendingAudioItem = null;
                                removeDialog(3);
                                trackInfoTitle = info.title != null && info.title.length() > 0 ? info.title : audioItem.title;
                                trackInfoArtist = info.artist;
                                trackInfoAlbum = info.album;
                                trackInfoYear = info.year;
                                trackInfoShoutcast = "";
                                trackInfoDescription = audioItem.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(2);
                                return;
                            }
                            // With no tags, the item is kept and the progress dialog closes; no
                            // info dialog opens.
                            pendingAudioItem = audioItem;

                            // Cancel pending task
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    };

                    // Asset file
                    if (pendingAudioItem.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        pendingTask = assetInfoTask;
                        try {
                            // Prepare assets file descriptor
                            String fileName = pendingAudioItem.uri;
                            // Assets are opened relative to the playlist's audio folder when one
                            // is set. Example: folder "audio" and URI "a.mp3" open "audio/a.mp3".
                            String path = playlist != null ? playlist.audioFolder : null;
                            if (path != null && !"".equals(path)) fileName = path + "/" + fileName;
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(fileName);
                            assetInfoTask.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            // An asset that cannot be opened ends the flow: pending state is
                            // cleared and the progress dialog closed.
                            e.printStackTrace();

                            // Cancel pending task
                            pendingTask = null;
                            pendingAudioItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any other item is read from its URI.
                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                        pendingTask = remoteInfoTask;
                        remoteInfoTask.execute(pendingAudioItem.uri);
                    }
                }
            } else {
                // Cancel pending task
                if (handler != null) {
                    // With no item to fetch, the progress dialog is simply closed.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
            } break;
        }
    }

    /**
     * Clears the pending fetch at once, then on the handler replaces the progress dialog with
     * dialog 2. Stats count only when they are not the same reference as ListenerStats.empty().
     * With stats, the title gains the current song after a blank line, and the statistics section
     * lists status, current and unique listeners, peak, maximum and bitrate. Artist, album and
     * year are always blanked.
     */
    private void showTrackInfo(final AudioItem audioItem, final ListenerStats stats) {
        pendingTask = null;
        pendingAudioItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Remove progress dialog
                    removeDialog(3);

                    // Update track info UI
                    if (stats != null && stats != ListenerStats.empty()) {
                        String separator = System.getProperty("line.separator");

                        trackInfoTitle = audioItem.title;
                        int length = stats.getSongTitle().length();
                        // Example: item title "Radio X" and song "Song" give "Radio X", two line
                        // separators, then "Song"; an empty song title leaves the item title
                        // alone.
                        if (length > 0) trackInfoTitle += separator + separator + stats.getSongTitle();

                        // Generate shoutcast info
                        trackInfoShoutcast = getString(stats.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        trackInfoShoutcast += separator;
                        trackInfoShoutcast += getString(R.string.metadata_current_listeners,
                                stats.currentListeners, stats.uniqueListeners);
                        trackInfoShoutcast += separator;
                        trackInfoShoutcast += getString(R.string.metadata_peak_listeners,
                                stats.peakListeners);
                        trackInfoShoutcast += separator;
                        trackInfoShoutcast += getString(R.string.metadata_max_listeners,
                                stats.maxListeners);
                        trackInfoShoutcast += separator;
                        trackInfoShoutcast += getString(R.string.metadata_bitrate,
                                stats.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = audioItem.description;

                    trackInfoScrollY = 0;

                    // Update ui
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for a non-null address other than the last failed one. A null address gives false, so
     * it takes the no-statistics path.
     */
    private boolean isNewHtml(String path) {
        return (path != null && !path.equals(lastBadHtml));
    }

    /**
     * Updates the control bar from AudioService broadcasts. Every broadcast is ignored while the
     * service is not playing this activity's list.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            boolean playingCurrent = isPlayingCurrentPlaylist();

            if (!playingCurrent) {
                return;
            }

            if ("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name a PlaybackState constant; valueOf throws on null or on
                // an unknown name.
                String stateString = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.STATE");
                intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateString)) {
                    case Preparing:
                        // Preparing shows the pause button and resets progress to 0:00 before
                        // playback starts; any blink stops and the time is forced visible.
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Playing:
                        // Playing restarts the progress loop through updateNowPlayingUi.
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused starts the blink that the Preparing, Playing and Stopped branches
                        // stop.
                        if (blinkTimer != null) blinkTimer.start();
                        break;

                    case Stopped:
                        // The seek bar is looked up again because onStop clears the cached
                        // reference.
                        if (seekBar == null) seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null && timeCurrentView != null) {
                            blinkTimer.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        // A stop clears the title unless it is null or already shows the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    default:
                        break;
                }

                // Rows are redrawn so per-track indicators follow the new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates move the seek bar when there is one and always update the
                // elapsed time; a missing extra counts as 0.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }  else if ("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.NOW_PLAYING_TEXT");
                // An empty or missing text shows no_track. A non-empty text that arrives while the
                // service is stopped is blanked, unless the title already is the placeholder,
                // matching the Stopped case.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
            }  else if ("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED".equals(action))  {
                // Nothing to do here
            } else if ("com.beldanix.show.de.piolin.radio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE");
                // A missing message leaves the title as it is.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
        }
    }

    /**
     * The view is found lazily and reused; nothing happens when the layout lacks it.
     */
    private void setCurrentTimeText(String strTime) {
        if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
        if (timeCurrentView != null) timeCurrentView.setText(strTime);
    }

    /**
     * Play starts the current row, or row 0 without a list. Previous and next go to the service
     * when it plays this list, and otherwise only move the local selection. The shuffle indicator
     * toggles the order and the repeat indicator cycles the mode, each with a toast.
     */
    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        if (id == R.id.play) {
            // The list is handed to the service on every play press, which makes it the service's
            // playlist even if another was loaded.
            if (audioService != null) {
                // Send intent to start playback
                audioService.setPlaylist(playlist);
                int action = 3;
                audioService.playerType = action;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX",
                        (playlist != null) ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", action);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // isPlayingCurrentPlaylist also guarantees that audioService is non-null for the calls
            // below.
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass()));
            } else {
                // When this list is not playing, only the selection moves and the rows are
                // redrawn; nothing starts playing.
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                startService(new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // SEQUENTIAL becomes SHUFFLE, and any other order becomes SEQUENTIAL.
            if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist
                        .ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist
                        .ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycle through modes
            switch ((playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
            // The mode cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing
            // playlist or mode counts as OFF, so the first press then selects ONE_TRACK.
            case OFF:
                setRepeatMode(Playlist
                        .RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist
                        .RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    /**
     * The group id names the action and the item id carries the row index, which
     * onContextItemSelected decodes. The info entry (group 6) appears for any existing item, and
     * the ringtone entry also needs a phone-capable device. An invalid index gets no entries.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneAllowed && isPhoneCapable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Checks storage, playlist, item, live stream and, for the ringtone type only, phone
     * capability, in that order, and shows a toast for the first failure. Otherwise
     * SetRingtoneService receives the item, the audio folder and the RingtoneManager type.
     */
    private void setAsRingtone(int selectedIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        } else if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(selectedIndex)) {
                audioItem = playlist.getItem(selectedIndex);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                } else if (!isPhoneCapable() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                } else {
                    // Let the service copy the file and set it as ringtone
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_FOLDER",
                            playlist.audioFolder);
                    intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId;

        switch (ringtoneType) {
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
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Records the request, then asks for WRITE_EXTERNAL_STORAGE with the ringtone type as request
     * code, showing a rationale first when the platform suggests one. When the permission is
     * already held, it sets the sound at once: 1, 2 and 3 map to TYPE_RINGTONE, TYPE_NOTIFICATION
     * and TYPE_ALARM, and other values do nothing.
     */
    private void requestRingtonePermission(int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The request code is the pending type, so
                                        // onRequestPermissionsResult knows which sound to set.
                                        ActivityCompat.requestPermissions(Radio245720.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingPermissionType);
                                        break;

                                    default:
                                        pendingPermissionType = -1;
                                        pendingPermissionTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType);
            }
            // The pending values stay set for onRequestPermissionsResult to use.
            return;
        }

        // Already got permission
        switch (ringtoneType) {
        case 1:
            setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;

        case 2:
            setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

        case 3:
            setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
            break;

        default:
            break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Explains why the write-settings permission is needed. OK opens the system screen for this
     * package, and the answer comes back in onActivityResult under REQUEST_WRITE_SETTINGS; cancel
     * or back clears the pending request.
     */
    private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
        pendingPermissionType = ringtoneType;
        pendingPermissionTrack = trackIndex;

        // Let the user know that the setting is necessary
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.beldanix.show.de.piolin.radio"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;

                        default:
                            pendingPermissionType = -1;
                            pendingPermissionTrack = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The request code is the ringtone type, 1, 2 or 3, and a granted first result sets that sound
     * for the pending row. An empty result array counts as denied. The pending values are cleared
     * afterwards in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
        case 1:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case 2:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case 3:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setAsRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Back from the write-settings screen: if writing is now allowed and a request is pending, the
     * flow resumes with the storage permission check; otherwise the request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        switch(requestCode) {
        case REQUEST_WRITE_SETTINGS:
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionTrack != -1) {
                    requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
            break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * The item id is the row index and the group id selects the action, while id -1 goes straight
     * to the superclass. Each handled group returns true, even when a flag or null check made it
     * do nothing.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        int index = item.getItemId();
        AudioItem loadItem;
        if (index == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
        case 1: {
            // Set selected track as ringtone
            if (ringtoneAllowed) {
                // Write-settings access is checked first; requestRingtonePermission checks the
                // storage permission once that is granted.
                if (canWriteSettings()) {
                    requestRingtonePermission(1, index);
                } else {
                    requestWriteSettingsPermission(1, index);
                }
            }
        } break;

        case 2:
            // Set selected track as notification sound
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    requestRingtonePermission(2, index);
                } else {
                    requestWriteSettingsPermission(2, index);
                }
            }
            break;

        case 3:
            if (alarmAllowed) {
                // Set selected track as alarm sound
                if (canWriteSettings()) {
                    requestRingtonePermission(3, index);
                } else {
                    requestWriteSettingsPermission(3, index);
                }
            }
            break;

        case 4:
            if (shareAllowed) {
                // Send sharing intent
                Intent shareIntent = null;

                // Shares the row's now-playing text, falling back to the app label text when that
                // text is empty.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String text = getNowPlayingText(audioItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, AppLabels.getLabel(this, selectedIndex));
                        }
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        // Add data to the intent, the receiving app will decide what to do with it.
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) startActivity(shareIntent);
            }
            break;

        // Download, then play. A PLAY intent for AudioService carries the row, player type,
        // playlist id, manager action prefix, title and a PendingIntent that reloads the saved
        // playlist. It is wrapped in its own PendingIntent, which the cache service receives. Live
        // streams and items that cannot be downloaded are skipped.
        case 11:
            // Download audio file
            if (playlist != null) {
                loadItem = playlist.getItem(index);
                if (loadItem != null && loadItem.isDownloadable() && !loadItem.type.isLiveStream()) {
                    // Each PendingIntent gets its own code from RequestCodes.next().
                    // PendingIntents whose request code and intent match resolve to the same
                    // token, and extras do not count in that match.
                    int requestCode = RequestCodes.next();
                    Playlist currentPlaylist = playlist;
                    final String trackTitle = loadItem.title;

                    // Start audio service after download is complete
                    Intent intent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.PLAY",
                            null,
                            this,
                            AudioService.class);

                    intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", index);
                    intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                    // Pass playlist id and manager prefix
                    if (currentPlaylist != null) {
                        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_ID", currentPlaylist.id);
                    }
                    intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio245720_PlaylistManager.getActionPrefix());
                    if (trackTitle != null && !trackTitle.isEmpty()) {
                        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TITLE", trackTitle);
                    }
                    // The reload intent names the same JSON file that savePlaylist writes.
                    Intent loadIntent = Radio245720_PlaylistManager.buildLoadIntent(this, "Radio245720_playlist.json");
                    intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                    PendingIntent pendingIntent = PendingIntent.getService(this, requestCode,
                            intent, 0);
                    if (pendingIntent != null) {
                        // With the cache service bound it is called directly; otherwise a DOWNLOAD
                        // command carries the URI, the autoplay flag and the play PendingIntent.
                        if (audioCacheService != null) {
                            // Download file or increase download priority
                            audioCacheService.downloadFile(loadItem.uri, false, true, pendingIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", loadItem.uri);
                            downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT",
                                    pendingIntent);
                            startService(downloadIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    } else {
                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
            }
            break;

        // Queues the file without autoplay, either directly or through a DOWNLOAD command when the
        // cache service is not bound.
        case 12:
            // Queue audio file for later download
            if (playlist != null) {
                loadItem = playlist.getItem(index);
                if (loadItem != null) {
                    if (loadItem.isDownloadable() && !loadItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.requestDownload(loadItem.uri, false);
                        } else {
                            Intent intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);

                            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", loadItem.uri);
                            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
            }
            break;

        // Cancelling needs the bound cache service; without it nothing happens.
        case 13:
            // Cancel download of audio file
            if (playlist != null && audioCacheService != null) {
                loadItem = playlist.getItem(index);
                if (loadItem != null)  {
                    audioCacheService.cancelDownload(loadItem.uri);
                }
            }
            break;

        case 14:
        case 15:
            // Play audio file
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        // Pause and, below, stop act only when the row is the current track of the list the
        // service is playing.
        case 16:
            // Pause playing track
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(index)) {
                int action = 3;
                audioService.playerType = action;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            break;

        case 17:
            // Stop playing track
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) &&
                    playlist.isCurrentIndex(index)) {
                int action = 3;
                audioService.playerType = action;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }

            break;

        case 18:
            // Delete file only
            if (audioService != null && playlist != null) {
                // Sets the cached copy's size to 0 in the cache service, and for the row being
                // played also rewinds the service to 0. The list is redrawn after either branch;
                // with no cache service and a row other than the current one, nothing happens.
                boolean delete = false;

                if (playlist.isSameAs(audioService.getPlaylist()) &&
                        playlist.isCurrentIndex(index)) {
                    int action = 3;
                    audioService.playerType = action;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(index), 0);
                    }
                    delete = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemSize(playlist.getUri(index), 0);
                    delete = true;
                }

                if (delete) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
            break;

        // Deletes the cached file, either directly or through a DELETE command when the cache
        // service is not bound.
        case 19:
            // Cancel download of audio file and delete it
            if (playlist != null) {
                loadItem = playlist.getItem(index);
                if (loadItem != null)  {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(loadItem.uri);
                    } else {
                        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DELETE",
                                null,
                                getApplicationContext(),
                                AudioCacheService.class);

                        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", loadItem.uri);
                        startService(intent);
                    }
                }
            }
            break;

        case 6:
            // onPrepareDialog for dialog 3 starts the fetch for pendingAudioItem, so the field
            // must be set before showDialog.
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    pendingAudioItem = audioItem;
                    showDialog(3);
                }
            }
            break;

        default:
            return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Binds the service unless it is bound or a bind is already pending, and registers the three
     * local receivers, skipping any receiver that already exists. The closing updateNowPlayingUi
     * does nothing until the service connects, and onServiceConnected repeats it.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Check stream type from preferences
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            // Bind to the AudioService
            Intent intent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.START", null,
                    this, AudioService.class);
            // The player type travels in the bind intent as well.
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.beldanix.show.de.piolin.radio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver  != null){
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if(setRingtoneReceiver == null){
            IntentFilter intentFilter = new IntentFilter("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver  != null){
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.beldanix.show.de.piolin.radio.Radio245720.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.beldanix.show.de.piolin.radio.Radio245720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.beldanix.show.de.piolin.radio.Radio245720.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.beldanix.show.de.piolin.radio.Radio245720.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.beldanix.show.de.piolin.radio.Radio245720.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        // Update progress & blinker if playing
        updateNowPlayingUi();
    }

    /**
     * Acts only while the service plays this list. It restores the title when the cached title
     * view was cleared, shows the elapsed time or 0:00, schedules progressUpdater after 1000 ms
     * while playing, and sets the play and pause buttons.
     */
    private void updateNowPlayingUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if(audioService.hasTrack()) {
                // Restore track name field if visible
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());

                // Get current time position
                int position = audioService.getPosition();
                String timeString = (position != -1)
                        ? TimeFormatter.format(position)
                        : "0:00";
                setCurrentTimeText(timeString);

                if (audioService.isPlaying()) {
                    if (timeCurrentView != null) {
                        // While music is playing, run every second
                        timeCurrentView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows the spinner when the refresh item exists; otherwise refreshInProgress records the
     * request. Example: called from onCreate before the menu exists, it sets the flag to true, and
     * onCreateOptionsMenu then calls it again, which shows the spinner and clears the flag.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        refreshInProgress = (refreshMenuItem == null);
    }

    /**
     * Removes the spinner and drops any deferred request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        refreshInProgress = false;
    }

    private static boolean isExternalStorageMounted() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE hides the ringtone
     * entry.
     */
    private boolean isPhoneCapable() {
        TelephonyManager telephonyManager =
                (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so the result is always true
     * there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saved on every pause, so the list position and current track persist beyond the
        // activity.
        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves the list when it is expandable and the manager is not already saving or expanding. It
     * then cancels the cache sync, unbinds, unregisters the three receivers and drops cached views
     * so they are looked up again after a restart.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Save playlist contents
        if (playlistExpandable && !Radio245720_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind from the service
        if(serviceBound || bindRequested){
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if(audioServiceReceiver != null){
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(setRingtoneReceiver != null){
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The null title view also makes updateNowPlayingUi rewrite the title after the next
        // start.
        trackTitleView = null;
        seekBar = null;
        // Also clears refreshInProgress, so a deferred spinner is not carried into a later menu.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // The running info task is cancelled, and the pending item and service reference are
        // dropped.
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingAudioItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * An expandable list may have been saved or expanded by the manager while the activity was
     * stopped. readStatus reports which, and the list is then expanded again or reloaded with an
     * age of one day.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            // Check if the playlist has been saved or expanded in the background
            switch (Radio245720_PlaylistManager.readStatus(this)) {
            case EXPANDED:
                // Expand playlist & adjust UI
                expandPlaylist();
                break;

            case SAVED:
                // Load playlist & adjust UI
                loadPlaylist(DAY_MILLISECS);
                break;

            default:
                break;
            }
        }
    }

    /**
     * Stores the first completely visible row, or 0 when none is. With a playlist, it also stores
     * the playback state name and the current index under "currentTrack"; commit writes
     * synchronously.
     */
    private void saveScrollPosition()
    {
        //  Save scroll list position =========================================================
        if (layoutManager != null) {
            // Get index of first visible item
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) index = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(LIST_INDEX_PREF, index);

                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_PREF, playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
        // ====================================================================================
    }

    /**
     * Scrolls to the stored row, or to 0 when nothing was stored.
     */
    private void restoreScrollPosition() {
        // Restore scroll position
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt(LIST_INDEX_PREF, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Gives the manager a template playlist built without resource arrays, carrying the id, modes
     * and owner, and then sends the array ids to expand. SAVE_AFTER_EXPANDING makes the manager
     * write the result, and PLAYLIST_EXPANDED reports completion.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245720.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio245720_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio245720/radio_playlist_13";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaybackOrder();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // Set before startService so the manager finds it when the command runs.
        Radio245720_PlaylistManager.setCurrentPlaylist(expander.build());
        // Define the resources to be expanded
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio245720_track_files);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio245720_track_titles);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio245720_track_descriptions);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio245720_track_types);
        // End of expanding resources

        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
                "Radio245720_playlist.json");
        // Save playlist after all is done
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Make icon refresh indefinitely while expanding is in progress
        startRefreshAnimation();
    }

    /**
     * The list reaches the manager through its static setter rather than the intent, so it is set
     * before the SAVE command is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245720.PlaylistManager.action.SAVE",
                null,
                this,
                Radio245720_PlaylistManager.class);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
                "Radio245720_playlist.json");
        Radio245720_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stores the text even when the view is missing, so saved state and the stop logic still see
     * it.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Play and pause are shown alternately, and pause shows only while the service is playing this
     * list. Example: the service playing another list leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingCurrentPlaylist();
        // Show play button
        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        // Show pause button
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Applies the mode to the service and the local list and stores it under REPEAT_MODE. The
     * options menu passes null, so only indicator clicks show a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {

        if (audioService != null) audioService.setRepeatMode(mode);
        if (playlist != null) playlist.repeatMode = mode;

        // Save repeat mode preference
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {

        // Both the local list and the service's list get the mode; after onServiceConnected they
        // may be the same object.
        if (playlist != null) playlist.shuffleMode = mode;

        AudioService audioService = this.audioService;
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) servicePlaylist.shuffleMode = mode;

        // Save shuffle mode preference
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Reuses one Toast, so quick repeated presses replace the text instead of queueing new toasts.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Sets the current row first, even if the adapter cannot provide the item, then hands the list
     * to the service and sends a play command for that row. Clearing trackTitleView makes
     * updateNowPlayingUi rewrite the title. When the service is not bound, the same intent also
     * binds, so onServiceConnected refreshes the bar.
     */
    private void playTrack(int index) {
        if (playlist != null) playlist.setCurrentIndex(index);

        final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem loadItem = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (loadItem == null) {
            return;
        }

        if (audioService != null) {
            // Send intent to start playback
            audioService.setPlaylist(playlist);
            int action = 3;
            audioService.playerType = action;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * True only with a connected service and a list that isSameAs the service's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(AUDIO_PREFERENCES, MODE_PRIVATE);
    }

    /**
     * The stored PLAYLIST_MODE wins; otherwise the order comes from the local list, then the
     * service, then SEQUENTIAL. A stored name that is not a ShuffleMode constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode order = null;
        SharedPreferences prefs = getAudioPreferences();
        String savedOrder = (prefs != null) ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedOrder != null) order = Playlist.ShuffleMode.valueOf(savedOrder);

        if (order == null) {
            order = (playlist != null) ? playlist.shuffleMode :
                    (audioService != null) ? audioService.getShuffleMode() :
                            Playlist.ShuffleMode.SEQUENTIAL;
        }

        return order;
    }

    // Checks whether the cached copy of the given file exists on disk
    private boolean isCachedFilePresent(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getItemPath(path)).exists();
    }

    // Moves the current position of the service playlist to the new playlist and hands it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // A service with no list simply receives the new one.
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.prepare();
                // If the service already holds this list object (by equals), no index mapping is
                // needed. If it holds an unrelated list, the method returns and the service keeps
                // that list.
                if (!audioPlaylist.equals(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentIndex = audioPlaylist.getCurrentIndex();
                    // If the service's current index doesn't point at the item it is actually
                    // playing, the playing item is searched in the new list with indexOf, then
                    // with indexOf(uri). With nothing playing, the index becomes -1.
                    if (currentIndex == -1 || !AudioItem.areSame(audioPlaylist.getItem(currentIndex),
                            audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            currentIndex = newPlaylist.indexOf(playingItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOf(playingItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // Example: the service plays "C" while its index points at another row, and
                    // "C" sits at index 4 in the new list, so 4 becomes current. An index outside
                    // the new list is ignored.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list also takes over the service's playback state before it is handed
                // over.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes are ignored.
        if (index < 0) return;

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Creates the adapter the first time, points it at the new list afterwards, and restores the
     * scroll. With a connected service, a pending autoplay then runs only if the service is
     * stopped or paused on a different list, and the request is consumed either way. Example: a
     * service paused on this list keeps its position, and the autoplay index returns to -1.
     */
    private void refreshPlaylist() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio245720));
        } else {
            AudioListAdapter  adapter = (AudioListAdapter )recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Check if a track should be played automatically
        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrack(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
                autoPlayFirst = false;
            } else if (autoPlayFirst) {
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Reconciles each row's cache entry with file presence, network state and current playback,
     * and reports whether anything changed. The activity field has no constructor and must be
     * assigned before execute; doInBackground reads the activity's fields from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
        Radio245720 activity;

        @Override
        protected Object doInBackground(Object[] objects) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Being offline counts like a missing file in the checks below.
                boolean connected = NetworkUtils.isOnline();
                boolean unmetered = NetworkUtils.isWifi();

                if (activity.audioService != null) {
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playing ?
                            activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) continue;

                        final String path = item.uri;
                        boolean current = item.isSameAs(currentItem);

                        if (activity.audioCacheService.isItemSaved(path)) {
                            // Pinned entries lose the pin when offline or when their file is gone.
                            // Unpinned DOWNLOADED entries are pinned when online with the file
                            // present, and reset to NONE otherwise.
                            CacheItem cacheItem = activity.audioCacheService.getItem(path);

                            // Update caching status
                            if (cacheItem.pinned) {
                                // Check if local file still exists
                                if (!(connected && activity.isCachedFilePresent(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(path, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (connected && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(path, true);
                                } else {
                                    activity.audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // On an unmetered network, queued files that can be downloaded are
                            // requested. A PLAYING or STREAMING entry that is not the service's
                            // current item of this list becomes STOPPED.
                            if (unmetered && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.requestDownload(item.uri, false);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                    && (!playing || !current)) {
                                activity.audioCacheService.setItemState(path, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current row gets STREAMING or PLAYING while the service plays, and
                        // PAUSED while it is paused.
                        if (playing && current) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(path, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(path, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(path, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No audio service, update the cache information only
                    int size = activity.playlist.size();
                    // Without a service only the pin and DOWNLOADED checks run, and rows that need
                    // no change are skipped with continue.
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) continue;

                        final String path = item.uri;

                        if (activity.audioCacheService.isItemSaved(path)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(path);
                            // Update caching status
                            if (cacheItem.pinned) {
                                // Check if local file still exists
                                if (connected && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(path, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (connected && activity.isCachedFilePresent(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(path, true);
                                } else {
                                    activity.audioCacheService.setItemState(path, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the main thread and redraws the list only when the task was not cancelled
            // and something changed.
            Boolean changed = (Boolean)result;

            if (!isCancelled() && changed && activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Handles playlist manager results. Loaded or expanded lists replace the activity's list, a
     * list that could not be loaded starts an expansion, and an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent){
            String action = intent.getAction();
            if ("com.beldanix.show.de.piolin.radio.Radio245720.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Get current playlist & replace template list
                int action_ = 3;
                // Computed before playlist is replaced, so it compares the service with the old
                // list. It is false with no service, and true when the service has no list or
                // holds the same list.
                boolean sameAudioList = !(audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Radio245720_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    // A loaded list always starts with repeat OFF and the stored shuffle order.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Send the playlist to the audio service
                    syncServicePlaylist(playlist);

                    // Refresh template list in main menu
                    refreshPlaylist();

                    // Save playlist to storage
                    savePlaylist();

                    // A service that was on the old list is handed the new one again, after
                    // syncServicePlaylist may already have done so.
                    if (sameAudioList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = action_;
                    }

                    updateNowPlayingUi();

                    // Start blinking if music is paused
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinkTimer != null ) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if("com.beldanix.show.de.piolin.radio.Radio245720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Expand playlist
                expandPlaylist();
            } else if("com.beldanix.show.de.piolin.radio.Radio245720.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Get current playlist & replace template list
                int action_ = 3;
                // Same hand-over as for a loaded list but without saving, because the expansion
                // was sent with SAVE_AFTER_EXPANDING; the spinner stops even when no list arrived.
                boolean sameAudioList = !(audioService == null || (audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackOrder();
                Playlist loadedPlaylist = Radio245720_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Send the playlist to the audio service
                    syncServicePlaylist(playlist);

                    // Refresh template list in main menu
                    refreshPlaylist();

                    if (sameAudioList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = action_;
                    }
                }

                // Stop animating menu refresh button
                stopRefreshAnimation();
            } else if ("com.beldanix.show.de.piolin.radio.Radio245720.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do here
            } else if ("com.beldanix.show.de.piolin.radio.Radio245720.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringValue = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS");
                if (stringValue != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // has an effect here: it stops the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringValue);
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

}
