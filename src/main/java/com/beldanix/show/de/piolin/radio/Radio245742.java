/*
 * Runs a radio playlist screen that mirrors and controls an AudioService through a bound
 * connection and local broadcasts. onCreate builds the playlist directly from resource arrays, or
 * asks Radio245742_PlaylistManager to load or expand it. In the second case
 * PlaylistManagerReceiver swaps the result into the playlist field, the list adapter and the
 * service. Buttons, row taps and context-menu entries send action intents to the service.
 * AudioServiceReceiver, refreshPlaybackState and progressUpdater copy its state back into the
 * title, time and play/pause views, but only while isPlaylistActive holds. Track details are
 * fetched by background tasks behind a progress dialog, and sound-setting requests pass through
 * system-settings and storage permission steps held in permissionRequestType and
 * pendingTrackIndex.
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

public class Radio245742 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener,
        PlaylistEvents.OnTrackSelectedListener,
        PlaylistEvents.ContextListener {
    /**
     * onCreate copies the EXTRA_AUTO_PLAY_TRACK extra into autoPlayTrackIndex. The track at that
     * index starts once both a playlist and the bound service exist, and -1 means no automatic
     * start.
     */
    private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
    private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

    /**
     * These bundle keys hold the details-dialog strings and its scroll offset. onSaveInstanceState
     * writes them and onCreate reads them back, so a dialog that was open during recreation
     * reappears with the same text and position.
     */
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

    /**
     * KEY_LIST_INDEX is a per-activity preference key for the first fully visible row, shared by
     * saveListPosition and restoreListPosition. The other three are bundle keys for expandability,
     * whether the details dialog is open, and the item whose details were being fetched.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    /**
     * These ids belong to the showDialog API: onCreateDialog builds each dialog once and
     * onPrepareDialog fills it before every display. REQUEST_WRITE_SETTINGS is the request code
     * for the system write-settings screen, and onActivityResult matches it.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * These bundle keys keep a spinner request made before the menu existed, whether the refresh
     * menu item is wanted, the stream uri whose status fetch last failed, and the title text.
     */
    private static final String KEY_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_LAST_BAD_7_HTML = "LastBad7Html";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Returned to analytics as the activity type. getEventName lowercases it and appends "_event",
     * giving "radio_event".
     */
    private static final String ACTIVITY_TYPE = "Radio";

    private static boolean initialized = true;
    /**
     * One checker is shared by all instances. isParentReachable asks it, with the argument
     * "material", whether a parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Resource id passed to AppLabels.getLabel to build the fallback "listening to" share text
     * when no track text is available.
     */
    int shareIconRes = -1;

    /**
     * Holds a pending sound-setting request: the type (1 ringtone, 2 notification, 3 alarm, the
     * same numbers as the context-menu group ids) and the playlist index. Both are -1 when no
     * request is open, and they return to -1 once a request is granted, denied or cancelled.
     */
    private int permissionRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Top color from onToolbarSwatchReady, painted behind the controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle. It is stored even when the title view cannot be found, so
     * it can still be saved in the bundle and compared against the no_track string by the Stopped
     * and now-playing handlers.
     */
    private String statusText;

    /**
     * Assigned in audioConnection once the asynchronous bind completes, so most callers check it
     * for null. playerType is overwritten in onStart with the value from PodcastPreferences.
     */
    private AudioService audioService;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioCacheService audioCacheService;

    private Toast toast = null;

    /**
     * Tint for the play, pause and stop icons and the title and time text. applyControlColor
     * replaces it; the initial value stays in effect only if no theme color resolves.
     */
    private int controlColor = 0xDFFFFFFF;
    private int controlColorAlt = 0xDFFFFFFF;

    /**
     * serviceBound covers the time from onServiceConnected to disconnect or onStop. bindPending
     * covers the gap after bindService returns, so onStart does not issue a second bind. onStop
     * unbinds when either flag is set.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private boolean cacheBound;

    /**
     * These receivers are created and registered in onStart, then unregistered and nulled in
     * onStop. Because onStart checks each for null first, each one is registered at most once per
     * start.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager broadcastManager;

    /**
     * The first four flags gate the sound and share entries of the row context menu and the
     * matching branches of onContextItemSelected. shareActionEnabled decides whether the toolbar
     * share action stays in the options menu.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotificationSound = false;
    private boolean canSetAlarmSound = false;
    private boolean canShare = false;
    private boolean shareActionEnabled = false;
    /**
     * Phase of the paused-time blink. The BlinkController runnable applies this value and then
     * flips it, so successive ticks alternate between visible and invisible.
     */
    private boolean blinkVisible = false;

    /**
     * Content view of the details dialog, inflated in onCreateDialog and filled in
     * onPrepareDialog. The strings below are what the dialog shows; showTrackInfo or the tag
     * listener sets them before showDialog, and the bundle carries them across recreation.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * pendingItem and pendingTask are the item being looked up and the task doing it. Results,
     * dialog cancel and onDestroy clear them. lastBadHtml is the uri of the last live stream whose
     * status fetch failed; it is volatile so a write on one thread is seen by reads on another.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;
    volatile String lastBadHtml;

    /**
     * Created with the looper of the thread that constructs the activity, so posted work runs on
     * the UI thread. It is used to remove the progress dialog and to open the details dialog after
     * a task finishes.
     */
    private final Handler handler = new Handler();
    private CacheConnectionHandle pendingRequest;
    private CacheSyncTask cacheTask;

    /**
     * List shown in the RecyclerView and handed to the service. It can be replaced by the
     * manager's loaded or expanded instance, or by the service's own equivalent instance in
     * onServiceConnected.
     */
    private Playlist playlist;

    /**
     * True when the resource arrays must be expanded by the playlist manager rather than built
     * directly. It controls loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;

    /**
     * One-shot auto-play requests, used once a playlist and the service both exist. An explicit
     * index wins over starting at track 0, and both are cleared after they are applied.
     */
    private boolean autoPlayFirst;
    private int autoPlayTrackIndex = -1;
    /**
     * refreshActionNeeded keeps the refresh item in the options menu. refreshMenuItem stays null
     * until onCreateOptionsMenu runs, or when refresh is removed. progressStartPending records a
     * spinner request made while that item was still null.
     */
    private boolean refreshActionNeeded;
    private MenuItem refreshMenuItem;
    private boolean progressStartPending;
    private boolean retainingInstance;
    /**
     * Rotation of the default display, captured in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    boolean showingTrackInfo;

    /**
     * These views are looked up lazily where they are used. onStop nulls seekBar, and
     * trackTitleView is nulled in onStop and playTrackAt, so the next use looks them up again.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;

    private TextView trackTitleView;

    /**
     * Flashes the current-time view while paused; BlinkController decides when ticks happen. A
     * tick does nothing until currentTimeView has been found.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible
                        ? View.VISIBLE
                        : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Copies the service position into the seek bar and time text. It reposts itself after 1000 ms
     * while the service reports playing, so the loop ends by itself once playback stops. A
     * position of -1 means none is known: the time shows "0:00" and the seek bar gets -1.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }

            // With a seek bar both views are updated and the repost goes through the seek bar.
            // Without one only the text is updated and the repost goes through currentTimeView.
            if (seekBar != null) {
                int cmp = audioService.getPosition();
                if (cmp != -1) {
                    seekBar.setProgress(cmp);
                    setCurrentTime(TimeFormatter.format(cmp));
                } else {
                    seekBar.setProgress(cmp);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                int ofs = audioService.getPosition();
                if (ofs != -1) {
                    setCurrentTime(TimeFormatter.format(ofs));
                } else {
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Turns AudioService broadcasts into view updates. Each broadcast is ignored unless the
     * service is playing this activity's playlist, so events about another screen's list leave
     * these controls untouched.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String strTitle;
            String action = intent.getAction();

            if (!isPlaylistActive()) {
                return;
            }

            // PlaybackState.valueOf throws on a missing or unknown name, so a STATE_CHANGED
            // broadcast must carry one of the enum's names.
            if ("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.STATE");
                intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);

                switch (playbackState) {
                    // A track is loading: its now-playing text is shown, the pause button replaces
                    // play, and the time resets to zero so the previous track's time does not
                    // linger.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        // Stop blinking and keep the track time visible
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // Reset track time
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // refreshPlaybackState refreshes the time and restarts progressUpdater.
                    // Stopping the blink ensures a previous pause does not leave the time hidden.
                    case Playing:
                        refreshPlaybackState();
                        updatePlayPauseButtons(true);

                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Play replaces pause, and the time keeps blinking until a Preparing, Playing
                    // or Stopped broadcast stops it.
                    case Paused:
                        updatePlayPauseButtons(false);

                        // Blink the track time while paused
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;

                    // seekBar is nulled in onStop, so it is looked up again before being reset to
                    // 0.
                    case Stopped:
                        // Reset track time
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Radio245742.this.setCurrentTime("0:00");

                        updatePlayPauseButtons(false);

                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // A real title is cleared when playback stops, but the no_track text is
                        // kept. Example: statusText "Song A" becomes ""; a statusText equal to
                        // getString(R.string.no_track) stays as it is.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            Radio245742.this.setTrackTitle("");
                        }

                        break;

                    default:
                        break;
                }

                // Rows reflect per-track playback state, so every state change redraws the whole
                // list.
                RecyclerView.Adapter adapter = Radio245742.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The SEEK_POSITION extra defaults to 0 when absent. The seek bar, when present,
                // and the time text both follow it.
                int pos;

                if (seekBar != null) {
                    pos = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setCurrentTime(TimeFormatter.format(pos));
                } else {
                    pos = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(pos));
                }
            } else if ("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text is replaced by the no_track string. A real text that
                // arrives while the service is stopped is shown as "", unless the current title is
                // already no_track; this matches the Stopped rule above.
                strTitle = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.NOW_PLAYING_TEXT");

                if (strTitle == null || strTitle.length() == 0) {
                    strTitle = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            strTitle = "";
                        }
                    }
                }
                setTrackTitle(strTitle);
            } else if ("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.beldanix.show.de.piolin.radio.broadcast.ERROR".equals(action)) {
                // Only a non-null error message replaces the title; otherwise the current title
                // stays.
                strTitle = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE");
                if (strTitle != null) {
                    setTrackTitle(strTitle);
                }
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
     * Applies the playlist manager's results. LOADED and EXPANDED follow the same steps: work out
     * wasPlaying against the old list, take the manager's current playlist, set repeat to OFF
     * while keeping shuffle, then push the list to the service and the adapter.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean wasPlaying;

            if ("com.beldanix.show.de.piolin.radio.Radio245742.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Evaluated before playlist is replaced, so it compares the service's list with
                // the old one. A service with no playlist counts as playing this list and
                // therefore receives the new one.
                wasPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // getShuffleMode is read before the assignment below, so the old playlist's
                // shuffle mode carries over to the new instance.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loaded = Radio245742_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before the adapter refresh. When the service holds an equivalent list,
                    // the new list's current index is moved to the track the service is playing.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    // A freshly loaded list is written back through the manager. The expanded
                    // branch below skips this step because expandPlaylist already asks the manager
                    // to save after expanding.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackState();

                    // If paused set the track time to blink
                    if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkController != null) {
                            blinkController.start();
                        }
                    }
                }
            } else if ("com.beldanix.show.de.piolin.radio.Radio245742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A failed load falls back to expanding from the resource arrays, which also
                // starts the refresh spinner.
                expandPlaylist();
            } else if ("com.beldanix.show.de.piolin.radio.Radio245742.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as the loaded branch, except nothing is saved here. The spinner is
                // stopped whether or not an expanded playlist was available.
                wasPlaying = (audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                        (audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expanded = Radio245742_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.beldanix.show.de.piolin.radio.Radio245742.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

            } else if ("com.beldanix.show.de.piolin.radio.Radio245742.PlaylistManager.broadcast.ERROR".equals(action)) {
                String strStatus = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS");
                if (strStatus != null) {
                    // valueOf throws on an unknown status name. Only ERROR_EXPANDING has an
                    // effect: it stops the spinner started by expandPlaylist.
                    PlaylistStatus status = PlaylistStatus.valueOf(strStatus);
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
     * Binding callbacks for AudioService. On connect, the playlist is handed over or adopted and
     * any pending auto-play runs. On disconnect, only the bound flag changes.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder exposes the service through serviceRef, and the cast requires the bound
            // service to be an AudioService.
            audioService = (AudioService) (((ServiceBinder) binder).serviceRef.get());
            serviceBound = true;

            refreshPlaybackState();

            // When the connection comes back while this list is paused, the blink resumes so the
            // pause stays visible.
            if (audioService != null && isPlaylistActive()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinkController != null) {
                        blinkController.start();
                    }
                }
            }

            // A service with no list or an empty one receives this playlist, with auto-play off.
            // If the service already holds an equivalent list, the activity adopts the service's
            // instance, so the rows show its current index and state. A different list is left
            // with the service.
            if (playlist != null && audioService != null) {
                Playlist playlist = audioService.getPlaylist();
                if (playlist == null || playlist.size() == 0) {
                    audioService.setPlaylist(Radio245742.this.playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    if (Radio245742.this.playlist.isSameAs(playlist)) {
                        Radio245742.this.playlist = playlist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // Force redraw
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist);
                        }
                    }
                }

                // Pending auto-play runs now that the service is available. The explicit index is
                // played first if set, and both requests are cleared so a later rebind does not
                // start playback again.
                if (autoPlayTrackIndex >= 0) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrackAt(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }

    };

    /**
     * Binding callbacks for the cache service. On connect it sets the working cache file and
     * merges in entries from this activity's own cache file. On disconnect pendingRequest is
     * dropped along with the bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio245742_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingRequest = null;
        }
    };

    /**
     * item is the tapped row's adapter position; negative positions are ignored.
     */
    @Override
    public void onItemClick(int item) {
        if (item < 0) {
            return;
        }

        playTrackAt(item);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses its group id as the action and the row position as the item id, and
     * onContextItemSelected reads both back. Example: with sharing enabled, long-pressing row 5
     * adds an entry in group 4 with id 5, which later shares track 5.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || playlist.isValidIndex(position) == false) {
            return;
        }

        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);

            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry is offered only when the device reports a phone type, since a
        // ringtone needs telephony.
        if (canSetRingtone && hasTelephony()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (canSetNotificationSound) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (canSetAlarmSound) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (canShare) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio245742_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return ACTIVITY_TYPE;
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
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Back from the write-settings screen. If the right was granted and a request is pending, it
     * resumes through setSoundWithPermission, which moves on to the storage permission. Otherwise
     * the pending request is forgotten.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
                if (canWriteSystemSettings()) {
                    if (permissionRequestType != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(permissionRequestType, pendingTrackIndex);
                    }
                } else {
                    permissionRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;

            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Click handler for the control bar. A null view or an unknown id does nothing.
     */
    @Override
    public void onClick(View view) {
        Intent intent;
        RecyclerView.Adapter adapter;

        if (view == null) {
            return;
        }

        int id = view.getId();
        if (id == R.id.play) {
            // PLAY hands this playlist to the service first, so the command applies to this list
            // even if the service was playing another. The index sent is the playlist's current
            // index, or 0 without a playlist.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());

                // Pass the currently selected track position so the "PLAY"
                // command starts the expected track.
                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);

                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is on this playlist, previous and next go through it. Otherwise
            // only the local selection moves and the list is redrawn, without starting playback.
            if (isPlaylistActive()) {
                intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistActive()) {
                intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);

                    adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between two modes; any mode other than SEQUENTIAL counts as on and
            // switches back to SEQUENTIAL.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. A missing playlist or mode counts
            // as OFF, so the first tap then selects ONE_TRACK.
            Playlist.RepeatMode mode = (playlist != null && playlist.repeatMode != null)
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

    /**
     * Group id selects the action and item id is the track index, as laid out by
     * onCreateItemContextMenu. Handled groups return true even when a guard skips the work. Id -1
     * and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        String itemUri;
        RecyclerView.Adapter adapter;

        final int itemId = item.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Groups 1–3 set the track as a sound. Without write-settings rights the user is first
            // sent to grant them, and the type and index are kept for onActivityResult.
            case 1:
                if (canSetRingtone) {
                    if (canWriteSystemSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;

            case 2:
                if (canSetNotificationSound) {
                    if (canWriteSystemSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;

            case 3:
                if (canSetAlarmSound) {
                    if (canWriteSystemSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;

            // The share text comes from formatNowPlaying. If the playlist or item is missing, a
            // toast explains and no share sheet opens.
            case 4:
                intent = null;

                if (canShare) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            itemUri = formatNowPlaying(audioItem);
                            if (itemUri.length() == 0) {
                                itemUri = getString(R.string.listening_to,
                                        AppLabels.getLabel(this, shareIconRes));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, itemUri);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Stores the item and opens the progress dialog. onPrepareDialog starts the fetch,
            // whose result fills the details dialog.
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        pendingItem = audioItem;
                        this.showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Download-then-play for non-live items. A PLAY PendingIntent naming this index, the
            // playlist id, the manager prefix and the title goes to the cache, so playback starts
            // when the file is ready. A nested PendingIntent that reloads the saved playlist JSON
            // travels inside it.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (audioItem.type.isLiveStream()) {
                            break;
                        }

                        intent = null;

                        Intent playIntent = null;
                        // Each PendingIntent gets its own request code from RequestCodes.next().
                        // This stops the system from matching the two as one PendingIntent and
                        // overwriting the first.
                        int requestCode = RequestCodes.next();
                        Playlist plist = playlist;
                        String title = audioItem.title;

                        playIntent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.PLAY",
                                null, Radio245742.this, AudioService.class);

                        playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                        if (plist != null) {
                            playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_ID", plist.id);
                        }
                        playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio245742_PlaylistManager.keyPrefix());

                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TITLE", title);
                        }

                        intent = Radio245742_PlaylistManager.loadIntent(Radio245742.this,
                                "Radio245742_playlist.json");
                        playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(Radio245742.this,
                                        RequestCodes.next(),
                                        intent, 0));

                        PendingIntent pendingIntent = PendingIntent.getService(Radio245742.this,
                                requestCode, playIntent, 0);
                        // With the cache service bound the download is requested directly.
                        // Otherwise a DOWNLOAD intent starts the service with the same uri and
                        // autoplay target.
                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(audioItem.uri,
                                        false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", true);
                                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // Download only, without autoplay. Live streams are skipped, and an unbound cache
            // service is reached through a DOWNLOAD intent.
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable()) {
                        if (audioItem.type.isLiveStream()) {
                            break;
                        }

                        if (audioCacheService == null) {
                            intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", false);

                            startService(intent);
                        } else {
                            audioCacheService.requestDownload(audioItem.uri, false);
                        }
                    }
                }
                break;

            // Cancelling a download needs the bound cache service; if it is not bound, nothing
            // happens.
            case 13:
                if (playlist != null) {
                    if (audioCacheService != null) {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null) {
                            audioCacheService.cancelDownload(audioItem.uri);
                        }
                    }
                }
                break;

            // Both groups play the tapped track, the same as a row tap.
            case 14:
            case 15:
                playTrackAt(itemId);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            // Pause and stop act only when the tapped row is the current track of the list the
            // service is playing. Any other row is ignored.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean isSelected = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId);
                    if (isSelected == true) {
                        // If this track is the active one send the PAUSE intent
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(), null, Radio245742.this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean isSelected = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId);
                    if (isSelected == true) {
                        // If this track is the active one send the STOP intent
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(), null, Radio245742.this,
                                audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            // Resets a track's saved progress. The current track is also rewound to 0, and its
            // cache size entry is zeroed when the cache service is bound. The list redraws only if
            // something was reset.
            case 18:
                if (audioService != null && playlist != null) {
                    // Reset the saved position of the track
                    boolean isSelected = playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(itemId);
                    if (isSelected == true) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);

                        }

                        isSelected = true;
                    } else {
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                            isSelected = true;
                        }
                    }

                    if (isSelected == true) {
                        // Refresh the visible list
                        adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }

                    break;
                }
                break;

            // Deletes the item's cached copy, directly on a bound cache service or through a
            // DELETE intent otherwise.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", audioItem.uri);

                            startService(intent);
                        } else {
                            audioCacheService.deleteCachedFile(audioItem.uri);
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
     * Builds the controls, restores bundle state, reads the auto-play extra, then either builds
     * the playlist directly or starts a manager load. Service binding and receivers wait for
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        boolean shouldExpand;

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio245742_activity_title);

        // The controls bar lives in a ViewStub filled with radio_controls. Passing -1 (View.NO_ID)
        // as the inflated id keeps the inflated layout's own id.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View stubView = stub.inflate();
            if (stubView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The button lookups run after the stub is inflated, because the buttons only exist once
        // radio_controls is in the hierarchy.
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

        // setHasFixedSize tells the RecyclerView that adapter changes do not resize it, so
        // notifyDataSetChanged does not force a relayout of the view itself.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // When restoring, an open details dialog or an unfinished fetch sets shouldExpand. That
        // later makes the load request use a maximum age of 0 instead of 24 hours.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            shouldExpand = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_7_HTML);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingItem != null) {
                shouldExpand = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            // The saved title is shown at once, so the bar is not blank before the service binds.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressStartPending = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY);
            refreshActionNeeded = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);

            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_IS_EXPANDABLE);
        } else {
            shouldExpand = false;
        }

        final Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
        }

        autoPlayFirst = false;

        // A new load starts only when the manager is not already loading. Expandable lists load
        // the saved JSON with a maximum age of 86,400,000 ms (24 hours), or 0 when a dialog is
        // being restored.
        if (Radio245742_PlaylistManager.isLoading(this) == false) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio245742_track_types, R.array.Radio245742_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;
                loadPlaylist(showingTrackInfo == true || shouldExpand == true ? 0L : 86400000L);
            } else {
                // Non-expandable lists are built synchronously from the four resource arrays under
                // a fixed id, so rows appear without waiting for the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio245742/radio_playlist_33";
                Playlist.PlaylistExpander resources = expander.withResources(this,
                        R.array.Radio245742_track_files,
                        R.array.Radio245742_track_titles,
                        R.array.Radio245742_track_descriptions,
                        R.array.Radio245742_track_types);
                resources.source = Playlist.PlaylistSource.AUTOMATIC;
                resources.shuffleMode = getShuffleMode();
                resources.repeatMode = Playlist.RepeatMode.OFF;
                resources.ownerClassName = getClass().getName();
                playlist = resources.build();

                refreshPlaylistView();
            }
        } else {
            // A load is already running. Only a fresh start recomputes expandability, since a
            // restore keeps the bundled values, and the spinner resumes if the manager is
            // expanding.
            if (savedInstanceState == null) {
                refreshActionNeeded = playlistExpandable =
                        Playlist.isExpandable(this, R.array.Radio245742_track_types, R.array.Radio245742_track_files);
            }

            if (Radio245742_PlaylistManager.isExpanding(this) == true) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys control the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager windowManager =
                (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 tells applyControlColor to use the toolbar theme's color until onToolbarSwatchReady
        // supplies one.
        applyControlColor(-1);
    }

    /**
     * The manager receives an empty list with this activity's id, source, modes and owner before
     * the service starts, then expands the four resource arrays into it. SAVE_AFTER_EXPANDING
     * writes the result to the same JSON file that loadPlaylist reads.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245742.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio245742_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio245742/radio_playlist_33";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Radio245742_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio245742_track_files);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio245742_track_titles);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio245742_track_descriptions);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio245742_track_types);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245742_playlist.json");
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // If the menu already exists the spinner starts now; otherwise progressStartPending lets
        // onCreateOptionsMenu start it.
        startRefreshAnimation();
    }

    /**
     * Builds the details dialog and the indeterminate "getting track info" dialog. Other ids go to
     * the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(Radio245742.this);
                // trackInfoView is kept so onPrepareDialog can fill it and onSaveInstanceState can
                // read its scroll offset.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(Radio245742.this).
                        setView(trackInfoView).
                        setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Closing by OK or cancel clears showingTrackInfo, so the dialog
                                // is not recreated after the next restore.
                                showingTrackInfo = false;
                            }
                        }).
                        setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        }).
                        create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling stops the running fetch and clears the pending item. removeDialog
                // discards the cached instance, so the next showDialog builds a fresh one.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (pendingTask != null) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;

                            Radio245742.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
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
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share action is pinned to the toolbar only when shareActionEnabled is set; otherwise
        // it is removed from the menu.
        if (shareActionEnabled) {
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

        // The refresh item is kept only for expandable lists, and its reference is stored for the
        // spinner. A spinner requested before this point starts now.
        if (refreshActionNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadBanner(
                this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running fetch and drops the item and service references before the activity goes
     * away.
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

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        int itemId = item.getItemId();

        handled = false;
        switch (itemId) {
            // Stop goes through the service's stop action when bound, but counts as handled either
            // way.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                handled = true;
                break;

            // This entry only shows a "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(Radio245742.this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The shuffle entries pass no toast text and leave handled false, so the superclass
            // sees the item too.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // The repeat entries count as handled only when a playlist exists to carry the mode.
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

            // With the service holding a track, the text is "listening to" plus its now-playing
            // text (unless that is the no_track text), followed by a remote item's uri. Otherwise
            // the playlist's current item goes through formatNowPlaying. Example: "Song A" on a
            // remote item gives listening_to("Song A"), a space, then the uri.
            case R.id.share:
                String strTitle = "";

                if (audioService != null && audioService.hasTrack()) {
                    String strNowPlayingText = audioService.getNowPlayingText();
                    if (strNowPlayingText != null && strNowPlayingText.length() > 0) {
                        if (strNowPlayingText.equals(getString(R.string.no_track)) == false) {
                            strTitle = getString(R.string.listening_to, strNowPlayingText);
                        }
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isRemote()) {
                        if (strTitle.length() > 0) {
                            strTitle += " ";
                        }

                        strTitle += audioItem.uri;
                    }
                } else {
                    if (playlist != null) {
                        int trackIndex = playlist.getCurrentIndex();
                        if (trackIndex != -1) {
                            strTitle = formatNowPlaying(playlist.getCurrentItem());
                        }
                    }
                }

                // An empty text falls back to "listening to" plus the app label.
                if (strTitle.length() == 0) {
                    strTitle = getString(R.string.listening_to,
                            AppLabels.getLabel(this, shareIconRes));

                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, strTitle);

                    startActivity(intent);
                } else {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, strTitle);

                    startActivity(intent);
                }
                handled = true;
                break;

            // The list position is saved first, so restoreListPosition brings back the same rows
            // after the expanded list arrives.
            case R.id.refresh:
                saveListPosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saving the list position here means it is stored on every pause, not only when the activity
     * is destroyed.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Fills the details dialog from the trackInfo fields, or starts the fetch behind the progress
     * dialog. It runs each time showDialog opens one of them.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        TextView textView;

        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // The title is shown whenever the dialog is prepared, with track_has_no_title if
                // empty. Each optional section (artist, album, year, stream stats, description)
                // shows its heading, divider and text together when its string is non-empty, and
                // hides all three otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }

                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // Restore the previous scroll position
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            // The scroll is posted so it runs after the new description has been
                            // laid out.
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
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }

                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            // Picks the fetch. Live streams query their status page unless the last attempt for
            // that uri failed. Assets read tags from the packaged file, and other items read them
            // from their uri. Each path ends in showTrackInfo or the tag listener, which close
            // this dialog.
            case DIALOG_GETTING_TRACK_INFO:
                if (pendingItem != null) {
                    if (pendingItem.type.isLiveStream()) {
                        if (isNewBadHtml(pendingItem.uri)) {
                            AudioItem saved;

                            saved = pendingItem;
                            pendingItem = saved;

                            // On failure the stream's uri is stored in lastBadHtml, so the next
                            // request for it skips the query. The dialog still opens, with empty
                            // stats.
                            pendingTask = new StreamInfoTask(new StreamInfoTask.Listener() {

                                @Override
                                public void onStatsLoaded(ListenerStats info) {
                                    showTrackInfo(saved, info);
                                }

                                @Override
                                public void onStatsError(String url, int code) {
                                    lastBadHtml = saved.uri;

                                    showTrackInfo(saved, ListenerStats.empty());
                                }
                            });

                            pendingTask.execute(pendingItem.uri);
                        } else {
                            // The status page of this stream already failed: show without listener stats
                            showTrackInfo(pendingItem, ListenerStats.empty());
                        }
                    } else {
                        AudioItem saved;

                        saved = pendingItem;
                        pendingItem = saved;

                        TrackInfoListener tracker = new TrackInfoListener() {

                            @Override
                            public void onTrackInfo(TrackInfo info) {
                                // The file's tags fill the dialog; unreadable tags (null) leave
                                // the item's title and description only.
                                pendingTask = null;
                                pendingItem = null;
                                removeDialog(DIALOG_GETTING_TRACK_INFO);
                                // A missing or empty tag title falls back to the item's title.
                                // Null info gives empty artist, album and year.
                                trackInfoTitle = info != null && info.title != null &&
                                        info.title.length() > 0 ? info.title : saved.title;
                                trackInfoArtist = info != null ? info.artist : "";
                                trackInfoAlbum = info != null ? info.album : "";
                                trackInfoYear = info != null ? info.year : "";
                                trackInfoShoutcast = "";
                                trackInfoDescription = saved.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DIALOG_TRACK_INFO);
                            }
                        };

                        // The asset path is audioFolder/uri when the playlist has a folder,
                        // otherwise the uri alone. Example: folder "audio" and uri "a.mp3" open
                        // "audio/a.mp3".
                        if (pendingItem.isAsset()) {
                            pendingTask = new AssetInfoTask(tracker);

                            try {
                                String itemUri = pendingItem.uri;
                                String itemPath = null;

                                String strAssetRoot = playlist != null ? playlist.audioFolder : null;
                                if (strAssetRoot != null && !"".equals(strAssetRoot)) {
                                    itemPath = strAssetRoot + "/" + itemUri;
                                } else {
                                    itemPath = itemUri;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(itemPath);
                                pendingTask.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                pendingTask = null;
                                pendingItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            Radio245742.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        } else {
                            pendingTask = new RemoteInfoTask(tracker);
                            pendingTask.execute(pendingItem.uri);
                        }
                    }
                } else {
                    // A restore can reopen this dialog with no item to fetch. The dialog is then
                    // removed through a post, after showDialog returns.
                    if (handler != null) {
                        handler.post(new Runnable() {

                            @Override
                            public void run() {
                                Radio245742.this.removeDialog(DIALOG_GETTING_TRACK_INFO);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes are the sound types 1–3 passed by setSoundWithPermission, and each maps to a
     * RingtoneManager type. The sound is set only if the first result is a grant.
     */
    @Override
    public void onRequestPermissionsResult(int rescode, String[] perm, int[] resgranted) {
        switch (rescode) {
            case 1:
                if (resgranted.length > 0 && resgranted[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (resgranted.length > 0 && resgranted[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (resgranted.length > 0 && resgranted[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(rescode, perm, resgranted);
                break;
        }

        // Pending state is cleared after any result, including codes passed on to the superclass.
        permissionRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * For expandable lists, the manager's last status decides what to do on return. EXPANDED
     * expands again; SAVED reloads the JSON with the 24-hour age limit; any other status does
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable == true) {
            AdManager.resume();

            PlaylistStatus status = Radio245742_PlaylistManager.readStatus(this);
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

    /**
     * Flags that this instance is being retained for a configuration change; onPause clears the
     * flag again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // A fetch in progress is saved so onCreate can mark the list for reloading and the
        // progress dialog can be prepared again.
        if (pendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingItem);
        }

        outState.putString(KEY_LAST_BAD_7_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);

        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // the last stored value is saved.
        if (showingTrackInfo && trackInfoView != null) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_ACTION_READY, progressStartPending);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, refreshActionNeeded);
        outState.putBoolean(KEY_PLAYLIST_IS_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Binds the audio service, registers the three receivers, and copies current playback state
     * into the views.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Player type is reread on each start, so a preference change takes effect after the
        // activity comes back to the foreground.
        playerType = PodcastPreferences.getPlayerType(this);

        // The START intent carries player type 3. BIND_AUTO_CREATE creates the service if needed,
        // and bindPending blocks a second bind until this one connects or onStop undoes it.
        if (!serviceBound && !bindPending) {
            // Bind to Service
            bindPending = true;

            Intent intent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.START",
                    null, Radio245742.this, AudioService.class);
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver subscribes to its actions with CATEGORY_DEFAULT on the local broadcast
        // manager. Broadcasts sent while stopped are therefore missed, which the refresh at the
        // end of onStart makes up for.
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
            IntentFilter intentFilter = new IntentFilter(
                    "com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.Radio245742.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245742.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245742.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245742.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245742.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the views up to date with state the service may have changed while the activity
        // was stopped. It does nothing until the service is bound.
        refreshPlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable list is handed to the manager for saving, unless a save is already
        // running.
        if (playlistExpandable == true) {
            if (Radio245742_PlaylistManager.isSaving(this) == false) {
                savePlaylist();
            }
        }

        // A running cache sync is cancelled so it cannot touch the adapter after the activity
        // stops.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding covers both a completed and a still-pending bind, and both flags are reset so
        // onStart binds again.
        if (serviceBound || bindPending) {
            unbindService(audioConnection);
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

        // Dropping the views forces a fresh lookup. A null trackTitleView also makes
        // refreshPlaybackState pull the title from the service again.
        trackTitleView = null;
        seekBar = null;

        // Stopping the spinner also clears progressStartPending, so a stale request does not start
        // it when the menu is rebuilt.
        stopRefreshAnimation();
    }

    /**
     * A top color of -1 means the toolbar supplied no color, so the bar background stays as it is.
     * A textColor of -1 makes applyControlColor fall back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int topColor, int textColor) {
        if (topColor != -1) {
            toolbarColor = topColor;

            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyControlColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * From API 23 (M) writing system settings needs Settings.System.canWrite. Earlier versions
     * grant it at install time, so the method returns true.
     */
    private boolean canWriteSystemSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(Radio245742.this);
        } else {
            return true;
        }
    }

    /**
     * The sound-setting path requires external storage in the MEDIA_MOUNTED state.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Reports telephony unless the TelephonyManager says PHONE_TYPE_NONE. A missing manager counts
     * as having telephony.
     */
    private boolean hasTelephony() {
        boolean hasTelephony = true;
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasTelephony = false;
            }
        }
        return hasTelephony;
    }

    /**
     * Lowercases ACTIVITY_TYPE and appends "_event": "Radio" gives "radio_event".
     */
    private static String getEventName() {
        String name = ACTIVITY_TYPE;
        name = name.toLowerCase() + "_event";
        return name;
    }

    /**
     * Swaps the refresh item for the refresh_progress layout when the item exists. Otherwise it
     * records the request, which onCreateOptionsMenu honours later.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            progressStartPending = false;
        } else {
            progressStartPending = true;
        }
    }

    /**
     * Restores the plain refresh icon by clearing the action view, and drops any pending start
     * request.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressStartPending = false;
    }

    /**
     * True when itemName is non-null and differs from the last uri whose status fetch failed.
     * Example: with lastBadHtml equal to uri A, uri A gives false and uri B gives true; null gives
     * false.
     */
    private boolean isNewBadHtml(String itemName) {
        if (itemName != null) {
            if (!itemName.equals(lastBadHtml)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Needs a bound cache service and a non-empty uri, and checks that the file at the cache's
     * item path exists.
     */
    private boolean isCachedFileAvailable(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0 &&
                new File(audioCacheService.getItemPath(uri)).exists();
    }

    /**
     * Stores the pending type and index, then explains why write-settings rights are needed. OK
     * opens the system screen for this package with request code 50, and onActivityResult resumes
     * from there. Any other button or a cancel clears the request.
     */
    private void requestWriteSettingsPermission(final int type, int trackIndex) {
        permissionRequestType = type;
        pendingTrackIndex = trackIndex;

        showPermissionRationale(getString(
                R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse(
                                        "package:com.beldanix.show.de.piolin.radio"));
                                startActivityForResult(intent,
                                        REQUEST_WRITE_SETTINGS);
                                break;

                            default:
                                permissionRequestType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * One click listener serves both OK and Cancel, and tells them apart by the which argument
     * (BUTTON_POSITIVE is -1, BUTTON_NEGATIVE is -2).
     */
    private void showPermissionRationale(String title, DialogInterface.OnClickListener onClickListener,
                                 DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(title).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Takes RingtoneManager type constants, not menu group ids: TYPE_RINGTONE (1),
     * TYPE_NOTIFICATION (2) and TYPE_ALARM (4). Any other value throws IllegalArgumentException.
     */
    private String soundTypeName(int trackType) {
        int resid;

        switch (trackType) {
            case 1:
                resid = R.string.ringtone;
                break;

            case 2:
                resid = R.string.notification_sound;
                break;

            case 4:
                resid = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + trackType);
        }
        return getString(resid);
    }

    /**
     * Checks in order: storage is mounted, a playlist exists, the index is valid, the item is not
     * a live stream, and a ringtone has telephony. Each failed check shows its own toast and
     * stops.
     */
    private void setTrackAsSound(int trackIndex, int trackType) {
        final boolean mounted = isExternalStorageMounted();
        if (mounted == false) {
            Toast.makeText(Radio245742.this,
                    getString(R.string.unable_to_set_no_external_storage, soundTypeName(trackType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem audioItem = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(
                            Radio245742.this,
                            getString(R.string.unable_to_set_live_stream, soundTypeName(trackType)),
                            Toast.LENGTH_LONG).show();
                } else {
                    if (hasTelephony() == false &&
                            trackType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(
                                Radio245742.this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService does the work from the item, the playlist's audio
                        // folder and the type. It reports back through the RINGTONE_SET and ERROR
                        // broadcasts that SetRingtoneReceiver listens for.
                        Intent intent = new Intent(Radio245742.this,
                                SetRingtoneService.class);
                        intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_TYPE", trackType);

                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the request, then checks the storage permission. If it is missing, the user sees a
     * rationale first when Android asks for one, and otherwise goes straight to the system prompt.
     * If it is already granted, the sound is set at once and the request is cleared.
     */
    private void setSoundWithPermission(final int type, int trackIndex) {
        permissionRequestType = type;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(Radio245742.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio245742.this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionRationale(getString(
                        R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    // -1 and -2 are BUTTON_POSITIVE and BUTTON_NEGATIVE. The
                                    // stored type doubles as the permission request code, so
                                    // onRequestPermissionsResult knows which sound to set.
                                    case -1:
                                        ActivityCompat.requestPermissions(Radio245742.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestType);
                                        break;

                                    case -2:
                                        permissionRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    default:
                                        permissionRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(Radio245742.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Maps menu types to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm. Any
            // other type just clears the request.
            int trackType;

            switch (type) {
                case 1:
                    trackType = RingtoneManager.TYPE_RINGTONE;
                    setTrackAsSound(pendingTrackIndex, trackType);
                    break;

                case 2:
                    trackType = RingtoneManager.TYPE_NOTIFICATION;
                    setTrackAsSound(pendingTrackIndex, trackType);
                    break;

                case 3:
                    trackType = RingtoneManager.TYPE_ALARM;
                    setTrackAsSound(pendingTrackIndex, trackType);
                    break;

                default:
                    break;
            }
            permissionRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Finds the time view lazily, and ignores the text if the layout has no such view.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Called by the stream-info listener with real or empty stats. It clears the pending fetch at
     * once, then posts the dialog work to the UI thread.
     */
    private void showTrackInfo(final AudioItem itemArg, final ListenerStats stats) {
        pendingTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {

                @Override
                public void run() {
                    String itemTitle;
                    String itemDesc = "";
                    String shoutcast = "";

                    // The progress dialog is removed first so the two dialogs never show together.
                    Radio245742.this.removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // With stats, the dialog title becomes the item title, a blank line and the
                    // current song. The stream section lists status, listeners, peak, maximum and
                    // bitrate, one per line.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String eol = System.getProperty("line.separator");

                        String songName = stats.getSongTitle();
                        if (songName.length() > 0) {
                            // Example: item "Station" with song "Tune" gives "Station", an empty
                            // line, then "Tune". An empty song title leaves just "Station".
                            itemDesc = itemArg.title + eol + eol + stats.getSongTitle();
                        } else {
                            itemDesc = itemArg.title;
                        }

                        int resid;
                        if (stats.online != 0) {
                            resid = R.string.metadata_status_online;
                        } else {
                            resid = R.string.metadata_status_offline;
                        }
                        itemTitle = getString(resid);
                        shoutcast = itemTitle + eol +
                                getString(R.string.metadata_current_listeners,
                                        stats.currentListeners, stats.uniqueListeners) + eol +
                                getString(R.string.metadata_peak_listeners,
                                        stats.peakListeners) + eol +
                                getString(R.string.metadata_max_listeners,
                                        stats.maxListeners) + eol +
                                getString(R.string.metadata_bitrate,
                                        stats.bitrate);
                    } else {
                        itemDesc = itemArg.title;
                        shoutcast = "";
                    }

                    trackInfoTitle = itemDesc;
                    trackInfoShoutcast = shoutcast;

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = itemArg.description;

                    // Start the new dialog at the top
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    Radio245742.this.showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(itemArg.uri);
                }
            });
        }
    }

    /**
     * Stores the text in statusText even when the view is missing, so onSaveInstanceState and the
     * Stopped and now-playing rules can use it.
     */
    private void setTrackTitle(String strTitle) {
        statusText = strTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(strTitle);
        }
    }

    /**
     * Moves the playlist's current index, then asks the service to play that index of this
     * playlist. No service command is sent if the adapter has no item at that index or the service
     * is not bound yet.
     */
    private void playTrackAt(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                audioService.setAutoPlay(false);

                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());

                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", trackIndex);

                startService(intent);

                // Reset the trackTitle view so we can update it properly
                trackTitleView = null;

                // If the service is not bound yet, it is bound with the same PLAY intent. Once
                // bound, the views are refreshed at once.
                if (!serviceBound) {
                    bindPending = true;
                    bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    refreshPlaybackState();
                }
            }
        }
    }

    /**
     * Creates the adapter on first use or swaps in the current playlist, restores the saved scroll
     * position, and runs any pending auto-play.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(
                    Radio245742.this,
                    Radio245742.this,
                    Radio245742.this,
                    playlist,
                    R.layout.audio_list_row_radio245742);

            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null && audioService != null) {
            boolean wasPlaying;

            // Auto-play only starts when it will not interrupt: the service must be stopped, or
            // paused on a different list. Example: a service paused on this same list keeps its
            // pause, and the request is still consumed.
            if (autoPlayTrackIndex >= 0) {
                wasPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !wasPlaying)) {
                    playTrackAt(autoPlayTrackIndex);
                }
                autoPlayTrackIndex = -1;
            } else if (autoPlayFirst) {
                wasPlaying = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !wasPlaying)) {
                    playTrackAt(0);
                }
            }

            autoPlayFirst = false;
        }
    }

    /**
     * Hands newList to the service while keeping the service's current track. If the service holds
     * a different list, not this activity's instance, the service keeps its own list unchanged.
     */
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist playlist = audioService.getPlaylist();
            if (playlist != null) {
                Playlist.prepare();
                // Same-instance lists need no index transfer. For an equivalent list, the current
                // track is looked up in newList, first by item and then by uri, whenever the old
                // index does not point at the service's current item.
                if (!playlist.equals(Radio245742.this.playlist)) {
                    if (!playlist.isSameAs(newList)) {
                        return;
                    }

                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex == -1 ||
                            !AudioItem.areSame(playlist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            trackIndex = newList.indexOf(audioItem);
                            if (trackIndex == -1) {
                                trackIndex = newList.indexOf(audioItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }

                    if (newList.isValidIndex(trackIndex)) {
                        newList.setCurrentIndex(trackIndex);
                    }
                }

                // The new list takes over the service's playback state, so rows keep showing
                // playing or paused after the swap.
                newList.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newList);
            audioService.playerType = 3;
        }
    }

    /**
     * Shuffle mode comes from the activity's playlist, then from the service, and falls back to
     * SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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
     * Player preferences are stored in one private file under a fixed name. The shuffle and repeat
     * setters persist their modes there.
     */
    private SharedPreferences getPlayerPreferences() {
        SharedPreferences preferences = getSharedPreferences(
                "com.beldanix.show.de.piolin.radio.AudioActivity", Context.MODE_PRIVATE);
        return preferences;
    }

    /**
     * Sets the mode on both the activity's list and the service's list, because they may be
     * separate instances, then persists it under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String strToast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist playlist = (audioService != null) ? audioService.getPlaylist() : null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("PLAYLIST_MODE", shuffleMode.name());
                preferencesEditor.commit();
            }
        }

        if (strToast != null && strToast.length() > 0) {
            showToast(strToast);
        }
    }

    /**
     * Asks the manager to load the saved JSON. maxTrackAge is passed through as MAX_AGE_MILLISECS,
     * and the result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxTrackAge) {
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245742.PlaylistManager.action.LOAD",
                null, this, Radio245742_PlaylistManager.class);

        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245742_playlist.json");
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxTrackAge);

        startService(intent);
    }

    /**
     * The service is updated through its own setter and the local list directly. The mode is
     * persisted under REPEAT_MODE even without a playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String strToast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences preferences = getPlayerPreferences();
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString("REPEAT_MODE", repeatMode.name());
                preferencesEditor.commit();
            }
        }

        if (strToast != null && strToast.length() > 0) {
            showToast(strToast);
        }
    }

    /**
     * Builds the share line inside getString(R.string.listening_to). Example: title "Song", artist
     * "A", no album, year "1999" gives "Song (A, 1999)". A remote item gets a space and its uri
     * appended. Without a title the uri alone is used.
     */
    private String formatNowPlaying(AudioItem audioItem) {
        String strText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                boolean hasArtist, hasAlbum, hasYear;

                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;

                hasArtist = artist != null && artist.length() > 0;
                hasAlbum = album != null && album.length() > 0;
                hasYear = year != null && year.length() > 0;

                // The parentheses appear only when at least one of artist, album or year is
                // present, and the present parts are joined with ", ".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";

                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }

                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;

                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }

                    title += ")";
                }

                strText = title;
                if (audioItem.isRemote()) {
                    if (strText.length() > 0) {
                        strText += " ";
                    }
                    strText += audioItem.uri;
                }
            } else {
                String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    strText = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, strText);
    }

    /**
     * Reuses one Toast, so quickly repeated mode changes replace the text instead of queueing
     * messages.
     */
    private void showToast(String text) {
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
     * Scrolls to the saved first row, or to row 0 when nothing has been saved yet.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int index = preferences.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * The playlist reaches the manager through its static current-playlist slot, so it is set
     * before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245742.PlaylistManager.action.SAVE",
                null, this, Radio245742_PlaylistManager.class);

        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245742_playlist.json");

        Radio245742_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Stores the first fully visible row, with -1 (no row fully visible) saved as 0. The
     * playlist's playback state and current index are saved alongside when a playlist exists.
     */
    private void saveListPosition() {
        int firstVisiblePosition;

        if (layoutManager != null) {
            firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisiblePosition == -1) {
                firstVisiblePosition = 0;
            }

            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor preferencesEditor = preferences.edit();
                if (preferencesEditor != null) {
                    preferencesEditor.putInt(KEY_LIST_INDEX, firstVisiblePosition);
                    if (playlist != null) {
                        preferencesEditor.putString("playerState",
                                playlist.playbackState.name());
                        preferencesEditor.putInt("currentTrack",
                                playlist.getCurrentIndex());
                    }
                    preferencesEditor.commit();
                }
            }
        }
    }

    /**
     * True when the service is bound and plays a list equivalent to this one. Most view updates
     * and receivers depend on this check.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Resolves the control tint and applies it to the play, pause and stop icons and the title and
     * time text. -1 asks for the primary color of the toolbar theme; if that theme attribute does
     * not resolve, the previous color is kept.
     */
    private void applyControlColor(int color) {
        int resid;

        // -1 means: take the text color of the toolbar theme
        if (color == -1) {
            resid = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (resid != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, resid));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }

        // The alternate color starts as the main one and takes the theme's secondary color when
        // the theme attribute resolves.
        controlColorAlt = controlColor;

        resid = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (resid != 0) {
            controlColorAlt = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, resid),
                    controlColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(controlColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Shows exactly one of play and pause. Pause appears only when isPlaying is true and the
     * service is on this list.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlaylistActive();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility((isPlaying) ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility((isPlaying) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Runs only while the service plays this list. It updates the title (only when the view
     * reference was dropped), the time and the buttons, and starts progressUpdater while playing.
     */
    private void refreshPlaybackState() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int cur = audioService.getPosition();

                if (cur != -1) {
                    setCurrentTime(TimeFormatter.format(cur));
                } else {
                    setCurrentTime("0:00");
                }

                // progressUpdater keeps itself going after this first post and stops once the
                // service no longer reports playing.
                if (audioService.isPlaying()) {
                    // Keep updating the track time while playing
                    if (currentTimeView != null) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                }
            } else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Background pass over the playlist that brings cache flags and states in line with storage,
     * network and playback. Every change sets changed, so onPostExecute redraws the list.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio245742 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                // storageAvailable holds the Wi-Fi check and resumeDownloads the online check;
                // both are read once per pass.
                boolean storageAvailable = NetworkUtils.isWifi();
                boolean resumeDownloads = NetworkUtils.isOnline();
                if (activity.audioService != null) {
                    boolean isActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is on another list, the current item is AudioItem.empty(),
                    // so no row counts as current.
                    AudioItem currentItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // The loop checks isCancelled on each step, so onStop's cancel ends the pass
                    // at the next row.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            if (activity.audioCacheService.isItemSaved(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A pinned item stays pinned only while Wi-Fi is up and its cached
                                // file exists; otherwise it is unpinned. A downloaded, unpinned
                                // item is pinned when its file exists on Wi-Fi, and reset to NONE
                                // otherwise.
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued items are requested again when online, unless they are
                                // live or not downloadable. Rows marked PLAYING or STREAMING that
                                // are not the service's current track are set to STOPPED.
                                if (resumeDownloads && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isActive || !isCurrent)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current row gets STREAMING, PLAYING or PAUSED to match the
                            // service. If the service is neither playing nor paused, the row is
                            // left as it is.
                            if (isActive && isCurrent) {
                                AudioCacheService service;
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        service = activity.audioCacheService;
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    service = activity.audioCacheService;
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                service.setItemState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only the pinned and downloaded reconciliation
                    // runs, and every saved item whose check was not skipped marks the pass as
                    // changed.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isItemSaved(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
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
        protected final void onCancelled() {
        }

        /**
         * The list is redrawn only when the task was not cancelled, something changed and the
         * RecyclerView still exists.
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
