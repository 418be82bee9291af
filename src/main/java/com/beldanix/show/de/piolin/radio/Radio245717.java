/*
 * Runs one radio screen that plays a playlist built from resource arrays through a bound playback
 * service, and keeps a control bar and a track list in step with that service. onCreate either
 * builds the playlist at once or asks a playlist manager service to load or expand it. onStart
 * binds to AudioService and registers local broadcast receivers; onServiceConnected then
 * reconciles the activity's playlist with whatever the service already holds. Player,
 * playlist-manager and ringtone broadcasts then update the title, elapsed time, play/pause
 * buttons, list rows and refresh spinner. Context-menu actions (track info, ringtone, share, cache
 * download) run through dialogs and permission steps that carry their request in pendingGroupId
 * and pendingItemId. onStop saves an expandable playlist, unbinds and unregisters everything.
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

public class Radio245717 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener,
        PlaylistEvents.OnTrackSelectedListener, PlaylistEvents.ContextListener {

    private static boolean firstRun = true;

    /**
     * Static, so every instance of this screen shares it; isParentReachable asks it whether the
     * parent activity can be reached for the "material" variant.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Name of the SharedPreferences file that holds the shuffle and repeat modes. The list scroll
     * position goes to the activity's own getPreferences file instead, so the two sets of keys
     * never mix.
     */
    private static final String PREFS_FILE = "com.beldanix.show.de.piolin.radio.AudioActivity";

    /**
     * Both values are stored as enum names; getShuffleMode reads the shuffle one back with
     * valueOf, which throws on a name the enum does not contain.
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

    /**
     * Written together by saveScrollPosition; restoreScrollPosition reads back only the list
     * index, defaulting to row 0.
     */
    private static final String PREF_LAYOUT_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYLIST_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * The same filename goes into the playlist manager's load, save and expand intents, so all
     * three act on one stored playlist.
     */
    private static final String PLAYLIST_FILENAME = "Radio245717_playlist.json";
    /**
     * Id given to every playlist this screen builds, both in onCreate and in expandPlaylist.
     */
    private static final String PLAYLIST_NAME = "Radio245717/radio_playlist_10";

    /**
     * getEventPrefix lowercases this and appends "_event", giving "radio_event".
     */
    private static final String EVENT_PREFIX = "Radio";

    /**
     * Bundle keys: onSaveInstanceState writes each one and onCreate reads them back after the
     * activity is recreated.
     */
    private static final String NOW_PLAYING_TEXT = "StatusText";
    private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String LAST_BAD_HTML = "LastBad7Html";
    private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * Ids for the managed-dialog calls showDialog, onCreateDialog, onPrepareDialog and
     * removeDialog. The progress dialog (3) is shown while info is fetched; the info dialog (2)
     * shows the result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, even when no title view exists. It is saved under
     * NOW_PLAYING_TEXT, and the stop handling compares it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;
    /**
     * Comes from the binder in onServiceConnected and is set to null in onDestroy, so most callers
     * check it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set only by cacheConnection. Where it is null, the context-menu cache actions start
     * AudioCacheService with an intent instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Cancelled with interruption in onStop; the task checks isCancelled between items.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated each time the info dialog is created. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * The trackInfo* fields hold the text of the info dialog. fillTrackInfo or the onTrackInfo
     * callback fills them, and they are saved across recreation so onPrepareDialog can redraw the
     * same dialog.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved as a parcelable, so after recreation onCreate
     * knows a fetch was in flight and asks for a fresh playlist load (max age 0).
     */
    AudioItem pendingItem;
    /**
     * Current info fetch. It is cancelled when the progress dialog is cancelled or the activity is
     * destroyed, and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose stats came back null. isNewHtml compares against it so a
     * second request for that stream skips the network fetch. It is volatile, so a write from one
     * thread is seen by others.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must expand. It
     * decides load-versus-build in onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * One-shot request to start playback at index 0 once both the service and the playlist exist.
     * onCreate sets it to false, and onServiceConnected and refreshPlaylistView consume it.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Menu item whose action view becomes a progress layout while expansion runs. It is null until
     * onCreateOptionsMenu runs, or when the refresh action is removed.
     */
    private MenuItem refreshItem;
    /**
     * True when a spin was asked for before the menu existed. onCreateOptionsMenu starts the spin
     * when it finds this set, and the flag is saved across recreation.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh item in the options menu. It is set whenever the playlist is expandable.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    /**
     * The list's playlist. onServiceConnected may replace it with the service's own instance when
     * both describe the same playlist, after which the activity and the service change one shared
     * object.
     */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnectionHandle cacheRequest;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Resource id passed to AppLabels.getLabel to build share text when describing the track gives
     * an empty string.
     */
    int fallbackTitleRes = -1;
    /**
     * -1 means no pending request. The group id (1 ringtone, 2 notification, 3 alarm) and the
     * track index survive the rationale dialog, the system settings screen and the permission
     * prompt. The group id is also used as the permission request code.
     */
    private int pendingGroupId = -1;
    private int pendingItemId = -1;
    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created once by showToast and reused, so a new message replaces the text of the existing
     * toast.
     */
    private Toast toast = null;
    /**
     * Both colours are recomputed by applyThemeColors whenever the toolbar colours become known.
     */
    private int iconColor = 0xDFFFFFFF;
    private int secondaryColor = 0xDFFFFFFF;
    /**
     * serviceBound is set by the connection callback. bindPending is set as soon as bindService is
     * called, so onStart binds only once and onStop unbinds even if the connection has not arrived
     * yet.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareOnToolbar = false;
    /**
     * Which visibility the next blink tick applies; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, the main thread, so the runnables posted to
     * it can touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none. It is consumed
     * once, by whichever of onServiceConnected or refreshPlaylistView first has both a playlist
     * and a service.
     */
    private int autoPlayTrack = -1;

    /**
     * Keeps the activity's playlist and the service's playlist in step each time the player
     * service connects, then handles any pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            // The binder carries the service through serviceRef; the later null checks on
            // audioService cover the case where get() yields nothing.
            audioService = (AudioService) ((ServiceBinder) serviceBinder).serviceRef.get();
            serviceBound = true;
            // The UI is refreshed first, because the service may already be playing this playlist
            // from an earlier visit.
            updatePlaybackUi();
            // A service left paused on this playlist brings back the blinking elapsed time.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            // Reconciliation happens only when both sides exist. If the playlist is still loading,
            // the auto-play request waits for refreshPlaylistView.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // Three cases. If the service holds a non-empty playlist that isSameAs ours, the
                // service's instance is adopted so index and state are shared. If it holds none or
                // an empty one, ours is handed over. A different non-empty playlist is left alone.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A track from the launch intent takes precedence over autoPlayFirst, and both are
                // cleared so a later rebind does not play again. Example: AutoPlayTrack=4 gives
                // playTrack(4), then autoPlayTrack=-1 and autoPlayFirst=false.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                    return;
                }
                if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Stores the cache service when it connects and gives it two filenames: the current file is
     * set first, then this screen's own file goes to loadAndMerge.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder serviceBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) serviceBinder).serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio245717_cache.dat");
        }

        // Clearing cacheRequest with the flag drops the handle tied to the lost connection.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheRequest = null;
        }
    };

    // Toggles the elapsed time view on and off while playback is paused.
    private BlinkController blinker = new BlinkController(new Runnable() {
        // Each tick flips the elapsed-time view between visible and invisible. startBlinking runs
        // it while paused, and stopBlinking forces the view visible again.
        @Override
        public final void run() {
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Self-scheduling progress tick: it shows the service position and posts itself again after
     * 1000 ms only while the service reports playing, so the loop ends on its own once playback
     * stops.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service has none, and the time text reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(formatTimeFor(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar, only the time text is updated and the tick is posted on the
                // time view instead.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(formatTimeFor(position));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Shared by the progress tick and the position broadcast, so both format positions the same
     * way through TimeFormatter.
     */
    private static String formatTimeFor(int position) {
        return TimeFormatter.format(position);
    }

    /**
     * Builds the "listening to" text for one item. A non-empty title gets a bracket of the
     * non-empty artist, album and year; a remote item gets a space and its uri appended. Without a
     * title, the uri alone is used, and a null item gives an empty middle part.
     */
    private String describeTrack(AudioItem item) {
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
                // With no artist, the bracket starts at the album, or at the year if that is all
                // there is.
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasAlbum) {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    } else if (hasYear) {
                        text = text + year;
                    }
                    title = text + ")";
                }
                s = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            } else {
                String path = item.uri;
                if (path != null && path.length() > 0) {
                    s = item.uri;
                }
            }
        }
        // The result is always wrapped in the listening_to format string, even when the middle
        // part is empty.
        return getString(R.string.listening_to, s);
    }

    /**
     * Step that needs storage write permission before a ringtone can be set. If it is granted, the
     * group is mapped to a RingtoneManager type and applied at once. Otherwise a rationale dialog
     * or the system prompt follows, and onRequestPermissionsResult finishes the job with
     * pendingItemId.
     */
    private void requestStorageThenSet(int groupId, int itemId) {
        pendingGroupId = groupId;
        pendingItemId = itemId;
        // Pending ids are stored before any check, because every branch below may continue
        // asynchronously and needs them later.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // showConfirmDialog gives one listener to both buttons, so the
                                // button id decides: OK asks for the permission, and any other
                                // outcome drops the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingGroupId = -1;
                                        pendingItemId = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The group id doubles as the permission request code,
                                        // which is how onRequestPermissionsResult's cases 1 to 3
                                        // know the ringtone type.
                                        ActivityCompat.requestPermissions(Radio245717.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingGroupId);
                                        return;
                                    default:
                                        pendingGroupId = -1;
                                        pendingItemId = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingGroupId = -1;
                                pendingItemId = -1;
                            }
                        });
                return;
            }
            // When no rationale is needed, the system prompt is shown directly, again with the
            // group id as request code.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, groupId);
            return;
        }
        // Permission is already held, so the pending ids are consumed here and cleared straight
        // after.
        switch (groupId) {
            case 1:
                setRingtoneAs(itemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneAs(itemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneAs(itemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingGroupId = -1;
        pendingItemId = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, accepting it only if it
     * is younger than the given number of milliseconds. The outcome comes back as a
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the second one makes the receiver call
     * expandPlaylist.
     */
    private void loadPlaylist(long expiry) {
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245717.PlaylistManager.action.LOAD",
                null, this, Radio245717_PlaylistManager.class);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", expiry);
        startService(intent);
    }

    /**
     * Result path for live-stream stats. The task and pending item are cleared at once, but the
     * dialog work is posted to the handler so it runs on the main thread whichever thread delivers
     * the stats.
     */
    private void openTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog is removed, not just dismissed, so the next info request
                    // creates it again and onPrepareDialog starts a new fetch.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's playlist (often the
     * same object), stores its name in preferences, and shows a toast only for a non-empty
     * message. Menu items pass null, so they get no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist audioPlaylist;
        if (audioService != null) {
            audioPlaylist = audioService.getPlaylist();
        } else {
            audioPlaylist = null;
        }
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
        }
        // commit writes synchronously, so getShuffleMode reads the new value on the next call.
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the repeat mode through the service and on the activity's playlist, then stores it. A
     * later PLAYLIST_LOADED or PLAYLIST_EXPANDED broadcast sets the playlist's repeat mode back to
     * OFF.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Fills the info-dialog fields for a live stream from its listener stats. Artist, album and
     * year are cleared because stats do not carry them; the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, ListenerStats stats) {
        String details;
        // The comparison is by reference: only the exact object returned by ListenerStats.empty()
        // counts as no stats, as does null.
        if (stats != null && stats != ListenerStats.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: item title "Radio X" and song "Tune" give "Radio X", a blank line, then
            // "Tune". An empty song title leaves the item title alone.
            trackInfoTitle = stats.getSongTitle().length() > 0
                    ? item.title + separator + separator + stats.getSongTitle() : item.title;
            // Five lines follow: online or offline status, current and unique listeners, peak,
            // maximum and bitrate. onPrepareDialog shows this block in the stream-info section.
            details = new StringBuilder()
                    .append(getString(stats.online != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            stats.currentListeners, stats.uniqueListeners)).append(separator)
                    .append(getString(R.string.metadata_peak_listeners, stats.peakListeners)).append(separator)
                    .append(getString(R.string.metadata_max_listeners, stats.maxListeners)).append(separator)
                    .append(getString(R.string.metadata_bitrate, stats.bitrate)).toString();
        } else {
            trackInfoTitle = item.title;
            details = "";
        }
        trackInfoShoutcast = details;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Builds and shows a new OK/Cancel dialog. Both buttons share the click listener, and back or
     * an outside tap reaches the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when the service is playing and its
     * playlist is this screen's, so playback of another playlist leaves play visible here. Button
     * views are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * False when no cache service is bound or the name is null or empty; otherwise checks the path
     * the cache service gives for that name on disk.
     */
    private boolean cachedFileExists(String file) {
        return cacheService != null && file != null && file.length() > 0
                && new File(cacheService.getItemPath(file)).exists();
    }

    /**
     * True for a non-null uri that differs from the last stream whose stats failed; a null uri
     * gives false.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Step for system write-settings access, which ringtone changes need from Android M on. OK
     * opens the system screen for this package with request code 50, and onActivityResult
     * continues from there; any other outcome drops the pending request.
     */
    private void requestWriteSettingsThen(int groupId, int itemId) {
        pendingGroupId = groupId;
        pendingItemId = itemId;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingGroupId = -1;
                                pendingItemId = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.beldanix.show.de.piolin.radio"));
                                startActivityForResult(intent, 50);
                                return;
                            default:
                                pendingGroupId = -1;
                                pendingItemId = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingGroupId = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Hands a freshly loaded or expanded playlist to the service while keeping the service's
     * selected track and playback state. Callers have already stored newPlaylist in playlist, so
     * the equals check below compares the service's playlist with the new one.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds this very playlist, no index mapping is needed
                // and only the state is copied.
                if (!servicePlaylist.equals(playlist)) {
                    // A different playlist in the service is left untouched: the method returns
                    // without calling setPlaylist.
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept only when its item matches the item the
                    // service is playing. Otherwise that item is found in the new list, first as
                    // an item, then by uri. Example: the service says index 3, but its current
                    // item now sits at 5, so indexOf gives 5.
                    int selected = servicePlaylist.getCurrentIndex();
                    if (selected == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(selected), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            selected = newPlaylist.indexOf(currentItem);
                            if (selected == -1) {
                                selected = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            selected = -1;
                        }
                    }
                    // An index not found (-1) or out of range leaves the new playlist's own
                    // current index unchanged.
                    if (newPlaylist.isValidIndex(selected)) {
                        newPlaylist.setCurrentIndex(selected);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // This is also reached when the service held no playlist at all, so the new one is
            // installed without any mapping.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Ignores null or empty messages. A single Toast is created lazily and reused so consecutive
     * messages replace each other's text.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastMessage);
                toast.show();
            }
        }
    }

    /**
     * Works out the icon colour and applies it to the play, pause and stop icons and to the title
     * and time text. -1 means derive it from the toolbar theme's primary colour; if that theme
     * attribute does not resolve, iconColor keeps its earlier value.
     */
    private void applyThemeColors(int color) {
        if (color == -1) {
            int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
                iconColor = color;
            }
        } else {
            iconColor = color;
        }
        // secondaryColor starts as the icon colour and is refined from the toolbar theme when
        // there is one; this method itself applies only iconColor to views.
        secondaryColor = iconColor;
        int toolbarThemeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarThemeId), iconColor);
        }
        // SRC_IN tints the drawable's opaque pixels with the colour and keeps its alpha, so the
        // icon shapes stay the same.
        ImageView playView = (ImageView) findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseView = (ImageView) findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(iconColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(iconColor);
        }
        ImageView stopView = (ImageView) findViewById(R.id.stop);
        if (stopView != null) {
            stopView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and cellular service when the type is RINGTONE. The first failure shows a toast. Only when
     * all pass does it start SetRingtoneService with the item, the playlist's audio folder and the
     * type.
     */
    private void setRingtoneAs(int trackIndex, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams have no fixed file to install as a sound.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only the phone ringtone needs telephony; notification and alarm sounds skip
                    // this check.
                    if (!hasCellularService() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_FOLDER",
                            playlist.audioFolder);
                    intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks the time view up lazily, so the method works before the view is cached and after
     * onStop clears cached views.
     */
    private void setTimeText(String s) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(s);
        }
    }

    /**
     * Selects the track in the activity's playlist, then, if the adapter has an item there and the
     * service exists, hands the playlist to the service and sends a play intent carrying the track
     * index.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // Without a service or a row at that index, only the selection changes and nothing is
        // sent.
        if ((adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Dropping the cached title view makes updatePlaybackUi set the title again from the
            // service's now-playing text, since it only does so when the view is not cached.
            trackTitleView = null;
            // startService alone does not give this activity a reference, so an unbound activity
            // also binds with the same intent and returns; onServiceConnected refreshes the UI
            // later.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlaybackUi();
        }
    }

    /**
     * Records the text in statusText before touching the view, so it is saved across recreation
     * even when the control bar is missing.
     */
    private void setTrackTitle(String s) {
        statusText = s;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(s);
        }
    }

    /**
     * Maps the three RingtoneManager types to their label strings for the error toasts; any other
     * type throws IllegalArgumentException.
     */
    private String getRingtoneTypeLabel(int type) {
        int stringResId;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    stringResId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    stringResId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            stringResId = R.string.alarm_sound;
        }
        return getString(stringResId);
    }

    private static String getEventPrefix() {
        return EVENT_PREFIX.toLowerCase() + "_event";
    }

    /**
     * Starts a fresh expansion: an empty playlist with this screen's id, the stored shuffle mode
     * and repeat OFF is placed in the manager's static slot, then the manager is started with the
     * four resource arrays and told to save afterwards. The result comes back as
     * PLAYLIST_EXPANDED, or as ERROR with status ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245717.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio245717_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_NAME;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // setLoadedPlaylist runs before startService, so the playlist is already in place when the
        // manager handles the EXPAND action.
        Radio245717_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio245717_track_files);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio245717_track_titles);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio245717_track_descriptions);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio245717_track_types);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner runs until the EXPANDED broadcast or an ERROR_EXPANDING status stops it;
        // onStop also stops it.
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist: the adapter is created once and afterwards only gets the new
     * playlist, then the saved scroll position is restored. A pending auto-play index, or
     * autoPlayFirst, starts playback only when the service is stopped or is paused on another
     * playlist. Either way the request is used up.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio245717));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // The saved row index is restored on every refresh, so a refresh after saveScrollPosition
        // lands on the same row.
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingSame = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||: this means stopped, or paused while holding a
                // different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !playingSame) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean playingSame = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !playingSame) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Private-mode preferences file holding the shuffle and repeat settings.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(PREFS_FILE, MODE_PRIVATE);
    }

    /**
     * Returns the shuffle mode in order of preference: the stored name, then the activity
     * playlist's mode, then the service's, then SEQUENTIAL. The playlist's or service's mode is
     * returned as is, even if null.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getAudioPreferences();
        String storedMode = prefs != null ? prefs.getString(PREF_SHUFFLE_MODE, null) : null;
        // valueOf throws IllegalArgumentException if the stored name is not an enum constant.
        if (storedMode != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(storedMode);
        }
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
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing was saved.
            int index = prefs.getInt(PREF_LAYOUT_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, plus the playlist's playback state and current index, in
     * the activity's own preferences. Nothing is written when there is no layout manager.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            // NO_POSITION (for example an empty list, or no row fully on screen) is stored as 0,
            // so restoreScrollPosition always gets a real index.
            int cur = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (cur == RecyclerView.NO_POSITION) {
                cur = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();
                if (prefsEditor != null) {
                    prefsEditor.putInt(PREF_LAYOUT_LIST_INDEX, cur);
                    if (playlist != null) {
                        prefsEditor.putString(PREF_PLAYLIST_STATE, playlist.playbackState.name());
                        prefsEditor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    prefsEditor.commit();
                }
            }
        }
    }

    /**
     * Besides stopping the toggle, it forces the time visible so a stop in the hidden phase does
     * not leave it blank.
     */
    private void stopBlinking() {
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Most UI updates depend on this check, so state from a service playing another playlist never
     * reaches this screen.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before Android M (API 23) this access is granted at install time, so only M and later ask
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Puts the seek bar and time text back to zero; used when playback stops.
     */
    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * A missing TelephonyManager counts as having service. Otherwise any phone type other than
     * NONE counts, which decides whether the ringtone option is offered and accepted.
     */
    private boolean hasCellularService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the menu item present, its action view becomes the progress layout. Without it,
     * refreshSpinning is left true so onCreateOptionsMenu can start the spin later.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            pending = false;
        } else {
            // The refresh item is not in the menu yet; start once it is created.
            pending = true;
        }
        refreshSpinning = pending;
    }

    /**
     * Clearing the action view brings back the item's normal icon; the flag is cleared even when
     * the menu item does not exist.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshSpinning = false;
    }

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Refreshes title, time and buttons, but only while the service plays this playlist. The title
     * is taken from the service only when no title view is cached, which playTrack and onStop
     * arrange by nulling it. A playing service restarts the progress tick one second later.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int seekPosition = audioService.getPosition();
                setTimeText(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");
                if (audioService.isPlaying() && timeCurrentView != null) {
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Saves the current playlist through the manager. The playlist travels in the manager's static
     * slot, filled before the service starts, while the intent carries only the filename.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245717.PlaylistManager.action.SAVE",
                null, this, Radio245717_PlaylistManager.class);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio245717_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Negative indices (no row) are ignored; any other row starts playing that track.
     */
    @Override
    public final void onItemClick(int index) {
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventPrefix();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. Each entry's item id is the track index and its group id is the action
     * (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share), which onContextItemSelected decodes.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int selected) {
        if (playlist != null && playlist.isValidIndex(selected)) {
            AudioItem selectedItem = playlist.getItem(selected);
            if (selectedItem != null) {
                contextMenu.setHeaderTitle(selectedItem.title);
                contextMenu.add(6, selected, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry appears only with telephony, matching the check setRingtoneAs
            // makes for that type.
            if (ringtoneEnabled && hasCellularService()) {
                contextMenu.add(1, selected, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                contextMenu.add(2, selected, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                contextMenu.add(3, selected, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                contextMenu.add(4, selected, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio245717_activity_title);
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

    /**
     * Delegates to the shared static checker.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request code 50 comes from requestWriteSettingsThen. If write access was granted, the stored
     * ringtone request moves on to the storage-permission step; if not, it is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingGroupId != -1 && pendingItemId != -1) {
                    requestStorageThenSet(pendingGroupId, pendingItemId);
                }
            } else {
                pendingGroupId = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Control-bar buttons. Play, pause and stop are sent to the service as intents. Previous and
     * next go through the service only when it plays this playlist; otherwise they move the local
     * selection and redraw the list without starting playback.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play always hands over the activity's playlist and the current index (0
                    // without a playlist), so it can take the service over from another playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventPrefix();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                    return;
                }
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    return;
                }
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Decodes a row-menu choice: the item id is the track index and the group id is the action.
     * Group 6 and groups 1 to 4, 11 to 19 are handled here; anything else goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        int itemIndex = menuItem.getItemId();
        // RecyclerView.NO_POSITION is -1, meaning the entry is not tied to a row.
        if (itemIndex == RecyclerView.NO_POSITION) {
            return super.onContextItemSelected(menuItem);
        }
        int groupId = menuItem.getGroupId();
        // Track info: remember the item and show the progress dialog; onPrepareDialog starts the
        // actual fetch.
        if (groupId == 6) {
            if (playlist != null) {
                AudioItem item = playlist.getItem(itemIndex);
                if (item != null) {
                    pendingItem = item;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            return true;
        }
        // Groups 1 to 3 each go through write-settings access first if it is lacking, then storage
        // permission, and end in setRingtoneAs. Each runs only if that option is enabled.
        switch (groupId) {
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(1, itemIndex);
                    } else {
                        requestWriteSettingsThen(1, itemIndex);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(2, itemIndex);
                    } else {
                        requestWriteSettingsThen(2, itemIndex);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStorageThenSet(3, itemIndex);
                    } else {
                        requestWriteSettingsThen(3, itemIndex);
                    }
                }
                break;
            // Shares a plain-text description of the row's track through ACTION_SEND. It falls
            // back to the app label when the description is empty, and shows a toast when there is
            // no playlist or item.
            case 4:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item = playlist.getItem(itemIndex);
                        if (item != null) {
                            String s = describeTrack(item);
                            String text = s.length() == 0
                                    ? getString(R.string.listening_to, AppLabels.getLabel(this, fallbackTitleRes))
                                    : s;
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Download and then play: a PLAY intent for AudioService (track index, player type,
            // playlist id, manager prefix, title and a pending playlist-load intent) is wrapped in
            // a PendingIntent that the cache service fires once the file is downloaded.
            case 11:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from RequestCodes.next(),
                        // so the system does not treat the play and load intents as one.
                        int requestId = RequestCodes.next();
                        Playlist playlistToResume = playlist;
                        String title = item.title;
                        Intent autoPlayIntent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.PLAY",
                                null, this, AudioService.class);
                        autoPlayIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", itemIndex);
                        autoPlayIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                        if (playlistToResume != null) {
                            autoPlayIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_ID",
                                    playlistToResume.id);
                        }
                        autoPlayIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio245717_PlaylistManager.getPreferencesPrefix());
                        if (title != null && !title.isEmpty()) {
                            autoPlayIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TITLE", title);
                        }
                        Intent loadIntent = Radio245717_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                        autoPlayIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        PendingIntent pending = PendingIntent.getService(this, requestId, autoPlayIntent, 0);
                        if (pending != null) {
                            // A bound cache service is called directly; otherwise
                            // AudioCacheService is started with a DOWNLOAD intent carrying the
                            // uri, AUTOPLAY true and the pending play intent.
                            if (cacheService != null) {
                                cacheService.downloadFile(item.uri, false, true, pending);
                            } else {
                                Intent cacheIntent = new Intent(
                                        "com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", item.uri);
                                cacheIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT",
                                        pending);
                                startService(cacheIntent);
                            }
                            getEventPrefix();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only, for downloadable non-stream items, with no auto-play; it is sent
            // through an intent when the cache service is not bound.
            case 12:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null && item.isDownloadable() && !item.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", item.uri);
                            cacheIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                            break;
                        }
                        cacheService.requestDownload(item.uri, false);
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                break;
            // Both groups simply play the row.
            case 14:
            case 15:
                playTrack(itemIndex);
                getEventPrefix();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop (16, 17) act only when the row is the current track of the playlist
            // the service is playing.
            case 16:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Restart: the current track of this playlist is sought to 0 and its cached size is
            // reset. Any other row only has its cached size reset, and only with a bound cache
            // service. The list is redrawn when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean resetCache = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(itemIndex), 0);
                        }
                        resetCache = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(itemIndex), 0);
                        resetCache = true;
                    }
                    if (resetCache) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the row's cached file, directly or through a DELETE intent when the cache
            // service is not bound.
            case 19:
                if (playlist != null) {
                    AudioItem item = playlist.getItem(itemIndex);
                    if (item != null) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent(
                                    "com.beldanix.show.de.piolin.radio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", item.uri);
                            startService(cacheIntent);
                            break;
                        }
                        cacheService.deleteCachedFile(item.uri);
                    }
                }
                break;
            default:
                return super.onContextItemSelected(menuItem);
        }
        // Every group handled above reports the event as consumed, even when its guards made it do
        // nothing.
        return true;
    }

    /**
     * Sets up the screen: control bar, list, state saved across recreation, the launch intent's
     * auto-play index, then the playlist. If the manager is not already loading, an expandable
     * playlist is requested from the saved file, and any other playlist is built from the resource
     * arrays and shown at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio245717_activity_title);
        // The control bar is a ViewStub filled with radio_controls; the stub is hidden if
        // inflation yields nothing.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated layout keeps the id given in its own layout file.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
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
        // setHasFixedSize tells RecyclerView that adapter changes do not change its own size, so
        // it can skip re-measuring itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        boolean trackInfoPending;
        if (savedInstanceState != null) {
            // trackInfoPending is true when the info dialog was showing or an info fetch was in
            // flight before recreation.
            trackInfoPending = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(LAST_BAD_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (pendingItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(NOW_PLAYING_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshSpinning = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        } else {
            trackInfoPending = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        // Always reset here, so only a launch-intent index or a later assignment can trigger
        // auto-play.
        autoPlayFirst = false;
        // If the manager is already loading (for example after a rotation), no new request is
        // sent; its broadcast will deliver the playlist.
        if (!Radio245717_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio245717_track_types,
                    R.array.Radio245717_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally a saved file up to 86,400,000 ms (24 × 60 × 60 × 1000, one day) old is
                // accepted. While track info was being restored, 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !trackInfoPending ? 86400000L : 0L);
            } else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays, with the stored shuffle mode and repeat OFF.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_NAME;
                Playlist.PlaylistExpander builder = expander.withResources(this,
                        R.array.Radio245717_track_files,
                        R.array.Radio245717_track_titles,
                        R.array.Radio245717_track_descriptions,
                        R.array.Radio245717_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshPlaylistView();
            }
        } else {
            // On a fresh start both flags come from the resource arrays. After recreation the
            // saved values from the bundle are kept.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio245717_track_types, R.array.Radio245717_track_files);
            }
            // An expansion already in progress restarts the spinner, which waits in
            // refreshSpinning until the menu exists.
            if (Radio245717_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 asks applyThemeColors to derive the icon colour from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. onPrepareDialog runs
     * before each showing and does the filling and fetching.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_TRACK_INFO:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both OK and cancel clear showingTrackInfo, so a closed dialog is not brought
                // back after recreation.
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
                // Cancelling the progress dialog stops the running fetch with interruption and
                // removes the dialog, so the next request builds a fresh one. Nothing happens when
                // no task is recorded.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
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
     * Inflates the options menu. Share becomes an always-visible toolbar action when
     * shareOnToolbar is set and is removed otherwise. Refresh is kept only when needRefreshAction
     * is set, and starts spinning at once if a spin was requested earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareOnToolbar) {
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
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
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
     * The running fetch is cancelled and references dropped, so late callbacks find no pending
     * item and handlers see no service.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Items whose handled flag stays false are also passed to the superclass. This includes the
     * two shuffle items, which still change the mode first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before expanding, so refreshPlaylistView can restore it
            // once the EXPANDED broadcast arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventPrefix();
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
            // Share text prefers what the service is playing: its now-playing text (unless it is
            // the no_track string) plus the uri of a remote item. Otherwise it describes this
            // playlist's current item, and if that is empty too it uses the app label.
            case R.id.share: {
                String s = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        s = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (s.length() > 0) {
                            s = s + " ";
                        }
                        s = s + currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    s = describeTrack(playlist.getCurrentItem());
                }
                String text = s.length() == 0
                        ? getString(R.string.listening_to, AppLabels.getLabel(this, fallbackTitleRes)) : s;
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                handled = true;
                break;
            }
            // The stored shuffle mode changes without a toast, and the superclass still sees the
            // item.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            // A toolbar stop goes to the service whichever playlist it is playing.
            case R.id.stop:
                if (audioService != null) {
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

    /**
     * Saving on every pause means the list returns to the same row after recreation or a later
     * refresh.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Runs before each showing. For the info dialog it fills the fields from the trackInfo*
     * values. For the progress dialog it starts the fetch that suits the pending item: stream
     * stats, asset tags or remote tags.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Each section (artist, album, year, stream stats, description) has a heading, a divider
        // line and a text. All three are shown only when the text is non-empty and hidden with
        // GONE otherwise, so no empty headings remain.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    // An empty or null title is replaced by the track_has_no_title string.
                    titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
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
                TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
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
                        // The scroll is posted so it runs after the new text has been laid out;
                        // scrolling straight away would work on the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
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
                    if (descriptionTextView != null) {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // A null pending item (for example a fetch already finished or cancelled) only removes
            // the progress dialog, at the end of this branch.
            final AudioItem item = pendingItem;
            if (item != null) {
                // Live streams get listener stats from the network, unless this uri failed last
                // time. In that case the info dialog opens at once with empty stats.
                if (item.type.isLiveStream()) {
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask streamInfoTask = new StreamInfoTask(new StreamInfoTask.Listener() {
                            @Override
                            public void onStatsLoaded(ListenerStats stats) {
                                // Null stats mean the fetch failed; recording the uri makes the
                                // next request for this stream skip the network.
                                if (stats == null) {
                                    lastBadHtml = item.uri;
                                }
                                openTrackInfo(item, stats);
                            }
                        });
                        trackInfoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{item.uri});
                        return;
                    }
                    openTrackInfo(item, ListenerStats.empty());
                    return;
                }
                // Files use a tag reader: assets through AssetInfoTask, everything else through
                // RemoteInfoTask by uri. Both report to the same listener.
                pendingItem = item;
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    if (info != null && info.title != null && info.title.length() > 0) {
                                        trackInfoTitle = info.title;
                                    } else {
                                        trackInfoTitle = item.title;
                                    }
                                    trackInfoArtist = info != null ? info.artist : "";
                                    trackInfoAlbum = info != null ? info.album : "";
                                    trackInfoYear = info != null ? info.year : "";
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = item.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                    }
                };
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(listener);
                    trackInfoTask = assetTask;
                    try {
                        String path = item.uri;
                        String folder = playlist != null ? playlist.audioFolder : null;
                        // Assets live under the playlist's audio folder when one is set. Example:
                        // folder "audio" and uri "a.mp3" give "audio/a.mp3"; an empty or null
                        // folder gives "a.mp3".
                        String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        // If the asset cannot be opened, the info dialog still opens with just the
                        // item's title and description, through fillTrackInfo with null stats.
                        e.printStackTrace();
                        trackInfoTask = null;
                        pendingItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                    fillTrackInfo(item, null);
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(DIALOG_TRACK_INFO);
                                }
                            });
                        }
                        return;
                    }
                }
                RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{item.uri});
                return;
            }
            // Removal is posted so it takes effect after the current showDialog call has finished.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1 to 3 are the group ids used by requestStorageThenSet. A grant applies the
     * stored track with the matching type. An empty result array, as from an interrupted request,
     * counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneAs(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneAs(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneAs(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared in every case, so a denial or an unknown code cannot
        // leave a stale track behind.
        pendingGroupId = -1;
        pendingItemId = -1;
    }

    /**
     * On return to an expandable screen, the manager's saved status decides what to do: EXPANDED
     * re-runs the expansion, and SAVED reloads the file if it is at most one day old. Other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio245717_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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

    /**
     * retainingInstance goes true here, during a configuration change, and back to false in
     * onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending item, failed stream uri, dialog flags and texts, refresh flags and
     * now-playing text, which onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
        }
        outState.putString(LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll position is read from the live dialog only while it is showing; otherwise no
        // scroll key is written and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, refreshSpinning);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(NOW_PLAYING_TEXT, statusText);
    }

    /**
     * Binds to the player service once and registers the three local receivers, each guarded so a
     * repeated onStart does not register twice. onStop undoes each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // bindPending covers the gap before onServiceConnected, so a second onStart in that window
        // does not bind again.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent serviceIntent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.START", null, this,
                    AudioService.class);
            serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // LocalBroadcastManager receivers get only broadcasts sent inside this app process.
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
            IntentFilter filter = new IntentFilter(
                    "com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.beldanix.show.de.piolin.radio.Radio245717.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245717.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245717.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245717.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // Until the service connects, audioService is null and this call changes nothing;
        // onServiceConnected refreshes again.
        updatePlaybackUi();
    }

    /**
     * Undoes onStart: saves an expandable playlist unless a save is already running, cancels the
     * cache task, unbinds, unregisters the receivers and drops cached views so the next start
     * looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable && !Radio245717_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // Unbinding is also needed when only bindPending is set, because bindService was already
        // called.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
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
        trackTitleView = null;
        seekBar = null;
        // This also clears refreshSpinning, so an expansion still running does not spin again
        // after restart unless onCreate or onRestart asks for it.
        stopRefreshAnimation();
    }

    /**
     * Paints the control bar with the toolbar's primary colour when one is given (-1 means none).
     * The title colour goes to applyThemeColors, where -1 again means derive it from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int primaryColor, int titleColor) {
        if (primaryColor != -1) {
            toolbarColor = primaryColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(titleColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
     * Applies playlist manager results. LOADED and EXPANDED install the delivered playlist (repeat
     * OFF, stored shuffle mode), sync it into the service and redraw the list. NOT_LOADED falls
     * back to expansion, and an ERROR carrying ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean updateService = true;
            if ("com.beldanix.show.de.piolin.radio.Radio245717.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The service is left alone when there is none, or when it holds a playlist other
                // than the one shown before this replacement.
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio245717_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist already maps the selected track when the service
                    // playlist matches. The extra setPlaylist below runs only when updateService
                    // is true, which also guarantees audioService is non-null.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // The loaded playlist is written back at once through the manager's SAVE
                    // action.
                    savePlaylistToFile();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            // No usable saved file was found, so the playlist is expanded from the resource arrays
            // instead.
            if ("com.beldanix.show.de.piolin.radio.Radio245717.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                expandPlaylist();
                return;
            }
            // The same install steps as LOADED but without a save, since expandPlaylist already
            // asked the manager to save after expanding; the spinner stops even if nothing was
            // delivered.
            if ("com.beldanix.show.de.piolin.radio.Radio245717.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = Radio245717_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // In effect only ERROR is handled here; PLAYLIST_SAVED falls through with no action.
            if (!"com.beldanix.show.de.piolin.radio.Radio245717.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.beldanix.show.de.piolin.radio.Radio245717.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // valueOf throws on a status string that is not a PlaylistStatus name.
                    switch (PlaylistStatus.valueOf(status)) {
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
            // Cache broadcasts need no UI update here.
        }
    }

    /**
     * Maps player broadcasts onto the control bar, but only while the service is playing this
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Ignore broadcasts about other playlists.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.STATE");
                intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 0);
                // valueOf throws on a missing or unknown state string. After any handled state the
                // list is redrawn so each row's play state updates.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing: title from the service, pause button shown, blinking stopped and
                    // time back to 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    // Stopped: progress reset and play button shown. The title is blanked unless
                    // it already reads no_track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Playing goes through updatePlaybackUi, which restarts the one-second
                    // progress tick.
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts blinking the frozen time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A missing position extra is treated as 0.
            if ("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(formatTimeFor(position));
                    return;
                }
                int position = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                setTimeText(formatTimeFor(position));
                return;
            }
            // Empty now-playing text becomes the no_track string. While stopped, a non-empty text
            // is blanked unless the title already shows no_track, so stale text does not reappear
            // after a stop.
            if ("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.NOW_PLAYING_TEXT");
                if (title != null && title.length() != 0) {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                } else {
                    title = getString(R.string.no_track);
                }
                setTrackTitle(title);
                return;
            }
            // In effect only ERROR is handled; its message takes the title's place. TRACK_CHANGED
            // has no action here.
            if (!"com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED".equals(action)
                    && "com.beldanix.show.de.piolin.radio.broadcast.ERROR".equals(action)) {
                String msg = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Background pass that reconciles cache entries with the playlist and the service's playback.
     * It returns whether any entry changed, and onPostExecute then redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Every field the task reads goes through this reference to the activity.
         */
        Radio245717 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean hasWifi = NetworkUtils.isWifi();
                // Whether the device is online, read once per pass; only then are queued downloads
                // requested.
                boolean wantsAutoDownload = NetworkUtils.isOnline();
                // With a service, entries also follow playback. Without one, only the pinned and
                // downloaded flags are reconciled (the second loop).
                if (activity.audioService != null) {
                    boolean isPlayingSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, AudioItem.empty() is used for
                    // comparison, and the isCurrent checks below are also gated on isPlayingSame.
                    AudioItem currentItem = isPlayingSame ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int itemCount = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled before each item, so onStop's cancel(true) ends
                    // the pass early.
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.cacheService.isItemSaved(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                // A pinned entry loses its pin unless the device is on Wi-Fi and
                                // the cached file still exists.
                                if (cacheItem.pinned) {
                                    if (!(hasWifi && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(path, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned DOWNLOADED entry is pinned when on Wi-Fi with
                                    // its file present, and otherwise set back to NONE.
                                    if (hasWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(path, true);
                                    } else {
                                        activity.cacheService.setItemState(path, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState prevState = cacheItem.state;
                                // Queued entries are requested only while online, and
                                // only for downloadable items that are not live streams.
                                if (wantsAutoDownload && prevState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.cacheService.requestDownload(item.uri, false);
                                    }
                                } else if ((prevState == CacheItem.CacheState.PLAYING
                                        || prevState == CacheItem.CacheState.STREAMING)
                                        && (!isPlayingSame || !isCurrent)) {
                                    // A row still marked PLAYING or STREAMING that is not the
                                    // service's current item is marked STOPPED.
                                    activity.cacheService.setItemState(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (isPlayingSame && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // Neither playing nor paused leaves the current item's state
                                    // as it was.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setItemState(path, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Service-free pass: pinned entries without Wi-Fi or without their file are
                    // unpinned, and DOWNLOADED entries are pinned or reset as above. Any other
                    // entry is skipped.
                    int itemCount = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < itemCount && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String path = item.uri;
                            if (activity.cacheService.isItemSaved(path)) {
                                CacheItem cacheItem = activity.cacheService.getItem(path);
                                if (cacheItem.pinned) {
                                    if (hasWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(path, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasWifi && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(path, true);
                                    } else {
                                        activity.cacheService.setItemState(path, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * The result is unboxed from Boolean. Nothing is redrawn after cancellation or when
         * nothing changed, so a task cancelled in onStop does not touch the list.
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
