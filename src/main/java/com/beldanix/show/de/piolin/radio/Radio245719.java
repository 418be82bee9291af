/*
 * Shows a radio playlist in a RecyclerView with play, pause and stop controls, drives playback
 * through a bound AudioService, and keeps the title, time, buttons and rows in step with the
 * service's local broadcasts. The playlist is either built directly from array resources in
 * onCreate or, when Playlist.isExpandable says so, loaded or expanded by
 * Radio245719_PlaylistManager. The manager's result comes back as a broadcast that replaces the
 * playlist field, is merged with the service's copy and is pushed to the adapter. onStart binds
 * AudioService and registers three local receivers, and onStop saves the playlist, unbinds and
 * unregisters them. Per-track context-menu actions put the action in the group id and the track
 * index in the item id, and track info is fetched while dialog 3 shows progress, then displayed in
 * dialog 2.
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
 * Audio Activity with cache.
 *
 */

public class Radio245719 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener,
        PlaylistEvents.OnTrackSelectedListener,
        PlaylistEvents.ContextListener {

    /**
     * Background colour for the music controls, taken from the title swatch in
     * onToolbarSwatchReady when that swatch is not -1.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved as
     * "StatusText" and re-applied in onCreate, and it is compared with the no_track string to
     * decide whether a stop should blank the title.
     */
    private String statusText;
    /**
     * The {@link RecyclerView} used to show the audio tracks.
     */
    protected RecyclerView recyclerView;
    /**
     * Shared by saveScrollPosition and restoreScrollPosition to read and set the first visible
     * row.
     */
    protected LinearLayoutManager layoutManager;

    // ringtone request kept while a permission is being requested
    private int pendingRequestType = -1;
    /**
     * Together with pendingRequestType, holds a ringtone request while the write-settings screen
     * or a permission dialog is open; -1 in either field means no request is pending. Both are
     * reset when the request finishes, is refused or is cancelled.
     */
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * When set, track 0 is played on the next service connection or refreshList, after which the
     * flag is cleared; autoPlayTrack takes precedence over it.
     */
    private boolean playFirstPending;

    /**
     * Static, so every instance of this activity shares one checker; used by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

    private static boolean firstRun = true;

    private boolean playlistExpandable; // true if PlaylistManager can expand this activity's playlist
    private boolean retainedForConfig;  // true while the activity is retained for a configuration change

    /**
     * A single Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing behind it.
     */
    private Toast toast = null;

    /**
     * The refresh entry of the options menu. It is null before the menu is built and whenever
     * refresh is removed, which is why showRefreshItem falls back to setting progressActive.
     */
    private MenuItem refreshItem;
    /**
     * Records that the refresh spinner was requested while refreshItem was null, so
     * onCreateOptionsMenu can show it once the item exists; it is saved as
     * "StartProgressWhenActionReady".
     */
    private boolean progressActive;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist is
     * expandable and saved as "NeedRefreshAction".
     */
    private boolean needsRefresh;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnectionHandle cacheLoader;

    /**
     * Colour applied by applyToolbarColor to the control icons and texts; it keeps this initial
     * value until a swatch or theme colour replaces it.
     */
    private int toolbarTint = 0xdfffffff;
    /**
     * Secondary colour derived from toolbarTint in applyToolbarColor, defaulting to toolbarTint
     * itself when no toolbar theme is set.
     */
    private int toolbarAccent = 0xdfffffff;
    /**
     * Looked up lazily when a Stopped state arrives and cleared in onStop; while it is null,
     * progressTicker and POSITION_CHANGED update only the time text.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private LocalBroadcastManager broadcastManager;
    /**
     * Becomes true once audioConnection reports the connection. bindRequested becomes true as soon
     * as bindService is called, so onStop unbinds when either is set and also undoes a bind that
     * has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * The four flags below gate both the adding of context-menu entries in onCreateItemContextMenu
     * and their handling in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * When true the share item is pinned to the toolbar with its icon; otherwise
     * onCreateOptionsMenu removes it.
     */
    private boolean shareInToolbar = false;
    /**
     * Toggled by the blink runnable so that successive runs alternate the time view between hidden
     * and shown.
     */
    private boolean blinkOn = false;
    /**
     * Used to post dialog and toast work from the track-info task callbacks back onto this
     * handler's thread.
     */
    private final Handler uiHandler = new Handler();
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 when absent. It is
     * consumed once, by the service connection or by refreshList.
     */
    private int autoPlayTrack = -1;
    /**
     * Passed to AppLabels.getLabel to build the fallback share text when no track description is
     * available.
     */
    int listeningSource = -1;

    /**
     * The trackInfo fields hold the contents of the track-info dialog. onSaveInstanceState writes
     * them and onCreate reads them back, so the dialog can be refilled after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; null when no fetch is running or after the progress
     * dialog was cancelled, which callbacks check before showing results.
     */
    AudioItem trackInfoItem;
    /**
     * Running info task, cancelled with interruption from onDestroy and from the progress dialog's
     * cancel listener.
     */
    TrackInfoTask trackInfoTask;
    /**
     * True while dialog 2 is meant to be visible; cleared by its OK button and cancel listener.
     */
    boolean showingTrackInfo;
    /**
     * URI of the last live stream whose listener stats could not be read. isNewHtml rejects that
     * URI so the stats request is not repeated, and any successful fetch clears it.
     */
    volatile String lastBadHtml;
    /**
     * Content view of dialog 2, inflated in onCreateDialog and filled in onPrepareDialog;
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * The playlist this activity shows. It is replaced by playlist manager broadcasts and may be
     * swapped for the service's own instance when both describe the same playlist.
     */
    private Playlist playlist;
    private boolean cacheBound;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Set when cacheConnection connects; while it is null, the download and delete actions start
     * AudioCacheService with intents instead.
     */
    private AudioCacheService audioCacheService;
    private AudioServiceReceiver audioReceiver;
    private AudioService audioService;
    /**
     * Cancelled in onStop.
     */
    private PlaylistCacheTask cacheTask;
    /**
     * Each run flips the time view between visible and invisible; with blinkOn initially false the
     * first run hides the text and the next shows it again. The runnable does nothing until
     * timeView has been looked up.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        public void run() {
            if (timeView != null) {
                int visibility;
                if (blinkOn) {
                    visibility = View.VISIBLE;
                }
                else {
                    visibility = View.INVISIBLE;
                }
                timeView.setVisibility(visibility);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000 ms, one day, passed as the maximum age of the saved
     * playlist file to loadPlaylist.
     */
    private static final int MILLI_DAY_INTERVAL = 1000 * 60 * 60 * 24;

    private String getTimeTextFor(int milliseconds) {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * True for a non-null URI other than lastBadHtml. For example, after stats for stream u fail,
     * isNewHtml(u) is false and dialog 3 shows empty stats without a new request.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Named preferences holding PLAYLIST_MODE and REPEAT_MODE, kept apart from the per-activity
     * getPreferences store used for the scroll position.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.beldanix.show.de.piolin.radio.AudioActivity", 0);
    }

    /**
     * When the cache service connects, this takes the service from the binder, marks it bound,
     * selects the "audio_cache.dat" file and merges in this activity's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio245719_cache.dat");
        }
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * On connection this refreshes the controls, starts the time blink if the service is paused on
     * this playlist, and reconciles playlists. An empty service receives this playlist, while a
     * service already holding the same playlist gives its instance to this activity. A pending
     * autoplay then starts.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder)service;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();
            if (audioService != null && isPlayingCurrentPlaylist()) {
                switch (audioService.getPlaybackState()) {
                case Paused:
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;
                default:
                    break;
                }
            }

            // if the service has no playlist yet, give it this one
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(currentPlaylist)) {
                    // From here both sides hold the same object, so a current index or expanded
                    // tracks set by the service are seen by the list as well.
                    playlist = currentPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // Make sure expanded tracks are visible in list view
                    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }

                // autoPlayTrack wins over playFirstPending, and both are cleared so a connection
                // that comes back later does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                }
                else if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
        }
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Polls the service position once a second while it is playing and reschedules itself only
     * while isPlaying is true, so a pause or stop ends the loop. A position of -1 is shown as
     * "0:00" and the seek bar gets -1. The post goes to the seek bar when there is one, otherwise
     * to the time view.
     */
    private Runnable progressTicker = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(getTimeTextFor(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
                else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(getTimeTextFor(position));
                    }
                    else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Reads the row saved under "listIndex", defaulting to 0, and scrolls there without animation.
     */
    private void restoreScrollPosition() {
        SharedPreferences settings = getPreferences(0);
        if (settings != null) {
            int index = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first completely visible row, or 0 when there is none (for example an empty list
     * or a row taller than the screen). When a playlist exists it also stores the playback state
     * name and the current index. commit writes synchronously before returning.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            SharedPreferences settings = getPreferences(0);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Makes index current, then starts the service's play action with TRACK_INDEX. Nothing is
     * started when the adapter has no item at that index or the service is not bound. If the
     * service is not bound yet, the same intent is used to bind, and the connection callback
     * updates the UI; otherwise the UI is updated now.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if (adapter != null) {
            item = (AudioItem)adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", (int)index);
            startService(intent);

            // reset the title view
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioConnection, 1);
            }
            else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * Applies the mode to both this activity's playlist and the service's playlist, which can be
     * different objects. It persists the mode name under PLAYLIST_MODE and shows exampleMessage
     * when it is non-empty.
     */
    private void setShuffleMode(Playlist.ShuffleMode newMode, String exampleMessage) {
        if (playlist != null) {
            playlist.shuffleMode = newMode;
        }
        Playlist list = null;
        if (audioService != null) {
            list = audioService.getPlaylist();
        }
        if (list != null) {
            list.shuffleMode = newMode;
        }

        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", newMode.name());
                editor.commit();
            }
        }
        if (exampleMessage != null && exampleMessage.length() > 0) {
            showToast(exampleMessage);
        }
    }

    /**
     * Sets the repeat mode on the service and on this playlist, persists its name under
     * REPEAT_MODE and shows exampleMessage when it is non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String exampleMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }
        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences settings = getAppPreferences();
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }
        if (exampleMessage != null && exampleMessage.length() > 0) {
            showToast(exampleMessage);
        }
    }

    /**
     * The mode comes from the local playlist first, then from the service, and is SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Clears the pending fetch and posts to uiHandler, which closes progress dialog 3 and fills
     * the dialog fields. It builds the title with any stream song title under it and a stats
     * summary, then opens dialog 2. null and the ListenerStats.empty() instance, compared by
     * reference, both give no stats. Example: item "Jazz" with song "Blue" gives "Jazz", two line
     * separators, then "Blue".
     */
    void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                public void run() {
                    removeDialog(3);
                    if (stats != null && stats != ListenerStats.empty()) {
                        String lineDelimeter = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineDelimeter + lineDelimeter + stats.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        StringBuilder s = new StringBuilder();
                        s.append(getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineDelimeter);
                        s.append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)).append(lineDelimeter);
                        s.append(getString(R.string.metadata_peak_listeners, stats.peakListeners)).append(lineDelimeter);
                        s.append(getString(R.string.metadata_max_listeners, stats.maxListeners)).append(lineDelimeter);
                        s.append(getString(R.string.metadata_bitrate, stats.bitrate));
                        trackInfoShoutcast = s.toString();
                    }
                    else {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);  // lazy init on first use
                    isNewHtml(item.uri);
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 50 is the system write-settings screen opened by requestWriteSettingsPermission.
        // If writing is now allowed and a request is pending, the flow moves on to the
        // storage-permission step; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestRingtonePermission(pendingRequestType, pendingTrackIndex);
                }
            }
            else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio245719_activity_title);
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
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static checker with the "material" key.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Sets up the controls and list, restores the saved dialog and refresh state, then obtains a
     * playlist: from the manager when the playlist is expandable, or directly from array
     * resources. A manager load already in progress is left to finish and report by broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio245719_activity_title);
        ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps whatever id the radio_controls layout gives it.
            controlsStub.setInflatedId(View.NO_ID);
            if (controlsStub.inflate() == null) {
                controlsStub.setVisibility(View.GONE);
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

        // True when the info dialog was open or an info fetch was running when the state was
        // saved; such a restore loads the playlist with a maximum age of 0 instead of one day.
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved in-flight item means the fetch was interrupted by recreation, which counts
            // as pending track info.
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
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressActive = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else {
            trackInfoPending = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;

        // When no manager load is running, expandability decides the path. An expandable playlist
        // turns on the refresh item and asks the manager for the saved file. Otherwise the
        // playlist is built at once from the four track arrays and shown with refreshList.
        if (!Radio245719_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio245719_track_types, R.array.Radio245719_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? MILLI_DAY_INTERVAL : 0L);
            }
            else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Radio245719/radio_playlist_12";
                Playlist.PlaylistExpander arrayBuilder = builder.withResources(this,
                        R.array.Radio245719_track_files,
                        R.array.Radio245719_track_titles,
                        R.array.Radio245719_track_descriptions,
                        R.array.Radio245719_track_types);
                arrayBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                arrayBuilder.shuffleMode = getShuffleMode();
                arrayBuilder.repeatMode = Playlist.RepeatMode.OFF;
                arrayBuilder.ownerClassName = getClass().getName();
                playlist = arrayBuilder.build();
                refreshList();
            }
        }
        else {
            if (savedInstanceState == null) {
                // The chained assignment gives needsRefresh and playlistExpandable the same value,
                // but only on a fresh start; after recreation the saved values are kept.
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio245719_track_types, R.array.Radio245719_track_files);
            }
            // An expansion started before recreation is still running, so the refresh spinner is
            // shown again.
            if (Radio245719_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }
        setVolumeControlStream(3);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Recorded once here and not read again by the code in this class.
            displayRotation = display.getRotation();
        }
        // -1 asks applyToolbarColor to take the colour from the toolbar theme until a swatch
        // arrives.
        applyToolbarColor(-1);
    }

    /**
     * Inflates the list menu, then either pins the share item or removes it according to
     * shareInToolbar. The refresh item is kept only when needsRefresh is set, and a spinner
     * requested earlier through progressActive is applied once the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareInToolbar) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressActive) {
                showRefreshItem();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles the list's option items. Repeat entries count as handled only when a playlist
     * exists, and the shuffle entries report not handled, so those items also reach the superclass
     * through the final expression.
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
            // Saving the scroll row first lets refreshList return to it when the expanded playlist
            // arrives.
            saveScrollPosition();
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
        case R.id.share: {
            // The share text prefers the service's now-playing text, skipping the no_track
            // placeholder, and appends the URI of a remote current item. For example, text "News"
            // and remote URI u give listening_to("News") followed by a space and u. Without a
            // service track it falls back to formatNowPlaying of the playlist's current item, and
            // an empty result uses the app label.
            String nowPlayingMessage = "";
            if (audioService != null && audioService.hasTrack()) {
                String nowPlayingText = audioService.getNowPlayingText();
                if (nowPlayingText != null && nowPlayingText.length() > 0
                        && !nowPlayingText.equals(getString(R.string.no_track))) {
                    nowPlayingMessage = getString(R.string.listening_to, nowPlayingText);
                }
                AudioItem currentItem = audioService.getCurrentItem();
                if (currentItem != null && currentItem.isRemote()) {
                    if (nowPlayingMessage.length() > 0) {
                        nowPlayingMessage = nowPlayingMessage + " ";
                    }
                    nowPlayingMessage = nowPlayingMessage + currentItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlayingMessage = formatNowPlaying(playlist.getCurrentItem());
            }
            String shareText = nowPlayingMessage.length() == 0
                    ? getString(R.string.listening_to, AppLabels.getLabel(this, listeningSource)) : nowPlayingMessage;
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
            startActivity(shareIntent);
            handled = true;
            break;
        }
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
                // Stop goes through the service's stop action rather than a direct call, the same
                // way the on-screen stop button does.
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        default:
            handled = false;
            break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onPause() {
        super.onPause();
        // The row is saved on every pause so restoreScrollPosition can return to it after a
        // restart or a playlist refresh.
        saveScrollPosition();
        retainedForConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Cancels a running info fetch with interruption so its callback does not reach a
        // destroyed activity, and drops the service reference; unbinding has already been done in
        // onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Coming back to an expandable playlist, the manager's stored status decides the next
        // step. EXPANDED triggers a fresh expansion, SAVED reloads the file if it is at most a day
        // old, and any other status leaves the list as it is.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio245719_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(MILLI_DAY_INTERVAL);
            }
        }
    }

    /**
     * Shows the progress action view on the refresh item when the item exists and clears the
     * deferred flag. Otherwise it sets progressActive so onCreateOptionsMenu applies the spinner
     * later.
     */
    private void showRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            progressActive = false;
        }
        else {
            progressActive = true;
        }
    }

    /**
     * Removes the progress view when the item exists and clears the deferred flag in every case.
     */
    private void hideRefreshItem() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressActive = false;
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // the mark.
        retainedForConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes every key that onCreate reads back. The dialog's scroll offset is read live from its
     * ScrollView only while dialog 2 is showing; otherwise the last stored value is written with
     * the other fields.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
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

        outState.putBoolean("StartProgressWhenActionReady", progressActive);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so a preference change made elsewhere is picked up when the
        // activity returns.
        playerMode = PodcastPreferences.getPlayerType(this);
        // Binds once per start/stop cycle, sending the START action with a PLAYER_TYPE extra;
        // audioConnection finishes the setup when the service connects.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, 1);
        }

        // Each receiver is created and registered only while its field is null, and onStop
        // unregisters it and nulls the field, so registrations do not pile up across start/stop
        // cycles.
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

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.Radio245719.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245719.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245719.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245719.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Brings the controls up to date when the service is already bound; otherwise
        // audioConnection does it on connection.
        updatePlaybackUi();
    }

    /**
     * Stores the text before touching the view so it survives in statusText even when the title
     * view is missing, and looks the view up lazily.
     */
    void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the time view up on first use and ignores the text when the layout has no such view.
     */
    void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView)findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is handed to the manager for saving unless a save is already
        // under way.
        if (playlistExpandable && !Radio245719_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding also when only bindRequested is set undoes a bind whose connection has not
        // arrived; both flags are cleared so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // re-created in onStart()
        trackTitleView = null;
        seekBar = null;
        // Removes the spinner and clears progressActive, so a refresh still running at stop time
        // shows no spinner when the activity returns.
        hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Dialog 2 is refilled from the trackInfo fields each time it is shown. Dialog 3 starts the
     * info fetch for trackInfoItem, choosing listener stats for live streams, asset metadata for
     * asset items and a remote read otherwise.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }
            TextView titleText;
            titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                    titleText.setText(trackInfoTitle);
                }
                else {
                    // A missing or empty title shows the track_has_no_title text instead of an
                    // empty line.
                    titleText.setText(getString(R.string.track_has_no_title));
                }
            }
            View artistLabel = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
            // Each optional section (artist, album, year, stream stats, description) shows its
            // heading, divider and text when the value is non-empty and hides all three otherwise,
            // so the dialog never shows an empty heading.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistLabel != null) {
                    artistLabel.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistLabel != null) {
                    artistLabel.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }
            View albumLabel = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumLabel != null) {
                    albumLabel.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumLabel != null) {
                    albumLabel.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }
            View yearLabel = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearLabel != null) {
                    yearLabel.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearLabel != null) {
                    yearLabel.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }
            View shoutcastLabel = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastLabel != null) {
                    shoutcastLabel.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastLabel != null) {
                    shoutcastLabel.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }
            View descriptionLabel = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionLabel != null) {
                    descriptionLabel.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);
                    final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // The saved offset is applied in a posted runnable so it takes effect
                        // after the view has handled the new text; it is restored only when a
                        // description is shown.
                        scrollView.post(new Runnable() {
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionLabel != null) {
                    descriptionLabel.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = trackInfoItem;
            // No item to describe, for example when the dialog is restored after its fetch was
            // cleared. The posted runnable closes the progress dialog and tells the user there is
            // no info.
            if (item == null) {
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        public void run() {
                            removeDialog(3);
                            Toast.makeText(Radio245719.this, getString(R.string.track_has_no_info), Toast.LENGTH_LONG).show();
                        }
                    });
                }
                return;
            }
            if (item.type.isLiveStream()) {
                // A stream whose stats already failed goes straight to empty stats; any other
                // stream starts a StreamInfoTask on its URI.
                if (isNewHtml(item.uri)) {
                    trackInfoItem = item;
                    StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Listener() {
                        public void onStatsLoaded(ListenerStats stats) {
                            // Success clears the failed-stream marker and opens the info dialog.
                            // Failure records the URI as failed, then shows the dialog with empty
                            // stats if the request is still wanted, or a not-a-live-server toast
                            // if trackInfoItem was cleared by a cancel.
                            if (stats != null) {
                                lastBadHtml = null;
                                showTrackInfo(item, stats);
                            }
                            else {
                                lastBadHtml = item.uri;
                                if (trackInfoItem != null) {
                                    showTrackInfo(item, ListenerStats.empty());
                                }
                                else if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        public void run() {
                                            Toast.makeText(Radio245719.this, getString(R.string.url_not_live_server), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                                trackInfoTask = null;
                            }
                        }
                    });
                    trackInfoTask = task;
                    task.execute(item.uri);
                }
                else {
                    showTrackInfo(item, ListenerStats.empty());
                }
            }
            else {
                trackInfoItem = item;
                // Listener shared by the asset and remote info tasks. On success the title and
                // description fall back to the playlist item's values when the file has none, and
                // album, artist and year come from the file.
                TrackInfoListener listener = new TrackInfoListener() {
                    public void onTrackInfo(TrackInfo trackInfo) {
                        if (trackInfo != null) {
                            lastBadHtml = null;
                            removeDialog(3);
                            trackInfoTitle = trackInfo.title != null && trackInfo.title.length() > 0 ? trackInfo.title : item.title;
                            trackInfoAlbum = trackInfo.album;
                            trackInfoArtist = trackInfo.artist;
                            trackInfoYear = trackInfo.year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = trackInfo.description != null ? trackInfo.description : item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2); // lazy init on first use
                        }
                        else {
                            removeDialog(3);
                            // A failure is reported only while the request is still wanted; after
                            // a cancel trackInfoItem is null and nothing is shown.
                            if (trackInfoItem != null) {
                                if (uiHandler != null) {
                                    uiHandler.post(new Runnable() {
                                        public void run() {
                                            Toast.makeText(Radio245719.this, getString(R.string.url_not_audio_source), Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        }
                        trackInfoTask = null;
                        trackInfoItem = null;
                    }
                };
                // Local items are read from the app assets, under playlist.audioFolder when that is
                // non-empty. For example, folder "music" and url "a.mp3" open "music/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    trackInfoTask = task;
                    try {
                        String url = item.uri;
                        String path = playlist != null ? playlist.audioFolder : null;
                        if (path != null && !"".equals(path)) {
                            url = path + "/" + url;
                        }
                        // openFd throws IOException when the asset cannot be opened as a file
                        // descriptor, for example when it is missing; the catch clears the request
                        // and reports the path.
                        task.execute(getAssets().openFd(url));
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (uiHandler != null) {
                            uiHandler.post(new Runnable() {
                                public void run() {
                                    removeDialog(3);
                                    Toast.makeText(Radio245719.this, getString(R.string.could_not_load_local_file, item.uri), Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                    }
                }
                else {
                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(item.uri);
                }
            }
        }
    }

    /**
     * Background pass over the playlist that brings each cached entry's state and flag in line
     * with the files on disk and with what the service is playing. It reads everything through
     * activity, which must be set before execute, and returns whether anything changed.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio245719 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean changed = false;
            // Without a playlist or a bound cache service there is nothing to reconcile, so the
            // result is false and no refresh follows.
            if (activity.playlist == null || activity.audioCacheService == null) {
                if (activity.playlist != null) {
                    AudioCacheService cache = activity.audioCacheService;
                }
                return false;
            }
            boolean isWifi = NetworkUtils.isWifi();
            boolean connected = NetworkUtils.isOnline();
            boolean isPlayingCurrentPlaylist = false;
            AudioItem currentItem = null;
            // With a service, the current item is known only when the service plays this same
            // playlist; otherwise AudioItem.empty() stands in for it.
            if (activity.audioService != null) {
                isPlayingCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                if (isPlayingCurrentPlaylist) {
                    currentItem = activity.audioService.getCurrentItem();
                }
                else {
                    currentItem = AudioItem.empty();
                }
                int itemCount = activity.playlist.size();
                int i = 0;
                // The loop checks isCancelled before each item, so onStop's cancel stops the pass
                // between items.
                while (i < itemCount && !isCancelled()) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;
                        boolean isCurrent = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isItemSaved(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            // An unpinned DOWNLOADED entry keeps its file only on Wi-Fi with the
                            // file present, where its flag is set; otherwise its state is reset to
                            // NONE. Either way the row is marked changed.
                            if (!cacheItem.pinned) {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            else {
                                // A pinned entry is left alone when on Wi-Fi with its file
                                // present; otherwise its flag is cleared.
                                if (isWifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()) {
                                }
                                else {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // A QUEUED entry is sent for download when the device is online,
                            // provided the item is downloadable and not a live stream.
                            if (connected && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.requestDownload(item.uri, false);
                                }
                            }
                            else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A PLAYING or STREAMING mark on any row other than the one the
                                // service is playing on this playlist is stale and becomes
                                // STOPPED.
                                if (!isPlayingCurrentPlaylist || !isCurrent) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The service's current row gets STREAMING or PLAYING while it plays, or
                        // PAUSED while paused; a stopped service leaves the state as set above.
                        if (isPlayingCurrentPlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                                }
                                else {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(url, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                    i++;
                }
            }
            else {
                // Without a service only the file and flag checks run, since no playback state is
                // available.
                int itemCount = activity.playlist.size();
                int i = 0;
                while (i < itemCount && !isCancelled()) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String url = item.uri;
                        if (activity.audioCacheService.isItemSaved(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(url);
                            if (!cacheItem.pinned) {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                            }
                            else {
                                if (isWifi && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && new File(activity.audioCacheService.getItemPath(cacheItem.fileName)).exists()) {
                                }
                                else {
                                    activity.audioCacheService.setItemFlag(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                    i++;
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Unboxes the Boolean returned by doInBackground; a cancelled task or an unchanged
            // result leaves the list as it is.
            boolean changed = (Boolean)result;
            if (isCancelled()) {
                return;
            }
            if (changed && activity.recyclerView != null) {
                RecyclerView list = activity.recyclerView;
                RecyclerView.Adapter listAdapter = list.getAdapter();
                if (listAdapter != null) {
                    listAdapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop for the ringtone service's result and error
     * actions, which it tells apart by action string.
     */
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Receives the playlist manager's outcomes for load, expand, save and error, and updates the
     * playlist, list and spinner to match.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.beldanix.show.de.piolin.radio.Radio245719.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service gets the new playlist when it holds no playlist or holds the same
                // one this activity showed before the replacement below; a service playing another
                // playlist is left alone.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // Read before the playlist field is replaced, so the user's current shuffle choice
                // carries over to the loaded playlist.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist readPlaylist = Radio245719_PlaylistManager.getCurrentPlaylist();
                if (readPlaylist != null) {
                    playlist = readPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshList();
                    // The loaded playlist is handed straight back to the manager to be saved.
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    // After a load, a paused service on this playlist restarts the blinking time,
                    // as on a fresh connection.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        switch (audioService.getPlaybackState()) {
                        case Paused:
                            if (blinker != null) {
                                blinker.start();
                            }
                            break;
                        default:
                            break;
                        }
                    }
                }
            }
            else if ("com.beldanix.show.de.piolin.radio.Radio245719.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from the array resources.
                expandPlaylist();
            }
            else if ("com.beldanix.show.de.piolin.radio.Radio245719.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the load case except that no save is requested here, since
                // expandPlaylist asks the manager to save after expanding, and the refresh spinner
                // is removed.
                boolean updateService = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist readPlaylist = Radio245719_PlaylistManager.getCurrentPlaylist();
                if (readPlaylist != null) {
                    playlist = readPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshList();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshItem();
            }
            else if ("com.beldanix.show.de.piolin.radio.Radio245719.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.beldanix.show.de.piolin.radio.Radio245719.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds a PlaylistStatus name; valueOf throws
                // IllegalArgumentException for any other text. ERROR_EXPANDING removes the refresh
                // spinner, and other errors change nothing here.
                String statusText = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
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

    /**
     * Mirrors service broadcasts into the controls. Every broadcast is ignored unless the service
     * is playing this activity's playlist, so playback of another playlist leaves this screen
     * untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.STATE");
                intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 0);
                // Stopped resets the seek bar, time, buttons and blink and blanks the title unless
                // it already shows no_track. Preparing shows the now-playing text with the pause
                // button. Playing refreshes everything, which starts the ticker. Paused shows play
                // and makes the time blink.
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayPauseButtons(false);
                    resetTimeBlink();
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    resetTimeBlink();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);
                    resetTimeBlink();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    blinkTimeWhilePaused();
                    break;
                default:
                    break;
                }
                // Rows are redrawn after every state change so the list's playing marker follows
                // the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar moves only when it has been looked up; the time text is updated
                // either way.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(getTimeTextFor(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                    setTimeText(getTimeTextFor(seekPosition));
                }
            }
            else if ("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. If the service is stopped and the
                // title is not already that placeholder, the title is blanked, so text sent after
                // a stop does not come back.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.beldanix.show.de.piolin.radio.broadcast.ERROR".equals(action)) {
                // Service errors are shown in the title line in place of the track name.
                String errorText = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE");
                if (errorText != null) {
                    setTrackTitle(errorText);
                }
            }
        }
    }

    // brings a newly read playlist in line with the one the audio service is playing
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // When the service plays a different instance of the same playlist, the new playlist's
        // current index is aligned with the service's current item. The service's own index is
        // used if it points at that item; otherwise the item is looked up in the new list, first
        // as an object and then by URI. A service playing an unrelated playlist is left unchanged.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // Example: the service's index 4 no longer holds its playing item u because a
                    // track was inserted earlier in the list; indexOf finds u at 5, so the new
                    // playlist becomes current at 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the service's playback state before the service
                // receives it.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    // shows the time steadily again
    private void resetTimeBlink() {
        // Requires timeView, which setTimeText looks up lazily.
        if (blinker != null && timeView != null) {
            blinker.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    private void blinkTimeWhilePaused() {
        if (blinker != null) {
            blinker.start();
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        // isSameAs compares playlist identity rather than object identity, so a reloaded copy of
        // the same playlist still counts as current.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void updatePlaybackUi() {
        // Does nothing unless the service plays this playlist. The title is rewritten only when
        // the cached title view is null, as after playTrack or onStop. The ticker is started when
        // playback is running, and the buttons follow isPlaying.
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                if (seekPosition != -1) {
                    setTimeText(getTimeTextFor(seekPosition));
                }
                else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(progressTicker, 1000);
                }
            }
            else {
                setTimeText("0:00");
            }
            boolean isPlaying = audioService.isPlaying();
            updatePlayPauseButtons(isPlaying);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playback of another playlist counts as not playing here, so exactly one of play and
        // pause is visible for this playlist.
        if (isPlaying && isPlayingCurrentPlaylist()) {
            isPlaying = true;
        }
        else {
            isPlaying = false;
        }

        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Routes the control buttons. Prev and next go to the service while it plays this playlist;
     * otherwise they only move the local current index and redraw the rows, and without a playlist
     * they show an error toast.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                // Play hands the whole playlist to the service with its current index, or 0 when
                // there is no playlist, so the service starts where the list's selection is.
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(),
                                               null, Radio245719.this, audioService.getClass());
                    int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                                               null, Radio245719.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Radio245719.this, audioService.getClass());
                    startService(intent);
                }
            }
            else if (id == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, Radio245719.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    playlist.previous();
                    RecyclerView list = recyclerView;
                    RecyclerView.Adapter listAdapter = list.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, Radio245719.this, audioService.getClass());
                    startService(intent);
                }
                else if (playlist != null) {
                    Playlist.AdvanceReason auto = Playlist.AdvanceReason.MANUAL;
                    playlist.advance(auto);
                    RecyclerView list = recyclerView;
                    RecyclerView.Adapter listAdapter = list.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and announces the new mode.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // A missing playlist or repeat mode counts as OFF; each tap moves OFF to
                // ONE_TRACK, ONE_TRACK to ALL_TRACKS and ALL_TRACKS back to OFF, with a toast
                // naming the new mode.
                Playlist.RepeatMode goodRepeat = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (goodRepeat) {
                case OFF:
                    goodRepeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(goodRepeat, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    goodRepeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(goodRepeat, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    goodRepeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(goodRepeat, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    @Override
    protected void onToolbarSwatchReady(int titleSwatch, int overlayColor) {
        // -1 means no title swatch, so the controls keep their background and only the overlay
        // colour is applied.
        if (titleSwatch != -1) {
            toolbarColor = titleSwatch;
            LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(overlayColor);
    }

    /**
     * An overlay of -1 takes the primary colour of the toolbar_theme attribute; when that
     * attribute is not set, toolbarTint keeps its previous value. The accent is the theme's
     * secondary colour for that tint. The tint is then applied with SRC_IN, which keeps each
     * icon's shape and replaces its colour, and to the title and time texts.
     */
    private void applyToolbarColor(int overlayColor) {
        if (overlayColor == -1) {
            int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                Context context = ThemeUtils.getThemedContext(this, toolbarTheme);
                overlayColor = ThemeUtils.getPrimaryColor(context);
                toolbarTint = overlayColor;
            }
        }
        else {
            toolbarTint = overlayColor;
        }
        toolbarAccent = toolbarTint;
        int optionsTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (optionsTheme != 0) {
            Context context = ThemeUtils.getThemedContext(this, optionsTheme);
            toolbarAccent = ThemeUtils.getSecondaryColor(context, toolbarTint);
        }

        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarTint);
        }
        TextView timeCurrent = (TextView)findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(toolbarTint);
        }
        ImageView stopIcon = (ImageView)findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(toolbarTint, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Creates the adapter on first use with this activity as its click and menu listeners, or
     * gives the existing adapter the current playlist, then returns to the saved row. Pending
     * autoplay runs only when the service is stopped, or paused on another playlist, so playback
     * in progress is not interrupted. The pending request is consumed either way. Example:
     * autoPlayTrack 2 while paused on this playlist plays nothing and resets it to -1.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio245719));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else if (playFirstPending) {
                boolean isPlayingCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            playFirstPending = false;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int position = menuItem.getItemId();
        if (position == -1) {
            // Item ids carry the track index, since onCreateItemContextMenu passes it as itemId,
            // and group ids pick the action. An id of -1 is no track and goes to the superclass.
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {

        // Keeps the item and opens progress dialog 3, whose onPrepareDialog starts the info fetch.
        case 6: {       // Track Info
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    trackInfoItem = item;
                    showDialog(3);
                }
            }
            break; }

        case 1: { // set ringtone
            // Each sound type is handled when its flag allows it. Write-settings access is checked
            // first, and the storage-permission step follows directly or after the settings screen
            // returns with request 50.
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    requestRingtonePermission(1, position);
                }
                else {
                    requestWriteSettingsPermission(1, position);
                }
            }
            break;
        }
        case 2: {
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    requestRingtonePermission(2, position);
                }
                else {
                    requestWriteSettingsPermission(2, position);
                }
            }
            break;
        }
        case 3: {
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    requestRingtonePermission(3, position);
                }
                else {
                    requestWriteSettingsPermission(3, position);
                }
            }
            break;
        }
        case 4: {
            // Shares the chosen track's formatNowPlaying text, falling back to the app label when
            // that text is empty; a missing item or playlist shows an error toast instead.
            if (shareAllowed) {
                String nowPlayingMessage = "";
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem nowPlaying = playlist.getItem(position);
                    if (nowPlaying != null) {
                        nowPlayingMessage = formatNowPlaying(nowPlaying);
                        if (nowPlayingMessage.length() == 0) {
                            nowPlayingMessage = getString(R.string.listening_to, AppLabels.getLabel(this, listeningSource));
                        }
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingMessage);
                    }
                    else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
        }

        // Separate request codes from RequestCodes.next keep each PendingIntent from matching
        // an earlier one with an equal intent. Extras are not part of that match, and with flags 0
        // an earlier match would keep its old extras.
        case 11: {  // play after download
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                // Only downloadable items that are not live streams can be fetched for later
                // playback.
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    int broadcastRequestCode = RequestCodes.next();

                    Playlist itemList = playlist;
                    String itemTitle = item.title;

                    // The play intent carries the track index, player type, playlist id, manager
                    // key prefix, optional title and a PendingIntent for the manager's load. It is
                    // wrapped in a PendingIntent that is either handed to the bound cache service
                    // or passed as AUTOPLAY_INTENT in a DOWNLOAD request.
                    Intent playIntent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.PLAY", null, this, AudioService.class);
                    playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", position);
                    playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                    if (itemList != null) {
                        playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_ID", itemList.id);
                    }
                    playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio245719_PlaylistManager.getKeyPrefix());
                    if (itemTitle != null && !itemTitle.isEmpty()) {
                        playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TITLE", itemTitle);
                    }
                    Intent expandIntent = Radio245719_PlaylistManager.buildLoadIntent(this, "Radio245719_playlist.json");
                    int expandRequestCode = RequestCodes.next();
                    PendingIntent expandBroadcast = PendingIntent.getService(this, expandRequestCode, expandIntent, 0);
                    playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_LOAD_INTENT", expandBroadcast);

                    PendingIntent broadcast = PendingIntent.getService(this, broadcastRequestCode, playIntent, 0);
                    if (broadcast != null) {
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(item.uri, false, true, broadcast);
                        }
                        else {
                            // Without a bound cache service, the download is requested by starting
                            // AudioCacheService with the same URI and the play PendingIntent.
                            Intent downloadIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", item.uri);
                            downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT", broadcast);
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
        }

        case 12: {  // download
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                    // Queues the download through the bound cache service, or by a DOWNLOAD intent
                    // with AUTOPLAY false when it is not bound.
                    if (audioCacheService != null) {
                        audioCacheService.requestDownload(item.uri, false);
                    }
                    else {
                        Intent downloadIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", item.uri);
                        downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                    }
                }
            }
            break;
        }

        case 13: {  // cancel the download
            // Cancelling needs the bound cache service; without it nothing happens.
            if (playlist != null && audioCacheService != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    audioCacheService.cancelDownload(item.uri);
                }
            }
            break;
        }

        case 14:
        case 15: {
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;
        }

        case 16: {
            // Pause and stop act only while the service plays this playlist, and only for
            // positions that isCurrentIndex accepts.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                if (playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Radio245719.this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        }

        case 17: {
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                if (playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Radio245719.this, audioService.getClass());
                    startService(intent);
                }
            }
            break;
        }

        case 18: {
            if (audioService != null && playlist != null) {
                boolean changed = false;
                // On the track the service is playing from this playlist, playback is rewound to 0
                // and the cached size reset. On any other track only the cached size is reset, and
                // only when the cache service is bound. The rows are redrawn whenever something
                // changed.
                if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(position), 0);
                    }
                    changed = true;
                }
                else if (audioCacheService != null) {
                    audioCacheService.setItemSize(playlist.getUri(position), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView listView = recyclerView;
                    RecyclerView.Adapter listAdapter = listView.getAdapter();
                    if (listAdapter != null) {
                        listAdapter.notifyDataSetChanged();
                    }
                }
            }
            break;
        }

        case 19: {  // delete from cache
            if (playlist != null) {
                AudioItem item = playlist.getItem(position);
                if (item != null) {
                    // Deletes through the bound cache service, or by a DELETE intent to
                    // AudioCacheService when it is not bound.
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(item.uri);
                    }
                    else {
                        Intent downloadIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", item.uri);
                        startService(downloadIntent);
                    }
                }
            }
            break;
        }

        default: {
            return super.onContextItemSelected(menuItem);
        }

        }
        // Every group handled above reports the item as consumed, even when its checks let nothing
        // happen.
        return true;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        int resid;
        Dialog dialog = null;
        switch (id) {
        // The track-info dialog is created once and reused by later showDialog calls;
        // onPrepareDialog fills it each time. OK and cancel both clear showingTrackInfo so a later
        // save does not reopen it.
        case 2: {
            LayoutInflater factory = LayoutInflater.from(this);
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);
            dialog = new android.support.v7.app.AlertDialog.Builder(this)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialogInterface, int i) {
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialogInterface) {
                    showingTrackInfo = false;
                }
            })
            .create();
            break;
        }
        // Indeterminate progress shown while an info task runs. Cancelling it aborts the task,
        // forgets the item so late callbacks stay silent, and removes the dialog so it is not kept
        // as a managed dialog.
        case 3: // cancelable progress dialog while track info is fetched
            resid = R.string.getting_track_info;
            ProgressDialog progressDialog = new ProgressDialog(this);
            dialog = progressDialog;
            progressDialog.setMessage(getString(resid));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        trackInfoItem = null;
                        removeDialog(3);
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

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // Nothing is added for a missing playlist or an index outside it. Each entry uses the
        // action as its group and the track index as its item id, which is how
        // onContextItemSelected decodes it.
        if (playlist == null) {
            return;
        }
        int curr = trackIndex;
        if (!playlist.isValidIndex(curr)) {
            return;
        }
        AudioItem item = playlist.getItem(curr);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, curr, 0, R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry needs telephony as well as its flag, since setRingtoneFromItem
        // refuses ringtones on devices without a phone.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, curr, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, curr, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, curr, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, curr, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code is the sound type passed to requestPermissions (1 ringtone, 2
        // notification, 3 alarm). An empty grantResults array, as after an interrupted request,
        // counts as a denial. The pending request is cleared for every code, including those
        // forwarded to the superclass.
        switch (requestCode) {
        case 1:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case 2:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case 3:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the request, then checks storage permission. When it is missing, either an
     * explanation dialog asks first or the permission is requested at once with the sound type as
     * request code, and onRequestPermissionsResult finishes the job. When it is granted, the sound
     * is set now and the pending request cleared; a type outside 1–3 sets nothing.
     */
    private void requestRingtonePermission(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested once the user accepts.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // The request code is read from pendingRequestType when the user
                            // accepts, so it matches the type recorded above unless another
                            // request replaced it meanwhile.
                            ActivityCompat.requestPermissions(Radio245719.this,
                                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    pendingRequestType);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
                return;
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                return;
            }
        }

        switch (type) {
        case 1:
            setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Records the request and explains why settings access is needed. Accepting opens the system
     * write-settings screen for this package with request 50, which onActivityResult picks up;
     * refusing or dismissing clears the pending request.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        pendingRequestType = type;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                case DialogInterface.BUTTON_POSITIVE: {
                    Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.beldanix.show.de.piolin.radio"));
                    startActivityForResult(intent, 50);
                    break;
                }
                case DialogInterface.BUTTON_NEGATIVE:
                default:
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                    break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Each check stops with a toast naming the problem, in this order: storage not mounted, no
     * playlist, invalid index or missing item, live stream, ringtone on a device without
     * telephony. Otherwise SetRingtoneService is started with the item, the playlist's audio
     * folder and the RingtoneManager type.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem item = null;
        if (playlist.isValidIndex(position)) {
            item = playlist.getItem(position);
        }
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
        intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once with empty text and then reused, so quick messages replace
            // one another.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons; callers tell them apart by the which
        // argument.
        new android.support.v7.app.AlertDialog.Builder(this)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
    }

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, adding the URI for
     * remote items, and wraps the result in listening_to. Examples: album A and year Y give "T (A,
     * Y)"; artist R alone gives "T (R)"; none give "T". A remote item appends a space and its URI,
     * an untitled item uses its URI alone, and a null item passes an empty string to listening_to.
     */
    private String formatNowPlaying(AudioItem item) {
        String nowPlaying = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasYear = false;
                if (album != null && album.length() > 0) {
                    hasAlbum = true;
                }
                if (artist != null && artist.length() > 0) {
                    hasArtist = true;
                }
                if (year != null && year.length() > 0) {
                    hasYear = true;
                }
                if (hasAlbum || hasArtist || hasYear) {
                    nowPlaying = title + " (";
                    if (hasAlbum) {
                        nowPlaying += album;
                        if (hasArtist) {
                            nowPlaying += ", " + artist;
                            if (hasYear) {
                                nowPlaying += ", " + year;
                            }
                        }
                        else if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasArtist) {
                        nowPlaying += artist;
                        if (hasYear) {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasYear) {
                        nowPlaying += year;
                    }
                    nowPlaying += ")";
                }
                else {
                    nowPlaying = title;
                }
                if (item.isRemote()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            }
            else {
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    private boolean hasTelephony() {
        final boolean hasTelephony;
        TelephonyManager manager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A device that returns no TelephonyManager is treated as having telephony; only
        // PHONE_TYPE_NONE counts as none.
        if (manager == null) {
            hasTelephony = true;
        }
        else if (manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasTelephony = false;
        }
        else {
            hasTelephony = true;
        }
        return hasTelephony;
    }

    private static boolean isExternalStorageMounted() {
        boolean isMounted = false;
        // Only MEDIA_MOUNTED counts, so read-only or removed storage reports false.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            isMounted = true;
        }
        return isMounted;
    }

    private boolean canWriteSettings() {
        boolean canWrite = false;
        // Before Android 6.0 (M) the write-settings permission is granted at install, so no
        // runtime check is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        else {
            canWrite = true;
        }
        return canWrite;
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int id = -1;
        // Maps the three RingtoneManager types to their display names and throws for any other
        // value; callers in this class pass only those three.
        switch (ringtoneType) {
        case RingtoneManager.TYPE_RINGTONE:
            id = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            id = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            id = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(id);
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAgeMilli; the
     * outcome arrives as a LOADED or NOT_LOADED broadcast in PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMilli) {
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245719.PlaylistManager.action.LOAD",
                                   null, this, Radio245719_PlaylistManager.class);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245719_playlist.json");
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilli);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245719.PlaylistManager.action.SAVE",
                                   null, this, Radio245719_PlaylistManager.class);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245719_playlist.json");
        // The playlist is handed over through the manager's static slot before the service starts,
        // so the save sees it.
        Radio245719_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245719.PlaylistManager.action.EXPAND",
                                   null, getApplicationContext(), Radio245719_PlaylistManager.class);
        // The manager receives a playlist built without withResources, carrying id, modes and owner,
        // together with the array resource ids to fill it from.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Radio245719/radio_playlist_12";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // As in savePlaylist, the manager finds the playlist to fill in its static slot, so this
        // must come before startService.
        Radio245719_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio245719_track_files);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio245719_track_titles);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio245719_track_descriptions);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio245719_track_types);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245719_playlist.json");
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until the manager reports EXPANDED or ERROR_EXPANDING, or the activity
        // stops.
        showRefreshItem();
    }

}
