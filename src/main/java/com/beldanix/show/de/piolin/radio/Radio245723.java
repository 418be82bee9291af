/*
 * Runs a radio track-list screen. It builds or loads a Playlist, shows it in a RecyclerView, and
 * turns taps, context-menu picks and options-menu picks into start-service intents for a bound
 * AudioService. State comes back through three local broadcast receivers, registered in onStart
 * and removed in onStop. They update the title, the elapsed time, the play/pause buttons and the
 * list rows. The playlist is either built straight from resource arrays or produced by the
 * playlist manager service through LOAD, EXPAND and SAVE requests. syncPlaylistFromAudioService
 * then hands the result to the audio service and keeps the service's current track. Setting a
 * sound from the context menu takes two permission stages, linked by pendingPermissionCode and
 * pendingPermissionTrack.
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

public class Radio245723 extends AndromoActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener,
        PlaylistEvents.OnTrackSelectedListener, PlaylistEvents.ContextListener {

    private static boolean sFirstLaunch = true;

    /**
     * Static, so every instance of this activity in the process shares one checker.
     * isParentReachable asks it about the parent screen and passes the fixed key "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    private int toolbarSwatch;
    /**
     * Holds the last text passed to setTrackTitle, even when the title view was not found. The
     * receiver compares it with the no_track string to decide whether a stop or a new now-playing
     * text should blank the title. It is saved as StatusText and put back on screen in onCreate.
     */
    private String statusText;
    /**
     * Set from the binder in audioConnection and cleared in onDestroy. It stays null until the
     * bind callback runs, so every caller null-checks it before sending intents or reading
     * playback state.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Set by cacheConnection. Where it is null, the context-menu actions fall back to sending
     * DOWNLOAD or DELETE intents to AudioCacheService instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Background reconciliation of cache entries. onStop cancels it, and it checks isCancelled
     * between playlist items.
     */
    private CacheSyncTask syncTask;
    /**
     * Content view inflated for dialog 2. onPrepareDialog fills its rows, and onSaveInstanceState
     * reads its scroll view offset.
     */
    private View trackInfoView;

    /**
     * Vertical offset of the track-info scroll view. It is restored with a posted scrollTo when
     * dialog 2 is prepared and reset to 0 each time fresh info is shown.
     */
    int trackInfoScrollY;

    /**
     * This field and the next five are the text rows of the track-info dialog. They are filled by
     * showTrackInfo or the TrackInfoListener and read by onPrepareDialog. A null or empty value
     * hides that row together with its heading and divider line.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Item whose info is being fetched while progress dialog 3 is up. It is saved as a parcelable,
     * so after recreation onCreate treats a pending lookup like an open info dialog when choosing
     * the playlist max age.
     */
    AudioItem trackInfoItem;

    /**
     * The running info lookup, whichever of the three task types it is. Cancelling dialog 3 or
     * destroying the activity cancels it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * URI of the last live stream whose listener-stats lookup came back null or empty. isNewHtml
     * compares against it, so reopening that stream's info shows empty stats without another
     * fetch. Volatile so a write from any thread is seen by the others.
     */
    volatile String lastBadHtml;

    /**
     * True when the track resource arrays must be expanded by the playlist manager instead of
     * being read directly. It gates saving in onStop, reloading in onRestart and the refresh menu
     * action.
     */
    private boolean playlistExpandable;
    /**
     * When true, the next bind callback or refreshList that finds both a playlist and a service
     * plays track 0 and then clears the flag.
     */
    private boolean pendingAutoPlay;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayoutManager;
    /**
     * The refresh menu item that carries the spinner action view. It is null until the options
     * menu is created, and also when the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * Remembers a spinner request made before the menu existed, so onCreateOptionsMenu can start
     * it once refreshItem is found. It survives recreation as StartProgressWhenActionReady.
     */
    private boolean refreshInProgress;
    /**
     * Decides whether the refresh item stays in the options menu. It is true only for expandable
     * playlists.
     */
    private boolean refreshNeeded;
    boolean showingTrackInfo;
    /**
     * This screen's playlist. The bind callback can swap it for the service's own instance when
     * both describe the same list, so index and state changes are then shared.
     */
    private Playlist playlist;
    private CacheConnectionHandle cacheConnectionRequest;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Label id passed to AppLabels.getLabel for the fallback share text when no track description
     * is available.
     */
    int placeholderId = -1;

    /**
     * Context-menu group id (1 ringtone, 2 notification, 3 alarm) held across the write-settings
     * and storage-permission prompts. It is also used as the permission request code. -1 means
     * nothing is pending.
     */
    private int pendingPermissionCode = -1;
    /**
     * Playlist position the pending sound action applies to, or -1. onActivityResult replays the
     * action only when both pending fields are set.
     */
    private int pendingPermissionTrack = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;

    /**
     * A single Toast reused by showToast. A new message replaces the text of the same toast object
     * rather than creating another one.
     */
    private Toast toast = null;

    /**
     * Initial tint, replaced in applyToolbarColors by the toolbar theme's primary color or by the
     * color reported with the toolbar swatch. It is applied as an SRC_IN filter to the play, pause
     * and stop buttons and as the text color of the title and time.
     */
    private int primaryColor = -536870913;

    /**
     * Derived in applyToolbarColors from the themed context and primaryColor. It starts equal to
     * primaryColor there when no toolbar theme is found.
     */
    private int secondaryColor = -536870913;

    /**
     * True between onServiceConnected and onServiceDisconnected or onStop. playTrack binds again
     * when it is false.
     */
    private boolean audioBound = false;
    /**
     * Set when bindService is called and cleared only in onStop. Together with audioBound it keeps
     * onStart from binding twice before the connection callback arrives.
     */
    private boolean audioBinding = false;

    /**
     * These feature switches gate both the context-menu entries and the matching actions in
     * onContextItemSelected. showShareAction decides whether the share item stays in the options
     * menu.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;

    /**
     * Phase of the paused-time blink. When true, the next tick makes the time view visible again.
     */
    private boolean blinkState = false;

    /**
     * Bound to the looper of the thread that constructs the activity. Info-lookup callbacks post
     * their dialog changes through it so removeDialog and showDialog run on that thread.
     */
    private final Handler handler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1. The first of the bind
     * callback or refreshList to run with both a playlist and a service consumes it. It takes
     * precedence over pendingAutoPlay.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef. The result can be null, which is
            // why each later use checks audioService first.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioBound = true;
            updateNowPlaying();
            // When a reopened screen finds the service paused on this playlist, the elapsed time
            // starts blinking at once instead of waiting for the next state broadcast.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            // If the service already holds a non-empty playlist that isSameAs ours, this screen
            // adopts the service's instance so its current index and state carry over. If the
            // service holds no playlist or an empty one, it gets ours. A different non-empty
            // playlist in the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // A launch-requested track wins over the generic auto-play flag. Both are cleared
                // so a later reconnect does not start playback again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                    return;
                }
                if (pendingAutoPlay) {
                    playTrack(0);
                    pendingAutoPlay = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is dropped. audioService keeps its last reference until
            // onDestroy.
            audioBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheBound = true;
            // Points the cache service at its working file, then merges in this screen's own cache
            // file.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio245723_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheConnectionRequest = null;
        }
    };

    // Toggles the elapsed-time view on and off while playback is paused
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // No-op until the time view has been found. The first tick with blinkState false hides
            // the view, the next shows it, and so on.
            if (currentTimeView != null) {
                if (blinkState)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Polls the service position once a second. It reposts itself only while isPlaying() is true,
     * so a pause or stop ends the loop, and updateNowPlaying starts it again. The post target is
     * the seek bar when one exists, otherwise the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means no position is available. The time then reads 0:00,
                    // and the -1 given to the seek bar is clamped to 0 by ProgressBar.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                } else {
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    /**
     * Reacts to the playlist manager's results: a saved playlist loaded, no saved playlist,
     * resource expansion finished, or an error.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.beldanix.show.de.piolin.radio.Radio245723.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it asks whether the service
                // holds no playlist or the one this screen had until now. Only then is the freshly
                // loaded playlist pushed to the service.
                boolean needSync = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist)) {
                        needSync = true;
                    }
                }
                // Loaded playlists always start with repeat off. The shuffle mode comes from
                // getPlaylistMode, which runs before the field is replaced, so it can still fall
                // back to the old playlist's mode.
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio245723_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Order matters here. Syncing first copies the service's current index and
                    // state into the new list, refreshList then draws it, and savePlaylist writes
                    // it back through the manager.
                    syncPlaylistFromAudioService();
                    refreshList();
                    savePlaylist();
                    if (needSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // Same blink restore as in the bind callback, for a playlist that arrives
                    // after the service is already paused on it.
                    if (audioService != null
                            && isPlayingThisPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.beldanix.show.de.piolin.radio.Radio245723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing was saved or the save was rejected, so the playlist is rebuilt from the
                // resource arrays. expandPlaylist also shows the refresh spinner.
                expandPlaylist();
            } else if ("com.beldanix.show.de.piolin.radio.Radio245723.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, except there is no explicit save, because the expand
                // request asked the manager to save after expanding, and there is no now-playing
                // update. The spinner is hidden even when the manager returns no playlist.
                boolean needSync = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null
                            || audioService.getPlaylist().isSameAs(playlist)) {
                        needSync = true;
                    }
                }
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expanded = Radio245723_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistFromAudioService();
                    refreshList();
                    if (needSync) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshSpinner();
            } else if ("com.beldanix.show.de.piolin.radio.Radio245723.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant. Only ERROR_EXPANDING changes anything: it ends the
                    // spinner started by expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshSpinner();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reconciles cache entries with files on disk and with the player in the background. It
     * returns a Boolean saying whether any entry changed, and onPostExecute redraws the list only
     * in that case.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio245723 activity;

        CacheSyncTask(Radio245723 act) {
            activity = act;
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            if (activity.playlist != null && activity.cacheService != null) {
                Playlist playlist = activity.playlist;
                boolean needRefresh = false;
                // connected means Wi-Fi and online means any network. For example, on mobile data
                // every pinned item whose entry is checked here loses its pinned flag, because
                // connected is false.
                boolean connected = NetworkUtils.isWifi();
                boolean online = NetworkUtils.isOnline();
                if (activity.audioService != null) {
                    boolean samePlaylist = playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another playlist, every item is compared against an
                    // empty item, so isCurrent is false throughout and no player state is
                    // mirrored.
                    AudioItem audioItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    for (int i = 0, n = playlist.size(); i < n; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(audioItem);
                            if (activity.cacheService.isItemSaved(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    // A pinned entry keeps its flag only while on Wi-Fi with a
                                    // non-empty file name whose file exists at getItemPath.
                                    // Otherwise the flag is cleared and a redraw is requested.
                                    if (!connected || activity.cacheService == null
                                            || cacheItem.fileName == null
                                            || cacheItem.fileName.length() <= 0
                                            || !new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists()) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileOk = connected && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (fileOk) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }

                                // The state is read from the CacheItem fetched at the top of this
                                // iteration. A QUEUED entry while online triggers a download
                                // request for downloadable, non-live items. Otherwise a PLAYING or
                                // STREAMING entry that is not the service's current item is marked
                                // STOPPED.
                                CacheItem.CacheState state = cacheItem.state;
                                if (!online || state != CacheItem.CacheState.QUEUED) {
                                    if (state == CacheItem.CacheState.PLAYING
                                            || state == CacheItem.CacheState.STREAMING) {
                                        if (!samePlaylist || !isCurrent) {
                                            activity.cacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                            needRefresh = true;
                                        }
                                    }
                                } else if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.requestDownload(item.uri, false);
                                }
                            }

                            // The current item's cache state mirrors the player: STREAMING or
                            // PLAYING while playing, PAUSED while paused. A stopped player leaves
                            // the entry untouched.
                            if (samePlaylist && isCurrent) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    needRefresh = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the pinned and downloaded checks run. No queued
                    // downloads are started and no playback states are set.
                    for (int i = 0, n = playlist.size(); i < n; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.cacheService.isItemSaved(uri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (connected && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists()) {
                                    } else {
                                        activity.cacheService.setItemFlag(uri, false);
                                        needRefresh = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileOk = connected && activity.cacheService != null
                                            && cacheItem.fileName != null
                                            && cacheItem.fileName.length() > 0
                                            && new File(activity.cacheService.getItemPath(cacheItem.fileName)).exists();
                                    if (fileOk) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    needRefresh = true;
                                }
                            }
                        }
                    }
                }
                return needRefresh;
            } else {
                if (activity.playlist != null) {
                    AudioCacheService cacheService = activity.cacheService;
                }
                return false;
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object param) {
            // Unboxes the flag returned by doInBackground. The adapter is refreshed only when
            // something changed and the task was not cancelled.
            Boolean active = (Boolean) param;
            if (!isCancelled() && active && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Turns the audio service's broadcasts into UI updates. Each broadcast is dropped unless the
     * service is playing this screen's playlist, so another screen's playback does not change
     * these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.STATE");
                intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 0);
                // valueOf throws IllegalArgumentException for an unknown name and
                // NullPointerException when the STATE extra is missing.
                final AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(state);

                switch (playerState) {
                    case Stopped:
                        // The seek bar may have been dropped in onStop, so it is looked up again
                        // before being reset.
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        // Stopping the blink is not enough, because it may have left the time view
                        // invisible. The view is therefore forced visible.
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A leftover track title is blanked on stop, but the no_track message is
                        // kept.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Preparing counts as playing for the buttons, so the pause button appears
                    // before audio starts. Any blink is stopped and the time and progress are
                    // reset.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);

                        setCurrentTime("0:00");

                        break;

                    case Playing:
                        // updateNowPlaying also restarts the once-a-second progress loop, which
                        // stops itself while not playing.
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null && currentTimeView != null) {
                            blinkTimer.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;
                }

                // Rows show per-track playback state, so every state change redraws the list.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int pos = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.NOW_PLAYING_TEXT");
                // An empty text becomes the no_track message. A non-empty text that arrives while
                // the service is stopped and the title is not the no_track message is blanked
                // instead, so a stopped player shows no stale title.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if ("com.beldanix.show.de.piolin.radio.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * Builds share text. For title "Song", artist "A", no album and year "1999" it yields "Song
     * (A, 1999)". With only a year it yields "Song (1999)". Remote items get their URI appended
     * after a space. With no title, the URI alone is used. Everything is then wrapped in the
     * listening_to format, which is also applied to an empty string for a null item.
     */
    private String describeTrack(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() == 0) {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    text = title + " (";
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
                    } else {
                        if (hasYear) {
                            text = text + year;
                        }
                    }
                    text = text + ")";
                } else {
                    text = title;
                }
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text += ' ';
                    }
                    text += item.uri;
                }
            }
        }
        text = getString(R.string.listening_to, text);
        return text;
    }

    /**
     * Reads the position written by saveScrollPosition from this activity's private preferences.
     * It defaults to the top (0) when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (listLayoutManager != null) {
                listLayoutManager.scrollToPosition(index);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Yields "radio_event". Callers invoke it next to getActivityTitleForAnalytics after user
     * actions.
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio245723_activity_title);
    }

    /**
     * Resolves the shuffle mode in this order: the PLAYLIST_MODE preference, then the current
     * playlist's mode, then the service's mode, then SEQUENTIAL. A stored name that is not a
     * ShuffleMode constant makes valueOf throw.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode;
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        mode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * Preferences file keyed by the audio activity name rather than this class. It holds
     * PLAYLIST_MODE and REPEAT_MODE and is shared with any code opening the same name.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.beldanix.show.de.piolin.radio.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Writes the mode into both this playlist and the service's playlist, which may be the same
     * object, and persists it with a synchronous commit. A null or empty message skips the toast,
     * which is how the menu paths stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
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
     * Pushes the mode to the service through its setter, into this playlist's field, and into
     * REPEAT_MODE with a synchronous commit. A toast is shown only for a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Playing on another screen's playlist counts as not playing here. Exactly one of the play
        // and pause buttons ends up visible; each is looked up lazily if it is not cached yet.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The playlist is placed in the manager's static current-playlist slot before the SAVE intent,
     * which carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245723.PlaylistManager.action.SAVE", null,
                this, Radio245723_PlaylistManager.class);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
                "Radio245723_playlist.json");
        Radio245723_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Compares with isSameAs, not object identity. It is false while the service is unbound or
     * either playlist is missing.
     */
    private boolean isPlayingThisPlaylist() {
        boolean playing = false;
        if (audioService != null) {
            if (playlist != null) {
                if (playlist.isSameAs(audioService.getPlaylist())) {
                    playing = true;
                }
            }
        }
        return playing;
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0)
            return;

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the track position and its group id selects the action;
     * onContextItemSelected reads both. Track info is offered only for a real item, and the
     * ringtone entry only on devices with a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null)
            return;
        if (!playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Second stage of setting a sound: external storage write access. The menu group id doubles as
     * the request code, so onRequestPermissionsResult can map it back. If the user has already
     * declined once, a confirmation dialog explains the request before it is made.
     */
    private void setSoundWithPermission(int type, final int position) {
        pendingPermissionCode = type;
        pendingPermissionTrack = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // The request code comes from pendingPermissionCode at click time,
                            // which still holds the group id stored above unless a cancel cleared
                            // it.
                            case Dialog.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio245723.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionCode);
                                break;
                            // Any other button, such as a neutral one, abandons the pending action
                            // just like Cancel.
                            default:
                                pendingPermissionCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                                pendingPermissionCode = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request), dialogListener, cancelListener);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Context menu group ids map to ringtone types (alarm is 4)
            switch (type) {
                case 1:
                    setSoundForTrack(position, 1);
                    break;

                case 2:
                    setSoundForTrack(position, 2);
                    break;

                case 3:
                    setSoundForTrack(position, 4);
                    break;

                default:
                    break;
            }
            // Cleared after the direct path so a later settings or permission result cannot replay
            // this action.
            pendingPermissionCode = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * A null URI is never new. A URI equal to the last failed stats lookup is not new either, so
     * its info dialog skips the network fetch.
     */
    private boolean isNewHtml(String htmlSource) {
        return htmlSource != null && !htmlSource.equals(lastBadHtml);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items added by onCreateItemContextMenu use the track position as id. An id of -1 belongs
        // to menus that do not carry a position and goes to the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        AudioItem audioItem;
        switch (item.getGroupId()) {

            // Stores the item and opens progress dialog 3. onPrepareDialog then starts the
            // matching lookup and later replaces the dialog with dialog 2.
            case 6: // track info
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        trackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                return true;

            case 14: // play in place
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Live streams and non-downloadable items are skipped. Without a bound cache service
            // the request goes out as a DOWNLOAD intent with auto-play off.
            case 12: // download track
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            if (cacheService == null) {
                                Intent downloadIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            } else {
                                cacheService.requestDownload(audioItem.uri, false);
                            }
                        }
                    }
                }
                return true;

            case 13: // cancel download request
                if (playlist != null && cacheService != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                return true;

            // For the service's current track, playback is first reset to position 0 before the
            // cached size is zeroed. Other tracks only have their size zeroed, and that needs a
            // bound cache service.
            case 18: // clear cached track data
                if (audioService != null && playlist != null) {
                    boolean clearForThisTrack = false;
                    boolean isPlayingThis = playlist.isSameAs(audioService.getPlaylist());
                    if (isPlayingThis && playlist.isCurrentIndex(position)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemSize(playlist.getUri(position), 0);
                        }
                        clearForThisTrack = true;
                    } else if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(position), 0);
                        clearForThisTrack = true;
                    }
                    if (clearForThisTrack) {
                        RecyclerView.Adapter adapter = trackList.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            // Builds a deferred PLAY request for this track and hands it to the cache, which fires
            // it once the download is ready. It carries the playlist id, the manager prefix, the
            // title, and a PendingIntent that reloads Radio245723_playlist.json for the service.
            case 11: // download and play track
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (!audioItem.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from RequestCodes. With
                            // flags 0, a second PendingIntent with the same code and an equal
                            // intent would reuse the existing one instead of making a new one.
                            int callbackId = RequestCodes.next();
                            final Playlist audioList = playlist;
                            final String title = audioItem.title;
                            Intent playIntent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.PLAY", null,
                                    this, AudioService.class);
                            playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", position);
                            playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                            if (audioList != null) {
                                playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_ID",
                                        audioList.id);
                            }
                            playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio245723_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TITLE", title);
                            }
                            final Intent loadIntent = Radio245723_PlaylistManager.createLoadIntent(this,
                                    "Radio245723_playlist.json");
                            int requestCode = RequestCodes.next();
                            PendingIntent pendingLoadIntent = PendingIntent.getService(this,
                                    requestCode, loadIntent, 0);
                            playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_LOAD_INTENT",
                                    pendingLoadIntent);

                            final PendingIntent playerIntent = PendingIntent.getService(this, callbackId, playIntent, 0);
                            if (playerIntent != null) {

                                if (cacheService != null) {
                                    cacheService.downloadFile(audioItem.uri, false, true, playerIntent);
                                } else {
                                    Intent downloadIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD", null,
                                            getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT", playerIntent);
                                    startService(downloadIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();

                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                return true;

            case 16: // pause
                // Pause and stop apply only when the chosen row is the current track of the
                // playlist the service is playing. Other rows do nothing.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                return true;

            case 17: // stop
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(position)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass());
                    startService(intent);
                }
                return true;

            // Without a bound cache service the delete goes out as a DELETE intent carrying the
            // item's URI.
            case 19: // delete track
                if (playlist != null) {
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent deleteIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                return true;

            // First stage of setting a sound. Without write-settings access, the user is sent to
            // the system settings screen, and onActivityResult continues from there.
            case 1: // ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                return true;

            case 2: // notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                return true;

            case 3: // alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                return true;

            // Shares plain text built by describeTrack, falling back to the listening_to text
            // around the app label. A missing item or playlist shows an error toast instead.
            case 4: // share
                if (shareEnabled) {
                    Intent sendIntent = null;
                    String trackTitle = "";
                    audioItem = null;
                    if (playlist != null) {
                        audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            trackTitle = describeTrack(audioItem);
                            if (trackTitle.length() == 0) {
                                trackTitle = getString(R.string.listening_to, AppLabels.getLabel(this,
                                        placeholderId));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Request code for the write-settings screen. onActivityResult uses it to pick out that result
     * and resume the pending sound action.
     */
    private static final int SETTINGS_REQUEST_CODE = 50;

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Despite its name, the argument is sent as the saved playlist's maximum age in milliseconds.
     * onCreate passes 86400000 (one day) or 0 when a track-info dialog is involved, and onRestart
     * passes one day.
     */
    private void loadPlaylist(long delay) {
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245723.PlaylistManager.action.LOAD", null,
                this, Radio245723_PlaylistManager.class);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
                "Radio245723_playlist.json");
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", delay);
        startService(intent);
    }

    /**
     * Clears the task and item first so a state save does not reopen the progress dialog. The
     * dialog work is posted to the handler, where the progress dialog is removed and the info
     * dialog shown with stats-based text.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String title = "";
                    String shoutcast = "";
                    // The empty-stats singleton is compared by identity. Otherwise the title
                    // becomes the item title, a blank line and the current song; with "\n" as
                    // separator, "Radio X" and "Song Y" give "Radio X\n\nSong Y". The shoutcast
                    // block lists online status, listeners, peak, maximum and bitrate.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String sep = System.getProperty("line.separator");
                        if (stats.getSongTitle().length() > 0) {
                            title = item.title + sep + sep + stats.getSongTitle();
                        } else {
                            title = item.title;
                        }
                        shoutcast += getString(stats.online != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline);
                        shoutcast += sep + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners);
                        shoutcast += sep + getString(R.string.metadata_peak_listeners, stats.peakListeners);
                        shoutcast += sep + getString(R.string.metadata_max_listeners, stats.maxListeners);
                        shoutcast += sep + getString(R.string.metadata_bitrate, stats.bitrate);
                    } else {
                        title = item.title;
                    }
                    trackTitle = title;
                    trackShoutcast = shoutcast;
                    // Stream info has no artist, album or year, so those rows are emptied and
                    // onPrepareDialog hides them.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    String url = item.uri;
                    isNewHtml(url);
                }
            });
        }
    }

    /**
     * OK and Cancel share one listener and are told apart by the button constant. Back or a tap
     * outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener);
        Dialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Builds an empty playlist shell (id, source, shuffle from getPlaylistMode, repeat off, owner
     * class) and puts it in the manager's slot. The intent carries the resource array ids to fill
     * it from and asks the manager to save afterwards. The spinner runs until PLAYLIST_EXPANDED or
     * an ERROR_EXPANDING broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245723.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio245723_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Radio245723/radio_playlist_16";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio245723_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio245723_track_files);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio245723_track_titles);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio245723_track_descriptions);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio245723_track_types);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
                "Radio245723_playlist.json");
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshSpinner();
    }

    /**
     * Creates the adapter on the first call and later only swaps its playlist, then restores the
     * saved scroll position. Auto-play starts only when the service is stopped or paused on
     * another playlist. A launch track is consumed even when that check skips it. Without a
     * service nothing is consumed, and the bind callback handles it later.
     */
    private void refreshList() {
        if (trackList == null)
            return;

        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio245723));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            boolean isPlayingThis;
            if (autoPlayTrack >= 0) {
                isPlayingThis = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThis)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                isPlayingThis = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThis)) {
                    playTrack(0);
                }
            } else {
                return;
            }
            pendingAutoPlay = false;
        }
    }

    // Keeps the current track and state of the service's playlist when handing it a reloaded one
    private void syncPlaylistFromAudioService() {
        if (audioService == null || playlist == null) {
            return;
        }
        Playlist serviceList = audioService.getPlaylist();
        if (serviceList != null) {
            Playlist.prepare();
            // Runs only when the lists differ as objects but describe the same playlist. Differing
            // playlists return without touching the service.
            if (!serviceList.equals(playlist)) {
                if (!serviceList.isSameAs(playlist)) {
                    return;
                }
                int savedCurrentIndex = serviceList.getCurrentIndex();
                // The service's current index is trusted only if it points at the item the service
                // is actually playing. Otherwise the item is searched in our list, first as an
                // item and then by URI. For example, a reordered list with the playing URI now at
                // index 4 yields 4.
                if (savedCurrentIndex == -1 || !AudioItem.areSame(serviceList.getItem(savedCurrentIndex),
                        audioService.getCurrentItem())) {
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        int index = playlist.indexOf(audioItem);
                        if (index == -1) {
                            index = playlist.indexOf(audioItem.uri);
                        }
                        savedCurrentIndex = index;
                    } else {
                        savedCurrentIndex = -1;
                    }
                }
                // An index of -1 or one out of range leaves our current index unchanged. The
                // playback state is copied either way.
                if (playlist.isValidIndex(savedCurrentIndex)) {
                    playlist.setCurrentIndex(savedCurrentIndex);
                }
            }
            playlist.playbackState = audioService.getPlaybackState();
        }
        // Reached when the service holds no playlist, holds an equal one, or holds the same
        // playlist; in each case it now uses this instance.
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            // Play makes the service adopt this playlist and starts at its current index, or 0
            // without a playlist.
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }

            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

            } else if (viewId == R.id.prev) {
                // When the service is playing this playlist, previous and next go to the service.
                // Otherwise only the local current index moves and the list is redrawn, without
                // starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between the two modes. Anything other than SEQUENTIAL, including
                // a null, counts as on and becomes SEQUENTIAL.
                Playlist.ShuffleMode mode = getPlaylistMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }

            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again. A missing
                // playlist or a null mode starts the cycle from OFF.
                Playlist.RepeatMode mode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (mode) {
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
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE. A missing
     * manager counts as having phone service.
     */
    private boolean hasPhoneService() {
        boolean hasService = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony == null) {
            hasService = true;
        } else if (telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            hasService = false;
        }
        return hasService;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Empty or null text shows nothing. Otherwise the one shared toast is updated and shown.
     */
    private void showToast(final String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * A titleColor of -1 means "resolve from the toolbar_theme attribute". If that attribute is
     * missing, primaryColor keeps its previous value. The secondary color is derived from the same
     * theme.
     */
    private void applyToolbarColors(int titleColor) {
        if (titleColor == -1) {
            int themeAttr = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                titleColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeAttr));
                primaryColor = titleColor;
            }
        } else {
            primaryColor = titleColor;
        }
        secondaryColor = primaryColor;
        int swatch = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (swatch != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, swatch), primaryColor);
        }
        ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(primaryColor);
        }
        ImageView stopButton = (ImageView) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The time view is looked up lazily, so a call before the controls are inflated, or after
     * onStop, just finds it again. If it is still missing, nothing is shown.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTrackTitle(String text) {
        // The text is recorded even when the title view cannot be found, so the state save and the
        // stop logic still see it.
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Starts SetRingtoneService with the item, the playlist's audio folder and the sound type. It
     * refuses without mounted external storage, a playlist, a valid position, a non-live item, or,
     * for type 1, phone service. Each refusal shows its own toast.
     */
    private void setSoundForTrack(int position, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                }
                if (audioItem != null) {
                    if (!audioItem.type.isLiveStream()) {
                        if (hasPhoneService() || type != 1) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.audioFolder);
                            intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        String typeName = soundTypeName(type);
                        String msg = getString(R.string.unable_to_set_live_stream, typeName);
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String typeName = soundTypeName(type);
            String msg = getString(R.string.unable_to_set_no_external_storage, typeName);
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Accepts only the service sound types 1, 2 and 4. Menu group 3 must already have been mapped
     * to 4, or this throws IllegalArgumentException.
     */
    private String soundTypeName(int type) {
        int nameId;
        switch (type) {
            case 1:
                nameId = R.string.ringtone;
                break;
            case 2:
                nameId = R.string.notification_sound;
                break;
            case 4:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(nameId);
    }

    private static boolean isExternalStorageMounted() {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mounted;
    }

    /**
     * Stores the pending action before asking. OK opens the system write-settings screen for this
     * package, and any other answer or a cancel drops the pending action.
     */
    private void requestWriteSettingsPermission(final int type, int position) {
        pendingPermissionCode = type;
        pendingPermissionTrack = position;
        DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case Dialog.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.beldanix.show.de.piolin.radio"));
                        startActivityForResult(intent, SETTINGS_REQUEST_CODE);
                        break;
                    default:
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                        break;
                    case Dialog.BUTTON_NEGATIVE:
                        pendingPermissionCode = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request), dialogListener, cancelListener);
    }

    /**
     * Below API 23 writing system settings needs no runtime grant, so it counts as granted.
     */
    private boolean canWriteSettings() {
        boolean granted = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            granted = Settings.System.canWrite(this);
        }
        return granted;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SETTINGS_REQUEST_CODE) {
            // The grant is re-read with canWriteSettings instead of trusting resultCode. Success
            // continues into the storage-permission stage, and refusal drops the pending action.
            if (canWriteSettings()) {
                if (pendingPermissionCode != -1 && pendingPermissionTrack != -1) {
                    setSoundWithPermission(pendingPermissionCode, pendingPermissionTrack);
                }
            } else {
                pendingPermissionCode = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Without a menu item yet, the request is remembered in refreshInProgress, and
     * onCreateOptionsMenu calls this again once it has found the item.
     */
    private void showRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshInProgress = false;
        } else {
            // start the spinner once the menu item exists
            refreshInProgress = true;
        }
    }

    private void hideRefreshSpinner() {
        refreshInProgress = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Inflates the controls, wires the buttons and list, and restores dialog and status state. It
     * then either asks the manager to load the playlist or builds it from resources, unless the
     * manager is already working on it. The audio service is bound later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio245723_activity_title);

        ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlStub != null) {
            controlStub.setLayoutResource(R.layout.radio_controls);
            // With an inflated id of -1 (View.NO_ID) the inflated layout keeps its own root id.
            controlStub.setInflatedId(-1);
            View inflated = controlStub.inflate();
            if (inflated == null) {
                controlStub.setVisibility(View.GONE);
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

        trackList = (RecyclerView) findViewById(R.id.recycler);

        trackList.setHasFixedSize(true);
        listLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayoutManager);

        // Local copy that is also true when a track-info lookup was pending. It only serves the
        // max-age choice below, while the field keeps the restored flag.
        boolean showingTrackInfo = false;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                showingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent launchIntent = getIntent();
        if (launchIntent != null) {
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        if (!Radio245723_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio245723_track_types,
                    R.array.Radio245723_track_files);

            if (playlistExpandable) {
                refreshNeeded = true;
                // A one-day-old saved playlist is accepted, unless an info dialog was open or
                // pending, in which case a max age of 0 is sent.
                loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? 86400000L : 0L);

            } else {
                // Non-expandable playlists are built synchronously from the four resource arrays,
                // with repeat off and the resolved shuffle mode, and drawn at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Radio245723/radio_playlist_16";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio245723_track_files,
                        R.array.Radio245723_track_titles, R.array.Radio245723_track_descriptions,
                        R.array.Radio245723_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is already working, the expandable flag is recomputed only on a
            // fresh start. After recreation the restored value is kept, and a running expansion
            // shows the spinner again.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio245723_track_types,
                        R.array.Radio245723_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Radio245723_PlaylistManager.isExpanding(this)) {
                showRefreshSpinner();
            }
        }

        // Makes the hardware volume keys adjust stream type 3 while this activity is in front.
        setVolumeControlStream(3);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            int rotation = display.getRotation();
            lastRotation = rotation;
        }

        // Uses the theme color now. onToolbarSwatchReady applies the actual toolbar color later.
        applyToolbarColors(-1);
    }

    @Override
    protected void onToolbarSwatchReady(int swatch, int toolbarColor) {
        // A swatch of -1 leaves the controls background unchanged, but the colors are still
        // reapplied with the reported toolbar color.
        if (swatch != -1) {
            toolbarSwatch = swatch;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatch);
            }
        }
        applyToolbarColors(toolbarColor);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // Progress dialog shown while track info loads. Cancelling it stops the task and
            // removes the dialog so a later showDialog(3) builds and prepares a new one.
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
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

            // Track-info dialog. Both OK and cancel clear showingTrackInfo, so the dialog is not
            // restored after recreation.
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                View contentView = inflater.inflate(R.layout.audio_track_info, null);
                trackInfoView = contentView;

                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);

                dialog = builder.setView(contentView)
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

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adLayout);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onDestroy() {
        // Cancels any running info lookup and drops the service reference. The audio binding
        // itself was released in onStop.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();

        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share stays in the menu, pinned as an action, only when showShareAction is set. Refresh
        // stays only for expandable playlists, and a spinner requested before the menu existed
        // starts now.
        if (showShareAction) {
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

        if (refreshNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                showRefreshSpinner();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                // Prefers the service's now-playing text, unless it is the no_track message, plus
                // the URI for remote items. Without a service track it falls back to describeTrack
                // of the playlist's current item. An empty result becomes the listening_to text
                // around the app label.
                String text = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (text.length() > 0) {
                            text += ' ';
                        }
                        text += audioItem.uri;
                    }
                } else {
                    AudioItem audioItem = null;
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        audioItem = playlist.getCurrentItem();
                        text = describeTrack(audioItem);
                    }
                }

                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabels.getLabel(this, placeholderId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);

                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            // Saves the scroll position first so refreshList can return to it once the expanded
            // playlist arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // The shuffle cases leave handled false, so the base class also gets the selection.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Keeps the list position, playback state and current track in this activity's private
        // preferences across pauses.
        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog) {
        super.onPrepareDialog(dialogId, dialog);
        switch (dialogId) {
            case 2: {
                // Each of artist, album, year, shoutcast and description is shown with its heading
                // and divider line when non-empty, and hidden all together otherwise. The title
                // falls back to track_has_no_title.
                if (showingTrackInfo) {
                    if (trackInfoView != null) {
                        TextView trackTitleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                        if (trackTitleText != null) {
                            String title = trackTitle != null && trackTitle.length() > 0
                                    ? trackTitle : getString(R.string.track_has_no_title);
                            trackTitleText.setText(title);
                        }
                        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                        View artistLine = trackInfoView.findViewById(R.id.artist_line);
                        TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackArtist != null && trackArtist.length() > 0) {
                            if (artistHeading != null) {
                                artistHeading.setVisibility(View.VISIBLE);
                            }
                            if (artistLine != null) {
                                artistLine.setVisibility(View.VISIBLE);
                            }
                            if (artistText != null) {
                                artistText.setText(trackArtist);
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
                        if (trackAlbum != null && trackAlbum.length() > 0) {
                            if (albumHeading != null) {
                                albumHeading.setVisibility(View.VISIBLE);
                            }
                            if (albumLine != null) {
                                albumLine.setVisibility(View.VISIBLE);
                            }
                            if (albumText != null) {
                                albumText.setText(trackAlbum);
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
                        if (trackYear != null && trackYear.length() > 0) {
                            if (yearHeading != null) {
                                yearHeading.setVisibility(View.VISIBLE);
                            }
                            if (yearLine != null) {
                                yearLine.setVisibility(View.VISIBLE);
                            }
                            if (yearText != null) {
                                yearText.setText(trackYear);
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
                        TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackShoutcast != null && trackShoutcast.length() > 0) {
                            if (shoutcastHeading != null) {
                                shoutcastHeading.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastLine != null) {
                                shoutcastLine.setVisibility(View.VISIBLE);
                            }
                            if (shoutcastText != null) {
                                shoutcastText.setText(trackShoutcast);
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
                        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                        TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackDescription != null && trackDescription.length() > 0) {
                            if (descriptionHeading != null) {
                                descriptionHeading.setVisibility(View.VISIBLE);
                            }
                            if (descriptionLine != null) {
                                descriptionLine.setVisibility(View.VISIBLE);
                            }
                            if (descriptionText != null) {
                                descriptionText.setText(trackDescription);
                                descriptionText.setVisibility(View.VISIBLE);
                                final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null) {
                                    // Posted so scrollTo runs after the dialog has laid out the
                                    // new text. Scrolling before layout would be clamped against
                                    // the old content height.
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
                }
                break;
            }

            case 3: {
                // Chooses a lookup: StreamInfoTask for live streams, AssetInfoTask for bundled
                // assets, RemoteInfoTask for anything else. A null item just removes the progress
                // dialog.
                final AudioItem audioItem = trackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            trackInfoItem = audioItem;
                            StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Listener() {
                                @Override
                                public void onStatsLoaded(ListenerStats stats) {
                                    // A null or empty result marks this URI as failed, so the next
                                    // open shows empty stats without fetching. A good result
                                    // clears the marker.
                                    if (stats == null || stats == ListenerStats.empty()) {
                                        lastBadHtml = audioItem.uri;
                                    } else {
                                        lastBadHtml = null;
                                    }
                                    showTrackInfo(audioItem, stats);
                                }
                            });
                            trackInfoTask = task;
                            task.execute(audioItem.uri);
                        } else {
                            showTrackInfo(audioItem, ListenerStats.empty());
                        }
                        break;
                    }

                    trackInfoItem = audioItem;
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(final TrackInfo info) {
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        // Fetched info wins where present. A null info falls back
                                        // to the item's own album, artist and year, and an empty
                                        // fetched title falls back to the item title.
                                        trackTitle = info != null && info.title != null && info.title.length() > 0 ? info.title : audioItem.title;
                                        trackAlbum = info != null ? info.album : audioItem.album;
                                        trackArtist = info != null ? info.artist : audioItem.artist;
                                        trackYear = info != null ? info.year : audioItem.year;
                                        trackShoutcast = "";
                                        trackDescription = audioItem.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    if (audioItem.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String path = audioItem.uri;
                            String folder = playlist != null ? playlist.audioFolder : null;
                            if (folder != null && !"".equals(folder)) {
                                // Asset paths are relative to the playlist's audio folder; for
                                // example folder "audio" and URI "a.mp3" open "audio/a.mp3".
                                path = folder + "/" + path;
                            }

                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(afd);

                        } catch (IOException e) {
                            // If the asset cannot be opened, the dialog still appears with just
                            // the item title and the other rows hidden.
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                        trackTitle = audioItem.title;
                                        trackAlbum = null;
                                        trackArtist = null;
                                        trackYear = null;
                                        trackShoutcast = "";
                                        trackDescription = "";
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                        break;
                    }

                    RemoteInfoTask task = new RemoteInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(audioItem.uri);
                } else {
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the context-menu groups; group 3 maps to sound type 4. A denial
        // does nothing. The pending fields are cleared after every result, including unknown codes
        // passed to the base class.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingPermissionTrack, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingPermissionTrack, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingPermissionTrack, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionCode = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only expandable playlists re-sync when the activity returns: an EXPANDED status expands
        // again, a SAVED status reloads with a one-day max age, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio245723_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror the reads in onCreate. The dialog's scroll offset is taken from the live view
     * only while the info dialog is showing; otherwise no offset is written.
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
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshInProgress);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    private void saveScrollPosition() {
        if (listLayoutManager != null) {
            // Stores the first fully visible row, or 0 when none is. With a playlist it also
            // stores the playback state name and current index.
            int listIndex = listLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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

    /**
     * Binds the audio service once per start, sending a START action with player type 3. It
     * registers the three receivers with the local broadcast manager only if they are not
     * registered yet. Since the bind is asynchronous, updateNowPlaying usually finds no service
     * here, and onServiceConnected repeats it.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!audioBound && !audioBinding) {
            audioBinding = true;

            Intent intent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, BIND_AUTO_CREATE);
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
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.Radio245723.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245723.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245723.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245723.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245723.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Expandable playlists are saved on the way out unless the manager is still saving or
        // expanding.
        if (playlistExpandable) {
            if (!Radio245723_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }

        // Unbinds even when the connection never arrived, because audioBinding means bindService
        // was called. Both flags are reset so the next onStart binds again.
        if (audioBound || audioBinding) {
            unbindService(audioConnection);
            audioBound = false;
            audioBinding = false;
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

        // The cached views are dropped so the next setTrackTitle looks the title up again. The
        // next broadcast or setCurrentTime finds the seek bar again.
        titleView = null;
        seekBar = null;
        hideRefreshSpinner();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Does nothing unless the service plays this playlist. The title is set only while titleView
     * is unset, after onStop or playTrack, so a title from a recent broadcast is not overwritten
     * on every call. While playing it starts the one-second progress loop.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            boolean hasTrack = audioService.hasTrack();
            if (hasTrack) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                String posString;
                if (position != -1) {
                    posString = TimeFormatter.format(position);
                } else {
                    posString = "0:00";
                }
                setCurrentTime(posString);
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Moves the playlist's current index even when playback cannot start. Playback needs both an
     * adapter item at that position and a bound service. Clearing titleView lets the next
     * updateNowPlaying show the new track's title. If the connection had dropped, the service is
     * bound again.
     */
    private void playTrack(int playPosition) {
        if (playlist != null) {
            playlist.setCurrentIndex(playPosition);
        }

        AudioListAdapter adapter = (AudioListAdapter) trackList.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(playPosition) : null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", playPosition);
            startService(intent);

            titleView = null;

            if (!audioBound) {
                audioBinding = true;
                bindService(intent, audioConnection, BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

}
