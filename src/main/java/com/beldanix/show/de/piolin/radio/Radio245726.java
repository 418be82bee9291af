/*
 * Shows one radio playlist in a list and drives playback through a bound AudioService, with play,
 * pause, stop, previous and next controls and a per-track context menu. At creation the playlist
 * is either built directly from resource arrays or requested from Radio245726_PlaylistManager. The
 * manager answers with local broadcasts that replace the playlist and pass it on to the service.
 * onStart binds the service and registers three local receivers, and onStop saves the playlist,
 * unbinds and unregisters them, so the two calls must stay paired. Service broadcasts keep the
 * title, elapsed time, play/pause buttons and blinking in step. Context-menu actions open
 * track-info dialogs, set a track as a system sound after a permission flow, share text, or ask
 * the audio cache to download, cancel or delete a file.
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
 * Implements the button click listener and the adapter and playlist callback interfaces, so list
 * rows, the control bar and the context menu all call back into this one activity and share its
 * fields.
 */
public class Radio245726 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener,
        PlaylistEvents.OnTrackSelectedListener, PlaylistEvents.ContextListener {
    private static boolean isFirstRun = true;
    /**
     * Static, so one checker is shared by every instance; isParentReachable asks it about this
     * activity with the "material" key.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Passed to AppLabels.getLabel to build the fallback share text; it is not reassigned anywhere
     * in this class.
     */
    int appTitleId = -1;
    private int toolbarColor;
    /**
     * Mirrors the text last passed to setTrackTitle, even when the title view is missing, so it
     * can be saved in the instance state and compared against the no_track string before the title
     * is cleared.
     */
    private String statusText;
    /**
     * Set when the service connects and nulled in onDestroy; nearly every method checks it for
     * null first, because clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean audioCacheBound;
    private AudioCacheService audioCacheService;
    /**
     * Together with pendingTrackIndex, this holds a ringtone request while a permission prompt or
     * the settings screen is open; -1 means nothing is pending, and the code resets both fields
     * together.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop, so a running sync does not outlive the visible activity.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * trackInfoScrollY and the trackInfo* strings below hold what dialog 2 shows; they are written
     * to the instance state so the dialog can be rebuilt with the same text and scroll offset
     * after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info dialog 3 is currently loading; it is parcelled on save, and when
     * onCreate finds it restored, the playlist load is issued with a zero max age.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream for which no listener stats came back; isNewBadHtml compares
     * against it so the same stream is not queried again. Volatile, because it is read and written
     * from callbacks as well as the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * When true, the playlist goes through the manager service (load, expand, save and refresh
     * menu); when false, onCreate builds it synchronously from resource arrays.
     */
    private boolean playlistIsExpandable;
    /**
     * When set, track 0 starts once both the service and the adapter are ready; both
     * updateRecyclerAdapter and the service connection clear it after one use.
     */
    private boolean refreshPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * Remembers that the refresh spinner was requested before the options menu existed;
     * onCreateOptionsMenu replays the request once refreshMenuItem is known.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true only for expandable
     * playlists.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is meant to be visible; onPrepareDialog refuses to fill the dialog when
     * it is false, and both the OK and the cancel handler clear it.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheConnectionHandle pendingCacheHandle;
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * One Toast is reused so that quick successive shuffle or repeat messages replace each other's
     * text instead of queueing up.
     */
    private Toast statusToast = null;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Both colours are overwritten by applyToolbarColor, which runs at the end of onCreate and
     * again when a toolbar swatch arrives.
     */
    private int iconColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * serviceBound is set when the connection is made; bindPending is set as soon as bindService
     * is called and stays true until onStop, which stops onStart from binding twice and lets
     * onStop unbind even if the connection never completed.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * These can* flags gate both the creation of the matching context-menu entries and the
     * handling of their selection; all start false.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = false;
    private boolean canShareFromMenu = false;
    /**
     * Flag read and then inverted on each blink tick, so successive ticks alternate between
     * visible and invisible.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created on the thread that builds the activity; showTrackInfo and onPrepareDialog post to it
     * so dialog changes made from task callbacks run on that thread.
     */
    private final Handler handler = new Handler();
    // toggles the current time view while playback is paused
    private BlinkController blinkRunner = new BlinkController(
            new Runnable() {
                @Override
                public void run() {
                    // The time view is looked up lazily in setCurrentTimeText, so a tick may come
                    // before it exists; in that case the tick does nothing.
                    if (currentTimeView != null) {
                        currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                        titleBlinkOn = ! titleBlinkOn;
                    }
                }
            });
    /**
     * Track index taken from the launching intent's AutoPlayTrack extra; -1 means none, and it is
     * reset to -1 after its single use.
     */
    private int autoPlayTrackIndex = -1;
    /**
     * Display rotation recorded at creation, with -1 kept when no display is returned.
     */
    int lastRotation = -1;

    /**
     * Connection to AudioService; on connect it reconciles this screen's playlist with the one the
     * service already holds, then applies any pending auto-play or refresh.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // The binder carries the service through serviceRef; the result is checked for null
            // below instead of being assumed.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            // Runs before the null checks because updatePlaybackUi does its own check and does
            // nothing unless the service plays this playlist.
            updatePlaybackUi();
            if (audioService != null) {
                // If the service is paused on this playlist when the screen comes back, the
                // elapsed time resumes blinking at once rather than waiting for a state broadcast.
                if (isPlayingCurrentPlaylist()) {
                    if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            }
            if (playlist != null) {
                if (audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    // A service with no playlist, or an empty one, is handed this screen's
                    // playlist without starting playback, since auto-play is switched off.
                    if (servicePlaylist == null || servicePlaylist.size() == 0) {
                        // set our playlist in audio service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                    } else if (playlist.isSameAs(servicePlaylist)) {
                        // keep track of service's playlist
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter audioAdapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (audioAdapter != null) {
                            audioAdapter.setPlaylist(servicePlaylist);
                        }
                    }
                    // An auto-play index wins over a refresh: it plays that track, clears both
                    // requests and returns, so track 0 is not started as well.
                    if (autoPlayTrackIndex >= 0) {
                        playTrack(autoPlayTrackIndex);
                        autoPlayTrackIndex = -1;
                        refreshPending = false;
                        return;
                    }
                    if (refreshPending) {
                        playTrack(0);
                        refreshPending = false;
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Only the flag is cleared here; the audioService reference is kept until onDestroy.
            serviceBound = false;
        }

    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(final ComponentName name, final IBinder service) {
            // Once the cache service is bound, it is pointed at the shared cache file and then
            // merges in this activity's own cache file, in that order.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            audioCacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio245726_cache.dat");
        }

        @Override
        public void onServiceDisconnected(final ComponentName name) {
            // Any pending cache handle is dropped together with the binding, so no later code uses
            // a handle from a lost connection.
            audioCacheBound = false;
            pendingCacheHandle = null;
        }
    };

    @Override
    protected String getActivityTitleForAnalytics()
    {
        // The activity title is reported to analytics under the type "Radio".
        return getString(R.string.Radio245726_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }


    private static String getEventName()
    {
        // Lower-casing "Radio" gives the event name "radio_event".
        return "Radio".toLowerCase() + "_event";
    }
    @Override
    protected boolean isToolbarEnabled() { return true; }
    @Override
    protected boolean isDetailActivity() { return false; }
    @Override
    protected boolean getHandleCustomWindowColor() { return false; }

    @Override
    protected void onUserLeaveHint()
    {}

    /**
     * A swatch colour of -1 means no colour was extracted, so the control bar keeps its previous
     * background; the text colour is still passed on, and applyToolbarColor treats -1 as a request
     * to read the theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
    {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(swatchTextColor);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Asks the shared parent checker, under the "material" key, whether the parent activity
        // can be reached from here.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        // The parent class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the views, restores any saved state, then either builds the playlist from resources
     * or asks the manager service to load it, and finally loads the banner and colours the
     * controls.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // cache for later use
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio245726_activity_title);

        // The music_controls stub is replaced by the radio control layout; with NO_ID as the
        // inflated id, the inflated view keeps the id from its own layout, and if inflation
        // returns nothing the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only if not yet cached and wired only if present, so a control
        // layout that lacks one of them does not fail.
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
        // The list size does not depend on item content, which lets the RecyclerView skip full
        // relayouts when rows change.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Becomes true when a track-info request was in flight at save time; it is used below to
        // choose the playlist max age.
        boolean pendingInfo = false;
        if (savedInstanceState != null) {
            // Restores every value written by onSaveInstanceState under the same keys, including
            // the dialog text and the refresh flags.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                pendingInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Puts the saved now-playing text back into the title view straight away, before the
            // service reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // An AutoPlayTrack extra of -1, or a missing one, leaves auto-play off.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared here so a recreated activity does not start track 0 on its own.
        refreshPending = false;
        // check if playlist manager is busy
        boolean busy = Radio245726_PlaylistManager.isLoading(this);
        if (! busy) {
            // not busy, start load or expand playlist
            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Radio245726_track_types, R.array.Radio245726_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // Normally any saved copy up to 86400000 ms (24 hours) old is accepted; while a
                // track-info dialog is showing or still loading, the manager gets 0 instead, so
                // its age check uses a zero limit.
                long maxAge = (! showingTrackInfo && ! pendingInfo) ? 86400000L : 0L;
                loadPlaylistIfStale(maxAge);
            } else {
                // The non-expandable path builds the playlist synchronously from four parallel
                // resource arrays, with the saved shuffle mode and repeat off, and binds the
                // adapter at once instead of waiting for a broadcast.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio245726/radio_playlist_19";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Radio245726_track_files, R.array.Radio245726_track_titles,
                        R.array.Radio245726_track_descriptions, R.array.Radio245726_track_types);
                resourceExpander.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceExpander.shuffleMode = getPlaylistMode();
                resourceExpander.repeatMode = Playlist.RepeatMode.OFF;
                resourceExpander.ownerClassName = getClass().getName();
                playlist = resourceExpander.build();
                updateRecyclerAdapter();
            }
        } else {
            // After recreation, playlistIsExpandable and needRefreshAction were already restored
            // from the bundle, so they are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Radio245726_track_types, R.array.Radio245726_track_files);
            }
            // manager is busy. but is it expanding it?
            if (Radio245726_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front, not the
        // ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // show ad
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // The rotation is recorded only when the window manager returns a default display.
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyToolbarColor take the icon colour from the toolbar theme until a swatch
        // colour arrives.
        applyToolbarColor(-1);
    }

    /**
     * True only when the service exists and holds a playlist that isSameAs this one, so a
     * different instance of the same list still counts as current.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Passing false always shows play and hides pause; passing true shows pause only if the
     * service is also playing this screen's playlist, so another playlist's playback never flips
     * these buttons.
     */
    private void updatePlayPauseButtons(boolean fromPlaybackState) {
        boolean playing = fromPlaybackState && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null URI returns false, so no stats fetch starts; the URI of the last failed stream also
     * returns false, so the same stream is not queried twice in a row.
     */
    private boolean isNewBadHtml(String html) {
        return html != null &&
                ! html.equals(lastBadHtml);
    }

    /**
     * Only starts the blink ticks; the visibility itself is toggled by the runnable given to the
     * controller.
     */
    private void startBlinking() {
        if (blinkRunner != null) {
            blinkRunner.start();
        }
    }

    /**
     * Sets the time view back to visible after stopping, so blinking cannot leave it hidden;
     * nothing happens if the view has not been looked up yet.
     */
    private void stopBlinking() {
        if (blinkRunner != null && currentTimeView != null) {
            blinkRunner.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Puts the seek bar and the time text back to zero, looking the seek bar up first if needed.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Resolves the cache entry's file name through the cache service and checks that the file
     * exists; a missing service or a null or empty name gives false without touching the file
     * system.
     */
    private boolean isCacheFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0 &&
                new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist (which may be the
     * same object), then stores the enum name under PLAYLIST_MODE so getPlaylistMode can read it
     * back with valueOf; a toast appears only for a non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service is told through setRepeatMode, and the value
     * is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Created lazily with empty text and then given the real message, so later calls only change
     * the text of the one Toast.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (statusToast == null) {
                statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (statusToast != null) {
                statusToast.setText(message);
                statusToast.show();
            }
        }
    }

    /**
     * OK and Cancel share one click listener, which tells them apart by the which argument;
     * dismissing with back or an outside touch goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Builds "title (artist, album, year)" using only the parts present, then appends the URI for
     * remote items. For title "Song", artist "A", no album and year "1999", it gives "Song (A,
     * 1999)". With no title, the URI alone (or "") is used, and the result is always passed
     * through the listening_to format string, even when the item is null.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String trackTitle = "";
        if (audioItem != null) {
            String text = audioItem.title;
            if (text != null && text.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // show artist, album, year if available
                if (hasArtist || hasAlbum || hasYear) {
                    text += " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                }
                // show url for remote items
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            } else {
                text = audioItem.uri;
                if (text == null || text.length() <= 0) {
                    text = "";
                }
            }
            trackTitle = text;
        }
        trackTitle = getString(R.string.listening_to, trackTitle);
        return trackTitle;
    }

    private void setTrackTitle(String title) {
        // statusText is updated before the view lookup, so the text survives into the saved state
        // even if the view is missing.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * type is the context-menu group (1 ringtone, 2 notification, 3 alarm); it is reused as the
     * permission request code so onRequestPermissionsResult can map it back. When permission is
     * already granted, groups 1, 2 and 3 become setAsSound types 1, 2 and 4, the values
     * getRingtoneTypeName accepts.
     */
    private void setAsSoundWithPermission(int type, int currentTrackIndex) {
        permissionRequestCode = type;
        pendingTrackIndex = currentTrackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
                PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                // Show an explanation first, then request the permission.
                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the request code from the field rather than from
                                        // the parameter, so it sends the type stored when this
                                        // dialog was opened.
                                        ActivityCompat.requestPermissions(Radio245726.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                                                permissionRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or any other button drops the pending request,
                                        // so a later permission result cannot act on this track.
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // no explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                        type);
            }
        } else {
            // Permission has already been granted
            switch (type) {
                case 1:
                    setAsSound(currentTrackIndex, 1);
                    break;
                case 2:
                    setAsSound(currentTrackIndex, 2);
                    break;
                case 3:
                    setAsSound(currentTrackIndex, 4);
                    break;
            }
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes 1 to 3 mirror the context-menu groups and map to sound types 1, 2 and 4. A
     * cancelled request delivers an empty grant array, so nothing is set, and the pending fields
     * are cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 1);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 2);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Explains the need first, then opens the system screen that lets this package modify system
     * settings; request code 50 ties the return to onActivityResult, which resumes the pending
     * request.
     */
    private void requestSettingsPermission(
            final int type, int currentTrackIndex) {
        permissionRequestCode = type;
        pendingTrackIndex = currentTrackIndex;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.beldanix.show.de.piolin.radio"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Before API 23 (M) there is no separate write-settings permission, so the check passes at
     * once.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Settings.System.canWrite(this);
    }

    /**
     * On return from the settings screen (code 50), a granted permission re-enters
     * setAsSoundWithPermission with the stored type and track, which then runs the
     * storage-permission step; if it was not granted, the request is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50: {
                if (canWriteSettings()) {
                    if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                        setAsSoundWithPermission(permissionRequestCode, pendingTrackIndex);
                    }
                } else {
                    permissionRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Accepts only the setAsSound types 1, 2 and 4 and throws IllegalArgumentException for
     * anything else, so callers must pass the mapped type and not the menu group.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;
            case 2:
                resId = R.string.notification_sound;
                break;
            case 4:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(resId);
    }

    /**
     * A missing TelephonyManager counts as having telephony; only a phone type of NONE reports no
     * telephony.
     */
    private boolean hasTelephony()
    {
        TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks run in order: external storage mounted, playlist present, valid index, not a live
     * stream, and, for ringtones only, telephony. The first failure shows a toast and returns. On
     * success the item, the playlist's audio folder and the type are handed to SetRingtoneService,
     * whose outcome returns as RINGTONE_SET or ERROR broadcasts.
     */
    private void setAsSound(int currentTrackIndex, int type) {
        if (! isExternalStorageMounted()) {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = playlist.isValidIndex(currentTrackIndex) ?
                playlist.getItem(currentTrackIndex) : null;
        if (item != null) {
            if (item.type.isLiveStream()) {
                Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(type)),
                        Toast.LENGTH_LONG).show();
                return;
            }
            if (! hasTelephony()) {
                if (type == 1) {
                    Toast.makeText(this,
                            R.string.unable_to_set_ringtone_on_wifi,
                            Toast.LENGTH_LONG).show();
                    return;
                }
            }

            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
            intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);

        } else {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager to load the saved playlist file if it is newer than the given age; the
     * answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers
     * expandPlaylist in the receiver.
     */
    private void loadPlaylistIfStale(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245726.PlaylistManager.action.LOAD",
                null, this, Radio245726_PlaylistManager.class);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
                "Radio245726_playlist.json");
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * Called from the stats task's callback and from fallback paths; it clears the pending request
     * right away and posts the UI work to the handler, which removes the progress dialog, fills
     * the dialog-2 fields and shows it.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        pendingTrackInfoItem = null;
        trackInfoTask = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    // Stats are compared by reference with ListenerStats.empty(), so only a real
                    // result adds the listener lines; a current song title is joined to the item
                    // title after two line separators.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        trackInfoTitle = (stats.getSongTitle().length() > 0 ?
                                (item.title + lineSeparator + lineSeparator + stats.getSongTitle()) :
                                item.title);
                        trackInfoShoutcast = getString(stats.online != 0 ?
                                R.string.metadata_status_online : R.string.metadata_status_offline
                        ) + lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        stats.currentListeners, stats.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        stats.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        stats.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        stats.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    // Live-stream info has no tag data, so artist, album and year are blanked and
                    // their sections are hidden in dialog 2.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // When a live stream returned no stats, its URI is remembered so isNewBadHtml
                    // skips the fetch the next time info is asked for that stream.
                    if ((stats == null || stats == ListenerStats.empty()) && item.type.isLiveStream()) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Hands a freshly loaded playlist to the service without losing its place. If the service
     * holds some other playlist, it returns and the service keeps it. If the service holds the
     * same list as a different instance, the current index carries over, and when the service's
     * index no longer points at its current item, the item is searched in the new list by object
     * and then by URI. For example, a current item that moved from index 2 to index 5 becomes
     * index 5.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // have a playlist in playback service?
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (! servicePlaylist.equals(playlist)) {
                    if (! servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int servicePlaylistTrackIndex = servicePlaylist.getCurrentIndex();
                    if (servicePlaylistTrackIndex == -1 ||
                            ! AudioItem.areSame(
                                    servicePlaylist.getItem(servicePlaylistTrackIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem serviceTrackItem = audioService.getCurrentItem();
                        if (serviceTrackItem != null) {
                            servicePlaylistTrackIndex = newPlaylist.indexOf(serviceTrackItem);
                            if (servicePlaylistTrackIndex == -1) {
                                servicePlaylistTrackIndex = newPlaylist.indexOf(serviceTrackItem.uri);
                            }
                        } else {
                            servicePlaylistTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(servicePlaylistTrackIndex)) {
                        newPlaylist.setCurrentIndex(servicePlaylistTrackIndex);
                    }
                }
                // The playback state is copied from the service so the new instance reports the
                // same playing or paused state; with no service playlist, this step is skipped and
                // the new list is simply set.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * If the refresh item does not exist yet, the request is stored in startProgressWhenReady and
     * carried out by onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the deferred flag too, so a spinner requested earlier does not reappear when the menu
     * is rebuilt.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Only acts while the service plays this playlist. The title is read from the service only
     * while trackTitleView is unset, which playTrack and onStop arrange by nulling it. A position
     * of -1 shows 0:00, and the progress updater is scheduled one second ahead only while playing.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int positionMs = audioService.getPosition();
                setCurrentTimeText(positionMs != -1 ? TimeFormatter.format(positionMs) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Reads the service position once a second and reschedules itself only while the service is
     * playing, so the loop ends on its own after a pause or stop. It posts through the seek bar
     * when one is cached and through the time view otherwise.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                int positionMs;
                if (seekBar != null) {
                    positionMs = audioService.getPosition();
                    if (positionMs != -1) {
                        seekBar.setProgress(positionMs);
                        setCurrentTimeText(TimeFormatter.format(positionMs));
                    } else {
                        seekBar.setProgress(positionMs);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                positionMs = audioService.getPosition();
                if (positionMs != -1) {
                    setCurrentTimeText(TimeFormatter.format(positionMs));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * The time view is looked up on first use and cached; a layout without it makes this a no-op.
     */
    private void setCurrentTimeText(String timeText)
    {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * Puts a playlist built from the fixed id, the current shuffle mode and repeat off into the
     * manager's static slot, then sends EXPAND with the four resource ids, the file name and a
     * save-after flag. The result returns as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING,
     * and both stop the spinner started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.beldanix.show.de.piolin.radio.Radio245726.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio245726_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio245726/radio_playlist_19";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        Playlist expandedPlaylist = expander.build();
        Radio245726_PlaylistManager.setCurrentPlaylist(expandedPlaylist);

        expandIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio245726_track_files);
        expandIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio245726_track_titles);
        expandIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio245726_track_descriptions);
        expandIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio245726_track_types);
        expandIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
                "Radio245726_playlist.json");
        expandIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);

        // let service know the playlist it should expand
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * The adapter is created once with this activity as its click and context-menu listener; later
     * calls only swap in the current playlist, then restore the saved scroll position before any
     * auto-play check.
     */
    private void updateRecyclerAdapter() {
        if (recyclerView == null) {
            return;
        }
        // adapter null on first run
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio245726));
        } else {
            AudioListAdapter audioAdapter = (AudioListAdapter)recyclerView.getAdapter();
            if (audioAdapter != null) {
                audioAdapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist == null || audioService == null) {
            return;
        }
        // An auto-play or refresh track starts only when the service is stopped or is paused
        // on another playlist. The flag is cleared even when nothing starts, so it applies at most
        // once.
        if (autoPlayTrackIndex >= 0) {
            // Compares the service's playlist with this one to tell whether the pause is on this
            // playlist or on another.
            boolean playing = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() &&
                    ! playing)) {
                playTrack(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
            refreshPending = false;
        } else if (refreshPending) {
            boolean playing = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() ||
                    (audioService.isPaused() &&
                    ! playing)) {
                playTrack(0);
            }
            refreshPending = false;
        }
    }

    /**
     * A named preferences file holds the shuffle and repeat modes, while scroll and track position
     * use the per-activity preferences from getPreferences.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.beldanix.show.de.piolin.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored preference wins; without one, the mode comes from this playlist, then from the
     * service, and otherwise falls back to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        SharedPreferences preferences = getAudioPreferences();
        String storedMode = preferences != null ? preferences.getString("PLAYLIST_MODE", null) : null;
        Playlist.ShuffleMode mode = storedMode != null ? Playlist.ShuffleMode.valueOf(storedMode) : null;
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
     * The share item stays only when canShareFromMenu is set. The refresh item stays only when
     * needRefreshAction is set, and it is captured so the spinner can be attached, including a
     * spinner requested before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        if (canShareFromMenu) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // A delayed ad load reloads the banner into the same container that onCreate used.
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any track-info task so its callback cannot open a dialog on a destroyed activity,
     * and drops the service reference.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible, together with the
     * playlist's playback state and current index, all in the per-activity preferences.
     */
    private void saveScrollPosition() {
        if (layoutManager == null) {
            return;
        }
        int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (listPosition == -1) {
            listPosition = 0;
        }
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex", listPosition);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Scrolls back to the row stored by saveScrollPosition, or row 0 if none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listPosition = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    /**
     * Binds the audio service once and registers each of the three local receivers once; a null
     * receiver field means it is not registered, and onStop unregisters it and sets the field back
     * to null.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);
        if (! serviceBound && ! bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.START",
                    null, this, AudioService.class);
            // The bind intent carries the same player type value that the rest of this class sets
            // on the service.
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.Radio245726.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245726.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245726.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245726.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Refreshes the controls from the service; if the bind is still pending, this does nothing
        // and onServiceConnected repeats it.
        updatePlaybackUi();
    }

    /**
     * An expandable playlist is saved through the manager unless it is already saving, before the
     * service is unbound and the receivers removed. The cached title view and seek bar are dropped
     * so they are looked up again on the next start.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistIsExpandable) {
            if (! Radio245726_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || bindPending) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * The manager reads the playlist from its static slot, so it is stored there before the SAVE
     * intent is sent.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.beldanix.show.de.piolin.radio.Radio245726.PlaylistManager.action.SAVE",
                null, this, Radio245726_PlaylistManager.class);
        saveIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
                "Radio245726_playlist.json");
        Radio245726_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * -1 asks for the primary colour of the toolbar theme; if that theme attribute is missing,
     * iconColor keeps its previous value. The secondary theme colour, with iconColor as fallback,
     * becomes the accent, and the icon colour tints the buttons and both text views.
     */
    private void applyToolbarColor(int fallbackColor) {
        if (fallbackColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                fallbackColor = ThemeUtils.getPrimaryColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
                iconColor = fallbackColor;
            }
        } else {
            iconColor = fallbackColor;
        }
        accentColor = iconColor;
        int accentTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (accentTheme != 0) {
            accentColor = ThemeUtils.getSecondaryColor(
                    ThemeUtils.getThemedContext(this, accentTheme), iconColor);
        }
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }
        TextView timeView = (TextView)findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(iconColor);
        }
        ImageView stopView = (ImageView)findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Dialog 3 is the indeterminate "getting track info" progress dialog, and dialog 2 shows the
     * collected info; any other id goes to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
    	Dialog dialog;
        switch (id) {
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    pendingTrackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        }
                );
                break;
            }
            case 2: {
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
                // onSaveInstanceState reads its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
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
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Dialog 3 starts the right info task for the pending item each time it is shown; dialog 2
     * copies the trackInfo* fields into the dialog's views.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 3: {
                final AudioItem item = pendingTrackInfoItem;
                // With no pending item, for example when the dialog is restored after its task has
                // finished, the progress dialog is removed through a post rather than during its
                // own preparation.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                    return;
                }
                // Live streams ask the stream for listener stats, unless this URI already failed,
                // in which case the basic item info is shown straight away.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingTrackInfoItem = item;
                        StreamInfoTask statsTask = new StreamInfoTask(new StreamInfoTask.Listener() {
                            @Override
                            public void onStatsLoaded(ListenerStats stats) {
                                showTrackInfo(item, stats);
                            }
                        });
                        trackInfoTask = statsTask;
                        statsTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, ListenerStats.empty());
                    return;
                }
                pendingTrackInfoItem = item;
                // Shared by the asset and remote tasks: it clears the pending request, closes the
                // progress dialog, falls back to the item title when the tag title is empty, and
                // opens dialog 2 with the tag values.
                TrackInfoListener tagListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        final String title = info != null ? info.title : null;
                        final String album = info != null ? info.album : null;
                        final String artist = info != null ? info.artist : null;
                        final String year = info != null ? info.year : null;
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(3);
                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoAlbum = album;
                        trackInfoArtist = artist;
                        trackInfoYear = year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    trackInfoTask = assetTask;
                    try {
                        String fileName = item.uri;
                        String folder = playlist != null ? playlist.audioFolder : null;
                        // The asset path joins the playlist's audio folder and the item URI:
                        // folder "audio" and URI "a.mp3" give "audio/a.mp3", while a null or empty
                        // folder uses "a.mp3" alone.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // fall back to the basic item info
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                // Items that are not assets have their tags read from the URI by RemoteInfoTask.
                RemoteInfoTask remoteTask = new RemoteInfoTask(tagListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }

            case 2:
                // Nothing is filled unless the info dialog is meant to be showing and its view has
                // been inflated.
                if (! showingTrackInfo || trackInfoView == null) {
                    return;
                }
                {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        // An empty title falls back to the track_has_no_title string.
                        titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    View infoArtistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View infoArtistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    // Each section (artist, album, year, stats text and description) shows its
                    // heading, divider line and text only when the value is non-empty, and hides
                    // all three otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (infoArtistHeading != null) {
                            infoArtistHeading.setVisibility(View.VISIBLE);
                        }
                        if (infoArtistLine != null) {
                            infoArtistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoArtistHeading != null) {
                            infoArtistHeading.setVisibility(View.GONE);
                        }
                        if (infoArtistLine != null) {
                            infoArtistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View infoAlbumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View infoAlbumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (infoAlbumHeading != null) {
                            infoAlbumHeading.setVisibility(View.VISIBLE);
                        }
                        if (infoAlbumLine != null) {
                            infoAlbumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoAlbumHeading != null) {
                            infoAlbumHeading.setVisibility(View.GONE);
                        }
                        if (infoAlbumLine != null) {
                            infoAlbumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View infoYearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View infoYearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (infoYearHeading != null) {
                            infoYearHeading.setVisibility(View.VISIBLE);
                        }
                        if (infoYearLine != null) {
                            infoYearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoYearHeading != null) {
                            infoYearHeading.setVisibility(View.GONE);
                        }
                        if (infoYearLine != null) {
                            infoYearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View infoShoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View infoShoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (infoShoutcastHeading != null) {
                            infoShoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (infoShoutcastLine != null) {
                            infoShoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (infoShoutcastHeading != null) {
                            infoShoutcastHeading.setVisibility(View.GONE);
                        }
                        if (infoShoutcastLine != null) {
                            infoShoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View infoDescriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View infoDescriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (infoDescriptionHeading != null) {
                            infoDescriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (infoDescriptionLine != null) {
                            infoDescriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            // restore the scroll position, e.g. after an orientation change
                            if (scrollView != null) {
                                // The scroll is posted so it runs after the dialog is laid out;
                                // scrolling earlier would have no content height to scroll within.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (infoDescriptionHeading != null) {
                            infoDescriptionHeading.setVisibility(View.GONE);
                        }
                        if (infoDescriptionLine != null) {
                            infoDescriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Refresh saves the scroll position and re-expands the playlist. Share builds text from the
     * service's track, from the playlist's current item, or from the app label as a last resort.
     * The shuffle items return false so the base class also sees them, and the repeat items count
     * as handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            case R.id.refresh: {
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            }
            case R.id.share: {
                String nowPlayingText = "";
                // The service's now-playing text is used unless it is empty or the no_track
                // placeholder; remote items then get their URI appended after a space.
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 &&
                            ! text.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, text);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
                }
                // When no track text could be built, the shared text names the app label instead.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to,
                            AppLabels.getLabel(this, appTitleId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(intent);
                consumed = true;
                break;
            }
            case R.id.stop: {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                consumed = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                consumed = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                consumed = false;
                break;
            }
            case R.id.repeat_mode_off: {
                consumed = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                consumed = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    consumed = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                consumed = false;
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                }
                break;
            }
            default: {
                consumed = false;
                break;
            }
        }
        return consumed ||
                super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position each time the screen leaves the foreground, so
        // updateRecyclerAdapter can restore it later.
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * For expandable playlists, the manager's status decides the next step on return: EXPANDED
     * re-expands, and SAVED reloads the file if it is more than 86400000 ms old.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio245726_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // playlist saved earlier
                loadPlaylistIfStale(86400000L);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when a request is in flight, and its presence makes
        // onCreate use a zero max age.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it is showing; otherwise the
        // last stored value is written out unchanged.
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
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Play hands this playlist to the service and starts it at the playlist's current index, or 0
     * without a playlist. Previous and next go to the service only when it plays this playlist;
     * otherwise they move the playlist's own index and redraw the list. Shuffle toggles, and
     * repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());
                    intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode mode = getPlaylistMode();
                // The current mode is read through getPlaylistMode, so the saved preference
                // decides the toggle even before a playlist exists.
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_on));
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                    setShuffleMode(mode, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
                    case OFF: {
                        mode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(mode, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        mode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(mode, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        mode = Playlist.RepeatMode.OFF;
                        setRepeatMode(mode, getString(R.string.repeat_is_off));
                        break;
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // A negative position, such as RecyclerView.NO_POSITION (-1), is ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each menu entry uses the track index as its item id and the action as its group, which
     * onContextItemSelected reads back; 6 is info, 1 to 3 are the sound types and 4 is share.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu itemMenu, final int position) {
        final int currentTrackIndex = position;
        if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {
            AudioItem item = playlist.getItem(currentTrackIndex);
            if (item != null) {
                itemMenu.setHeaderTitle(item.title);
                itemMenu.add(6, currentTrackIndex, 0, R.string.audio_context_menu_track_info);
            } else {
                itemMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs telephony, matching the check in setAsSound.
            if (canSetRingtone && hasTelephony()) {
                itemMenu.add(1, currentTrackIndex, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                itemMenu.add(2, currentTrackIndex, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                itemMenu.add(3, currentTrackIndex, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                itemMenu.add(4, currentTrackIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the track index, so -1 means the entry belongs to no track and goes
        // straight to the base class.
        int currentTrackIndex = item.getItemId();
        boolean callSuper = currentTrackIndex == -1;
        if (! callSuper) {
            boolean consumed;
            int group = item.getGroupId();
            switch (group) {
                case 6: {
                    consumed = true;
                    if (playlist != null) {
                        // Stores the item first, because onPrepareDialog for dialog 3 reads
                        // pendingTrackInfoItem to decide which task to start.
                        AudioItem audioItem = playlist.getItem(currentTrackIndex);
                        if (audioItem != null) {
                            pendingTrackInfoItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
                case 1: {
                    consumed = true;
                    // Each sound type first needs write-settings access and then storage
                    // permission; without settings access the user is sent to the system screen
                    // first.
                    if (canSetRingtone) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(1, currentTrackIndex);
                        } else {
                            requestSettingsPermission(1, currentTrackIndex);
                        }
                    }
                    break;
                }
                case 2: {
                    consumed = true;
                    if (canSetNotification) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(2, currentTrackIndex);
                        } else {
                            requestSettingsPermission(2, currentTrackIndex);
                        }
                    }
                    break;
                }
                case 3: {
                    consumed = true;
                    if (canSetAlarm) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(3, currentTrackIndex);
                        } else {
                            requestSettingsPermission(3, currentTrackIndex);
                        }
                    }
                    break;
                }
                case 4: {
                    consumed = true;
                    if (canShare) {
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(currentTrackIndex);
                            if (audioItem != null) {
                                String nowPlayingText = getNowPlayingText(audioItem);
                                if (nowPlayingText.length() == 0) {
                                    nowPlayingText = getString(R.string.listening_to,
                                            AppLabels.getLabel(this, appTitleId));
                                }
                                Intent intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                                startActivity(intent);
                            } else {
                                Toast.makeText(this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                }
                // Live streams and non-downloadable items are skipped here.
                case 11: {
                    // download, then play
                    consumed = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(currentTrackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                            // A PLAY intent for this track is wrapped in a PendingIntent and
                            // handed to the cache, which fires it once the file is downloaded. A
                            // second PendingIntent lets the service reload the playlist file.
                            int resultCode = RequestCodes.next();
                            Playlist itemPlaylist = playlist;
                            final String title = audioItem.title;
                            Intent intent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.PLAY", null,
                                    this, AudioService.class);
                            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", currentTrackIndex);
                            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                            if (itemPlaylist != null) {
                                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_ID",
                                        itemPlaylist.id);
                            }
                            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio245726_PlaylistManager.getActionPrefix());
                            if (title != null && ! title.isEmpty()) {
                                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TITLE", title);
                            }
                            Intent loadIntent = Radio245726_PlaylistManager.createLoadIntent(this,
                                    "Radio245726_playlist.json");
                            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent resultIntent = PendingIntent.getService(this, resultCode,
                                    intent, 0);
                            if (resultIntent != null) {
                                // Uses the bound cache service directly when available; otherwise
                                // it starts the cache service with a DOWNLOAD intent that carries
                                // the same autoplay PendingIntent.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(audioItem.uri,
                                            false, true, resultIntent);
                                } else {
                                    intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT", resultIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
                case 12: {
                    // download without playing
                    consumed = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(currentTrackIndex);
                        if (audioItem != null && audioItem.isDownloadable() && ! audioItem.type.isLiveStream()) {
                            // Queues the download without autoplay, through the bound service or
                            // through a started DOWNLOAD intent.
                            if (audioCacheService != null) {
                                audioCacheService.requestDownload(audioItem.uri, false);
                            } else {
                                Intent intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                case 13: {
                    consumed = true;
                    if (playlist != null && audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(currentTrackIndex);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                }
                case 14:
                case 15: {
                    consumed = true;
                    playTrack(currentTrackIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
                case 16: {
                    // pause
                    consumed = true;
                    // Pause and stop (groups 16 and 17) act only when the service plays this
                    // playlist and the row is its current track.
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(currentTrackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 17: {
                    // stop
                    consumed = true;
                    if (audioService != null && playlist != null &&
                            playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(currentTrackIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
                case 18: {
                    // back to the start of the track
                    consumed = true;
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        // For the current track the service seeks to 0, and the cache item's size
                        // is reset for that URI; for other tracks only the size is reset. The list
                        // is redrawn only when something changed.
                        if (playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(currentTrackIndex)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(currentTrackIndex), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(currentTrackIndex), 0);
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
                case 19: {
                    // delete item cache file
                    consumed = true;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(currentTrackIndex);
                        if (audioItem != null) {
                            // The cached file is deleted through the bound service when one
                            // exists, otherwise through a started DELETE intent.
                            if (audioCacheService != null) {
                                audioCacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;
                }
                default: {
                    return super.onContextItemSelected(item);
                }
            }
            return consumed;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets the playlist index, takes the item from the adapter and, when both the item and the
     * service exist, sends the play intent. trackTitleView is nulled so updatePlaybackUi rereads
     * the title from the service, and an unbound service is bound with the same intent, with
     * onServiceConnected then refreshing the UI.
     */
    private void playTrack(int currentTrackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(currentTrackIndex);
        }
        AudioListAdapter audioAdapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem audioItem = (audioAdapter != null) ?
                (AudioItem)audioAdapter.getItem(currentTrackIndex) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", currentTrackIndex);
            startService(intent);
            trackTitleView = null;
            if (! serviceBound) {
                bindPending = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Receives the manager's replies: a loaded or expanded playlist replaces the current one and
     * is synced to the service, a missing file triggers an expand, and an expand error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.beldanix.show.de.piolin.radio.Radio245726.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // check if service is current
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode initialRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode initialShuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio245726_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded playlist always starts with repeat off and the saved shuffle
                    // mode, whatever was stored in the file.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = initialRepeatMode;
                    playlist.shuffleMode = initialShuffleMode;
                    syncServicePlaylist(playlist);

                    updateRecyclerAdapter();

                    // Writes the playlist back through the manager once it is loaded.
                    savePlaylist();
                    if (playing) {
                        // restore current playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                                startBlinking();
                            }
                        }
                    }
                }
            } else if ("com.beldanix.show.de.piolin.radio.Radio245726.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // not loaded, expand playlist
                expandPlaylist();
            } else if ("com.beldanix.show.de.piolin.radio.Radio245726.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // check if service is current
                boolean playing = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode initialRepeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode initialShuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio245726_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = initialRepeatMode;
                    playlist.shuffleMode = initialShuffleMode;
                    syncServicePlaylist(playlist);

                    updateRecyclerAdapter();

                    if (playing) {
                        // restore current playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not a playlist came back, so the spinner started by
                // expandPlaylist stops in either case.
                stopRefreshAnimation();
            } else if ("com.beldanix.show.de.piolin.radio.Radio245726.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // nothing to do
            } else if ("com.beldanix.show.de.piolin.radio.Radio245726.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING changes
                    // anything here.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING: {
                            stopRefreshAnimation();
                            break;
                        }
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Updates the controls from service broadcasts, but only while the service is playing this
     * screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            boolean relatedToCurrentPlaylist = isPlayingCurrentPlaylist();

            if (! relatedToCurrentPlaylist) {
                return;
            }

            if ("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.STATE");
                intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 0);
                // Preparing resets the time and shows the new title; Stopped clears progress and
                // any real title; Playing restarts the progress loop; Paused starts blinking.
                // Every state change then redraws the list.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null &&
                                ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    }
                    case Paused: {
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED".equals(action)) {
                int seekPosition;
                // The seek bar moves only when it is cached; the time text is updated in both
                // cases.
                if (seekBar != null) {
                    seekPosition = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                } else {
                    seekPosition = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track placeholder; a real text is cleared instead
                // when the service is stopped and a title is already showing.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            ! statusText.equals(getString(R.string.no_track))) {
                        // clears the text view
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED".equals(action)) {
                // nothing to do
            } else if ("com.beldanix.show.de.piolin.radio.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE");
                // A service error message replaces the track title.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // brings the cache states of the playlist items in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Read in doInBackground without a null check, so it must be set before execute.
         */
        Radio245726 activity;

        /**
         * Walks every item that has a cache entry. Pinned items lose their flag when their file is
         * not available or storageReady is false, and downloaded items are flagged or reset to
         * NONE. Queued downloads are requested when online. Items marked playing or streaming that
         * are not current become STOPPED, and the current item gets STREAMING, PLAYING or PAUSED
         * from the service. Returns whether any entry changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageReady = NetworkUtils.isWifi();
                boolean networkReady = NetworkUtils.isOnline();
                if (activity.audioService != null) {
                    // Live states are only written while the service holds this playlist.
                    // Otherwise currentItem is AudioItem.empty() and no item counts as current.
                    boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = playing ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean isCurrent = audioItem.isSameAs(currentItem);
                            if (activity.audioCacheService.isItemSaved(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (!(storageReady && activity.isCacheFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (networkReady && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(audioItem.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING) && (!playing || !isCurrent)) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // A current item that is neither playing nor paused, such as one that
                            // is stopped or preparing, keeps its cache state.
                            if (playing && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(url, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only the pinned and downloaded states are reconciled;
                    // play states are left as they are.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.audioCacheService.isItemSaved(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (storageReady && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    } else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        /**
         * Redraws the list only when the walk changed something and the task was not cancelled
         * meanwhile.
         */
        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
