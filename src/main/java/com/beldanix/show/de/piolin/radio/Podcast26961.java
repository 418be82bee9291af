/*
 * Shows a podcast episode list in a RecyclerView and drives playback and downloads through two
 * bound services: an audio player service and an audio cache service. onStart binds both services
 * and registers four local broadcast receivers, and onStop saves state, unbinds the services and
 * unregisters the receivers, so the service fields are only usable between those two calls. The
 * playlist is built straight from resource arrays or, when it is expandable, comes from a playlist
 * manager service that loads, expands and saves it and answers by broadcast. Item clicks open an
 * episode screen, and context-menu group IDs map to play, download, cache and set-as-sound
 * actions. A background task reconciles the cache records with the files on disk and with the
 * player's state.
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
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity serves as its own click listener, adapter item and context-menu listener, and
 * playlist event listener; refreshAdapter passes this same instance for all three listener
 * arguments of the adapter it creates.
 */
@SuppressWarnings("WeakerAccess")
public class Podcast26961 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener,
        PlaylistEvents.OnTrackSelectedListener,
        PlaylistEvents.ContextListener {

    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; a value must be read
     * under the key it was written with, or the track info dialog state and refresh flags are lost
     * when the activity is recreated.
     */
    private static final String TAG_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String TAG_LAST_BAD_HTML = "LastBad7Html";
    private static final String TAG_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TAG_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TAG_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TAG_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TAG_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TAG_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TAG_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TAG_TRACK_INFO_SCROLL_POS = "TrackInfoScrollY";
    private static final String TAG_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String TAG_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String TAG_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String TAG_STATUS_TEXT = "StatusText";


    /**
     * Shared by every instance of this class; when false, onCreateItemContextMenu leaves out both
     * download entries for uncached remote items.
     */
    private static boolean downloadEnabled = true;
    /**
     * -1 means not yet chosen; onCreate replaces it with AppLabels.getDefaultId, and the share
     * paths use it to pick the app label for the fallback text.
     */
    int themeId = -1;
    private int toolbarColor;
    private String statusText;

    /**
     * One checker shared by all instances of this class and consulted by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * These two hold the requested sound kind (1 ringtone, 2 notification, 3 alarm) and the
     * playlist index while an asynchronous permission request or settings screen is open; -1 in
     * either means nothing is pending, and every outcome path resets both.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionIndex = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Toast toast = null;
    private int lastSeekPosition = -536870913;
    private int lastBufferPosition = -536870913;

    /**
     * The activity's own playlist; it stays null until onCreate builds it or a manager broadcast
     * delivers it, and it is replaced by the service's copy when both carry the same ID.
     */
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * audioBinding turns true as soon as bindService is called and audioBound once the connection
     * arrives; onStop unbinds when either is set, so a bind that has not connected yet is still
     * undone.
     */
    private boolean audioBound = false;
    private boolean audioBinding = false;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private CacheConnectionHandle cacheSnapshot;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamMode = PlayerType.STREAM;

    /**
     * Gates for context-menu groups 1 to 3 (set as ringtone, notification or alarm) and 4 (share);
     * shareVisible decides in onCreateOptionsMenu whether the share action stays in the toolbar
     * menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareVisible = false;

    private AudioServiceReceiver audioServiceReceiver;

    /**
     * Flipped on each blinker run, so successive runs alternately show and hide the elapsed-time
     * view.
     */
    private boolean indicatorVisible = false;
    /**
     * The runnable handed to BlinkController does nothing until the time view has been looked up,
     * because currentTimeView is found lazily elsewhere.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(indicatorVisible ? View.VISIBLE : View.INVISIBLE);
                indicatorVisible = !indicatorVisible;
            }
        }
    });

    /**
     * These views are looked up lazily with findViewById and cleared in onStop, so the next use
     * looks them up again against the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private MenuItem refreshMenuItem;

    /**
     * The cache service and its binding flags follow the same rule as the audio service:
     * cacheBinding marks a pending bind, cacheBound a live connection, and onStop drops all three.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private boolean cacheBinding;
    private AudioCacheServiceReceiver cacheServiceReceiver;
    /**
     * The most recent sync task; onStop cancels it, and a new one is created on each service
     * connection and on each cache LOADED broadcast.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Created with the looper of the thread that builds the activity, which is the main thread, so
     * runnables posted from task callbacks touch views on the UI thread.
     */
    private final Handler handler = new Handler();
    /**
     * The track info fields feed the dialog with ID 2 through onPrepareDialog; they are saved in
     * the bundle so the dialog comes back with the same text and scroll offset after recreation.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * pendingTrack is the item whose info is being fetched and pendingTask the task fetching it;
     * both are cleared when results are shown, when the fetch is cancelled and in onDestroy.
     */
    AudioItem pendingTrack;
    TrackInfoTask pendingTask;
    /**
     * Compared against a stream's URI in isNewHtml; declared volatile, so a write from any thread
     * is visible to the UI thread that reads it.
     */
    volatile String lastBadHtml;

    /**
     * Rotation of the default display, captured at the end of onCreate.
     */
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1; it is consumed once,
     * either when the audio service connects or in refreshAdapter, and then reset to -1.
     */
    private int autoPlayIndex = -1;
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    /**
     * Set true when the activity hands over a non-configuration instance and reset to false in
     * onPause.
     */
    private boolean retainingInstance;
    /**
     * Remembers that a refresh spinner was requested before the menu item existed;
     * onCreateOptionsMenu replays it, and the value survives recreation through the bundle.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item stays in the options menu; it is true only for playlists
     * that the playlist manager can expand.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;

    /**
     * Connection to the audio player service; on connect it reconciles the activity's playlist
     * with whatever the service is already playing and then fires any pending auto-play.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        // The service is taken from the binder's serviceRef, whose get() may give null; every
        // playlist step below is skipped in that case, but the bound flag and the menu refresh
        // still run.
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder serviceBinder = (ServiceBinder) iBinder;
            audioService = (AudioService) serviceBinder.serviceRef.get();
            audioBound = true;
            // A service with no playlist or an empty one simply receives the activity's playlist
            // and is set to auto-play.
            if ((playlist != null) && (audioService != null)) {
                Playlist playlist = audioService.getPlaylist();
                if ((playlist == null) || (playlist.size() == 0)) {
                    Podcast26961.this.audioService.setPlaylist(Podcast26961.this.playlist);
                    Podcast26961.this.audioService.playerType = 2;
                    Podcast26961.this.audioService.setAutoPlay(true);
                } else {
                    // When both playlists share an ID, the service's copy carries the live current
                    // index and playback state, so the adapter is switched to that copy as well
                    // and its rows reflect what is really playing.
                    boolean refreshList = Podcast26961.this.playlist.isSameAs(playlist);
                    if (refreshList) {
                        // Replace the local playlist with the one from the service when both have the same ID.
                        Podcast26961.this.playlist = playlist;
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        PlaylistEvents adapter = (PlaylistEvents) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }
                // The sync runs after binding because it needs the service's current item to mark
                // the playing row; its constructor snapshots the audioService field, which has
                // just been set.
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null) {
                    cacheSyncTask.execute();
                }

                // An explicit index wins over the generic pending flag. For example, a launch with
                // AutoPlayTrack 3 plays index 3, then resets the index to -1 so a later reconnect
                // does not restart it.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
            // Asks for the menu to be rebuilt so that onPrepareOptionsMenu can show
            // goto_current_track now that audioService is known.
            supportInvalidateOptionsMenu();
        }

        // Only the bound flag is cleared here; the audioService field keeps its last value until
        // onDestroy nulls it.
        public final void onServiceDisconnected(ComponentName componentName) {
            audioBound = false;
        }
    };

    /**
     * Connection to the audio cache service; on connect it loads the cache records, gives the
     * adapter access to the cache and starts a sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceRef.get();
            cacheBound = true;
            // Selects the shared cache file first and then merges this screen's own cache file
            // into it; a LOADED broadcast naming either file makes AudioCacheServiceReceiver start
            // another sync.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast26961_cache.dat");
            // Re-enables auto-play only when the service is already playing this same playlist, so
            // another screen's playback is left alone.
            if (audioService != null && playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    audioService.setAutoPlay(true);
                }
            }
            // The adapter needs the cache to show each row's download state; before this call it
            // has either no cache or the one passed when it was created.
            PlaylistEvents adapter = (PlaylistEvents) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache(cacheService);
            }
            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null) {
                cacheSyncTask.execute();
            }
        }

        // On disconnect the snapshot handle is cleared and the adapter is detached from the cache,
        // so rows stop asking a service that is gone.
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheSnapshot = null;
            PlaylistEvents adapter = (PlaylistEvents) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCache((CacheConnectionHandle) null);
            }
        }
    };
    private AudioService audioService;

    /**
     * Copies the player position into the seek bar and the elapsed-time label, then reposts itself
     * every 1000 ms only while the service reports playing, so the loop ends by itself once
     * playback pauses or stops.
     */
    private Runnable progressUpdater = new Runnable() {
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    // A position of -1 is passed to setProgress, which clamps it to the bar's
                    // minimum, and the label shows "0:00" instead of a formatted time.
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            String elapsedString = TimeFormatter.format(seekPosition);
                            currentTimeView.setText(elapsedString);
                        }
                    } else {
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Wraps the play intent in a service PendingIntent. Intents that differ only in extras count
     * as the same PendingIntent, so callers pass a fresh request code to keep one track's play
     * request from taking over an earlier one built with flag 0.
     */
    static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String title, int requestCode) {
        return PendingIntent.getService(context, requestCode, buildPlayIntent(context, playlist, trackIndex, title), 0);
    }

    /**
     * Builds the play action for AudioService with the track index, player type and manager
     * prefix. The playlist ID is added only when a playlist exists and the title only when it is
     * non-empty. It also nests a PendingIntent that starts the playlist manager's load of the
     * playlist JSON file, built with a request code from RequestCodes.next().
     */
    private static Intent buildPlayIntent(Context context, Playlist playlist, int trackIndex, String title) {
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", trackIndex);
        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_MANAGER_PREFIX", Podcast26961_PlaylistManager.getPrefix());
        if (!(title == null || title.isEmpty())) {
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TITLE", title);
        }
        Intent loadIntent = Podcast26961_PlaylistManager.createLoadIntent(context, "Podcast26961_playlist.json");
        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return intent;
    }

    /**
     * Builds the share text for one item and always passes it through the listening_to string. For
     * example, title "Ep 1", artist "Ann", no deejay, no date and URI "ep1.mp3" give "Ep 1 (Ann)
     * ep1.mp3" inside that string.
     */
    private String buildTrackDescription(AudioItem audioItem) {
        String text;
        boolean hasArtist = false;
        boolean hasDate = false;
        String systemLineEnd;
        // A null item leaves the text empty, so only the listening_to string with an empty
        // argument is returned.
        if (audioItem != null) {
            text = audioItem.title;
            // Without a title, the URI alone is used, or "" when it is also empty; the artist,
            // deejay and date are not consulted on this path.
            if ((text == null) || (text.length() <= 0)) {
                text = audioItem.uri;
                if ((text != null) && (text.length() > 0)) {
                    text = audioItem.uri;
                } else {
                    text = "";
                }
            } else {
                // From here text holds the artist; hasTrackArtist is set from the artist field and
                // hasArtist from the deejay field.
                text = audioItem.artist;
                // hasTrackArtist comes from the artist field and hasArtist from the deejay field;
                // together with hasDate they decide what goes inside the parentheses.
                boolean hasTrackArtist = (text != null) && (text.length() > 0);
                String deJay = audioItem.deejay;
                if ((deJay != null) && (deJay.length() > 0)) {
                    hasArtist = true;
                }
                String date = audioItem.pubDate;
                if ((date != null) && (date.length() > 0)) {
                    hasDate = true;
                }
                // The parentheses list, in order, the artist, the deejay and the date, joined by
                // ", ". With all three present the text reads "Ep 1 (Ann, Bob, <formatted date>)",
                // where the date comes from DateParser.parse and is formatted by
                // DateUtils.formatDateTime.
                if (hasTrackArtist || hasArtist || hasDate) {
                    String separator = ", ";
                    String openParen = " (";
                    systemLineEnd = audioItem.title + openParen;
                    if (hasTrackArtist) {
                        systemLineEnd += text;
                        if (hasArtist) {
                            systemLineEnd += separator;
                            systemLineEnd += deJay;
                        }
                        if (hasDate) {
                            systemLineEnd += separator;
                            systemLineEnd += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304);
                        }
                    } else if (hasArtist) {
                        systemLineEnd += deJay;
                        if (hasDate) {
                            systemLineEnd += separator;
                            systemLineEnd += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304);
                        }
                    } else if (hasDate) {
                        systemLineEnd += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), 524304);
                    }
                    text = systemLineEnd + ")";
                } else {
                    text = audioItem.title;
                }
                // The text is non-empty here whenever the title was, so a space separates it from
                // the URI appended on the next line.
                if (text.length() > 0) {
                    text = text + " ";
                }
                text += audioItem.uri;
            }
        } else {
            text = "";
        }
        text = getString(R.string.listening_to, new Object[]{text});
        return text;
    }

    /**
     * Records the request and then checks WRITE_EXTERNAL_STORAGE. If the permission is missing, it
     * either shows a rationale dialog or asks directly; the permission type doubles as the request
     * code, so onRequestPermissionsResult can tell which sound kind to set. If the permission is
     * already granted, the sound is set at once.
     */
    private void checkPermissionAndSetSound(int permissionType, int itemIndex) {
        pendingPermissionType = permissionType;
        pendingPermissionIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        // DialogInterface reports -1 for the positive (OK) button and -2 for the
                        // negative (Cancel) button; only OK goes on to the real permission
                        // request, and any other choice drops the pending request.
                        switch (which) {
                            case -2:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Podcast26961.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionType);
                                return;
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionType);
            return;
        }
        // The permission is already granted, so the request is carried out now and the pending
        // fields are cleared straight away, since no callback will arrive.
        switch (permissionType) {
            case 1:
                setAsSound(itemIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(itemIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the playlist JSON file, passing maxAgeMillis as
     * its MAX_AGE_MILLISECS extra; the manager answers with PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED. Callers pass 0 or 86400000, which is 24 × 60 × 60 × 1000 ms, that is 24
     * hours.
     */
    private void loadPlaylistWithMaxAge(long maxAgeMillis) {
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Podcast26961.PlaylistManager.action.LOAD", null, this, Podcast26961_PlaylistManager.class);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Podcast26961_playlist.json");
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Shows fetched info for an item. The pending fields are cleared first, so the progress
     * dialog's cancel listener no longer has a task to cancel, and the UI work is posted to the
     * handler, so the method can be called from a task callback.
     */
    void showTrackInfo(final AudioItem audioItem, final ListenerStats listenerStats) {
        pendingTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public final void run() {
                    removeDialog(3);
                    String shoutcastInfo = "";
                    // ListenerStats.empty() is compared by identity; only a real stats object adds
                    // the listener lines.
                    if (listenerStats != null && listenerStats != ListenerStats.empty()) {
                        String newLine = System.getProperty("line.separator");
                        // With a non-empty stream song title, the dialog title becomes the item
                        // title, two line breaks and the song title; otherwise it is the item
                        // title alone.
                        trackInfoTitle = listenerStats.getSongTitle().length() > 0 ? audioItem.title + newLine + newLine + listenerStats.getSongTitle() : audioItem.title;
                        // The stream block is five lines: the online or offline status, the
                        // current and unique listeners, the peak, the maximum and the bitrate,
                        // each from a format string with the stats' numbers.
                        shoutcastInfo = getString(listenerStats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine +
                                getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(listenerStats.currentListeners), Integer.valueOf(listenerStats.uniqueListeners)}) + newLine +
                                getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(listenerStats.peakListeners)}) + newLine +
                                getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(listenerStats.maxListeners)}) + newLine +
                                getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(listenerStats.bitrate)});
                    } else {
                        trackInfoTitle = audioItem.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked so that onPrepareDialog hides their rows;
                    // the description comes from the item and the scroll offset restarts at the
                    // top.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // The progress dialog is removed before the info dialog is shown, so the two
                    // never appear together.
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the repeat mode to the service and to the local playlist, then stores the enum name
     * under "REPEAT_MODE" in a shared preferences file. A single Toast is reused, so quick
     * repeated taps replace its text instead of stacking toasts; menu callers pass a null message
     * and get no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences sharedPreferences = getSharedPreferences("com.beldanix.show.de.piolin.radio.SoundBoardActivity", Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor edit = sharedPreferences.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (!(message == null || message.length() <= 0 || message == null || message.length() <= 0)) {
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
     * Both buttons share one click listener, which tells them apart by the button code; dismissing
     * the dialog without a button reaches the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * True only for a non-null URL that differs from lastBadHtml; onPrepareDialog uses it to skip
     * fetching stats for a stream that was last recorded as bad.
     */
    private boolean isNewHtml(String url) {
        return (url != null) && !url.equals(lastBadHtml);
    }

    /**
     * Opens the system write-settings screen for this package with request code 50 after a
     * rationale dialog. onActivityResult then checks the grant again and resumes through
     * checkPermissionAndSetSound with the stored type and index; Cancel or dismissal clears them.
     */
    private void requestWriteSettingsPermission(int permissionType, int itemIndex) {
        pendingPermissionType = permissionType;
        pendingPermissionIndex = itemIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            public final void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case -2:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        return;
                    case -1:
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.beldanix.show.de.piolin.radio"));
                        startActivityForResult(intent, 50);
                        return;
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            public final void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingPermissionIndex = -1;
            }
        });
    }

    // Keeps the service's current track and player state when it holds the same playlist.
    private void mergeServicePlaylist(Playlist newPlaylist) {
        // Nothing happens without a bound service or a new list. When the service's list equals
        // the activity's current one, only the playback state is copied. When it has a different
        // ID, the method returns and the service is left untouched.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only if it still points at the service's current
                    // item; otherwise the item is looked up in the new list, first as an object
                    // and then by URI. For example, with service index -1 and the current item
                    // "b.mp3" at position 2 of the new list, the new current index becomes 2.
                    int playIndex = servicePlaylist.getCurrentIndex();
                    if ((playIndex == -1) || (!AudioItem.areSame(servicePlaylist.getItem(playIndex), audioService.getCurrentItem()))) {
                        AudioItem lastItem = audioService.getCurrentItem();
                        playIndex = -1;
                        if (lastItem != null) {
                            playIndex = newPlaylist.indexOf(lastItem);
                            if (playIndex == -1) {
                                playIndex = newPlaylist.indexOf(lastItem.uri);
                            }
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's own current
                    // index unchanged.
                    if (newPlaylist.isValidIndex(playIndex)) {
                        newPlaylist.setCurrentIndex(playIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // Reached also when the service had no playlist at all; in that case the new list is
            // handed over without any index or state transfer.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Keeps the text in statusText so onSaveInstanceState can store it and onCreate can show it
     * again; the title view is found lazily because it is cleared in onStop and in playTrackAt.
     */
    private void setStatusText(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Plays an adapter position. The item comes from the adapter rather than the playlist, so the
     * index must be valid there. Nothing is sent unless the audio service is already known; the
     * play intent carries the index, plus a SEEK_TO offset when the cache has one.
     */
    private void playTrackAt(int i) {
        if (playlist != null) {
            playlist.setCurrentIndex(i);
        }
        PlaylistEvents adapter = (PlaylistEvents) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(i) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setAutoPlay(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", i);
            if (cacheService != null) {
                // The value cacheService.getItemSize returns for the URI serves as the resume
                // offset; the rewind action sets it to 0, so after a rewind the next play sends
                // SEEK_TO 0.
                int cachePosition = cacheService.getItemSize(audioItem.uri);
                if (cachePosition >= 0) {
                    intent.putExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_TO", cachePosition);
                }
            }
            startService(intent);
            // The title view reference is dropped so that the next status update looks it up
            // again.
            trackTitleView = null;
            // The same play intent is reused for binding, so a connection that has dropped is
            // re-established with auto-create.
            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Hands one playlist item to SetRingtoneService together with the playlist's audio folder and
     * the RingtoneManager type. Every failure ends in a long toast: no mounted external storage,
     * no playlist, no item at the index, a live stream, or a ringtone request on a device without
     * telephony.
     */
    private void setAsSound(int index, int soundType) {
        if (isExternalStorageMounted()) {
            AudioItem audioItem = null;
            if (playlist != null) {
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
                        return;
                    } else if (hasPhoneService() || soundType != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(soundType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Accepts only the three RingtoneManager types used by the set-as-sound paths and throws
     * IllegalArgumentException for anything else.
     */
    private String getSoundTypeName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Gives "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the playlist manager service. The
     * template playlist reaches the manager through its static setter before the service starts.
     * The ID here must match the one built in onCreate, because every isSameAs check against the
     * service compares these IDs. The manager is asked to save the result. It answers with
     * PLAYLIST_EXPANDED, or with an ERROR whose ERROR_EXPANDING status, like PLAYLIST_EXPANDED,
     * stops the animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Podcast26961.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast26961_PlaylistManager.class);
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = "Podcast26961/podcast_playlist_1";
        playlistExpander.source = Playlist.PlaylistSource.MANUAL;
        playlistExpander.shuffleMode = getPlayOrder();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = "com.beldanix.show.de.piolin.radio.Podcast26961_Episode";
        Podcast26961_PlaylistManager.setPlaylist(playlistExpander.build());
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast26961_track_files);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast26961_track_titles);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast26961_track_descriptions);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast26961_track_types);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Podcast26961_playlist.json");
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // startRefreshAnimation either swaps in the spinner at once or, when the menu is not built
        // yet, defers it to onCreateOptionsMenu.
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and otherwise updates its playlist and cache, restores the
     * saved scroll position, and then consumes any pending auto-play request.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistEvents(this, this, this, playlist, cacheService));
        } else {
            PlaylistEvents createdAdapter = (PlaylistEvents) recyclerView.getAdapter();
            if (createdAdapter != null) {
                createdAdapter.setPlaylist(playlist);
                if (cacheService != null) {
                    createdAdapter.setCache(cacheService);
                }
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            boolean isPlaying;
            boolean isCurrent;
            // A pending start plays only when the service is stopped, or is paused on a different
            // playlist; a pause on this same list is kept. In every case the request is used up,
            // so autoPlayIndex becomes -1 either way.
            if (autoPlayIndex >= 0) {
                isCurrent = playlist.isSameAs(audioService.getPlaylist());
                isPlaying = audioService.isStopped();
                if (isPlaying || (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(autoPlayIndex);
                }
                autoPlayIndex = -1;
            } else if (autoPlayPending) {
                isCurrent = playlist.isSameAs(audioService.getPlaylist());
                isPlaying = audioService.isStopped();
                if (isPlaying || (audioService.isPaused() && !isCurrent)) {
                    playTrackAt(0);
                }
            } else {
                // With nothing pending, this early return skips the reset of autoPlayPending
                // below.
                return;
            }
            autoPlayPending = false;
        }
    }

    /**
     * Order of preference: the local playlist's shuffle mode, then the service's, then SEQUENTIAL.
     * For example, before any playlist exists and with the service still unbound, new playlists
     * start sequential.
     */
    private Playlist.ShuffleMode getPlayOrder() {
        Playlist.ShuffleMode shuffleMode = null;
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

    /**
     * Scrolls to the first-visible index stored by saveListState under "listIndex", or to 0 when
     * nothing was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when none is fully visible (NO_POSITION),
     * together with the playlist's playback state name and current index; onPause and the refresh
     * action call it.
     */
    private void saveListState() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        prefsEditor.putString("playerState", playlist.playbackState.name());
                        int currentPos = playlist.getCurrentIndex();
                        prefsEditor.putInt("currentTrack", currentPos);
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * True when the bound service holds a playlist with the same ID as the activity's; the
     * player's actual playing or paused state is not checked.
     */
    private boolean isCurrentPlaylistPlaying() {
        boolean isPlaying;
        if (audioService != null && playlist != null) {
            isPlaying = playlist.isSameAs(audioService.getPlaylist());
            return isPlaying;
        }
        isPlaying = false;
        return isPlaying;
    }

    /**
     * From API 23 the write-settings grant must be checked at run time; on earlier releases it is
     * granted at install, so the method gives true there.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having phone service; only PHONE_TYPE_NONE gives false.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return (telephonyManager == null) || (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * True only for the MEDIA_MOUNTED state; read-only or removed storage gives false.
     */
    private static boolean isExternalStorageMounted() {
        boolean mounted;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            mounted = true;
        } else {
            mounted = false;
        }
        return mounted;
    }

    /**
     * Puts the progress layout in place of the refresh item when the menu exists and clears the
     * deferral; otherwise it sets startProgressWhenReady so onCreateOptionsMenu starts the spinner
     * later.
     */
    private void startRefreshAnimation() {
        boolean startNow;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startNow = false;
        } else {
            startNow = true;
        }
        startProgressWhenReady = startNow;
    }

    /**
     * Restores the plain refresh icon and cancels any deferred start, so a later menu rebuild does
     * not bring the spinner back.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * The playlist reaches the manager through its static setter before the service starts, and
     * the file name matches the one used for loading.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Podcast26961.PlaylistManager.action.SAVE", null, this, Podcast26961_PlaylistManager.class);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Podcast26961_playlist.json");
        Podcast26961_PlaylistManager.setPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative positions are ignored. The episode screen receives only the index, while the
     * playlist itself travels through the manager's static setter; the launch goes through
     * AdManager.runWithInterstitial with an IntentLauncher wrapping the intent.
     */
    @Override
    public final void onItemClick(int i) {
        if (i < 0) {
            return;
        }
        Intent intent = new Intent(this, Podcast26961_Episode.class);
        intent.addFlags(67108864);
        intent.putExtra("TRACK_INDEX", i);
        Podcast26961_PlaylistManager.setPlaylist(playlist);
        AdManager.runWithInterstitial(this, new IntentLauncher(this, intent));
    }

    /**
     * Builds the per-row menu. The group ID encodes the action and the item ID is the playlist
     * index; onContextItemSelected decodes both. Uncached remote downloadable items get download
     * and stream entries, and other items get play, pause and stop entries based on the playlist's
     * state.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int i) {
        if (playlist != null && playlist.isValidIndex(i)) {
            AudioItem audioItem = playlist.getItem(i);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                boolean isCurrent;
                CacheItem.CacheState cacheState;
                if (audioItem != null && audioItem.isDownloadable() && !audioItem.isLocalFile()
                        && !cacheService.isItemCached(audioItem.uri)) {
                    if (downloadEnabled) {
                        cacheState = cacheService.getItemState(audioItem.uri);
                        // Download entries appear only when the item is not queued, downloading,
                        // downloaded or playing; "download and play" is also left out while the
                        // item is streaming.
                        if (cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING
                                && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING) {
                            if (cacheService.getItemState(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, i, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, i, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (cacheService.getItemState(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, i, 0, R.string.audio_context_menu_cancel_download);
                    }
                    cacheState = cacheService.getItemState(audioItem.uri);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    if (cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING
                            && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING) {
                        menu.add(14, i, 0, R.string.audio_context_menu_stream);
                    }
                    // A row is current only when the service holds this same playlist and the row
                    // is its current index; pause, stop and rewind depend on that.
                    isCurrent = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i);
                    if (isCurrent && audioService.isPlaying()) {
                        menu.add(16, i, 0, R.string.audio_context_menu_pause);
                    }
                    if (isCurrent && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, i, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, i, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getItemSize(audioItem.uri) > 0) {
                        menu.add(18, i, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    isCurrent = audioService != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(i);
                    // This branch reads the playlist's own playbackState instead of asking the
                    // service, so it follows the state last written into the list.
                    AudioService.PlaybackState playerState = playlist.playbackState;
                    if (!isCurrent || playerState != AudioService.PlaybackState.Playing) {
                        menu.add(15, i, 0, R.string.audio_context_menu_play);
                    }
                    if (isCurrent) {
                        if (playerState == AudioService.PlaybackState.Playing || playerState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, i, 0, R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, i, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, i, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getItemSize(audioItem.uri) > 0) {
                        menu.add(18, i, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only for items whose file the cache reports as cached.
                    if (audioItem != null && cacheService.isItemCached(audioItem.uri)) {
                        menu.add(19, i, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added after the cache entries and needs only a valid index; it does not
            // depend on the cache service being bound.
            if (shareEnabled) {
                menu.add(4, i, 0, R.string.audio_context_menu_share);
            }
        }
    }

    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast26961_activity_title);
    }

    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent class names come from a string-array resource.
     */
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Reachability is decided by the shared ParentChecker with the key "material".
     */
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 is the one used by requestWriteSettingsPermission. If the grant is now
     * present, the stored sound request resumes with its next step, the storage permission;
     * otherwise it is dropped.
     */
    public void onActivityResult(int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingPermissionIndex != -1) {
                        checkPermissionAndSetSound(pendingPermissionType, pendingPermissionIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionIndex = -1;
                }
                break;
            default:
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the player buttons. Play sends the playlist's current index, or 0 without a
     * playlist. Prev and next go to the service when it holds this playlist and otherwise only
     * move the local index and redraw the list.
     */
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // The service receives the playlist just before the play intent, so the index
                    // refers to that list.
                    intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    return;
                }
            } else if (id == R.id.prev) {
                // When the service plays another list, only the highlighted row changes; nothing
                // starts playing.
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                        return;
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlayOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                    Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    getString(R.string.audio_shuffle_is_on);
                    return;
                }
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
                return;
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; a missing playlist or
                // repeat mode counts as OFF, so the first tap then turns on repeat for the current
                // song.
                Playlist.RepeatMode repeatMode = (playlist != null && playlist.repeatMode != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Decodes the group ID set in onCreateItemContextMenu into an action on the playlist index
     * carried as the item ID; an item ID of -1 or an unknown group goes to the superclass. Every
     * known group returns true, even when its guard let nothing happen.
     */
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        Intent intent;
        boolean mustRefresh = false;
        boolean isCurrent;
        switch (menuItem.getGroupId()) {
            // Group 6 stores the item and shows the progress dialog; onPrepareDialog for ID 3 then
            // starts the info fetch for pendingTrack.
            case 6:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        pendingTrack = selectedItem;
                        showDialog(3);
                        break;
                    }
                }
                break;
            // Download and play: the cache downloads the file and then fires a PendingIntent that
            // plays this index. Without a bound cache service, the same request goes to the
            // service as a DOWNLOAD intent with the AUTOPLAY extras.
            case 11:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Each request gets a new code so that this track's PendingIntent is not
                        // merged with one made earlier for another track.
                        int requestCode = RequestCodes.next();
                        PendingIntent autoPlayIntent = createPlayPendingIntent(this, playlist, itemId, selectedItem.title, requestCode);
                        if (autoPlayIntent != null) {
                            if (cacheService == null) {
                                intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", selectedItem.uri);
                                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", true);
                                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            } else {
                                cacheService.downloadFile(selectedItem.uri, false, true, autoPlayIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                        break;
                    }
                }
                break;
            // Download only: the same two routes as group 11, but with AUTOPLAY false and no play
            // intent.
            case 12:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if ((selectedItem != null) && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", selectedItem.uri);
                            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", false);
                            startService(intent);
                        } else {
                            cacheService.requestDownload(selectedItem.uri, false);
                        }
                        break;
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback here.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        cacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            // Stream and play both go through playTrackAt, which sends any stored resume offset.
            case 14:
            case 15:
                playTrackAt(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the service's current row of this playlist, and they
            // re-enable auto-play before sending the action.
            case 16:
                if (audioService != null && playlist != null) {
                    isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isCurrent) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isCurrent) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Rewind on the playing row seeks to 0 and clears the stored offset; on any other row
            // only the stored offset is set to 0, so its next playTrackAt sends SEEK_TO 0. The
            // list redraws in both cases.
            case 18:
                if (audioService != null && playlist != null) {
                    isCurrent = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                    if (isCurrent) {
                        audioService.playerType = 2;
                        audioService.setAutoPlay(true);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(itemId), 0);
                        }
                        mustRefresh = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(itemId), 0);
                        mustRefresh = true;
                    }
                    if (mustRefresh) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletion also falls back to a DELETE intent when the cache service is not bound; the
            // DELETED broadcast later shows a toast.
            case 19:
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (cacheService == null) {
                            intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", selectedItem.uri);
                            startService(intent);
                        } else {
                            cacheService.deleteCachedFile(selectedItem.uri);
                        }
                    }
                }
                break;
            // Setting a sound needs two grants in turn: write-settings first, through the system
            // screen, then storage, through checkPermissionAndSetSound.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkPermissionAndSetSound(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            // The share text comes from buildTrackDescription; when it is empty, the listening_to
            // string with the app label is used instead.
            case 4:
                if (shareEnabled) {
                    intent = null;
                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(itemId);
                        if (shareItem != null) {
                            String shareText = buildTrackDescription(shareItem);
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, new Object[]{AppLabels.getLabel(this, themeId)});
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        break;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        return true;
    }

    /**
     * Restores track info and refresh state from the bundle, reads the auto-play index from the
     * intent, and decides where the playlist comes from. A manager that is already active is left
     * to report by broadcast; an expandable list is loaded from its saved file; any other list is
     * built at once from resources.
     */
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast26961_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = AppLabels.getDefaultId(this);
        }
        boolean trackBoolean = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean(TAG_SHOWING_TRACK_INFO);
            lastBadHtml = bundle.getString(TAG_LAST_BAD_HTML);
            pendingTrack = (AudioItem) bundle.getParcelable(TAG_GETTING_TRACK_INFO);
            if (pendingTrack != null) {
                trackBoolean = true;
            }
            trackInfoTitle = bundle.getString(TAG_TRACK_INFO_TITLE);
            trackInfoAlbum = bundle.getString(TAG_TRACK_INFO_ALBUM);
            trackInfoArtist = bundle.getString(TAG_TRACK_INFO_ARTIST);
            trackInfoYear = bundle.getString(TAG_TRACK_INFO_YEAR);
            trackInfoShoutcast = bundle.getString(TAG_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = bundle.getString(TAG_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = bundle.getInt(TAG_TRACK_INFO_SCROLL_POS, 0);
            statusText = bundle.getString(TAG_STATUS_TEXT);
            // Restores the last status line into the title view before any service callback can
            // replace it.
            if (statusText != null) {
                setStatusText(statusText);
            }
            startProgressWhenReady = bundle.getBoolean(TAG_START_PROGRESS_WHEN_READY);
            needRefreshAction = bundle.getBoolean(TAG_NEED_REFRESH_ACTION);
            playlistExpandable = bundle.getBoolean(TAG_IS_EXPANDABLE);
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;
        // A busy manager means a load or expansion from before recreation is still running, so the
        // spinner is turned on again and the result arrives through PlaylistManagerReceiver.
        if (Podcast26961_PlaylistManager.isActive(this)) {
            if (bundle == null) {
                // Computed only on a fresh start; after recreation both flags come from the
                // bundle.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26961_track_types, R.array.Podcast26961_track_files);
            }
            if (Podcast26961_PlaylistManager.isBusy(this)) {
                startRefreshAnimation();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast26961_track_types, R.array.Podcast26961_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Restoring a visible or pending track info dialog passes a max age of 0;
                // otherwise 86400000 ms (24 hours) is passed.
                boolean shouldRefresh = showingTrackInfo || trackBoolean;
                loadPlaylistWithMaxAge(shouldRefresh ? 0L : 86400000L);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // This is the same ID as in expandPlaylist, so the built list and the expanded
                // list count as one playlist for isSameAs.
                playlistExpander.id = "Podcast26961/podcast_playlist_1";
                Playlist.PlaylistExpander expander = playlistExpander.withResources(this, R.array.Podcast26961_track_files, R.array.Podcast26961_track_titles, R.array.Podcast26961_track_descriptions, R.array.Podcast26961_track_types);
                expander.source = Playlist.PlaylistSource.MANUAL;
                expander.shuffleMode = getPlayOrder();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = "com.beldanix.show.de.piolin.radio.Podcast26961_Episode";

                // The static list is ready at once, so the adapter is filled here instead of
                // waiting for a manager broadcast.
                playlist = expander.build();
                refreshAdapter();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null) {
            displayRotation = defaultDisplay.getRotation();
        }
    }

    /**
     * ID 2 is the track info dialog and ID 3 the indeterminate progress dialog shown while info is
     * fetched. The inflated info view is kept in trackInfoView for onPrepareDialog and
     * onSaveInstanceState.
     */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                View inflate = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                trackInfoView = inflate;
                // Both OK and cancel clear showingTrackInfo, so a later recreation does not reopen
                // the dialog.
                dialog = builder.setView(inflate).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and removes the dialog,
                // so the next showDialog(3) builds a fresh one; with no task running, cancel only
                // dismisses it.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingTrack = null;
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

    /**
     * Inflates the list menu. The share item is moved to the toolbar or removed depending on
     * shareVisible, and the refresh item is kept only when needRefreshAction is set; its reference
     * is kept for the spinner, and a deferred spinner request is replayed.
     */
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareVisible) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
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
        // The superclass overload takes the inflater and a boolean flag as well as the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * The running task is cancelled so that its callback finds no pending track after the activity
     * is gone.
     */
    public void onDestroy() {
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track opens the service's current track only when the service holds this
     * playlist; otherwise a toast says there is none. Refresh saves the scroll position first, so
     * refreshAdapter can restore it after expansion.
     */
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean success = false;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track:
                if (playlist != null && audioService != null) {
                    boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                    int currentItem = playlist.getCurrentIndex();
                    if (isCurrent && currentItem != -1) {
                        Intent intent = new Intent(this, Podcast26961_Episode.class);
                        intent.addFlags(67108864);
                        intent.putExtra("TRACK_INDEX", currentItem);
                        Podcast26961_PlaylistManager.setPlaylist(playlist);
                        startActivity(intent);
                        success = true;
                        break;
                    }
                }
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                success = true;
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                success = true;
                break;
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                success = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeatMode, null);
                    success = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeatMode, null);
                    success = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeatMode, null);
                    success = true;
                    break;
                }
                break;
            // Share prefers the service's now-playing text, skipped when it equals the no_track
            // string, followed by the current item's URI. Without a service track it uses
            // buildTrackDescription on the playlist's current item, and it falls back to the app
            // label when nothing was found.
            case R.id.share:
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (!(trackTitle == null || trackTitle.length() <= 0 || trackTitle.equals(getString(R.string.no_track)))) {
                        description = getString(R.string.listening_to, new Object[]{trackTitle});
                    }
                    AudioItem nowPlayingTrack = audioService.getCurrentItem();
                    if (nowPlayingTrack != null) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }
                        description = description + nowPlayingTrack.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    description = buildTrackDescription(playlist.getCurrentItem());
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, new Object[]{AppLabels.getLabel(this, themeId)});
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                success = true;
                break;
            case R.id.shuffle_mode_off:
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                success = true;
                break;
        }
        // Items that set no success flag, including the shuffle entries, go on to the superclass.
        return success || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Saves the list position each time the activity leaves the foreground, so
     * restoreScrollPosition can return to it.
     */
    public void onPause() {
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * For ID 2 it fills the info dialog from the trackInfo fields; for ID 3 it starts the fetch
     * for pendingTrack.
     */
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each field's heading, divider and text view are hidden together when the field is
            // empty, so no empty section remains.
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null) {
                    titleTextView.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView trackInfoTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoTextView != null) {
                        trackInfoTextView.setText(trackInfoArtist);
                        trackInfoTextView.setVisibility(View.VISIBLE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumTextView != null) {
                        albumTextView.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearTextView != null) {
                        yearTextView.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastTextView != null) {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                } else {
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
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (descriptionTextView != null) {
                    descriptionTextView.setText(trackInfoDescription);
                    descriptionTextView.setVisibility(View.VISIBLE);
                    // The scroll is posted so that it runs after the new description has been laid
                    // out; scrolling before layout would be clamped by the old content height.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem itemAboutToPlay = pendingTrack;
            if (itemAboutToPlay != null) {
                RemoteInfoTask remoteInfoTask;
                // A live stream whose URL matches lastBadHtml skips the network fetch and shows
                // the dialog with empty stats, which adds no listener lines.
                if (itemAboutToPlay.type.isLiveStream()) {
                    if (isNewHtml(itemAboutToPlay.uri)) {
                        pendingTrack = itemAboutToPlay;
                        StreamInfoCallback streamTaskCallback = new StreamInfoCallback(this, itemAboutToPlay);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(streamTaskCallback);
                        pendingTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{itemAboutToPlay.uri});
                        return;
                    }
                    showTrackInfo(itemAboutToPlay, ListenerStats.empty());
                    return;
                }
                pendingTrack = itemAboutToPlay;
                TrackInfoCallback trackCallback = new TrackInfoCallback(this, itemAboutToPlay);
                // Bundled assets are opened relative to the playlist's audio folder when one is
                // set; for example, folder "audio" and URI "ep1.mp3" open "audio/ep1.mp3".
                if (itemAboutToPlay.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(trackCallback);
                    pendingTask = assetInfoTask;
                    String fileName;

                    try {
                        fileName = itemAboutToPlay.uri;
                        String path = playlist != null ? playlist.audioFolder : null;
                        if ((path != null) && !"".equals(path)) {
                            path = path + "/" + fileName;
                        } else {
                            path = fileName;
                        }
                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        pendingTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new TrackInfoErrorRunnable(this));
                            return;
                        }
                        return;
                    }
                }
                remoteInfoTask = new RemoteInfoTask(trackCallback);
                pendingTask = remoteInfoTask;
                remoteInfoTask.execute(new String[]{itemAboutToPlay.uri});
                return;
            } else if (handler != null) {
                handler.post(new CloseTrackInfoRunnable(this));
                return;
            } else {
                return;
            }
        }

    }

    /**
     * goto_current_track is shown only while the service holds this playlist and the playlist has
     * a current index, the same test the item itself applies when selected.
     */
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            boolean enabled = false;
            if ((playlist != null) && (audioService != null)) {
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist());
                int currentItem = playlist.getCurrentIndex();
                if (isCurrent && (currentItem != -1)) {
                    enabled = true;
                }
            }
            gotoCurrentTrackItem.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the sound types passed in checkPermissionAndSetSound. An empty
     * result array, as when a request is interrupted, counts as denied. The pending fields are
     * cleared on every path, including codes handed to the superclass.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean hasPermission;
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    hasPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                } else {
                    hasPermission = false;
                }
                if (hasPermission) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0) {
                    hasPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                } else {
                    hasPermission = false;
                }
                if (hasPermission) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0) {
                    hasPermission = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                } else {
                    hasPermission = false;
                }
                if (hasPermission) {
                    setAsSound(pendingPermissionIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingPermissionIndex = -1;
    }

    /**
     * Returning to an expandable list reacts to the manager's status: EXPANDED triggers a fresh
     * expansion, SAVED triggers a load with a 24-hour max age, and any other status does nothing.
     */
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistManagerStatus = Podcast26961_PlaylistManager.getStatus(this);
            if (playlistManagerStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistManagerStatus == PlaylistStatus.SAVED) {
                loadPlaylistWithMaxAge(86400000L);
            }
        }
    }

    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that a configuration change is in progress; onPause clears the mark.
     */
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the pending fetch, the dialog text fields and the refresh flags under the TAG keys.
     * The scroll offset is read from the live view only while the dialog shows; otherwise the
     * bundle gets no scroll entry and onCreate reads 0.
     */
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingTrack != null) {
            bundle.putParcelable(TAG_GETTING_TRACK_INFO, pendingTrack);
        }
        bundle.putString(TAG_LAST_BAD_HTML, lastBadHtml);
        bundle.putBoolean(TAG_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScrollView != null) {
                trackInfoScrollY = trackInfoScrollView.getScrollY();
                bundle.putInt(TAG_TRACK_INFO_SCROLL_POS, trackInfoScrollY);
            }
        }
        bundle.putString(TAG_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(TAG_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(TAG_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(TAG_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(TAG_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(TAG_TRACK_INFO_DESCRIPTION, trackInfoDescription);
        bundle.putBoolean(TAG_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        bundle.putBoolean(TAG_NEED_REFRESH_ACTION, needRefreshAction);
        bundle.putBoolean(TAG_IS_EXPANDABLE, playlistExpandable);
        bundle.putString(TAG_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service unless a bind is live or pending, and starts and binds the cache
     * service, so the cache service keeps running after unbinding. It registers each local
     * receiver once; onStop unregisters them and sets them back to null.
     */
    public void onStart() {
        super.onStart();
        streamMode = PodcastPreferences.getPlayerType(this);

        if (!audioBound && !audioBinding) {
            audioBinding = true;
            Intent intent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            Intent intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(intent);
            bindService(intent, cacheConnection, 65);
        } else if (cacheBound && cacheService != null) {
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Podcast26961_cache.dat");
        }
        if (cacheServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.beldanix.show.de.piolin.radio.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.beldanix.show.de.piolin.radio.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.beldanix.show.de.piolin.radio.AudioCache.broadcast.DELETED");
            filter.addAction("com.beldanix.show.de.piolin.radio.AudioCache.broadcast.LOADED");
            filter.addAction("com.beldanix.show.de.piolin.radio.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.beldanix.show.de.piolin.radio.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheServiceReceiver = new AudioCacheServiceReceiver();
            if (cacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(cacheServiceReceiver, filter);
            }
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
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.Podcast26961.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Podcast26961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Podcast26961.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Podcast26961.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Podcast26961.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
    }

    /**
     * Saves an expandable playlist the manager has not saved yet, cancels the sync, and unbinds
     * both services. The adapter drops its cache before the cache reference is released, and
     * requestSave receives the cacheService reference before the field is nulled.
     */
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast26961_PlaylistManager.isSaved(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
        }
        PlaylistEvents adapter = (PlaylistEvents) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCache((CacheConnectionHandle) null);
        }
        AudioCacheService.requestSave(this, cacheService);
        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            cacheService = null;
        }
        if (cacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(cacheServiceReceiver);
            cacheServiceReceiver = null;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Views and the refresh spinner are reset so that the next onStart and menu build start
        // from a clean state.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * -1 means no color was extracted, so the previous toolbar color is kept.
     */
    protected void onToolbarSwatchReady(int color, int titleColor) {
        if (color != -1) {
            toolbarColor = color;
        }
    }

    protected void onUserLeaveHint() {
    }

    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Reconciles cache records with files and with the player on a background thread. The
     * playlist, cache and audio references are copied when the task is built on the UI thread, so
     * the loop keeps working on them even if onStop clears the activity's fields meanwhile.
     */
    final class CacheSyncTask extends AsyncTask<Void, CacheItem, Boolean> {
        private final Playlist playlist = Podcast26961.this.playlist;
        private final AudioCacheService cacheService = Podcast26961.this.cacheService;
        private final AudioService audioService = Podcast26961.this.audioService;

        final protected Boolean doInBackground(Void[] voids) {
            int numItemsChanged = 0;
            if (playlist != null && cacheService != null) {
                boolean autoDownload;
                int numTracks;
                AudioItem trackItem;
                String cacheUri;
                boolean trackMatchesCurrentItem;
                boolean trackMatchesCurrentUri;
                CacheItem cacheItem;
                CacheItem.CacheState cacheState;
                boolean trackCachedOnSdCard;
                int i;
                autoDownload = NetworkUtils.isOnline();
                if (audioService != null) {
                    // Items from another playlist are compared against AudioItem.empty(), so no
                    // row of this list is treated as the one playing.
                    boolean isCurrentPlaylistPlaying = playlist.isSameAs(audioService.getPlaylist());
                    AudioItem playingItem = isCurrentPlaylistPlaying ? audioService.getCurrentItem() : AudioItem.empty();
                    numTracks = playlist.size();
                    for (i = 0; i < numTracks && !isCancelled(); i++) {
                        trackItem = playlist.getItem(i);
                        if (trackItem != null) {
                            cacheUri = trackItem.uri;
                            trackMatchesCurrentItem = false;
                            if (isCurrentPlaylistPlaying) {
                                trackMatchesCurrentItem = trackItem.isSameAs(playingItem);
                            }
                            trackMatchesCurrentUri = trackMatchesCurrentItem;
                            if (cacheService.isItemSaved(cacheUri)) {
                                cacheItem = cacheService.getItem(cacheUri);
                                // A pinned record whose file no longer exists is unpinned; a
                                // record marked DOWNLOADED is pinned if its file exists and reset
                                // to NONE otherwise. Each change counts toward the result.
                                if (cacheItem.pinned) {
                                    if (cacheService != null) {
                                        String fileName = cacheItem.fileName;
                                        if ((fileName != null) && (fileName.length() > 0)) {
                                            String localPath = cacheService.getItemPath(fileName);
                                            trackCachedOnSdCard = new File(localPath).exists();
                                        } else {
                                            trackCachedOnSdCard = false;
                                        }
                                    } else {
                                        trackCachedOnSdCard = false;
                                    }
                                    if (!trackCachedOnSdCard) {
                                        cacheService.setItemFlag(cacheUri, false);
                                        numItemsChanged++;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheService != null) {
                                        String fileName = cacheItem.fileName;
                                        if ((fileName != null) && (fileName.length() > 0)) {
                                            String localPath = cacheService.getItemPath(fileName);
                                            trackCachedOnSdCard = new File(localPath).exists();
                                        } else {
                                            trackCachedOnSdCard = false;
                                        }
                                    } else {
                                        trackCachedOnSdCard = false;
                                    }
                                    if (trackCachedOnSdCard) {
                                        cacheService.setItemFlag(cacheUri, true);
                                    } else {
                                        cacheService.setItemState(cacheUri, CacheItem.CacheState.NONE);
                                    }
                                    numItemsChanged++;
                                }
                                cacheState = cacheItem.state;
                                // Queued items are downloaded only while NetworkUtils.isOnline is
                                // true, and only for downloadable, non-live items.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        cacheService.requestDownload(trackItem.uri, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isCurrentPlaylistPlaying || !trackMatchesCurrentUri) {
                                        cacheService.setItemState(cacheUri, CacheItem.CacheState.STOPPED);
                                        numItemsChanged++;
                                    }
                                }
                            }
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while it plays, PAUSED while paused, and unchanged when stopped.
                            if (isCurrentPlaylistPlaying && trackMatchesCurrentUri) {
                                if (audioService.isPlaying()) {
                                    if (audioService.isStreaming()) {
                                        cacheService.setItemState(cacheUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        cacheService.setItemState(cacheUri, CacheItem.CacheState.PLAYING);
                                    }
                                    numItemsChanged++;
                                } else if (audioService.isPaused()) {
                                    cacheService.setItemState(cacheUri, CacheItem.CacheState.PAUSED);
                                    numItemsChanged++;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file checks run; queue handling and play
                    // states are left as they are.
                    numTracks = playlist.size();
                    for (i = 0; i < numTracks && !isCancelled(); i++) {
                        trackItem = playlist.getItem(i);
                        if (trackItem != null) {
                            cacheUri = trackItem.uri;
                            if (cacheService.isItemSaved(cacheUri)) {
                                cacheItem = cacheService.getItem(cacheUri);
                                if (cacheItem.pinned) {
                                    if (cacheService != null) {
                                        String fileName = cacheItem.fileName;
                                        if ((fileName != null) && (fileName.length() > 0)) {
                                            String localPath = cacheService.getItemPath(fileName);
                                            trackCachedOnSdCard = new File(localPath).exists();
                                        } else {
                                            trackCachedOnSdCard = false;
                                        }
                                    } else {
                                        trackCachedOnSdCard = false;
                                    }
                                    if (!trackCachedOnSdCard) {
                                        cacheService.setItemFlag(cacheUri, false);
                                        numItemsChanged++;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheService != null) {
                                        String fileName = cacheItem.fileName;
                                        if ((fileName != null) && (fileName.length() > 0)) {
                                            String localPath = cacheService.getItemPath(fileName);
                                            trackCachedOnSdCard = new File(localPath).exists();
                                        } else {
                                            trackCachedOnSdCard = false;
                                        }
                                    } else {
                                        trackCachedOnSdCard = false;
                                    }
                                    if (trackCachedOnSdCard) {
                                        cacheService.setItemFlag(cacheUri, true);
                                    } else {
                                        cacheService.setItemState(cacheUri, CacheItem.CacheState.NONE);
                                    }
                                    numItemsChanged++;
                                }
                            }
                        }
                    }
                }
            } else if (playlist == null) {
            } else {
                AudioCacheService audioCacheService = cacheService;
            }
            // Any change makes onPostExecute redraw the list; without changes nothing is redrawn.
            return numItemsChanged != 0;
        }

        protected final void onCancelled() {
        }

        final protected void onPostExecute(Boolean bool) {
            // A cancelled task never redraws, and neither does one whose activity has no list
            // view.
            if (!isCancelled() && bool && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Handles cache broadcasts: STATUS_CHANGE redraws the list, DELETED shows a toast for a URI in
     * this playlist, LOADED resyncs for this screen's two cache files, and ERROR shows its
     * message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isStatus = "com.beldanix.show.de.piolin.radio.AudioCache.broadcast.STATUS_CHANGE".equals(action);
            RecyclerView.Adapter adapter;
            if (isStatus) {
                adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                if (!"com.beldanix.show.de.piolin.radio.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                    if (!"com.beldanix.show.de.piolin.radio.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                        if ("com.beldanix.show.de.piolin.radio.AudioCache.broadcast.DELETED".equals(action)) {
                            String uri = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI");
                            if (uri != null && uri.length() > 0) {
                                if (playlist != null && playlist.indexOf(uri) != -1) {
                                    Toast.makeText(Podcast26961.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                                    return;
                                }
                                return;
                            }
                            return;
                        } else if ("com.beldanix.show.de.piolin.radio.AudioCache.broadcast.LOADED".equals(action)) {
                            String filename = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.FILENAME");
                            // Only the shared file and this screen's own file trigger a sync, so
                            // loads done for other screens' cache files are ignored.
                            if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast26961_cache.dat"))) {
                                cacheSyncTask = new Podcast26961.CacheSyncTask();
                                if (cacheSyncTask != null) {
                                    cacheSyncTask.execute();
                                }
                                adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return;
                                }
                                return;
                            }
                            return;
                        } else if ("com.beldanix.show.de.piolin.radio.AudioCache.broadcast.CANCELLED".equals(action)) {
                            return;
                        } else {
                            if ("com.beldanix.show.de.piolin.radio.AudioCache.broadcast.ERROR".equals(action)) {
                                String errorMessage = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE");
                                if (errorMessage != null && errorMessage.length() > 0) {
                                    Toast.makeText(Podcast26961.this, errorMessage, Toast.LENGTH_LONG).show();
                                    return;
                                }
                                return;
                            }
                            return;
                        }
                    }
                }
                String url = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI");
                if (url != null && url.length() > 0) {
                    if (playlist != null) {
                        playlist.indexOf(url);
                    }
                }
            }
        }
    }

    /**
     * Every player broadcast is ignored unless the service holds this playlist. STATE_CHANGED
     * redraws the rows, POSITION_CHANGED moves the seek bar and time label, and ERROR shows its
     * message in the title view.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isCurrentPlaylistPlaying()) {
                if ("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED".equals(action)) {
                    intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.STATE");
                    intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 0);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        int position = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            String elapsedString = TimeFormatter.format(position);
                            currentTimeView.setText(elapsedString);
                        }
                    }
                } else if (!"com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    if (!"com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED".equals(action)) {
                        if ("com.beldanix.show.de.piolin.radio.broadcast.ERROR".equals(action)) {
                            String errorMessage = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE");
                            if (errorMessage != null) {
                                setStatusText(errorMessage);
                            }
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Takes playlists delivered by the manager, merges them with what the service is playing, and
     * updates the list. startPlayback and the shuffle mode are worked out before the field is
     * replaced, so they reflect the previous playlist; a service playing another list keeps its
     * own.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Playlist.ShuffleMode sm;
            if ("com.beldanix.show.de.piolin.radio.Podcast26961.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean startPlayback = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    startPlayback = false;
                }
                Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
                sm = getPlayOrder();
                Playlist loadedPlaylist = Podcast26961_PlaylistManager.getPlaylist();
                if (loadedPlaylist != null) {
                    // The loaded list always restarts with repeat off and takes the previous
                    // shuffle order; it is then merged with the service, shown, and written back
                    // through savePlaylist.
                    playlist = loadedPlaylist;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    mergeServicePlaylist(playlist);
                    refreshAdapter();
                    savePlaylist();
                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                    return;
                }
                return;
            }
            // A list that could not be loaded is rebuilt from the resource arrays, and the
            // expansion's result comes back as PLAYLIST_EXPANDED.
            if ("com.beldanix.show.de.piolin.radio.Podcast26961.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("com.beldanix.show.de.piolin.radio.Podcast26961.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean startPlayback = true;
                if (audioService == null || (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist))) {
                    startPlayback = false;
                }
                Playlist.RepeatMode rm = Playlist.RepeatMode.OFF;
                sm = getPlayOrder();
                Playlist expandedPlaylist = Podcast26961_PlaylistManager.getPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = rm;
                    playlist.shuffleMode = sm;
                    mergeServicePlaylist(playlist);
                    refreshAdapter();
                    if (startPlayback) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
                stopRefreshAnimation();
            } else if ("com.beldanix.show.de.piolin.radio.Podcast26961.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Do nothing.
            } else if ("com.beldanix.show.de.piolin.radio.Podcast26961.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING stops the
                // spinner, and other error statuses leave it running.
                String errorStatus = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS");
                if (errorStatus != null) {
                    // noinspection EnumSwitchStatementWhichMissesCases
                    switch (PlaylistStatus.valueOf(errorStatus)) {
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
