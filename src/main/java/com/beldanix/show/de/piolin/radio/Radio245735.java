/*
 * Runs a radio playlist screen: it lists tracks in a RecyclerView, turns button, menu and
 * context-menu actions into start intents for a bound AudioService, and mirrors the service's
 * state back into play/pause buttons, a blinking time label and a title line. Playlist data is
 * either built straight from resource arrays or loaded, expanded and saved by a playlist manager
 * service, which answers with local broadcasts caught by PlaylistManagerReceiver. The service
 * binding and the three receivers set up in onStart are all released in onStop, so service-driven
 * updates only arrive between those two calls. Ringtone-style actions pass through a
 * write-settings check and a storage permission request before SetRingtoneService is started, with
 * the chosen track carried in fields across those asynchronous steps. A track info dialog is
 * filled by background info tasks whose results are posted back through a Handler.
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
 * The activity is its own click, item-click and context-menu listener. refreshPlaylistUi passes it
 * to AudioListAdapter three times, so every row tap and row menu lands in onItemClick,
 * onCreateItemContextMenu and onContextItemSelected below.
 */
public class Radio245735 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener,
        PlaylistEvents.OnTrackSelectedListener,
        PlaylistEvents.ContextListener {

    /**
     * Set in onCreate from R.id.recycler. playTrackAt, AudioServiceReceiver and the previous/next
     * handlers call getAdapter on it without a null check, so those paths rely on onCreate having
     * run first.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Never assigned in this class, so it stays -1. It is only passed to AppLabels.getLabel when
     * the share text falls back to a generic label.
     */
    int selectedIndex = -1;
    /**
     * Becomes true in onRetainCustomNonConfigurationInstance and goes back to false in the next
     * onPause.
     */
    private boolean retainedInstance;
    /**
     * Static, so one checker is shared by every instance of this screen. isParentReachable uses
     * it.
     */
    private static AndromoActivity.ParentChecker themeChecker = new AndromoActivity.ParentChecker();
    /**
     * Static flag shared across instances. It starts true, and nothing in this class changes it.
     */
    private static boolean autoStart = true;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheConnectionHandle cacheRequest;
    private SetRingtoneReceiver setRingtoneReceiver;
    /**
     * Holds the pending ringtone request across the settings screen, the rationale dialog and the
     * permission callback. Code 1, 2 or 3 picks ringtone, notification or alarm, and
     * permissionTrackIndex holds the playlist row. Both fields are reset to -1 when a request
     * finishes, is declined or is cancelled.
     */
    private int permissionRequestCode = -1;
    private int permissionTrackIndex = -1;
    /**
     * These flags gate the context-menu entries added in onCreateItemContextMenu and the matching
     * branches in onContextItemSelected. They all start false. shareAsAction decides whether the
     * share item stays in the options menu as an action.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareAsAction = false;
    /**
     * Filled at the end of onCreate from the default display's rotation. It stays -1 if no display
     * is returned.
     */
    private int displayRotation = -1;
    /**
     * These start at a fixed value and are replaced by applyToolbarColors once a theme colour or a
     * toolbar swatch is available.
     */
    private int primaryColor = -536870913;
    private int accentColor = -536870913;
    /**
     * autoPlayTrack comes from the launching intent's AutoPlayTrack extra and wins over
     * autoPlayPending, which asks for track 0. Both are consumed by whichever runs first with both
     * the playlist and the service present: the service connection callback or refreshPlaylistUi.
     */
    private boolean autoPlayPending;
    private int autoPlayTrack = -1;
    /**
     * Reloaded from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Playlist playlist;
    /**
     * Set when startRefreshing runs before the options menu exists. onCreateOptionsMenu then
     * starts the spinner on the refresh item, and stopRefreshing clears the flag.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the refresh item survives onCreateOptionsMenu. It is saved and restored with
     * the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist that needs expanding. It selects the
     * manager-based load path in onCreate, the save in onStop and the reload in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Null until the options menu is built, and also null when the refresh item was removed.
     * startRefreshing and stopRefreshing only touch the action view while it is set.
     */
    private MenuItem refreshItem;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * serviceBound turns true only in the connection callback. bindPending marks that bindService
     * has already been called, so onStart does not bind twice and onStop still unbinds a binding
     * that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private AudioService audioService;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    /**
     * Created on first use by showToast and reused afterwards.
     */
    private Toast toast = null;
    /**
     * Flipped on every blink tick. It gives the visibility to apply on the next tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created along with the activity. Track info results are posted through it so the dialog
     * calls run on its looper.
     */
    private final Handler handler = new Handler();
    private LocalBroadcastManager localBroadcastManager;
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved in the instance state, and the receivers
     * compare it with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * showingTrackInfo stays true while dialog 2 should display the fields below. trackInfoScrollY
     * restores the dialog's scroll position after recreation.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    int trackInfoScrollY;
    /**
     * Texts for the sections of dialog 2. onPrepareDialog hides a section whose text is null or
     * empty.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    /**
     * Item whose info is being fetched. onSaveInstanceState stores it as a parcelable, so after
     * recreation onCreate can see that a fetch was under way.
     */
    AudioItem gettingInfoItem;
    /**
     * The running info task. It is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last live stream whose stats lookup returned nothing. isNewHtml compares against
     * it so the same stream is not queried again, and it is saved under LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * Each tick shows or hides the time label in turn. It is started when this screen's playlist
     * is paused. It is stopped, with the label forced visible, when the state becomes Preparing,
     * Stopped or Playing.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            // The label is looked up lazily by setCurrentTimeText, so a tick can come before the
            // label has been found.
            if (Radio245735.this.currentTimeView != null) {
                Radio245735.this.currentTimeView.setVisibility(Radio245735.this.blinkVisible ? View.VISIBLE : View.INVISIBLE);
                Radio245735.this.blinkVisible = !Radio245735.this.blinkVisible;
            }
        }
    });

    /**
     * Connection used by onStart and playTrackAt. On connect it refreshes the now-playing UI,
     * reconciles the activity's playlist with the service's playlist and then runs any pending
     * autoplay request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is cast to ServiceBinder, and the service instance is read from its
            // serviceRef.
            ServiceBinder extra = (ServiceBinder) binder;
            Radio245735.this.audioService = (AudioService) extra.serviceRef.get();
            Radio245735.this.serviceBound = true;

            Playlist servicePlaylist;

            Radio245735.this.updateNowPlayingUi();

            // After a rebind while this playlist is paused, the blink is restarted so the paused
            // look comes back.
            if (Radio245735.this.audioService != null && Radio245735.this.isPlayingPlaylist()
                    && Radio245735.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (Radio245735.this.blinkTimer != null) {
                    Radio245735.this.blinkTimer.start();
                }
            }

            // If the service has no playlist, or an empty one, it takes ours without autoplay. If
            // it already holds the same playlist, the activity adopts the service's instance so
            // the adapter shows the service's current index and state. A different playlist is
            // left untouched.
            if (Radio245735.this.playlist != null && Radio245735.this.audioService != null) {
                servicePlaylist = Radio245735.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Radio245735.this.audioService.setPlaylist(Radio245735.this.playlist);
                    // Each hand-off in this class sets playerType to 3, the same value sent in the
                    // PLAYER_TYPE extras.
                    Radio245735.this.audioService.playerType = 3;
                    Radio245735.this.audioService.setAutoPlay(false);
                } else {
                    if (Radio245735.this.playlist.isSameAs(servicePlaylist)) {
                        Radio245735.this.playlist = servicePlaylist;
                        Radio245735.this.audioService.playerType = 3;
                        Radio245735.this.audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) Radio245735.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                // An explicit track index has priority over the generic request, which plays index
                // 0. Both requests are cleared after use so a later reconnect does not replay
                // them.
                if (Radio245735.this.autoPlayTrack >= 0) {
                    Radio245735.this.playTrackAt(Radio245735.this.autoPlayTrack);
                    Radio245735.this.autoPlayTrack = -1;
                    Radio245735.this.autoPlayPending = false;
                } else {
                    if (Radio245735.this.autoPlayPending) {
                        Radio245735.this.playTrackAt(0);
                        Radio245735.this.autoPlayPending = false;
                    }
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only serviceBound is cleared here. audioService keeps its last value until onDestroy
            // sets it to null.
            Radio245735.this.serviceBound = false;
        }
    };
    /**
     * Once connected, the cache service gets its working file name first and is then asked to load
     * and merge this screen's own cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder extra = (ServiceBinder) binder;
            Radio245735.this.audioCacheService = (AudioCacheService) extra.serviceRef.get();
            Radio245735.this.cacheServiceBound = true;
            Radio245735.this.audioCacheService.setCurrentFile("audio_cache.dat");
            Radio245735.this.audioCacheService.loadAndMerge("Radio245735_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            Radio245735.this.cacheServiceBound = false;
            // cacheRequest is dropped together with the binding.
            Radio245735.this.cacheRequest = null;
        }
    };
    /**
     * Refreshes the seek bar and the time label from the service position. When there is no seek
     * bar, only the label is updated.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Radio245735.this.audioService != null) {
                if (Radio245735.this.seekBar != null) {
                    int playerPosition = Radio245735.this.audioService.getPosition();
                    String currentTime = "0:00";
                    // A position of -1 leaves the label at "0:00", but the raw -1 is still passed
                    // to setProgress.
                    if (playerPosition != -1) {
                        currentTime = TimeFormatter.format(playerPosition);
                    }
                    Radio245735.this.seekBar.setProgress(playerPosition);
                    Radio245735.this.setCurrentTimeText(currentTime);

                    // Reschedules itself every 1000 ms only while the service reports playing. The
                    // loop ends on its own at pause or stop, and updateNowPlayingUi starts it
                    // again.
                    if (Radio245735.this.audioService.isPlaying()) {
                        Radio245735.this.seekBar.postDelayed(Radio245735.this.progressUpdater, 1000L);
                    }
                } else {
                    int seconds = Radio245735.this.audioService.getPosition();
                    String currentTime = "0:00";
                    if (seconds != -1) {
                        currentTime = TimeFormatter.format(seconds);
                    }
                    Radio245735.this.setCurrentTimeText(currentTime);

                    if (Radio245735.this.audioService.isPlaying()) {
                        Radio245735.this.currentTimeView.postDelayed(Radio245735.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Background pass that lines up the cache service's per-item records with the playlist and the
     * current network. It clears or sets pinned flags, queues downloads and rewrites play states,
     * and returns whether anything changed so onPostExecute can redraw the list.
     */
    final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
        Radio245735 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Boolean doInBackground(Object... params) {
            // A null playlist or a missing cache service skips the whole pass and returns false.
            Playlist currentPlaylist = this.activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && this.activity.audioCacheService != null) {
                boolean isWiFi = NetworkUtils.isWifi();
                boolean isOnline = NetworkUtils.isOnline();
                if (this.activity.audioService != null) {
                    // When the service holds a different playlist, AudioItem.empty() is used as
                    // the comparison item, so items here are not treated as the current one in
                    // that case.
                    boolean isOnLivePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentItem = isOnLivePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = this.activity.playlist.size();
                    // The loop also stops early once the task is cancelled. onStop cancels it.
                    for (int position = 0; position < count && !isCancelled(); position++) {
                        AudioItem item = this.activity.playlist.getItem(position);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (this.activity.audioCacheService.isItemSaved(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                // A pinned item stays pinned only on Wi-Fi with its file still on
                                // disk. For example, when the network is not Wi-Fi,
                                // setItemFlag(uri, false) runs and changed becomes true.
                                if (cacheItem.pinned) {
                                    if (!(isWiFi && this.activity.isCachedFilePresent(cacheItem.fileName))) {
                                        this.activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (isWiFi && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }

                                // fileState is read from the cacheItem object fetched above, which
                                // was taken before the calls in this loop pass.
                                CacheItem.CacheState fileState = cacheItem.state;
                                // QUEUED items are handed to the downloader only while online, and
                                // only when they are downloadable and not live streams.
                                if (isOnline && fileState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        this.activity.audioCacheService.requestDownload(item.uri, false);
                                    }
                                } else if ((fileState == CacheItem.CacheState.PLAYING || fileState == CacheItem.CacheState.STREAMING)
                                        && (!isOnLivePlaylist || !isCurrentItem)) {
                                    this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The live current item gets STREAMING or PLAYING while the service
                            // plays, and PAUSED while it is paused. This applies whether or not
                            // the cache knew the item before.
                            if (isOnLivePlaylist && isCurrentItem) {
                                CacheItem.CacheState playState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        playState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        playState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // When the service is neither playing nor paused, for example
                                    // when it is stopped, the item keeps its cached state and the
                                    // loop moves on.
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    playState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.audioCacheService.setItemState(uri, playState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // With no bound service, only the pinned-flag reconciliation above runs. Play
                    // states and queued downloads are left alone.
                    int count = this.activity.playlist.size();
                    for (int position = 0; position < count && !isCancelled(); position++) {
                        AudioItem item = this.activity.playlist.getItem(position);
                        if (item != null) {
                            String uri = item.uri;
                            if (this.activity.audioCacheService.isItemSaved(uri)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (isWiFi && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        continue;
                                    }
                                    this.activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (isWiFi && this.activity.isCachedFilePresent(cacheItem.fileName)) {
                                        this.activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        this.activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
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
        protected final void onPostExecute(Boolean changed) {
            // Redraws all rows only when the pass changed something and was not cancelled.
            if (!isCancelled() && changed.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR broadcasts, and unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    /**
     * Handles the playlist manager's outcomes: a loaded or expanded playlist replaces the
     * activity's playlist, a missing one triggers expansion, and the expansion outcomes end the
     * refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Starts at 1 and drops to 0 when the service must not take the new playlist.
            int updateAudioService = 1;
            Playlist.ShuffleMode order;
            if ("com.beldanix.show.de.piolin.radio.Radio245735.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist savedPlaylist;
                // && binds tighter than ||, so the service is skipped when it is null or holds a
                // non-null playlist that differs from the current one. For example, a service
                // playing another screen's playlist keeps it, while a service with no playlist
                // receives ours.
                if (Radio245735.this.audioService == null
                        || Radio245735.this.audioService.getPlaylist() != null
                        && !Radio245735.this.audioService.getPlaylist().isSameAs(Radio245735.this.playlist)) {
                    updateAudioService = 0;
                }
                // Every load resets repeat to OFF and takes shuffle from getPlaybackOrder, so a
                // saved shuffle preference applies to freshly loaded playlists.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                order = Radio245735.this.getPlaybackOrder();
                savedPlaylist = Radio245735_PlaylistManager.getCurrentPlaylist();
                if (savedPlaylist != null) {
                    Radio245735.this.playlist = savedPlaylist;
                    Radio245735.this.playlist.repeatMode = repeatMode;
                    Radio245735.this.playlist.shuffleMode = order;
                    // The service is synced before the list is redrawn, so the row showing the
                    // current track matches the service. The loaded copy is then written back
                    // through the manager.
                    Radio245735.this.syncServicePlaylist(Radio245735.this.playlist);
                    Radio245735.this.refreshPlaylistUi();
                    Radio245735.this.savePlaylist();
                    // A nonzero value means audioService was non-null when the check above ran.
                    if (updateAudioService != 0) {
                        Radio245735.this.audioService.setPlaylist(Radio245735.this.playlist);
                        Radio245735.this.audioService.playerType = 3;
                    }
                    Radio245735.this.updateNowPlayingUi();
                    if (Radio245735.this.audioService != null && Radio245735.this.isPlayingPlaylist()
                            && Radio245735.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (Radio245735.this.blinkTimer != null) {
                            Radio245735.this.blinkTimer.start();
                        }
                    }
                }
            } else if ("com.beldanix.show.de.piolin.radio.Radio245735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so it is rebuilt from the resource arrays.
                Radio245735.this.expandPlaylist();
            } else if ("com.beldanix.show.de.piolin.radio.Radio245735.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-off as the loaded case, without savePlaylist. expandPlaylist already
                // asks the manager to save with SAVE_AFTER_EXPANDING.
                Playlist selectedPlaylist;
                if (Radio245735.this.audioService == null
                        || Radio245735.this.audioService.getPlaylist() != null
                        && !Radio245735.this.audioService.getPlaylist().isSameAs(Radio245735.this.playlist)) {
                    updateAudioService = 0;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                order = Radio245735.this.getPlaybackOrder();
                selectedPlaylist = Radio245735_PlaylistManager.getCurrentPlaylist();
                if (selectedPlaylist != null) {
                    Radio245735.this.playlist = selectedPlaylist;
                    Radio245735.this.playlist.repeatMode = repeatMode;
                    Radio245735.this.playlist.shuffleMode = order;
                    Radio245735.this.syncServicePlaylist(Radio245735.this.playlist);
                    Radio245735.this.refreshPlaylistUi();
                    if (updateAudioService != 0) {
                        Radio245735.this.audioService.setPlaylist(Radio245735.this.playlist);
                        Radio245735.this.audioService.playerType = 3;
                    }
                }
                // Runs even when no playlist came back, so the spinner always stops after an
                // expansion outcome.
                Radio245735.this.stopRefreshing();
            } else if (!"com.beldanix.show.de.piolin.radio.Radio245735.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.beldanix.show.de.piolin.radio.Radio245735.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    switch (PlaylistStatus.valueOf(statusString)) {
                        case ERROR_EXPANDING:
                            Radio245735.this.stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }
    /**
     * Ignores every broadcast unless the service is playing this screen's playlist, so updates
     * from another playlist leave this UI alone.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Radio245735.this.isPlayingPlaylist()) {
                if ("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.STATE");
                    intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 0);
                    // valueOf throws when the STATE extra is missing or not a constant name, so
                    // the service must always send it.
                    switch (AudioService.PlaybackState.valueOf(state)) {
                        // Preparing shows the service's now-playing text, swaps in the pause
                        // button, stops the blink and resets the progress to zero.
                        case Preparing:
                            if (Radio245735.this.audioService != null) {
                                Radio245735.this.setTrackTitle(Radio245735.this.audioService.getNowPlayingText());
                            }
                            Radio245735.this.updatePlayPauseButtons(true);
                            if (Radio245735.this.blinkTimer != null && Radio245735.this.currentTimeView != null) {
                                Radio245735.this.blinkTimer.stop();
                                Radio245735.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            if (Radio245735.this.seekBar != null) {
                                Radio245735.this.seekBar.setProgress(0);
                            }
                            Radio245735.this.setCurrentTimeText("0:00");
                            break;
                        case Stopped:
                            // The seek bar is looked up again here because onStop drops the
                            // reference.
                            if (Radio245735.this.seekBar == null) {
                                Radio245735.this.seekBar = (SeekBar) Radio245735.this.findViewById(R.id.seekbar);
                            }
                            if (Radio245735.this.seekBar != null) {
                                Radio245735.this.seekBar.setProgress(0);
                            }
                            Radio245735.this.setCurrentTimeText("0:00");
                            Radio245735.this.updatePlayPauseButtons(false);
                            if (Radio245735.this.blinkTimer != null && Radio245735.this.currentTimeView != null) {
                                Radio245735.this.blinkTimer.stop();
                                Radio245735.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            // The title is blanked only when something other than the no_track
                            // text is showing. For example, "Listening to X" becomes "", while
                            // no_track stays.
                            if (!(Radio245735.this.statusText == null || Radio245735.this.statusText.equals(Radio245735.this.getString(R.string.no_track)))) {
                                Radio245735.this.setTrackTitle("");
                            }
                            break;
                        // Playing re-reads title and position through updateNowPlayingUi, which
                        // also restarts the progress loop.
                        case Playing:
                            Radio245735.this.updateNowPlayingUi();
                            Radio245735.this.updatePlayPauseButtons(true);
                            if (Radio245735.this.blinkTimer != null && Radio245735.this.currentTimeView != null) {
                                Radio245735.this.blinkTimer.stop();
                                Radio245735.this.currentTimeView.setVisibility(View.VISIBLE);
                            }
                            break;
                        // Paused keeps the last position on screen and starts the blink to mark
                        // the pause.
                        case Paused:
                            Radio245735.this.updatePlayPauseButtons(false);
                            if (Radio245735.this.blinkTimer != null) {
                                Radio245735.this.blinkTimer.start();
                            }
                            break;
                        default:
                            break;
                    }
                    // Every state change redraws all rows, so per-row play markers follow the
                    // service.
                    RecyclerView.Adapter adapter = Radio245735.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED".equals(action)) {
                    int position;
                    if (Radio245735.this.seekBar != null) {
                        // The same value feeds both the seek bar and the time text, so the seek
                        // bar's progress is in the unit TimeFormatter.format takes.
                        position = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                        Radio245735.this.seekBar.setProgress(position);
                        Radio245735.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        position = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                        Radio245735.this.setCurrentTimeText(TimeFormatter.format(position));
                    }
                } else if ("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = Radio245735.this.getString(R.string.no_track);
                    } else if (!(Radio245735.this.audioService == null
                            || Radio245735.this.audioService.getPlaybackState() != AudioService.PlaybackState.Stopped
                            || Radio245735.this.statusText == null
                            || Radio245735.this.statusText.equals(Radio245735.this.getString(R.string.no_track)))) {
                        text = "";
                    }
                    Radio245735.this.setTrackTitle(text);
                } else if (!"com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED".equals(action) && "com.beldanix.show.de.piolin.radio.broadcast.ERROR".equals(action)) {
                    String errorMessage = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE");
                    if (errorMessage != null) {
                        Radio245735.this.setTrackTitle(errorMessage);
                    }
                }
            }
        }
    }

    /**
     * Builds "title (artist, album, year)", leaving out empty parts and the parentheses when all
     * three are empty, and appends the uri for remote items. The result is wrapped in the
     * listening_to string. A null item wraps "", and an item with no title wraps its uri or "".
     */
    private String getNowPlayingText(AudioItem item) {
        boolean isArtist;
        boolean isAlbum;
        String text = "";
        boolean isYear = false;
        if (item != null) {
            text = item.title;
            if (text == null || text.length() <= 0) {
                String uri = item.uri;
                text = (uri == null || uri.length() <= 0) ? "" : item.uri;
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                if (artist == null || artist.length() <= 0) {
                    isArtist = false;
                } else {
                    isArtist = true;
                }
                if (album == null || album.length() <= 0) {
                    isAlbum = false;
                } else {
                    isAlbum = true;
                }
                if (year != null && year.length() > 0) {
                    isYear = true;
                }
                // Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)".
                // With only an album "B" it gives "Song (B)".
                if (isArtist || isAlbum || isYear) {
                    text = text + " (";
                    if (isArtist) {
                        text = text + artist;
                        if (isAlbum) {
                            text = text + ", " + album;
                        }
                        if (isYear) {
                            text = text + ", " + year;
                        }
                    } else if (isAlbum) {
                        text = text + album;
                        if (isYear) {
                            text = text + ", " + year;
                        }
                    } else if (isYear) {
                        text = text + year;
                    }
                    text = text + ")";
                }
                // Remote items also get their uri after a space. For example, "Song (A) " followed
                // by the stream uri.
                if (item.isRemote()) {
                    if (text.length() > 0) {
                        text = text + " ";
                    }
                    text = text + item.uri;
                }
            }
        }
        return getString(R.string.listening_to, new Object[]{text});
    }
    /**
     * Last step before setAsRingtone. The request is stored first so the async permission callback
     * knows which track and type to apply. If the permission is missing, either a rationale dialog
     * or the system prompt is shown and the work continues in onRequestPermissionsResult. If it is
     * granted, the action runs at once.
     */
    private void requestStoragePermission(int type, int trackIndex) {
        this.permissionRequestCode = type;
        this.permissionTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The same listener serves both buttons. -1 is the positive button and
                        // asks the system for the permission, reusing the stored code. -2 is the
                        // negative button, and it and anything else clear the pending request.
                        switch (which) {
                            case -2:
                                Radio245735.this.permissionRequestCode = -1;
                                Radio245735.this.permissionTrackIndex = -1;
                                return;
                            case -1:
                                ActivityCompat.requestPermissions(Radio245735.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, Radio245735.this.permissionRequestCode);
                                return;
                            default:
                                Radio245735.this.permissionRequestCode = -1;
                                Radio245735.this.permissionTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio245735.this.permissionRequestCode = -1;
                        Radio245735.this.permissionTrackIndex = -1;
                    }
                });
            } else {
                // No rationale is needed, so the system prompt is shown straight away. The fields
                // stay set until onRequestPermissionsResult clears them.
                ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            }
            return;
        }
        // Request codes 1, 2 and 3 map to ringtone types 1, 2 and 4, the same values
        // getRingtoneTypeName accepts.
        switch (type) {
            case 1:
                setAsRingtone(trackIndex, 1);
                break;
            case 2:
                setAsRingtone(trackIndex, 2);
                break;
            case 3:
                setAsRingtone(trackIndex, 4);
                break;
            default:
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }
    /**
     * Asks the playlist manager service to load the saved JSON playlist, passing the oldest age in
     * milliseconds it may accept. The outcome comes back through the PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcasts that PlaylistManagerReceiver listens for.
     */
    private void loadPlaylist(long maxMillis) {
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245735.PlaylistManager.action.LOAD", null, this, Radio245735_PlaylistManager.class);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245735_playlist.json");
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxMillis);
        startService(intent);
    }

    /**
     * Turns a live stream's listener stats into the texts of dialog 2. The task fields are cleared
     * at once, and the dialog work is posted to the handler so it runs on the handler's looper.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats metadata) {
        this.trackInfoTask = null;
        this.gettingInfoItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Dialog 3 is the progress dialog, so removing it ends the loading state
                    // before the info dialog opens.
                    Radio245735.this.removeDialog(3);
                    if (metadata == null || metadata == ListenerStats.empty()) {
                        Radio245735.this.trackTitle = item.title;
                        Radio245735.this.trackShoutcast = "";
                    } else {
                        // With stats present, a non-empty song title is added under the item title
                        // after a blank line, using the platform line separator.
                        String crlf = System.getProperty("line.separator");
                        if (metadata.getSongTitle().length() > 0) {
                            Radio245735.this.trackTitle = item.title + crlf + crlf + metadata.getSongTitle();
                        } else {
                            Radio245735.this.trackTitle = item.title;
                        }
                        // Five lines: online or offline status, current and unique listeners,
                        // peak, maximum and bitrate, each taken from a formatted string resource.
                        Radio245735.this.trackShoutcast = Radio245735.this.getString(metadata.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf + Radio245735.this.getString(R.string.metadata_current_listeners, new Object[]{metadata.currentListeners, metadata.uniqueListeners}) + crlf + Radio245735.this.getString(R.string.metadata_peak_listeners, new Object[]{metadata.peakListeners}) + crlf + Radio245735.this.getString(R.string.metadata_max_listeners, new Object[]{metadata.maxListeners}) + crlf + Radio245735.this.getString(R.string.metadata_bitrate, new Object[]{metadata.bitrate});
                    }
                    Radio245735.this.trackArtist = "";
                    Radio245735.this.trackAlbum = "";
                    Radio245735.this.trackYear = "";
                    Radio245735.this.trackDescription = item.description;
                    Radio245735.this.trackInfoScrollY = 0;
                    Radio245735.this.showingTrackInfo = true;
                    Radio245735.this.showDialog(2);
                    // A live stream that returned no stats is remembered, so the next info request
                    // for it skips the lookup and shows the dialog at once.
                    if ((metadata == null || metadata == ListenerStats.empty()) && item.type.isLiveStream() && Radio245735.this.isNewHtml(item.uri)) {
                        Radio245735.this.lastBadHtml = item.uri;
                    }
                }
            });
        }
    }
    /**
     * Applies the mode to both the activity's playlist and the service's playlist, then stores its
     * name under PLAYLIST_MODE, which getPlaybackOrder reads first. The toast appears only for a
     * non-empty message, so menu calls pass null to stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = this.audioService != null?this.audioService.getPlaylist():null;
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
     * Pushes the mode to the service and to the activity's playlist and stores its name under
     * REPEAT_MODE. As with shuffle, a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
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
    // Keeps the service's playlist in step with a freshly loaded copy of the same playlist
    private void syncServicePlaylist(Playlist newPlaylist) {
        // A null service or a null new playlist leaves everything as is.
        if (this.audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // Callers set this.playlist to newPlaylist before calling, so this asks whether
                // the service still holds an older copy. A copy of some other playlist makes the
                // method return without touching the service.
                if (!servicePlaylist.equals(this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the service's
                    // current item. Otherwise the current item is searched in the new copy, first
                    // as an item and then by its uri. For example, a stale index 3 whose item sits
                    // at 5 in the new copy becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found in the new copy (-1) is left unapplied, so newPlaylist
                    // keeps its own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new copy takes the service's playback state, so rows drawn from it show
                // playing or paused correctly.
                newPlaylist.playbackState = this.audioService.getPlaybackState();
            }
            // Reached even when the service had no playlist, so a freshly loaded copy is always
            // handed over.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.playerType = 3;
        }
    }
    // True when the cached file for this key still exists on disk
    private boolean isCachedFilePresent(String key) {
        // A null or empty key gives false without asking the cache service for a path.
        return this.audioCacheService != null && key != null && key.length() > 0
                && new File(this.audioCacheService.getItemPath(key)).exists();
    }
    /**
     * True for a non-null uri other than the last live stream that returned no stats. A null uri
     * never triggers a lookup.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(this.lastBadHtml);
    }
    /**
     * OK and Cancel share one listener, so callers tell them apart by the which value. Back or an
     * outside tap goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener yesLsnr, DialogInterface.OnCancelListener cancelLsnr) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, yesLsnr).setNegativeButton(android.R.string.cancel, yesLsnr).setOnCancelListener(cancelLsnr).create().show();
    }
    /**
     * When the service is playing this screen's playlist, the play button hides and the pause
     * button shows. Any other case shows play and hides pause, even if another playlist is
     * playing. The buttons are looked up lazily.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPlay = false;
        if (isPlaying && isPlayingPlaylist()) {
            showPlay = true;
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPlay) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPlay) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Null or empty text is ignored. One Toast instance is reused, and only its text changes for
     * each message.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(text);
                this.toast.show();
            }
        }
    }
    /**
     * From API 23 the ringtone path needs the write-settings grant first. This stores the pending
     * request and asks the user to confirm before the system screen opens.
     */
    private void requestWriteSettingsPermission(int type, int trackIndex) {
        this.permissionRequestCode = type;
        this.permissionTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case -2:
                        Radio245735.this.permissionRequestCode = -1;
                        Radio245735.this.permissionTrackIndex = -1;
                        return;
                    case -1:
                        // Opens the system write-settings screen for this package. The result
                        // returns to onActivityResult with request code 50, which resumes at the
                        // storage permission step.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.beldanix.show.de.piolin.radio"));
                        Radio245735.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Radio245735.this.permissionRequestCode = -1;
                        Radio245735.this.permissionTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Radio245735.this.permissionRequestCode = -1;
                Radio245735.this.permissionTrackIndex = -1;
            }
        });
    }
    /**
     * Finds the label lazily and writes nothing when the layout has no R.id.time_current.
     */
    private void setCurrentTimeText(String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    /**
     * An argument of -1 means "no colour given", so the primary colour comes from the toolbar
     * theme attribute when that resolves to a nonzero value. The accent starts equal to the
     * primary colour and is replaced by the theme's secondary colour when available. The primary
     * colour then tints play, pause and stop and colours the title and time texts.
     */
    private void applyToolbarColors(int toolbarPrimaryColor) {
        ImageView view;
        if (toolbarPrimaryColor != -1) {
            this.primaryColor = toolbarPrimaryColor;
        } else {
            int attrValue = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (attrValue != 0) {
                this.primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attrValue));
            }
        }
        this.accentColor = this.primaryColor;
        int attrValue = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (attrValue != 0) {
            this.accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attrValue), this.primaryColor);
        }
        view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        view = (ImageView) findViewById(R.id.stop);
        if (view != null) {
            view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }
    /**
     * Checks mounted external storage, a playlist, a valid row and a non-live item, and a
     * telephony-capable device when type 1 is requested, each with its own long toast. When all
     * pass, it starts SetRingtoneService with the item, the playlist's audio folder and the type.
     */
    private void setAsRingtone(int position, int type) {
        if (isExternalStorageMounted()) {
            AudioItem item;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    // Live streams cannot be set, and the toast names the requested type through
                    // getRingtoneTypeName.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getRingtoneTypeName(type)}), 1).show();
                        return;
                    } else if (hasTelephony() || type != 1) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
                        intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        return;
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getRingtoneTypeName(type)}), 1).show();
    }
    /**
     * statusText is updated even when the view cannot be found, so saved state and later
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(text);
        }
    }
    /**
     * Moves the playlist cursor, hands the playlist to the service and sends a play intent
     * carrying the index. The item is read from the adapter, not the playlist, so with no adapter
     * or no such row nothing is sent. Without a bound service the playlist cursor still moves.
     */
    private void playTrackAt(int playlistIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(playlistIndex);
        }
        AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(playlistIndex) : null;
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", playlistIndex);
            startService(intent);
            // Dropping the cached view makes updateNowPlayingUi rewrite the title, because it only
            // calls setTrackTitle while trackTitleView is null.
            trackTitleView = null;
            if (this.serviceBound) {
                updateNowPlayingUi();
            } else {
                // Not bound yet: the same play intent is used to bind, and the connection callback
                // later refreshes the UI.
                bindPending = true;
                bindService(intent, this.audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }
    /**
     * Maps ringtone types 1, 2 and 4 to their display names. Any other value throws
     * IllegalArgumentException, so callers must pass one of these three.
     */
    private String getRingtoneTypeName(int type) {
        int id;
        switch (type) {
            case 1:
                id = R.string.ringtone;
                break;
            case 2:
                id = R.string.notification_sound;
                break;
            case 4:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(id);
    }
    private static String getEventName() {
        // Returns "radio_event".
        return "Radio".toLowerCase() + "_event";
    }
    /**
     * Asks the manager to rebuild the playlist from the resource arrays and save it afterwards,
     * and shows the refresh spinner until PLAYLIST_EXPANDED or an expansion error arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245735.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio245735_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Radio245735/radio_playlist_26";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaybackOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        // The descriptor is registered as the manager's current playlist before the EXPAND request
        // is sent. The receiver later reads the result back through getCurrentPlaylist.
        Radio245735_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio245735_track_files);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio245735_track_titles);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio245735_track_descriptions);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio245735_track_types);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245735_playlist.json");
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshing();
    }
    /**
     * Puts the current playlist into the list, creating the adapter on first use, restores the
     * saved scroll row and then runs any pending autoplay request. Without a RecyclerView it does
     * nothing at all.
     */
    private void refreshPlaylistUi() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio245735));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        restoreScrollPosition();
        // Autoplay waits until both playlist and service exist, and the connection callback
        // handles the case where the service arrives later.
        if (!(this.playlist == null || this.audioService == null)) {
            boolean isSamePlaylist;
            if (this.autoPlayTrack >= 0) {
                isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                // Plays only when the service is stopped, or paused on a different playlist. For
                // example, a service playing another playlist is left alone and the request is
                // dropped anyway.
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(this.autoPlayTrack);
                }
                this.autoPlayTrack = -1;
            } else if (!this.autoPlayPending) {
                return;
            } else {
                isSamePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
                if (this.audioService.isStopped() || (this.audioService.isPaused() && !isSamePlaylist)) {
                    playTrackAt(0);
                }
            }
            this.autoPlayPending = false;
        }
    }
    private SharedPreferences getPrefs() {
        // Named preference file, opened in private mode. Scroll data instead goes to
        // getPreferences, which is private to this activity.
        return getSharedPreferences("com.beldanix.show.de.piolin.radio.AudioActivity", 0);
    }
    /**
     * Order of precedence: the stored PLAYLIST_MODE, then the activity's playlist, then the
     * service, then SEQUENTIAL. A stored name that is no longer an enum constant makes valueOf
     * throw.
     */
    private Playlist.ShuffleMode getPlaybackOrder() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        String savedMode = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }
    /**
     * Scrolls to the row saved under listIndex, or to 0 when nothing was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int scrollIndex = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(scrollIndex);
            }
        }
    }
    /**
     * Stores the first fully visible row, with -1 (nothing fully visible) becoming 0, plus the
     * playlist's playback state name and current index. commit writes synchronously before onPause
     * returns.
     */
    private void saveScrollPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    /**
     * True only when the service holds a playlist that isSameAs reports as this screen's. Most UI
     * updates and the service receiver depend on this check.
     */
    private boolean isPlayingPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }
    /**
     * Below API 23 the write-settings grant is not required, so this returns true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23 && !Settings.System.canWrite(this)) {
            return false;
        }
        return true;
    }
    /**
     * A missing TelephonyManager counts as telephony present. Only phone type 0 (none) reports
     * false.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != 0;
    }
    /**
     * Compares against the platform's "mounted" state string, so read-only or absent storage
     * counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Without the refresh item yet, the request is remembered in startProgressWhenReady for
     * onCreateOptionsMenu to apply.
     */
    private void startRefreshing() {
        boolean delayed = true;
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
            delayed = false;
        }
        this.startProgressWhenReady = delayed;
    }
    /**
     * Removing the action view brings the plain refresh icon back, and the deferred start is
     * cancelled too.
     */
    private void stopRefreshing() {
        if (this.refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
        }
        this.startProgressWhenReady = false;
    }
    /**
     * Does nothing unless the service is playing this screen's playlist. It writes the title only
     * when the title view is unset, shows the current position and starts the one-second progress
     * loop while playing.
     */
    private void updateNowPlayingUi() {
        if (this.audioService != null && isPlayingPlaylist()) {
            if (this.audioService.hasTrack()) {
                if (this.trackTitleView == null) {
                    setTrackTitle(this.audioService.getNowPlayingText());
                }
                int seconds = this.audioService.getPosition();
                String currentTime = "0:00";
                if (seconds != -1) {
                    currentTime = TimeFormatter.format(seconds);
                }
                setCurrentTimeText(currentTime);

                if (this.audioService.isPlaying() && this.currentTimeView != null) {
                    // setCurrentTimeText just above has looked the label up, so it is normally set
                    // here. The loop keeps going by itself while playback continues.
                    this.currentTimeView.postDelayed(this.progressUpdater, 1000);
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }
    /**
     * The current playlist is handed to the manager before the SAVE request, which names only the
     * file to write.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245735.PlaylistManager.action.SAVE", null, this, Radio245735_PlaylistManager.class);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245735_playlist.json");
        Radio245735_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as a row that is no longer bound, are ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
    /**
     * Each entry uses the row position as its item id and a group id that picks the branch in
     * onContextItemSelected: 6 info, 1 ringtone, 2 notification, 3 alarm, 4 share. Nothing is
     * added for an index outside the playlist.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony, matching the check in setAsRingtone.
            if (this.ringtoneEnabled && hasTelephony()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio245735_activity_title);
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
     * Checks through the shared static checker, with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the code used when opening the write-settings screen. If the grant now holds and a
        // request is pending, it continues at the storage permission step. Otherwise the pending
        // request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.permissionRequestCode != -1 && this.permissionTrackIndex != -1) {
                    requestStoragePermission(this.permissionRequestCode, this.permissionTrackIndex);
                }
            } else {
                this.permissionRequestCode = -1;
                this.permissionTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    /**
     * Player controls and indicators. Play, pause and stop talk to the service directly. Previous
     * and next go to the service only while it plays this playlist, and otherwise move the local
     * cursor and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            switch (v.getId()) {
                case R.id.play:
                    if (this.audioService != null) {
                        // The service always gets this screen's playlist before play, so pressing
                        // play switches playback here from any other playlist.
                        this.audioService.setPlaylist(this.playlist);
                        this.audioService.playerType = 3;
                        Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                        // The playlist's current index is sent, or 0 when there is no playlist.
                        int index;
                        if (this.playlist != null) {
                            index = this.playlist.getCurrentIndex();
                        } else {
                            index = 0;
                        }
                        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", index);
                        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                        startService(intent);
                        getEventName();
                        getActivityTitleForAnalytics();
                        return;
                    }
                    return;
                case R.id.pause:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.stop:
                    if (this.audioService != null) {
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                        return;
                    }
                    return;
                case R.id.prev:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.previous();
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        return;
                    }
                case R.id.next:
                    if (isPlayingPlaylist()) {
                        startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                        return;
                    } else if (this.playlist != null) {
                        this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                            return;
                        }
                        return;
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, 1).show();
                        return;
                    }
                case R.id.indicator_shuffle:
                    // Any mode other than SEQUENTIAL counts as shuffled, so the toggle always
                    // lands on one of the two known modes.
                    if (getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                        return;
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                        return;
                    }
                case R.id.indicator_repeat:
                    // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. A missing playlist
                    // counts as OFF, so the first press picks ONE_TRACK.
                    switch (this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            return;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            return;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            return;
                        default:
                            return;
                    }
                default:
                    return;
            }
        }
    }
    /**
     * The row position comes back as the item id, and the group id picks the action. Id -1 and
     * unknown groups go to the superclass, and every known group reports the item as handled even
     * when its checks skip the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        int playlistIndex = item.getItemId();
        if (playlistIndex != -1) {
            AudioItem audioItem = null;
            switch (item.getGroupId()) {
                // Groups 1 to 3 start the permission chain: first write settings, then storage,
                // then setAsRingtone. Each runs only when its flag is set, and the group number
                // becomes the stored request code.
                case 1:
                    if (this.ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(1, playlistIndex);
                            break;
                        }
                        requestWriteSettingsPermission(1, playlistIndex);
                        break;
                    }
                    break;
                case 2:
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(2, playlistIndex);
                            break;
                        }
                        requestWriteSettingsPermission(2, playlistIndex);
                        break;
                    }
                    break;
                case 3:
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermission(3, playlistIndex);
                            break;
                        }
                        requestWriteSettingsPermission(3, playlistIndex);
                        break;
                    }
                    break;
                // Shares the same text getNowPlayingText builds, falling back to the generic label
                // when that text is empty. A missing playlist or row shows an error toast instead.
                case 4:
                    if (this.shareEnabled) {
                        intent = null;
                        if (this.playlist != null) {
                            AudioItem audioItem2 = this.playlist.getItem(playlistIndex);
                            if (audioItem2 != null) {
                                String text = getNowPlayingText(audioItem2);
                                if (text.length() == 0) {
                                    text = getString(R.string.listening_to, new Object[]{AppLabels.getLabel(this, this.selectedIndex)});
                                }
                                intent = new Intent(android.content.Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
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
                // Remembers the item and shows progress dialog 3. onPrepareDialog then starts the
                // matching info task.
                case 6:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(playlistIndex);
                        if (audioItem != null) {
                            this.gettingInfoItem = audioItem;
                            showDialog(3);
                            break;
                        }
                    }
                    break;
                // Download-then-play for downloadable non-live items. The cache service is given a
                // play PendingIntent that also carries a PendingIntent to reload the saved
                // playlist, so playback can start after the download even without this screen.
                case 11:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(playlistIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Each PendingIntent takes a fresh request code from
                            // RequestCodes.next, so intents made for different rows stay separate
                            // rather than being matched and reused.
                            int requestCode = RequestCodes.next();
                            Playlist playlist = this.playlist;
                            String title = audioItem.title;
                            Intent playIntent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", playlistIndex);
                            playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio245735_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TITLE", title);
                            }
                            intent = Radio245735_PlaylistManager.createLoadIntent(this, "Radio245735_playlist.json");
                            playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), intent, 0));
                            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                            if (playPendingIntent != null) {
                                // With a bound cache service the call is direct. Otherwise a
                                // DOWNLOAD intent with AUTOPLAY true and the play PendingIntent
                                // goes through startService.
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.downloadFile(audioItem.uri, false, true, playPendingIntent);
                                } else {
                                    intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", audioItem.uri);
                                    intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", true);
                                    intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT", playPendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                break;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
                            break;
                        }
                    }
                    break;
                // Download only, with the same downloadable and non-live checks. The fallback
                // intent sets AUTOPLAY false.
                case 12:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(playlistIndex);
                        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.requestDownload(audioItem.uri, false);
                                break;
                            }
                            Intent downloadIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                            break;
                        }
                    }
                    break;
                // Cancelling needs a bound cache service. Without one nothing happens.
                case 13:
                    if (!(this.playlist == null || this.audioCacheService == null)) {
                        audioItem = this.playlist.getItem(playlistIndex);
                        if (audioItem != null) {
                            this.audioCacheService.cancelDownload(audioItem.uri);
                            break;
                        }
                    }
                    break;
                case 14:
                case 15:
                    playTrackAt(playlistIndex);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop act only when the selected row is the current track of the
                // playlist the service is playing. Other rows do nothing.
                case 16:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(playlistIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                case 17:
                    if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(playlistIndex)) {
                        this.audioService.playerType = 3;
                        this.audioService.setAutoPlay(false);
                        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    }
                    break;
                // For the current live track it seeks to 0 and zeroes the cached size. For any
                // other row it only zeroes the cached size when a cache service is bound. The list
                // redraws only if one of those happened.
                case 18:
                    if (this.audioService != null && this.playlist != null) {
                        boolean reset;
                        if (!this.playlist.isSameAs(this.audioService.getPlaylist()) || !this.playlist.isCurrentIndex(playlistIndex)) {
                            reset = false;
                        } else {
                            this.audioService.playerType = 3;
                            this.audioService.setAutoPlay(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.setItemSize(this.playlist.getUri(playlistIndex), 0);
                            }
                            reset = true;
                        }
                        if (!(reset || this.audioCacheService == null)) {
                            this.audioCacheService.setItemSize(this.playlist.getUri(playlistIndex), 0);
                            reset = true;
                        }
                        if (reset) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Deletes the cached file directly through a bound cache service, or else through
                // a DELETE intent.
                case 19:
                    if (this.playlist != null) {
                        audioItem = this.playlist.getItem(playlistIndex);
                        if (audioItem != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(audioItem.uri);
                                break;
                            }
                            Intent deleteIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                            break;
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }
    /**
     * Inflates the controls, wires the buttons and the list, restores dialog and refresh state,
     * then gets the playlist in one of three ways. If a manager load is already running, it waits
     * for it. If the playlist is expandable, it asks the manager to load it. Otherwise it builds
     * the playlist from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio245735_activity_title);
        // The stub is switched to the radio controls layout. If inflation returns nothing, the
        // stub is hidden.
        ViewStub playerControlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (playerControlsStub != null) {
            playerControlsStub.setLayoutResource(R.layout.radio_controls);
            playerControlsStub.setInflatedId(View.NO_ID);
            if (playerControlsStub.inflate() == null) {
                playerControlsStub.setVisibility(View.GONE);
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
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        // z ends up true when a track info dialog was showing or an info fetch was under way
        // before recreation.
        boolean z;
        if (savedInstanceState != null) {
            z = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = z;
            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");
            this.gettingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.gettingInfoItem != null) {
                z = true;
            }
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            z = false;
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, which refreshPlaylistUi and the connection callback
            // read as no autoplay request.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.autoPlayPending = false;
        // While a load is running, the expandable flags are computed only on a fresh start, since
        // restored state already has them. The spinner is shown if the manager is expanding.
        if (Radio245735_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio245735_track_types, R.array.Radio245735_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Radio245735_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio245735_track_types, R.array.Radio245735_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // The allowed age is 86400000 ms (24 hours) normally, and 0 when z or
                // showingTrackInfo is true.
                long maxMillis = !this.showingTrackInfo && !z ? 86400000L : 0L;
                loadPlaylist(maxMillis);
            } else {
                // A non-expandable playlist is built in place from the resource arrays with the
                // same id, source, shuffle and repeat settings as expandPlaylist, and shown at
                // once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Radio245735/radio_playlist_26";
                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Radio245735_track_files, R.array.Radio245735_track_titles, R.array.Radio245735_track_descriptions, R.array.Radio245735_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = getClass().getName();
                this.playlist = resourceBuilder.build();
                refreshPlaylistUi();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        applyToolbarColors(-1);
    }
    /**
     * Dialog 2 is the track info view, and closing it by OK or cancel clears showingTrackInfo.
     * Dialog 3 is an indeterminate progress dialog whose cancel aborts the running info task.
     * Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                // The inflated view is kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its fields and scroll view.
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Radio245735.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Radio245735.this.showingTrackInfo = false;
                    }
                }).create();
                break;
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling only tears down when a task exists. The progress dialog is
                        // then removed so a later showDialog(3) builds a fresh one.
                        if (Radio245735.this.trackInfoTask != null) {
                            Radio245735.this.trackInfoTask.cancel(true);
                            Radio245735.this.trackInfoTask = null;
                            Radio245735.this.gettingInfoItem = null;
                            Radio245735.this.removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // With shareAsAction the share item is shown as an action with an icon when there is room.
        // Otherwise it is removed.
        if (this.shareAsAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needRefreshAction is set. A spinner requested earlier
        // is applied now that the item exists.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefreshing();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    @Override
    public void onDestroy() {
        // The info task is cancelled so its result is not applied after the activity is gone.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.gettingInfoItem = null;
        this.audioService = null;
        super.onDestroy();
    }
    /**
     * Handled items set delegateToSuperclass, which here means the event is consumed without
     * asking the superclass. The shuffle entries leave it false, so the superclass still sees
     * them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean delegateToSuperclass = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // Only shows the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, 1).show();
                delegateToSuperclass = true;
                break;
            case R.id.refresh:
                // The scroll row is saved first so refreshPlaylistUi can restore it after the
                // expansion.
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                delegateToSuperclass = true;
                break;
            case R.id.repeat_mode_all:
                // Repeat choices from the menu apply only when a playlist exists, and they pass no
                // toast message.
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    delegateToSuperclass = true;
                    break;
                }
                break;
            case R.id.repeat_mode_off:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    delegateToSuperclass = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    delegateToSuperclass = true;
                    break;
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                delegateToSuperclass = true;
                break;
            case R.id.share:
                // Share text prefers the service's current title, ignoring the no-track text, and
                // appends a stream's uri. It falls back to the playlist's current item, then to
                // AppLabels.getLabel.
                String shareText = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    String title = this.audioService.getNowPlayingText();
                    if (!(title == null || title.length() <= 0 || title.equals(getString(R.string.no_track)))) {
                        shareText = getString(R.string.listening_to, new Object[]{title});
                    }
                    AudioItem playingItem = this.audioService.getCurrentItem();
                    if (playingItem != null && playingItem.isRemote()) {
                        if (shareText.length() > 0) {
                            shareText = shareText + " ";
                        }
                        shareText = shareText + playingItem.uri;
                    }
                } else if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                    shareText = getNowPlayingText(this.playlist.getCurrentItem());
                }
                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to, new Object[]{AppLabels.getLabel(this, this.selectedIndex)});
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(intent);
                delegateToSuperclass = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            default:
                break;
        }
        if (delegateToSuperclass || super.onOptionsItemSelected(item)) {
            return true;
        }
        return false;
    }
    /**
     * The scroll row and current track are saved on every pause.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        this.retainedInstance = false;
    }
    /**
     * Fills dialog 2 from the stored texts and hides the heading, divider and text of each empty
     * section. For dialog 3 it starts the right info task for gettingInfoItem, or removes the
     * progress dialog when there is none.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView tv;
        View heading;
        View line;
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (this.showingTrackInfo && this.trackInfoView != null) {
                tv = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    // A missing title falls back to the track_has_no_title string, and the title
                    // row is never hidden.
                    tv.setText((this.trackTitle == null || this.trackTitle.length() <= 0) ? getString(R.string.track_has_no_title) : this.trackTitle);
                }
                heading = this.trackInfoView.findViewById(R.id.artist_heading);
                line = this.trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, shoutcast and description each use the same rule: null or
                // empty hides the section, and anything else sets the text and shows it.
                if (this.trackArtist == null || this.trackArtist.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum == null || this.trackAlbum.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear == null || this.trackYear.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackShoutcast == null || this.trackShoutcast.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(this.trackShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                heading = this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackDescription == null || this.trackDescription.length() <= 0) {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (heading != null) {
                    heading.setVisibility(View.VISIBLE);
                }
                if (line != null) {
                    line.setVisibility(View.VISIBLE);
                }
                if (tv != null) {
                    tv.setText(this.trackDescription);
                    tv.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied in a posted runnable, after the dialog
                    // has had a chance to lay out its content.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Radio245735.this.trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        }
        if (id == 3) {
            final AudioItem infoItem = this.gettingInfoItem;
            if (infoItem != null) {
                // Live streams query listener stats unless this uri already returned none. A
                // remembered uri skips the lookup and shows the dialog with empty stats.
                if (infoItem.type.isLiveStream()) {
                    if (isNewHtml(infoItem.uri)) {
                        this.gettingInfoItem = infoItem;
                        StreamInfoTask.Listener statsListener = new StreamInfoTask.Listener() {
                            @Override
                            public void onStatsLoaded(ListenerStats stats) {
                                Radio245735.this.showTrackInfo(infoItem, stats);
                            }
                        };
                        StreamInfoTask statsTask = new StreamInfoTask(statsListener);
                        this.trackInfoTask = statsTask;
                        statsTask.execute(new String[]{infoItem.uri});
                        return;
                    }
                    showTrackInfo(infoItem, ListenerStats.empty());
                    return;
                }
                this.gettingInfoItem = infoItem;
                // Info fields missing from the result stay null, and the title falls back to the
                // item's own title. The listener posts to the handler, which runs the dialog
                // switch on the handler's looper.
                TrackInfoListener metadataListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(TrackInfo info) {
                        final String title = (info != null) ? info.title : null;
                        final String album = (info != null) ? info.album : null;
                        final String artist = (info != null) ? info.artist : null;
                        final String year = (info != null) ? info.year : null;
                        if (Radio245735.this.handler != null) {
                            Radio245735.this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio245735.this.trackInfoTask = null;
                                    Radio245735.this.gettingInfoItem = null;
                                    Radio245735.this.removeDialog(3);
                                    Radio245735.this.trackTitle = title != null && title.length() > 0 ? title : infoItem.title;
                                    Radio245735.this.trackAlbum = album;
                                    Radio245735.this.trackArtist = artist;
                                    Radio245735.this.trackYear = year;
                                    Radio245735.this.trackShoutcast = "";
                                    Radio245735.this.trackDescription = infoItem.description;
                                    Radio245735.this.trackInfoScrollY = 0;
                                    Radio245735.this.showingTrackInfo = true;
                                    Radio245735.this.showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Bundled assets are opened from the playlist's audio folder. For example, folder
                // "music" and uri "track1.mp3" open "music/track1.mp3". A null or empty folder
                // uses the uri alone.
                if (infoItem.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    this.trackInfoTask = assetTask;
                    try {
                        String filePath = infoItem.uri;
                        String folderName = this.playlist != null ? this.playlist.audioFolder : null;
                        String assetPath = folderName != null && !"".equals(folderName) ? folderName + "/" + filePath : filePath;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.gettingInfoItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    Radio245735.this.removeDialog(3);
                                    Toast.makeText(Radio245735.this, R.string.error_could_not_get_selected_item, 1).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Any other item is treated as remote, and its uri goes to RemoteInfoTask.
                RemoteInfoTask remoteTask = new RemoteInfoTask(metadataListener);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{infoItem.uri});
                return;
            }
            // No item to fetch, for example after recreation without a saved item, so the progress
            // dialog is simply removed.
            if (this.handler != null) {
                this.handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        Radio245735.this.removeDialog(3);
                    }
                });
            }
        }
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean showing = super.onPrepareOptionsMenu(menu);
        return showing;
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1, 2 and 3 run setAsRingtone with types 1, 2 and 4 when the first result
        // is granted (0). An empty result array counts as denied. Other codes go to the
        // superclass, and the pending fields are cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.permissionTrackIndex, 1);
                    break;
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.permissionTrackIndex, 2);
                    break;
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == 0) {
                    setAsRingtone(this.permissionTrackIndex, 4);
                    break;
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.permissionRequestCode = -1;
        this.permissionTrackIndex = -1;
    }
    @Override
    protected void onRestart() {
        super.onRestart();
        // Only manager-backed playlists are refreshed here. An EXPANDED status starts another
        // expansion, and a SAVED one reloads the file with a 24-hour age limit.
        if (this.playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio245735_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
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
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    /**
     * Saves the dialog fields, the fetch item and the refresh flags that onCreate reads back. The
     * scroll offset is captured from the live dialog only while it is showing, and is not written
     * otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.gettingInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", this.gettingInfoItem);
        }
        outState.putString("LastBad7Html", this.lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View sv = this.trackInfoView.findViewById(R.id.scrollview);
            if (sv != null) {
                this.trackInfoScrollY = sv.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
        outState.putString("TrackInfoShoutcast", this.trackShoutcast);
        outState.putString("TrackInfoDescription", this.trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }
    /**
     * Binds to the audio service with BIND_AUTO_CREATE (1) unless a binding exists or is pending,
     * registers the three local receivers once each, and refreshes the now-playing UI. Each
     * receiver field is non-null only while it is registered.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            Intent intent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, this.audioConnection, 1);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.Radio245735.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245735.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245735.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245735.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245735.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.localBroadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        updateNowPlayingUi();
    }
    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
     * unbinds, unregisters the receivers and drops the cached views so they are looked up again on
     * return. The spinner is removed too.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Radio245735_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding also covers a binding that has not connected yet, which is why bindPending is
        // checked as well.
        if (this.serviceBound || this.bindPending) {
            unbindService(this.audioConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.audioServiceReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.localBroadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        this.trackTitleView = null;
        this.seekBar = null;
        stopRefreshing();
    }
    @Override
    protected void onToolbarSwatchReady(int swatchPrimaryColor, int swatchAccentColor) {
        // -1 means no swatch colour. The controls bar background changes only for a real colour,
        // but applyToolbarColors runs either way and falls back to the theme for -1.
        if (swatchPrimaryColor != -1) {
            this.toolbarColor = swatchPrimaryColor;
            LinearLayout playerControls = (LinearLayout) findViewById(R.id.music_controls);
            if (playerControls != null) {
                playerControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyToolbarColors(swatchAccentColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        // Supplies the layout for the base activity's setContentView hook, so every view looked up
        // in onCreate comes from audio_main.
        setContentView(R.layout.audio_main);
    }
}
