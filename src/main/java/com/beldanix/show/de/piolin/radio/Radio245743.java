/*
 * Shows a fixed radio playlist in a RecyclerView and plays it through a bound AudioService. It
 * offers play, pause and stop controls, a track-info dialog, sharing, and setting a track as
 * ringtone, notification or alarm sound. onCreate either builds the playlist straight from
 * resource arrays or asks Radio245743_PlaylistManager to load or expand it, and
 * PlaylistManagerReceiver swaps in the result when the broadcast arrives. onStart binds the audio
 * service and registers three local receivers, and onStop saves the playlist, unbinds and
 * unregisters them, so the two must stay paired. The playlist field, autoPlayTrack and
 * autoPlayFirst are shared by onServiceConnected and refreshPlaylistView. Whichever of them first
 * runs with both a playlist and a service consumes the pending auto-play request.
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
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Radio245743
    extends AndromoActivity
    implements View.OnClickListener,
               AudioListAdapter.ItemClickListener,
               AudioListAdapter.ContextMenuListener,
               PlaylistEvents.OnTrackSelectedListener,
               PlaylistEvents.ContextListener
{
    private static boolean firstLaunch = true;

    /**
     * Kept so saveScrollPosition and restoreScrollPosition can read and set the first visible row.
     * recyclerView is looked up once in onCreate and used without null checks after that.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * The list the screen shows. It is built directly in onCreate, replaced by the service's own
     * instance in onServiceConnected when isSameAs matches, or replaced by the manager's instance
     * on PLAYLIST_LOADED or PLAYLIST_EXPANDED. It stays null until one of these runs, which is why
     * most uses check it first.
     */
    private Playlist playlist;

    private CacheConnectionHandle cacheHandle;
    private boolean cacheServiceBound;
    /**
     * Set only by cacheConnection. While it is null, the cache actions in onContextItemSelected
     * fall back to starting AudioCacheService with an intent, and CacheSyncTask skips its work.
     */
    private AudioCacheService audioCacheService;
    /**
     * Cancelled with interruption and dropped in onStop, so a running sync does not continue after
     * the activity stops.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * May be null, because onStop clears it. progressUpdater and the POSITION_CHANGED branch then
     * update only the time text, and the Stopped state handler looks the seek bar up again from
     * the layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Passed to AppLabels.getLabel to build share text when neither the service nor the playlist
     * yields a description.
     */
    int trackIndex = -1;
    /**
     * Last text given to setTrackTitleText. It is kept even when the title view is missing, so
     * onSaveInstanceState can save it and onCreate can show it again. The Stopped handlers compare
     * it with the no_track string.
     */
    private String statusText;
    /**
     * Together with pendingItemIndex, records which PERMISSION_REQUEST_TO_SET_* code and which
     * playlist index a permission flow is for. The values survive the trip to the Settings screen
     * or the system permission dialog. -1 in either means no flow is pending, and each way the
     * flow can end resets both to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * True when Playlist.isExpandable reports that the resource playlist goes through the manager.
     * It decides whether onStop saves and onRestart reloads, and it is carried through saved
     * state.
     */
    private boolean playlistExpandable;
    /**
     * Static, so one checker is shared by all instances of this activity.
     */
    private static ParentChecker parentChecker = new ParentChecker();
    private int toolbarColor;
    /**
     * Colours for the play, pause, stop and text controls, used until applyToolbarColor replaces
     * controlColor with a theme or swatch colour.
     */
    private int controlColor = 0xDFFFFFFF;
    private int controlTintColor = 0xDFFFFFFF;

    // Audio service.
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * Reference taken from the binder. onServiceDisconnected leaves it set and only onDestroy
     * clears it, so code tests this field for null rather than relying on serviceBound.
     */
    private AudioService audioService;
    /**
     * serviceBinding is set before bindService and serviceBound once the connection arrives.
     * onStart binds only when both are false, and onStop unbinds when either is true, which also
     * releases a bind whose connection has not arrived yet.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Runs when the audio service binds. It refreshes the controls, then decides which playlist
     * instance the activity and the service share, and finally starts any pending auto-play track.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder; any other IBinder makes this cast
            // throw ClassCastException.
            ServiceBinder typedBinder = (ServiceBinder) binder;
            audioService = (AudioService) typedBinder.serviceRef.get();
            serviceBound = true;

            updatePlaybackUi();

            // If the service is paused on this playlist, the time text should stay steady, so the
            // blinker started by earlier broadcasts is stopped.
            if ((audioService != null) &&
                (isPlayingCurrentPlaylist()))
            {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (titleBlinker != null) {
                        titleBlinker.stop();
                    }
                }
            }

            if ((playlist != null) &&
                (audioService != null))
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks takes this activity's playlist, with player type 3 and
                // auto-play off, so binding alone does not start playback.
                if ((servicePlaylist == null) ||
                    (servicePlaylist.size() == 0))
                {
                    // Set the playlist for the new service instance.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // When the service already holds an equivalent list, the activity adopts the
                    // service's instance, so its current index and playback state match what is
                    // playing, and the adapter is pointed at the same object. A different,
                    // non-empty service list is left alone.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Update the adapter's playlist.
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // The pending track is played once and reset to -1. This path plays without
                // checking whether the service is stopped or paused, unlike refreshPlaylistView.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        } // onServiceConnected(ComponentName, IBinder)

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its reference until onDestroy.
            serviceBound = false;
        }
    };
    /**
     * On connect it names the cache file to use and merges in this activity's own cache file. On
     * disconnect only the flag and cacheHandle are cleared, and audioCacheService keeps its
     * reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder typedBinder = (ServiceBinder) binder;
            audioCacheService = (AudioCacheService) typedBinder.serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio245743_cache.dat");
        } // onServiceConnected(ComponentName, IBinder)

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            cacheHandle = null;
        }
    };

    /**
     * Each receiver is created and registered with broadcastManager in onStart, then unregistered
     * and set to null in onStop. A null field means not registered, and that is what prevents a
     * second registration.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, before onStart registers any receiver with it.
     */
    private LocalBroadcastManager broadcastManager;

    // Toast.
    private Toast toast = null;

    // Blink controller.
    private BlinkController titleBlinker = new BlinkController(new Runnable() {
        // Each run flips titleBlinkOn and shows or hides currentTimeView to match, so repeated
        // runs make the time text blink. Nothing happens while the view has not been found. The
        // blinker is started on Preparing, Playing and Stopped broadcasts and stopped on Paused.
        @Override
        public void run() {
            if (currentTimeView != null) {
                if (titleBlinkOn) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });
    /**
     * Blink phase: true means the next run shows the time view, false means it hides it.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted
     * from task callbacks change fields and dialogs there.
     */
    private final Handler handler = new Handler();

    // Updates the seek bar and the current time once a second while playing.
    private Runnable progressUpdater = new Runnable() {
        // The runnable reposts itself only while isPlaying is true, so the loop ends by itself on
        // pause or stop. A position of -1 means the service has none, and the text then shows
        // 0:00. With a seek bar it reposts on the seek bar; otherwise it reposts on
        // currentTimeView.
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int msec = audioService.getPosition();
                    if (msec != -1) {
                        seekBar.setProgress(msec);
                        setCurrentTimeText(TimeFormatter.format(msec));
                    } else {
                        seekBar.setProgress(msec);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                    return;
                }
                // Without a seek bar, as after onStop, only the time text is updated.
                int msec = audioService.getPosition();
                if (msec != -1) {
                    setCurrentTimeText(TimeFormatter.format(msec));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    // May need to start playback after load.
    private boolean autoPlayFirst;
    /**
     * autoPlayTrack is a track index from the AutoPlayTrack intent extra, with -1 meaning none,
     * and autoPlayFirst asks for track 0 instead. Both are cleared by whichever of
     * onServiceConnected or refreshPlaylistView consumes them.
     */
    private int autoPlayTrack = -1;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and reset to false in the next onPause.
     */
    private boolean configChanging;

    // Menu bar.
    private MenuItem refreshMenuItem;
    /**
     * refreshMenuItem is the refresh action item, or null before onCreateOptionsMenu runs or when
     * refresh was removed. startProgressWhenReady records that showRefreshProgress ran before the
     * menu existed, so onCreateOptionsMenu shows the spinner later. needRefreshAction decides
     * whether the refresh item is kept. Both flags are saved across recreation.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    // Permissions.
    private boolean ringtoneAllowed = false;
    /**
     * Each flag gates both adding the matching context-menu entry and acting on it in
     * onContextItemSelected, so a false flag hides that action entirely.
     */
    private boolean notificationSoundAllowed = false;
    private boolean alarmSoundAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Read in onCreateOptionsMenu to decide whether the share item is forced onto the toolbar or
     * removed.
     */
    private boolean showShareAction = false;

    // Track info.
    private View trackInfoView;
    /**
     * Values shown in the track-info dialog, whose inflated view trackInfoView is created in
     * onCreateDialog. The values are filled by the track-info callbacks just before showDialog,
     * and they are saved and restored with the instance state so the dialog can be rebuilt after
     * recreation. trackInfoScrollY is the description's scroll offset.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is non-null while the progress dialog is up and is
     * restored from saved state, so onPrepareDialog can start the fetch again when the dialog
     * returns.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose stats came back empty. isNewStatusText returns false for
     * it, so that stream opens the dialog without a new StreamInfoTask. It is written in a
     * runnable posted by showTrackInfo and saved under the key LastBad7Html.
     */
    volatile String lastBadHtml;
    /**
     * True while the track-info dialog is showing; its OK button and its cancel listener clear it.
     */
    boolean showingTrackInfo;

    /**
     * Rotation read in onCreate; it stays -1 when no display is returned.
     */
    private int displayRotation = -1;

    ///////////////////////////////////////////////////////////////////////////
    // Static interface
    ///////////////////////////////////////////////////////////////////////////

    private static String getEventName() {
        // "Radio".toLowerCase() gives "radio", so this returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    ///////////////////////////////////////////////////////////////////////////
    // Activity lifecycle events
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Order matters here. The control stub is inflated before the buttons are looked up, because
     * the buttons live in the inflated layout. The RecyclerView is set up before the playlist is
     * built, because refreshPlaylistView attaches an adapter to it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio245743_activity_title);
        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        boolean trackInfoPending = false;
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            // AdapterView.INVALID_POSITION is -1, the same value as View.NO_ID, so ViewStub leaves
            // the inflated root with the id from its own layout.
            controlStub.setInflatedId(AdapterView.INVALID_POSITION);
            View controls = controlStub.inflate();
            if (controls == null) {
                controlStub.setVisibility(View.GONE);
            }
        }

        // Controls.
        if (playButton == null) {
            // Each button is wired only if the inflated layout contains it. A missing play or
            // pause button is left null and looked up again by updatePlayPauseButtons.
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

        // Track list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // Restores what onSaveInstanceState wrote, so the string keys here and there must match
        // exactly. A saved trackInfoItem or a visible dialog marks track info as pending, which
        // changes the age limit of the playlist load below.
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts back the last title text before any service update arrives.
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Track to play automatically, if any.
        Intent intent = getIntent();
        // autoPlayTrack stays -1 unless the launching intent names a track; that track is played
        // once the list and the service are both ready.
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // Playlist.
        if (!Radio245743_PlaylistManager.isLoadingOrExpanding(this)) {
            // The manager is idle at this point, so the playlist is either loaded through it when
            // expandable or built right here from resource arrays. When the manager is busy, the
            // else branch waits for its broadcast.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio245743_track_types, R.array.Radio245743_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, is the maximum age sent with the
                // LOAD request. When a track-info dialog is being restored, 0 is sent instead.
                long maxAgeMillis = (24 * 60 * 60 * 1000);
                if (showingTrackInfo || trackInfoPending) {
                    maxAgeMillis = 0;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Resources are current, so create the automatic playlist immediately.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // Non-expandable playlists skip the manager. The expander builds the list from the
                // four resource arrays with the stored shuffle mode and repeat off, and
                // refreshPlaylistView shows it at once.
                expander.id = "Radio245743/radio_playlist_34";
                expander = expander.withResources(this, R.array.Radio245743_track_files, R.array.Radio245743_track_titles, R.array.Radio245743_track_descriptions, R.array.Radio245743_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshPlaylistView();
            }
        } else {
            // The playlist manager is working in the background. We'll call refreshPlaylistView
            // when the PLAYLIST_LOADED or EXPANDED broadcast is received.
            if (savedInstanceState == null) {
                // After recreation the saved flags are already restored, so expandability is
                // worked out only on a fresh start.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio245743_track_types, R.array.Radio245743_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expansion already in progress shows the refresh spinner now, or defers it until
            // the menu exists.
            if (Radio245743_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }

        // Set up volume control.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Ads.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Current display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyToolbarColor to take the title colour from the toolbar theme.
        applyToolbarColor(-1);
    } // onCreate(Bundle)

    /**
     * Asks the manager service to load the saved JSON playlist, no older than maxAgeMillis. The
     * outcome comes back to PlaylistManagerReceiver as a PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or
     * ERROR broadcast, and NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245743.PlaylistManager.action.LOAD", null, Radio245743.this, Radio245743_PlaylistManager.class);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245743_playlist.json");
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio245743_activity_title);
    }

    // Detailed file or podcast episode?
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    // Ads.
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    // Toolbar.
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Return leg of the WRITE_SETTINGS flow started by requestWriteSettingsThenSet. If the
     * permission was granted and a request is pending, the flow moves on to the storage permission
     * check; otherwise the pending request is dropped. The superclass sees every result, this one
     * included.
     */
    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
            // Returned from Settings > Modify System Settings.
            if (canWriteSettings()) {
                if ((pendingRequestCode != -1) &&
                        (pendingItemIndex != -1))
                {
                    // Got WRITE_SETTINGS.
                    // Check for WRITE_EXTERNAL_STORAGE.
                    requestStoragePermissionThenSet(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, responseCode, intent);
    } // onActivityResult(int, int, Intent)

    /**
     * primaryColor -1 means there is no swatch colour, so the control bar background is left as it
     * is. The title colour is applied in either case.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor,
                                        int titleColor)
    {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(titleColor);
    } // onToolbarSwatchReady(int, int)

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Writes the keys that onCreate reads. The scroll offset is written only while the dialog is
     * showing; otherwise onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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

        // Save title text.
        outState.putString("StatusText", statusText);
    } // onSaveInstanceState(Bundle)

    /**
     * Reads the player type preference, binds AudioService once, and registers the three
     * receivers. serviceBinding blocks a second bind while the first is pending. updatePlaybackUi
     * also runs here, for a service reference kept from before.
     */
    @Override
    public void onStart() {
        super.onStart();

        streamMode = PodcastPreferences.getPlayerType(this);
        if ((!serviceBound) && (!serviceBinding)) {
            // Bind the service.
            serviceBinding = true;
            Intent intent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.START", null, Radio245743.this, AudioService.class);
            // Player type 3 is the value this activity sets everywhere it talks to the service.
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Register receivers.
        if (audioServiceReceiver == null) {
            // Registration is skipped when the receiver already exists, so each registration pairs
            // with exactly one unregister in onStop.
            IntentFilter intentFilter = new IntentFilter("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.beldanix.show.de.piolin.radio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.beldanix.show.de.piolin.radio.Radio245743.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.beldanix.show.de.piolin.radio.Radio245743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.beldanix.show.de.piolin.radio.Radio245743.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.beldanix.show.de.piolin.radio.Radio245743.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.beldanix.show.de.piolin.radio.Radio245743.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }

        updatePlaybackUi();
    } // onStart()

    /**
     * Only expandable playlists are refreshed on return. An EXPANDED status runs the expansion
     * again, a SAVED status reloads the file with the one-day limit, and any other status leaves
     * the current list in place.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus status = Radio245743_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAgeMillis = (24 * 60 * 60 * 1000);
                loadPlaylist(maxAgeMillis);
            }
        }
    } // onRestart()

    /**
     * Saves the playlist unless the manager is already saving or expanding, then cancels the cache
     * sync, unbinds, unregisters the receivers, and drops the cached seek bar and title view so
     * later updates look them up again.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            // Save the current playlist.
            if (!Radio245743_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding when only serviceBinding is set releases a connection that was requested but
        // has not arrived yet.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister receivers.
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Nulling trackTitleView makes the next updatePlaybackUi rewrite the title from the
        // service.
        trackTitleView = null;
        seekBar = null;

        // Removes the spinner and clears startProgressWhenReady, so a pending refresh indicator
        // does not carry over.
        hideRefreshProgress();
    } // onStop()

    /**
     * Cancels a running track-info fetch and clears the fetch item and the service reference
     * before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    } // onDestroy()

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Stores the list position, playback state and current track in the activity's preferences
     * each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        configChanging = false;
    } // onPause()

    @Override
    public void onResume() {
        super.onResume();
    } // onResume()

    /**
     * Called during a configuration change; it sets configChanging, which the next onPause resets.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Share is forced onto the toolbar only when showShareAction is set; otherwise it is removed.
     * The refresh item is kept only when needRefreshAction is set, and if a refresh started before
     * the menu existed, its spinner is shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result = true;

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, true);
        return result;
    } // onCreateOptionsMenu(Menu)

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean result = true;
        result = super.onPrepareOptionsMenu(menu);
        return result;
    } // onPrepareOptionsMenu(Menu)

    /**
     * The shuffle cases leave handled false, so the superclass also receives those items after the
     * mode is set. The repeat cases count as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        // Handle item selection
        if (!handled) {
            int itemId = item.getItemId();
            switch (itemId) {
            case R.id.shuffle_mode_on:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(shuffleMode, null);
                }
                break;
            case R.id.shuffle_mode_off:
                {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(shuffleMode, null);
                }
                break;
            case R.id.repeat_mode_off:
                {
                    if (playlist != null) {
                        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, null);
                        handled = true;
                    }
                }
                break;
            case R.id.repeat_mode_single:
                {
                    if (playlist != null) {
                        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, null);
                        handled = true;
                    }
                }
                break;
            case R.id.repeat_mode_all:
                {
                    if (playlist != null) {
                        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, null);
                        handled = true;
                    }
                }
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved first so restoreScrollPosition returns to the same row
            // when the expanded list is shown.
            case R.id.refresh:
                {
                    saveScrollPosition();
                    expandPlaylist();
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                }
                break;
            // Share text comes from the first source that has something: the service's now-playing
            // text plus the remote URI, then the playlist's current item through describeTrack,
            // then the app label. For example, now-playing "Song" on a remote item with uri U
            // gives the listening_to text for "Song", a space, then U.
            case R.id.share:
                String watchText = "";
                if ((audioService != null) && (audioService.hasTrack())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) &&
                        (!title.equals(getString(R.string.no_track))))
                    {
                        watchText = getString(R.string.listening_to, title);
                    }
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if ((serviceItem != null) && serviceItem.isRemote()) {
                        if (watchText.length() > 0) {
                            watchText += " ";
                        }
                        watchText += serviceItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem playlistItem = playlist.getCurrentItem();
                    watchText = describeTrack(playlistItem);
                }
                if (watchText.length() == 0) {
                    watchText = getString(R.string.listening_to, AppLabels.getLabel(this, trackIndex));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, watchText);
                startActivity(intent);
                handled = true;
                break;
            // Sends the service's stop action when a service reference exists; the item counts as
            // handled either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    } // onOptionsItemSelected(MenuItem)

    /**
     * Only the first grant result is checked, since each request asks for WRITE_EXTERNAL_STORAGE
     * alone. The pending request is cleared on every path, whether the permission was granted or
     * not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case PERMISSION_REQUEST_TO_SET_RINGTONE:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case PERMISSION_REQUEST_TO_SET_NOTIFICATION_SOUND:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case PERMISSION_REQUEST_TO_SET_ALARM_SOUND:
            if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                setItemAsSound(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    } // onRequestPermissionsResult(int, String[], int[])

    /**
     * Null or empty messages are ignored, and the toast is created once and then only has its text
     * replaced.
     */
    private void showToast(String msg) {
        if ((msg != null) && (msg.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Misc
    ///////////////////////////////////////////////////////////////////////////

    private void applyToolbarColor(int titleColor) {
        // titleColor -1 means take the primary colour of the toolbar theme; if the theme attribute
        // resolves to 0, controlColor keeps its previous value. controlTintColor is then derived
        // from the theme's secondary colour, and controlColor is applied to whichever play, pause,
        // stop and text views exist.
        if (titleColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                titleColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                controlColor = titleColor;
            }
        } else {
            controlColor = titleColor;
        }
        controlTintColor = controlColor;
        int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            controlTintColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), controlColor);
        }
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    } // applyToolbarColor(int)

    /**
     * Checks run in this order: storage mounted, a playlist, a valid index, a non-null item, not a
     * live stream, and for ringtones a phone radio. Only when all of them pass is
     * SetRingtoneService started with the item, the playlist's audio folder and the
     * RingtoneManager type. Each failure shows its own toast.
     */
    private void setItemAsSound(int itemIndex, int type) {
        boolean mounted = isExternalStorageMounted();
        if (mounted) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(itemIndex)) {
                    item = playlist.getItem(itemIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String text = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                    } else if ((!hasPhoneRadio()) && (type == RingtoneManager.TYPE_RINGTONE)) {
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
            String text = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
        }
    } // setItemAsSound(int, int)

    ///////////////////////////////////////////////////////////////////////////
    // Touch / mouse interaction
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View view) {
        // Play hands this activity's playlist to the service before starting it, so pressing play
        // switches the service to this list at its current index. Prev and next go through the
        // service only when it holds this playlist; otherwise they move the local cursor and
        // redraw the list.
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    String playAction = audioService.getPlayAction();
                    Intent intent = new Intent(playAction, null, this, audioService.getClass());
                    // With no playlist the index sent is 0; with one, it is the current index,
                    // which may be -1.
                    int index = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", index);
                    intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    String pauseAction = audioService.getPauseAction();
                    Intent intent = new Intent(pauseAction, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    String stopAction = audioService.getStopAction();
                    Intent intent = new Intent(stopAction, null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    String prevAction = audioService.getPreviousAction();
                    Intent intent = new Intent(prevAction, null, this, audioService.getClass());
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
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    String nextAction = audioService.getNextAction();
                    Intent intent = new Intent(nextAction, null, this, audioService.getClass());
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
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes
                // SEQUENTIAL.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles through OFF, ONE_TRACK and ALL_TRACKS, then back to OFF. With no
                // playlist it starts from OFF and moves to ONE_TRACK.
                Playlist.RepeatMode repeatMode = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                if (repeatMode == Playlist.RepeatMode.OFF) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                } else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                } else {
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                }
            }
        }
    } // onClick(View)

    /**
     * Builds "title (album, artist, year)", leaving out empty parts, then appends the URI for
     * remote items. For example, title "Song", artist "Band" and year "1999" with no album give
     * "Song (Band, 1999)". An item with no title uses its URI alone, a null item gives empty text,
     * and the result always goes through the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            boolean hasAlbum = false;
            boolean hasArtist = false;
            boolean hasYear = false;
            if ((item.title != null) &&
                (item.title.length() > 0))
            {
                String title = item.title;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                if (album != null) {
                    if (album.length() > 0) {
                        hasAlbum = true;
                    }
                }
                if (artist != null) {
                    if (artist.length() > 0) {
                        hasArtist = true;
                    }
                }
                if (year != null) {
                    if (year.length() > 0) {
                        hasYear = true;
                    }
                }
                if ((hasAlbum) ||
                    (hasArtist) ||
                    (hasYear))
                {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                text = title;
                // Remote items get their URI appended after a space.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += item.uri;
                }
            } else {
                if ((item.uri != null) && (item.uri.length() > 0)) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    } // describeTrack(AudioItem)

    /**
     * The playlist object is handed over through the static setCurrentPlaylist before the SAVE
     * intent starts; the intent itself names only the file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245743.PlaylistManager.action.SAVE", null, Radio245743.this, Radio245743_PlaylistManager.class);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245743_playlist.json");
        Radio245743_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    } // savePlaylist()

    /**
     * Only MEDIA_MOUNTED counts, so read-only or removed storage returns false.
     */
    private static boolean isExternalStorageMounted() {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }

        return false;
    } // isExternalStorageMounted()

    /**
     * Returns true when no TelephonyManager is available or when the phone type is anything other
     * than PHONE_TYPE_NONE.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if ((telephonyManager == null) ||
            (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE))
        {
            return true;
        }

        return false;
    } // hasPhoneRadio()

    /**
     * Below Build.VERSION_CODES.M there is no runtime check, so writing settings is treated as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    } // canWriteSettings()

    // True if the cache service has a file with the given name on disk.
    private boolean cachedFileExists(String fileName) {
        // Returns false before touching the file system when the service is missing or the name is
        // null or empty.
        return (audioCacheService != null) && (fileName != null) && (fileName.length() > 0) &&
            new File(audioCacheService.getItemPath(fileName)).exists();
    } // cachedFileExists(String)

    /**
     * Maps the three RingtoneManager types to their display strings; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int stringId = 0;
        if (type == RingtoneManager.TYPE_RINGTONE) {
            stringId = R.string.ringtone;
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            stringId = R.string.notification_sound;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            stringId = R.string.alarm_sound;
        } else {
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(stringId);
    } // getRingtoneTypeName(int)

    /**
     * Looks the view up lazily and caches it; it does nothing if the layout has no time view.
     */
    private void setCurrentTimeText(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    } // setCurrentTimeText(String)

    // Sets the text of TextView R.id.track_title.
    private void setTrackTitleText(String title) {
        // statusText is updated first, even when the view is missing, so the text survives into
        // saved state.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    } // setTrackTitleText(String)

    /**
     * Moves the playlist cursor first. The service is started only if the adapter has an item at
     * index and a service reference exists; otherwise the cursor change is all that happens. If
     * the service is not bound, it is bound again with the same intent.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                String playAction = audioService.getPlayAction();
                Intent intent = new Intent(playAction, null, this, audioService.getClass());
                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", index);
                startService(intent);
                // Clearing trackTitleView makes updatePlaybackUi write the new now-playing title
                // instead of keeping the old one.
                trackTitleView = null;
                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updatePlaybackUi();
                }
            }
        }
    } // playTrack(int)

    /**
     * Acts only when the service holds this playlist. The title is written only when
     * trackTitleView is null, which is on first use or after playTrack or onStop cleared it. A
     * playing service also schedules progressUpdater.
     */
    private void updatePlaybackUi() {
        if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
                if (audioService.hasTrack()) {
                    if (trackTitleView == null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    int msec = audioService.getPosition();
                    if (msec != -1) {
                        String time = TimeFormatter.format(msec);
                        setCurrentTimeText(time);
                    } else {
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        if (currentTimeView != null) {
                            currentTimeView.postDelayed(progressUpdater, 1000);
                        }
                    }
                } else {
                    setCurrentTimeText("0:00");
                }

                // Set buttons.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    } // updatePlaybackUi()

    /**
     * The pause button shows only when the service is playing this playlist; in every other case
     * the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = false;

        if (playing) {
            if (isPlayingCurrentPlaylist()) {
                show = true;
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    } // updatePlayPauseButtons(boolean)

    /**
     * True whenever the service holds a playlist that isSameAs this one, whether that list is
     * playing, paused or stopped.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playing = false;

        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (playlist.isSameAs(servicePlaylist)) {
                playing = true;
            }
        }

        return playing;
    } // isPlayingCurrentPlaylist()

    /**
     * Sets the mode on both the activity's playlist and the service's playlist, and stores its
     * enum name under PLAYLIST_MODE with a synchronous commit. toastText is null for menu changes,
     * which then show no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Update the mode of the active playlist.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        // Always update the service playlist.
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    } // setShuffleMode(Playlist.ShuffleMode, String)

    /**
     * Falls back in order: the activity's playlist, then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;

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
    } // getShuffleMode()

    /**
     * Same pattern as setShuffleMode, except that the service is told through setRepeatMode and
     * the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // Update the mode of the active service.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        // Update the mode of the active playlist.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ((toastText != null) && (toastText.length() > 0)) {
            showToast(toastText);
        }
    } // setRepeatMode(Playlist.RepeatMode, String)

    ///////////////////////////////////////////////////////////////////////////
    // RecyclerView interaction
    ///////////////////////////////////////////////////////////////////////////

    // A track in the list was clicked.
    @Override
    public void onItemClick(int index) {
        // Negative indices are ignored. Any other index goes to playTrack, which moves the cursor
        // but starts nothing if the adapter has no item there.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    } // onItemClick()

    /**
     * Each entry uses the track index as its item id and the action as its group id, and
     * onContextItemSelected reads both back. Track info is offered only when the item exists, and
     * the ringtone entry also needs a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null) {
            if (playlist.isValidIndex(index)) {
                AudioItem item = playlist.getItem(index);
                if (item != null) {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
                } else {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneAllowed) {
                    if (hasPhoneRadio()) {
                        menu.add(MENU_GROUP_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
                    }
                }
                if (notificationSoundAllowed) {
                    menu.add(MENU_GROUP_NOTIFICATION_SOUND, index, 0,
                        R.string.audio_context_menu_notification_sound);
                }
                if (alarmSoundAllowed) {
                    menu.add(MENU_GROUP_ALARM_SOUND, index, 0,
                        R.string.audio_context_menu_alarm_sound);
                }
                if (shareAllowed) {
                    menu.add(MENU_GROUP_SHARE, index, 0,
                        R.string.audio_context_menu_share);
                }
            }
        }
    } // onCreateContextMenu(ContextMenu, int)

    /**
     * The item id carries the track index and the group id carries the action. An id of -1 and
     * unknown groups go to the superclass. Each handled group returns true, even when its guards
     * skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            int group = item.getGroupId();
            switch (group) {
            // Stores the item and opens the progress dialog; onPrepareDialog then starts the fetch
            // for trackInfoItem.
            case MENU_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // The sound entries first ask for WRITE_SETTINGS when it is missing and then for
            // storage; with WRITE_SETTINGS already granted, they go straight to the storage check.
            case MENU_GROUP_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(PERMISSION_REQUEST_TO_SET_RINGTONE, index);
                    } else {
                        requestWriteSettingsThenSet(PERMISSION_REQUEST_TO_SET_RINGTONE, index);
                    }
                }
                break;
            case MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationSoundAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(PERMISSION_REQUEST_TO_SET_NOTIFICATION_SOUND, index);
                    } else {
                        requestWriteSettingsThenSet(PERMISSION_REQUEST_TO_SET_NOTIFICATION_SOUND, index);
                    }
                }
                break;
            case MENU_GROUP_ALARM_SOUND:
                if (alarmSoundAllowed) {
                    if (canWriteSettings()) {
                        requestStoragePermissionThenSet(PERMISSION_REQUEST_TO_SET_ALARM_SOUND, index);
                    } else {
                        requestWriteSettingsThenSet(PERMISSION_REQUEST_TO_SET_ALARM_SOUND, index);
                    }
                }
                break;
            case MENU_GROUP_SHARE:
                if (shareAllowed) {
                    Intent intent = null;
                    String watchText = "";
                    if (playlist != null) {
                        AudioItem playlistItem = playlist.getItem(index);
                        if (playlistItem != null) {
                            watchText = describeTrack(playlistItem);
                            if (watchText.length() == 0) {
                                watchText = getString(R.string.listening_to, AppLabels.getLabel(this, trackIndex));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, watchText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case MENU_PLAY:
            case MENU_PLAY_2:
                // Play the selected item.
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_PLAY_PAUSE:
                // Pause and stop act only when the service holds this playlist and isCurrentIndex
                // allows the index.
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlaylistItem = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlaylistItem) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_STOP:
                if ((audioService != null) && (playlist != null)) {
                    boolean isPlaylistItem = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlaylistItem) {
                        if (playlist.isCurrentIndex(index)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                }
                break;
            // For the current track of a playlist the service holds, playback is rewound to 0 and,
            // if the cache service is bound, the item's cached size is set to 0. Other tracks only
            // get the size reset, and only when the cache service is bound. The list redraws when
            // either happens.
            case MENU_REMOVE_ITEM:
                if ((audioService != null) && (playlist != null)) {
                    boolean remove = false;
                    boolean isPlaylistItem = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlaylistItem && playlist.isCurrentIndex(index)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                        }
                        remove = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(index), 0);
                        remove = true;
                    }
                    if (remove) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Downloadable, non-live items are queued for download without auto-play, directly
            // through the bound cache service or, when it is unbound, by starting it with a
            // DOWNLOAD intent.
            case MENU_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) &&
                        (audioItem.isDownloadable()) &&
                        (!audioItem.type.isLiveStream()))
                    {
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", audioItem.uri);
                            serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.requestDownload(audioItem.uri, false);
                        }
                    }
                }
                break;
            case MENU_AUTOPLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if ((audioItem != null) &&
                        (audioItem.isDownloadable()) &&
                        (!audioItem.type.isLiveStream()))
                    {
                        // Two request codes from RequestCodes.next() keep the reload PendingIntent
                        // and the play PendingIntent distinct, because PendingIntents with the
                        // same request code and an equal intent resolve to the same one.
                        int requestCode = RequestCodes.next();
                        Playlist servicePlaylist = playlist;
                        String title = audioItem.title;
                        Intent intentToSend = new Intent("com.beldanix.show.de.piolin.radio.audio.action.PLAY", null, this, AudioService.class);
                        intentToSend.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", index);
                        intentToSend.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                        if (servicePlaylist != null) {
                            intentToSend.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_ID", servicePlaylist.id);
                        }
                        intentToSend.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio245743_PlaylistManager.getPrefix());

                        if ((title != null) && (!title.isEmpty())) {
                            intentToSend.putExtra("com.beldanix.show.de.piolin.radio.extra.TITLE", title);
                        }

                        // Tell the service how to re-load the playlist, after the download completes.
                        Intent loadIntent = Radio245743_PlaylistManager.createLoadIntent(this,
                            "Radio245743_playlist.json");
                        PendingIntent reloadIntent = PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0);
                        intentToSend.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_LOAD_INTENT", reloadIntent);
                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, intentToSend, 0);

                        // The play PendingIntent goes along with the download request, either
                        // through the bound cache service or through a DOWNLOAD intent with
                        // AUTOPLAY set to true.
                        if (autoplayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri, false, true, autoplayIntent);
                            } else {
                                Intent serviceIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", audioItem.uri);
                                serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", true);
                                serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT", autoplayIntent);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Deletes the cached file for the item, directly or through a DELETE intent when the
            // cache service is not bound.
            case MENU_DELETE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent serviceIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", audioItem.uri);
                            startService(serviceIntent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancel needs the bound cache service; without it nothing happens.
            case MENU_CANCEL:
                if ((playlist != null) && (audioCacheService != null)) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    } // onContextItemSelected(MenuItem)

    ///////////////////////////////////////////////////////////////////////////
    // Dialogs
    ///////////////////////////////////////////////////////////////////////////

    @Override
    protected Dialog onCreateDialog(int id) {
        // With managed dialogs, this creates each dialog once, and onPrepareDialog fills or drives
        // it each time it is shown. The info dialog's view is kept in trackInfoView. Cancelling
        // the progress dialog cancels the fetch and removes the dialog, so the next request builds
        // a fresh one.
        Dialog dialog = null;

        if (id == DIALOG_TRACK_INFO) {
            LayoutInflater inflater = LayoutInflater.from(this);
            trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                })
                .create();
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            String message = getString(R.string.getting_track_info);
            progressDialog.setMessage(message);
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    // Acts only while a fetch is running; removeDialog also discards the managed
                    // instance.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
            });
        } else {
            // Default.
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    } // onCreateDialog(int)

    /**
     * For the info dialog, this copies the trackInfo fields into the view and hides each heading,
     * line and text trio whose value is empty. For the progress dialog it starts the fetch, so
     * each showing of that dialog launches one task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {
            if ((showingTrackInfo) &&
                (trackInfoView != null))
            {
                TextView overviewText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (overviewText != null) {
                    // A null or empty title shows the track_has_no_title string instead.
                    String text = (trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                    overviewText.setText(text);
                }

                View artistTextLabel = (View) trackInfoView.findViewById(R.id.artist_heading);
                View artistSeparator = (View) trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    // Show the label, underline, and text, in that order.
                    if (artistTextLabel != null) {
                        artistTextLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // No text, so hide the label, underline, and text.
                    if (artistTextLabel != null) {
                        artistTextLabel.setVisibility(View.GONE);
                    }
                    if (artistSeparator != null) {
                        artistSeparator.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumTextLabel = (View) trackInfoView.findViewById(R.id.album_heading);
                View albumSeparator = (View) trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    // Show the label, underline, and text, in that order.
                    if (albumTextLabel != null) {
                        albumTextLabel.setVisibility(View.VISIBLE);
                    }
                    if (albumSeparator != null) {
                        albumSeparator.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // No text, so hide the label, underline, and text.
                    if (albumTextLabel != null) {
                        albumTextLabel.setVisibility(View.GONE);
                    }
                    if (albumSeparator != null) {
                        albumSeparator.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearTextLabel = (View) trackInfoView.findViewById(R.id.year_heading);
                View yearSeparator = (View) trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    // Show the label, underline, and text, in that order.
                    if (yearTextLabel != null) {
                        yearTextLabel.setVisibility(View.VISIBLE);
                    }
                    if (yearSeparator != null) {
                        yearSeparator.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // No text, so hide the label, underline, and text.
                    if (yearTextLabel != null) {
                        yearTextLabel.setVisibility(View.GONE);
                    }
                    if (yearSeparator != null) {
                        yearSeparator.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastTextLabel = (View) trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastSeparator = (View) trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    // Show the label, underline, and text, in that order.
                    if (shoutcastTextLabel != null) {
                        shoutcastTextLabel.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastSeparator != null) {
                        shoutcastSeparator.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    // No text, so hide the label, underline, and text.
                    if (shoutcastTextLabel != null) {
                        shoutcastTextLabel.setVisibility(View.GONE);
                    }
                    if (shoutcastSeparator != null) {
                        shoutcastSeparator.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionTextLabel = (View) trackInfoView.findViewById(R.id.description_heading);
                View descriptionSeparator = (View) trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    // Show the label, underline, and text, in that order.
                    if (descriptionTextLabel != null) {
                        descriptionTextLabel.setVisibility(View.VISIBLE);
                    }
                    if (descriptionSeparator != null) {
                        descriptionSeparator.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        // Posted so the scroll runs after the newly set text is laid out. The
                        // saved offset is restored only when a description is shown.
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
                    // No text, so hide the label, underline, and text.
                    if (descriptionTextLabel != null) {
                        descriptionTextLabel.setVisibility(View.GONE);
                    }
                    if (descriptionSeparator != null) {
                        descriptionSeparator.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // There are three ways to fetch. A live stream uses StreamInfoTask, unless its URL
            // equals lastBadHtml, in which case it shows empty stats. A local asset uses
            // AssetInfoTask, and anything else uses RemoteInfoTask.
            if (trackInfoItem != null) {
                if (trackInfoItem.type.isLiveStream()) {
                    if (isNewStatusText(trackInfoItem.uri)) {
                        // Get information about an audio stream.
                        final AudioItem urlItem = trackInfoItem;
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Listener() {
                            @Override
                            public void onStatsLoaded(ListenerStats stats) {
                                showTrackInfo(urlItem, stats);
                            }
                        });
                        // Kept in trackInfoTask so cancelling the progress dialog, or onDestroy,
                        // can cancel it.
                        trackInfoTask = task;
                        task.execute(urlItem.uri);
                    } else {
                        // A stream already known to return empty stats goes straight to the dialog
                        // with empty stats.
                        showTrackInfo(trackInfoItem, ListenerStats.empty());
                    }
                } else {
                    // Get information about an audio file, either local or remote.
                    final AudioItem fileItem = trackInfoItem;
                    // Shared by the asset and remote tasks. A null info is treated as all tags
                    // missing. The field and dialog changes happen in a runnable posted to
                    // handler.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            final String title = info != null ? info.title : null;
                            final String album = info != null ? info.album : null;
                            final String artist = info != null ? info.artist : null;
                            final String year = info != null ? info.year : null;
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        // For example, an info title of "" and a playlist title
                                        // "Intro" show "Intro".
                                        trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : fileItem.title;
                                        trackInfoAlbum = album;
                                        trackInfoArtist = artist;
                                        trackInfoYear = year;
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = fileItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    };
                    // Assets are opened by path, with the playlist's audio folder as a prefix when
                    // one is set, so folder "audio" and uri "a.mp3" open "audio/a.mp3".
                    if (fileItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            // The asset folder can be null.
                            String url = fileItem.uri;
                            String folder = (playlist != null) ? playlist.audioFolder : null;
                            if ((folder != null) && (!"".equals(folder))) {
                                url = folder + "/" + url;
                            }
                            task.execute(getAssets().openFd(url));
                        } catch (IOException exception) {
                            exception.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                // Show what the playlist knows about the track.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        trackInfoTitle = fileItem.title;
                                        trackInfoAlbum = "";
                                        trackInfoArtist = "";
                                        trackInfoYear = "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = fileItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(DIALOG_TRACK_INFO);
                                    }
                                });
                            }
                        }
                    } else {
                        // Any non-asset file is fetched by its URI with RemoteInfoTask.
                        RemoteInfoTask task2 = new RemoteInfoTask(listener);
                        trackInfoTask = task2;
                        task2.execute(fileItem.uri);
                    }
                }
            } else {
                // With no item to fetch, as when a restored progress dialog has nothing pending,
                // the dialog is removed in a posted runnable, after onPrepareDialog has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
        }
    } // onPrepareDialog(int, Dialog)

    /**
     * Returns false for a null URI or for the URI stored in lastBadHtml. For example, once a
     * stream's stats came back empty, asking again for that stream returns false and the fetch is
     * skipped.
     */
    private boolean isNewStatusText(String html) {
        boolean valid = true;

        if ((html == null) || html.equals(lastBadHtml)) {
            valid = false;
        }

        return valid;
    } // isNewStatusText(String)

    /**
     * Builds a fresh automatic playlist with the same id and modes as onCreate and hands it to
     * the manager before starting EXPAND. The manager reads the resource arrays named in the
     * extras and saves afterwards. The refresh indicator runs until PLAYLIST_EXPANDED or
     * ERROR_EXPANDING arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245743.PlaylistManager.action.EXPAND", null, getApplicationContext(),
            Radio245743_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        // This id must match the one used in onCreate, because both build the same automatic
        // playlist.
        expander.id = "Radio245743/radio_playlist_34";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        // The shuffle mode is read before the manager replaces the playlist, so the current choice
        // carries over.
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Radio245743_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio245743_track_files);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio245743_track_titles);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio245743_track_descriptions);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio245743_track_types);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245743_playlist.json");
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Shown after startService; if the menu is not built yet, the spinner waits for
        // onCreateOptionsMenu.
        showRefreshProgress();
    } // expandPlaylist()

    /**
     * Called from the stream task's callback or directly. It clears the fetch state at once and
     * then posts the dialog update to handler. Only null, or an object identical to the one
     * ListenerStats.empty() returns, counts as no stats, because the test uses reference
     * comparison.
     */
    private void showTrackInfo(final AudioItem item, ListenerStats stats) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            final ListenerStats result = stats;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    String statusText = "";
                    if ((result != null) &&
                        (result != ListenerStats.empty()))
                    {
                        // The title gets two line separators plus the song title. The
                        // status lists online state, current and unique listeners, peak, maximum
                        // and bitrate, one per line.
                        String divider = System.getProperty("line.separator");
                        // With a song title, the dialog title reads item title, two line
                        // separators, song title. For example, "Station" playing "Tune" gives
                        // "Station", a blank line, then "Tune".
                        trackInfoTitle = item.title;
                        if (result.getSongTitle().length() > 0) {
                            trackInfoTitle += divider + divider;
                            trackInfoTitle += result.getSongTitle();
                        }
                        // A non-zero online value selects the online string.
                        String status = getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        StringBuilder buf = new StringBuilder();
                        buf.append(status)
                           .append(divider)
                           .append(getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners))
                           .append(divider)
                           .append(getString(R.string.metadata_peak_listeners, result.peakListeners))
                           .append(divider)
                           .append(getString(R.string.metadata_max_listeners, result.maxListeners))
                           .append(divider)
                           .append(getString(R.string.metadata_bitrate, result.bitrate));
                        statusText = buf.toString();
                    } else {
                        trackInfoTitle = item.title;
                    }

                    // The statistics text fills its own dialog section, while artist, album and
                    // year are blanked for a stream.
                    trackInfoShoutcast = statusText;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    // Recorded after the dialog is shown, so a live stream whose stats came back
                    // empty is remembered and the next request for it skips StreamInfoTask.
                    if ((result == null || result == ListenerStats.empty()) && item.type.isLiveStream() && isNewStatusText(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    } // showTrackInfo(AudioItem, ListenerStats)

    ///////////////////////////////////////////////////////////////////////////
    // Inner classes
    ///////////////////////////////////////////////////////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Ignores every broadcast unless the service holds this playlist, so events from another
         * list's playback leave these controls alone.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.STATE");
                intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to hold a PlaybackState constant name; null or any
                // other text throws.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                // Preparing and Playing show the pause button and start the blinker. Preparing
                // also resets the progress to 0:00 and takes the service's now-playing text.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    if (titleBlinker != null) {
                        if (currentTimeView != null) {
                            titleBlinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    if (titleBlinker != null) {
                        if (currentTimeView != null) {
                            titleBlinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    if (titleBlinker != null) {
                        titleBlinker.stop();
                    }
                    break;
                // Stopped resets the progress, shows the play button, and clears the title unless
                // it already shows the no_track text.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    updatePlayPauseButtons(false);
                    if (titleBlinker != null) {
                        if (currentTimeView != null) {
                            titleBlinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    if ((statusText != null) &&
                        (!statusText.equals(getString(R.string.no_track))))
                    {
                        setTrackTitleText("");
                    }
                    break;
                default:
                    break;
                }
                // Every state change redraws the list so that each row's state follows playback.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty title becomes the no_track string. A title that arrives while the
                // service is stopped is blanked unless no_track is already shown, matching the
                // Stopped state handling.
                String title = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.NOW_PLAYING_TEXT");
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else if ((audioService != null) &&
                           (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped))
                {
                    if ((statusText != null) &&
                        (!statusText.equals(getString(R.string.no_track))))
                    {
                        title = "";
                    }
                }
                setTrackTitleText(title);
            } else if ("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.beldanix.show.de.piolin.radio.broadcast.ERROR".equals(action)) {
                // Service errors replace the title text; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        } // onReceive(Context, Intent)
    } // AudioServiceReceiver class

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        } // onReceive(Context, Intent)
    } // AudioCacheServiceReceiver class

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        } // onReceive(Context, Intent)
    } // SetRingtoneReceiver

    /**
     * Applies the manager's results. LOADED and EXPANDED both swap in the manager's playlist, keep
     * the current shuffle mode, reset repeat to OFF, carry the service's position across and
     * redraw. NOT_LOADED falls back to expansion, and an ERROR with ERROR_EXPANDING only stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.beldanix.show.de.piolin.radio.Radio245743.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean refreshServicePlaylist = false;
                // Decided before the playlist is replaced, while the comparison is still against
                // the old instance.
                if (audioService != null) {
                    // If the service currently has this playlist, then we'll have
                    // to set the new instance, too.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) ||
                        (servicePlaylist.isSameAs(playlist)))
                    {
                        refreshServicePlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getShuffleMode runs before the swap, so it reads the mode from the outgoing
                // playlist.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio245743_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Restore editable settings, such as shuffle mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // updateCurrentPlaylist runs before refreshPlaylistView, so the list is drawn
                    // with its index already matched to the service.
                    updateCurrentPlaylist(playlist);
                    refreshPlaylistView();

                    // Always update the cache.
                    savePlaylist();

                    // The service is pointed at the new instance here only when it had no list or
                    // one equivalent to the old instance.
                    if (refreshServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();
                    // A service paused on this playlist keeps the time text steady.
                    if ((audioService != null) && isPlayingCurrentPlaylist() &&
                        (audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
                    {
                        if (titleBlinker != null) {
                            titleBlinker.stop();
                        }
                    }
                }
            } else if ("com.beldanix.show.de.piolin.radio.Radio245743.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.beldanix.show.de.piolin.radio.Radio245743.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean refreshServicePlaylist = false;
                if (audioService != null) {
                    // If the service currently has this playlist, then we'll have
                    // to set the new instance, too.
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if ((servicePlaylist == null) ||
                        (servicePlaylist.isSameAs(playlist)))
                    {
                        refreshServicePlaylist = true;
                    }
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = Radio245743_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // Restore editable settings, such as shuffle mode.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    updateCurrentPlaylist(playlist);
                    refreshPlaylistView();
                    if (refreshServicePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops on EXPANDED whether or not the manager returned a playlist.
                // Unlike LOADED, this branch sends no save.
                hideRefreshProgress();
            } else if ("com.beldanix.show.de.piolin.radio.Radio245743.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.beldanix.show.de.piolin.radio.Radio245743.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws if STATUS is not a PlaylistStatus name; only ERROR_EXPANDING
                    // is acted on.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                    case ERROR_EXPANDING:
                        hideRefreshProgress();
                        break;
                    default:
                        break;
                    }
                }
            }
        } // onReceive(Context, Intent)
    } // PlaylistManagerReceiver class

    /**
     * Brings the service's playing position over to a new playlist instance. Every caller passes
     * the playlist field itself, so `playlist` and `this.playlist` are the same object here. If
     * the service's list is neither ours nor isSameAs the new one, the method returns and
     * leaves the service's playlist in place.
     */
    private void updateCurrentPlaylist(Playlist playlist) {
        if ((audioService != null) && (playlist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // A service list equal to this.playlist needs no index correction; only its
                // playback state is copied below.
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's own index is kept only if it points at the item the service is
                    // playing. Otherwise the current item is searched for in the new list, first
                    // as an item and then by URI. For example, an index of -1 with the current
                    // item at position 4 of the new list gives 4. An item found by neither search
                    // gives -1, and then the list's index is left unchanged.
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) ||
                        (!AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied for any non-null service list that got past the
                // early return.
                playlist.playbackState = audioService.getPlaybackState();
            }
            // Update the service's list.
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    } // updateCurrentPlaylist(Playlist)

    /**
     * Attaches the adapter on the first call and afterwards just swaps its playlist, then restores
     * the scroll row. With a service present, a pending track is played only if the service is
     * stopped or paused on another list, so a service that is playing, or paused on this same
     * list, is left alone.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        // Update the adapter's playlist.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            // Set up the adapter.
            int itemResId = R.layout.audio_list_row_radio245743;
            adapter = new AudioListAdapter(this, this, this, playlist, itemResId);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter listAdapter = (AudioListAdapter) adapter;
            if (listAdapter != null) {
                listAdapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        // Start the requested track if the player is starting, or if it is
        // paused on another playlist.
        if ((playlist != null) &&
            (audioService != null))
        {
            if (autoPlayTrack >= 0) {
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                    ((audioService.isPaused()) && (!sameAsService)))
                {
                    playTrack(autoPlayTrack);
                }
                // autoPlayTrack is cleared even when the condition fails, so a launch request is
                // tried only once.
                autoPlayTrack = -1;
            } else {
                // Without a play-first request the method ends here, before clearing anything.
                if (!autoPlayFirst) {
                    return;
                }
                boolean sameAsService = playlist.isSameAs(audioService.getPlaylist());
                if ((audioService.isStopped()) ||
                    ((audioService.isPaused()) && (!sameAsService)))
                {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    } // refreshPlaylistView()

    /**
     * Brings cache entries in line with the files on disk, the network and the player, off the
     * main thread. radio must refer to the activity before execute, because doInBackground reads
     * its fields without a null check.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Radio245743 radio;

        // Brings the cache states of the playlist items in line with the files and the player.
        @Override
        protected Boolean doInBackground(Object... args) {
            boolean refreshView = false;

            // With a bound cache service, the pass depends on the audio service. With it, each
            // item's play state is also updated; without it, only the pin flags and downloaded
            // states are checked.
            if ((radio.playlist != null) && (radio.audioCacheService != null)) {
                boolean onWifiNetwork = NetworkUtils.isWifi();
                boolean onNetwork = NetworkUtils.isOnline();
                if (radio.audioService != null) {
                    boolean isCurrentPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem item = isCurrentPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();
                    int count = radio.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Check for cancellation.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrentTrack = audioItem.isSameAs(item);
                            if (radio.audioCacheService.isItemSaved(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(url);
                                // A pinned item stays pinned only on Wi-Fi with its file present;
                                // otherwise the pin is cleared. A downloaded, unpinned item
                                // becomes pinned under the same condition or else drops back to
                                // NONE. For example, a downloaded item while off Wi-Fi is reset to
                                // NONE.
                                if (cacheItem.pinned) {
                                    if (!(onWifiNetwork && radio.cachedFileExists(cacheItem.fileName))) {
                                        radio.audioCacheService.setItemFlag(url, false);
                                        refreshView = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (onWifiNetwork && radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        radio.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    refreshView = true;
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED items are requested again whenever the device is online.
                                // PLAYING or STREAMING entries that no longer belong to the
                                // current track are marked STOPPED.
                                if (onNetwork && (state == CacheItem.CacheState.QUEUED)) {
                                    // Try to download again.
                                    if (audioItem.isDownloadable() &&
                                        (!audioItem.type.isLiveStream()))
                                    {
                                        radio.audioCacheService.requestDownload(audioItem.uri, false);
                                    }
                                } else if (((state == CacheItem.CacheState.PLAYING) ||
                                            (state == CacheItem.CacheState.STREAMING)) &&
                                    ((!isCurrentPlaylist) || (!isCurrentTrack)))
                                {
                                    // This item is not the current track any more.
                                    radio.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    refreshView = true;
                                }
                            }
                            // The current track's entry follows the service: STREAMING or PLAYING
                            // while playing and PAUSED while paused. A service that is neither
                            // playing nor paused leaves the entry unchanged.
                            if (isCurrentPlaylist &&
                                isCurrentTrack)
                            {
                                CacheItem.CacheState cacheState;
                                if (radio.audioService.isPlaying()) {
                                    if (radio.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (radio.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                radio.audioCacheService.setItemState(url, cacheState);
                                refreshView = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the pin and downloaded-state rules run.
                    int count = radio.playlist.size();
                    for (int i = 0; i < count; ++i) {
                        // Check for cancellation.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem audioItem = radio.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            // See if the item is in the cache.
                            if (radio.audioCacheService.isItemSaved(url)) {
                                CacheItem cacheItem = radio.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (onWifiNetwork && radio.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    radio.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (onWifiNetwork && radio.cachedFileExists(cacheItem.fileName)) {
                                        radio.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        radio.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                refreshView = true;
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }

            return refreshView;
        } // doInBackground(Object...)

        /**
         * A cancelled task leaves the list alone; otherwise the list redraws when any entry
         * changed.
         */
        @Override
        protected void onPostExecute(Boolean refreshView) {
            if (isCancelled()) {
                return;
            }

            if (refreshView) {
                if (radio.recyclerView != null) {
                    RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        } // onPostExecute(Boolean)

        @Override
        protected void onCancelled() {
        } // onCancelled()
    } // CacheSyncTask class

    ///////////////////////////////////////////////////////////////////////////
    // Permissions
    ///////////////////////////////////////////////////////////////////////////

    private void requestStoragePermissionThenSet(int requestCode, int itemIndex) {
        // Records the pending request. If WRITE_EXTERNAL_STORAGE is missing, it asks for it, after
        // a rationale dialog when the system says one should be shown; if it is already granted,
        // the sound is set right away. The answer to a request arrives in
        // onRequestPermissionsResult under the same request code.
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // Requesting permission.
                            ActivityCompat.requestPermissions(Radio245743.this,
                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Canceled.
                            pendingRequestCode = -1;
                            pendingItemIndex = -1;
                            break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Canceled.
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                };
                showPermissionDialog(message, listener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(Radio245743.this, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            }
        } else {
            // Request codes map to RingtoneManager types: ringtone, notification and alarm. Any
            // other code sets nothing but still clears the pending state.
            switch (requestCode) {
            case PERMISSION_REQUEST_TO_SET_RINGTONE:
                setItemAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_TO_SET_NOTIFICATION_SOUND:
                setItemAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_TO_SET_ALARM_SOUND:
                setItemAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    } // requestStoragePermissionThenSet(int, int)

    /**
     * Explains the need first, then opens the system's Modify System Settings screen for this app.
     * The result returns to onActivityResult under REQUEST_CODE_WRITE_SETTINGS, which resumes at
     * the storage check.
     */
    private void requestWriteSettingsThenSet(int requestCode, int itemIndex) {
        pendingRequestCode = requestCode;
        pendingItemIndex = itemIndex;

        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    // Going to Settings > Modify System Settings.
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    // The package: URI limits the settings screen to this app's own entry.
                    intent.setData(Uri.parse("package:com.beldanix.show.de.piolin.radio"));
                    startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    // Canceled.
                    pendingRequestCode = -1;
                    pendingItemIndex = -1;
                    break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Canceled.
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        };
        showPermissionDialog(message, listener, cancelListener);
    } // requestWriteSettingsThenSet(int, int)

    /**
     * Both buttons share one listener, which tells them apart by its which argument. Dismissing
     * the dialog without a button goes to cancelListener.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(Radio245743.this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    } // showPermissionDialog(String, DialogInterface.OnClickListener, DialogInterface.OnCancelListener)

    ///////////////////////////////////////////////////////////////////////////
    // Options menu
    ///////////////////////////////////////////////////////////////////////////

    private void showRefreshProgress() {
        // Puts the progress layout in place of the refresh icon. Before the menu exists, it sets
        // startProgressWhenReady instead, so onCreateOptionsMenu does this later.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the flag in both cases, so a hidden spinner does not come back when the menu is
     * rebuilt.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, plus the playlist's
     * playback state and current index, in the activity's own preferences. Only the row is read
     * back, by restoreScrollPosition.
     */
    private void saveScrollPosition() {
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
    } // saveScrollPosition()

    /**
     * Scrolls to the stored row, or to 0 when nothing was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    } // restoreScrollPosition()

    /**
     * A named preferences file, separate from the per-activity file that getPreferences uses,
     * which holds the PLAYLIST_MODE and REPEAT_MODE choices.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.beldanix.show.de.piolin.radio.AudioActivity", Context.MODE_PRIVATE);
    } // getPrefs()

    ///////////////////////////////////////////////////////////////////////////
    // Variable definitions
    ///////////////////////////////////////////////////////////////////////////

    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Dialog ids passed to showDialog and matched in onCreateDialog and onPrepareDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * Context-menu group ids. onCreateItemContextMenu adds entries with them and
     * onContextItemSelected switches on them, while the item id carries the track index.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_TRACK_INFO = 6;
    private static final int MENU_PLAY = 14;
    private static final int MENU_PLAY_2 = 15;
    private static final int MENU_PLAY_PAUSE = 16;
    private static final int MENU_STOP = 17;
    private static final int MENU_REMOVE_ITEM = 18;
    private static final int MENU_AUTOPLAY = 11;
    private static final int MENU_CACHE = 12;
    private static final int MENU_DELETE = 19;
    private static final int MENU_CANCEL = 13;  // Cancel download.
    /**
     * Request codes for the storage permission request. Each selects a RingtoneManager type in
     * onRequestPermissionsResult and requestStoragePermissionThenSet, and is held in
     * pendingRequestCode while a flow is pending.
     */
    private final static int PERMISSION_REQUEST_TO_SET_RINGTONE = 1;
    private final static int PERMISSION_REQUEST_TO_SET_NOTIFICATION_SOUND = 2;
    private final static int PERMISSION_REQUEST_TO_SET_ALARM_SOUND = 3;
    /**
     * Request code for the Modify System Settings screen, checked in onActivityResult.
     */
    private final static int REQUEST_CODE_WRITE_SETTINGS = 50;

} // Radio245743
