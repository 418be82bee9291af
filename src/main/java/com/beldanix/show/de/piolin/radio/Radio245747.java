/*
 * Shows a radio or track playlist, drives an audio playback service from it, and keeps the play
 * controls, seek bar and title in step with that service. onCreate builds the playlist from
 * resource arrays, or asks the playlist manager service to load or expand it. onStart binds the
 * player, whose connection callback shares the playlist with it and may start a requested track,
 * and registers local broadcast receivers. Those receivers handle player state, time and title
 * changes and playlist load or expand results, and onStop undoes the binding and registration.
 * Context menu actions open track info dialogs, share text, set system sounds behind
 * WRITE_SETTINGS and storage permission steps, or work the cache through its service reference or
 * start intents.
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
 * The activity listens to its own play, pause and stop buttons and to the list adapter's item
 * clicks and context menu requests. It does all player work from the main thread, either by
 * calling the bound service or by sending it start intents.
 */
public class Radio245747 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener, PlaylistEvents.OnTrackSelectedListener, PlaylistEvents.ContextListener {

    /**
     * Bound player service, set in playerConnection and cleared in onDestroy; it stays null until
     * the first connection, so most callers test it before use.
     */
    private AudioService audioService;
    /**
     * Cache service reference set by cacheConnection; when it is null, the download and delete
     * actions fall back to start intents sent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    /**
     * A non-null receiver means it is registered with broadcastManager: onStart creates and
     * registers each one, and onStop unregisters it and sets it back to null, so neither step is
     * repeated.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set first thing in onCreate; onStart and onStop use it without a null check, so that order
     * must hold.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Refreshed from the player preferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private boolean cacheBound;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnectionHandle cacheStatus;
    /**
     * Background reconciliation of cache state; onStop cancels it and drops the reference so its
     * result is not applied to a stopped activity.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * True when the resource arrays describe a playlist that the manager service must expand. It
     * decides whether onStop saves the playlist and whether onRestart expands or reloads it, and
     * it survives recreation through the saved state.
     */
    private boolean playlistExpandable;

    private static boolean firstLaunch = true;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * When true and no explicit track index is waiting, track 0 is played once the service and
     * playlist are both present; the connection callback and refreshList clear it after acting.
     */
    private boolean autoPlayPending;
    /**
     * Set when the framework asks for a non-configuration instance and reset in onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;

    /**
     * Refresh menu item found in onCreateOptionsMenu; it is null before the menu exists or when
     * the refresh action is removed.
     */
    private MenuItem refreshMenuItem;

    /**
     * Records that the refresh spinner was requested before the menu item existed, so
     * onCreateOptionsMenu can show it later; it is kept across recreation.
     */
    private boolean progressWhenReady;
    /**
     * Whether the options menu keeps the refresh item; set for expandable playlists and kept
     * across recreation.
     */
    private boolean needRefreshAction;

    /**
     * Index handed to AppLabels.getLabel for the fallback share text.
     */
    int lastPosition = -1;

    /**
     * Sound type (1 ringtone, 2 notification, 3 alarm) waiting on a permission answer; -1 means
     * nothing is pending. It is set with pendingSoundPosition and both are reset together on every
     * outcome.
     */
    private int pendingPermissionRequest = -1;
    private int pendingSoundPosition = -1;

    /**
     * A single Toast reused by showToast, so a new message replaces the one on screen instead of
     * queuing behind it.
     */
    private Toast toast = null;

    /**
     * Default for the player type extra read from state broadcasts.
     */
    private static final int PLAYER_TYPE_DEFAULT = 0;

    private int toolbarColor;
    /**
     * Tint for the control icons and texts, used until applyToolbarColor replaces it.
     */
    private int toolbarIconColor = 0xdfffffff;
    private int toolbarAccentColor = 0xdfffffff;
    /**
     * serviceBound follows the connection callbacks, and bindPending is set as soon as bindService
     * is called. onStart binds only when both are false, and onStop unbinds when either is true,
     * so a bind still in flight is also released.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;

    /**
     * Each flag both adds its context menu entry in onCreateItemContextMenu and allows the
     * matching action in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;

    /**
     * Whether the share item stays in the options menu, shown as an action; otherwise it is
     * removed.
     */
    private boolean showShareAction = false;

    /**
     * Visibility the next blink tick applies to the time text; it flips on every tick.
     */
    private boolean blinkState = false;

    /**
     * Shared checker consulted by isParentReachable.
     */
    private static AndromoActivity.ParentChecker andromoHelper = new AndromoActivity.ParentChecker();

    /**
     * Created on the thread that builds the activity, so posted runnables run there; task
     * callbacks use it to change dialogs and show toasts.
     */
    private final Handler handler = new Handler();

    /**
     * While the player is paused on this playlist, each tick of the controller shows or hides the
     * time text, producing a blink; callers stop it and force the text visible when playback
     * resumes, stops or prepares.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
                blinkState = !blinkState;
            }
        }
    });

    /**
     * Display rotation captured in onCreate, -1 if the display could not be read.
     */
    private int rotation = -1;

    /**
     * Once a second while the service is playing, copies the playback position into the seek bar
     * (when present) and the time text, then reposts itself; the chain ends on the first tick that
     * finds the service not playing. A position of -1 shows "0:00" and sets the seek bar to -1.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int i = audioService.getPosition();
                    if (i != -1) {
                        seekBar.setProgress(i);
                        setTimeText(TimeFormatter.format(i));
                    } else {
                        seekBar.setProgress(i);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The repost goes through the seek bar when there is one, otherwise
                        // through the time view.
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    int i = audioService.getPosition();
                    if (i != -1) {
                        setTimeText(TimeFormatter.format(i));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Binds the activity to the player service; the connected callback merges playlists and starts
     * any requested track.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is cast to ServiceBinder and the service is taken from its serviceRef, so
            // the later null checks on audioService cover the case where that reference yields
            // nothing.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;

            // Runs before any playlist handoff, so it only updates the controls if the service was
            // already holding this playlist.
            updatePlaybackState();

            if (audioService != null && isPlayingCurrentPlaylist()) {
                // The service is paused on the current playlist, so blink the time
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) blinker.start();
                }
            }

            // An empty or missing service playlist is replaced with ours. When the service already
            // holds an equivalent list, the activity adopts the service's own object so both share
            // one current index, and the adapter is repointed to it. A different, non-empty
            // service playlist is left alone.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    // The service has no playlist, so hand it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(p)) {
                    // The service is playing the same playlist
                    playlist = p;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    // Update the list adapter with this playlist
                    AudioListAdapter alAdapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (alAdapter != null) {
                        alAdapter.setPlaylist(p);
                    }
                }

                // An explicit track index from the launch intent takes precedence over
                // autoPlayPending; either one is consumed here so a later reconnect does not
                // replay it.
                if (autoPlayTrackIndex >= 0) {
                    playTrack(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The cache service is asked to use its current data file and to merge in the entries
            // stored under this activity's own cache file.
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio245747_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Losing the cache service also drops cacheStatus.
            cacheBound = false;
            cacheStatus = null;
        }
    };

    /**
     * Sets a ringtone, notification or alarm sound for a list position once WRITE_EXTERNAL_STORAGE
     * is granted. soundType 1, 2 or 3 doubles as the permission request code, and position is
     * stored so onRequestPermissionsResult can finish the job. Example: soundType 2, position 5,
     * with permission already held, calls setSoundFromItem(5, TYPE_NOTIFICATION) at once and
     * clears the pending values.
     */
    private void startSetSoundWithPermission(int soundType, int position) {
        pendingPermissionRequest = soundType;
        pendingSoundPosition = position;

        // Without the permission, the request is deferred to the system dialog and the pending
        // values are kept for the result callback.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform says a rationale should be shown, an explanation dialog comes
            // first; only its positive button sends the request, and any other outcome clears the
            // pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(
                        getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int i) {
                                switch (i) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(
                                            Radio245747.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingSoundPosition = -1;
                                    break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingPermissionRequest = -1;
                                pendingSoundPosition = -1;
                            }
                        });
            } else {
                // The request code is the sound type itself, which onRequestPermissionsResult
                // matches against the PERMISSION_REQUEST constants.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            // Values other than 1 to 3 fall through and only clear the pending state.
            switch (soundType) {
            case 1:
                setSoundFromItem(position, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSoundFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSoundFromItem(position, RingtoneManager.TYPE_ALARM);
                break;
            }
            pendingPermissionRequest = -1;
            pendingSoundPosition = -1;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Returning from the stopped state restores an expandable playlist: a status of EXPANDED
     * expands it again, and a status of SAVED reloads the saved file with a maximum age of
     * 86400000 ms (24 hours).
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            // If the playlist was expanded, expand it again. If saved, load it
            PlaylistStatus status = Radio245747_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    /**
     * Saves the track info dialog, the pending lookup, the last failed stream uri, the status text
     * and the menu flags under keys that onCreate reads back; the key strings must match exactly
     * on both sides.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoTrack != null) outState.putParcelable("GettingTrackInfo", gettingTrackInfoTrack);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is read from the live dialog view here so that onPrepareDialog can
        // scroll the recreated dialog to the same spot.
        if (showingTrackInfo && trackInfoView != null) {
            View scroll = trackInfoView.findViewById(R.id.scrollview);
            if (scroll != null) {
                trackInfoScrollY = scroll.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Stores the list scroll position and current track before the activity leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration change is retaining the instance; onPause clears it again.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Binds the player, registers the three local receivers and refreshes the controls. Each step
     * is guarded, so a second onStart without onStop repeats none of them.
     */
    @Override
    public void onStart() {
        super.onStart();

        // Reloads the chosen player type from the stored preferences every time the activity
        // starts.
        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending is set before bindService so that onStop unbinds even if the connection
        // callback never arrives.
        if (!serviceBound && !bindPending) {
            bindPending = true;

            Intent intent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Player broadcasts: state, now playing text, position, track change and error.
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

        // Results from the service that sets ringtone, notification and alarm sounds.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Outcomes of the playlist manager's load, save and expand work.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.Radio245747.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245747.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245747.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245747.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Runs after the receivers are registered, so later broadcasts continue from the state
        // shown here.
        updatePlaybackState();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save an expandable playlist unless a save is already running
        if (playlistExpandable) {
            if (!Radio245747_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Stops any cache reconciliation so its completion cannot touch the list after the
        // activity stops.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // If the service is bound or a bind is pending, unbind
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        // Unregister all receivers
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

        // The cached views are dropped so setTrackTitle and the state receiver look them up again
        // on the next start, and any refresh spinner is cleared.
        trackTitleView = null;
        seekBar = null;
        hideRefreshItem();
    }

    @Override
    protected void onUserLeaveHint() {
        // empty on purpose
    }

    /**
     * Cancels a running track info lookup and drops the player reference before the activity is
     * destroyed.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the control buttons and the shuffle and repeat indicators; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v == null) return;

        final int id = v.getId();
        // Play hands the whole playlist to the service and starts it at the playlist's current
        // index, or index 0 when there is no playlist; without a bound service the click does
        // nothing.
        if (id == R.id.play) {
            if (audioService != null) {
                // Hand the player this playlist and ask it to play the current track
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            } else {
                return;
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service only while it holds this playlist. Otherwise the
            // local playlist's current index moves and the list is redrawn, which only moves the
            // highlight and starts nothing.
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    recyclerView.getAdapter().notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // The shuffle indicator toggles between SEQUENTIAL and SHUFFLE, starting from the mode
            // getPlaylistMode reports.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // The repeat indicator cycles OFF, ONE_TRACK, ALL_TRACKS, OFF. A missing playlist
            // counts as OFF, so the first press selects ONE_TRACK, which setRepeatMode still
            // passes to the service and to the preferences.
            switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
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
                break;
            }
        }
    }

    /**
     * Inflates the options menu and trims it to the share and refresh items that this activity's
     * state allows.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                {
                    if (share != null) {
                        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        share.setIcon(R.drawable.ic_share_black_24dp);
                    }
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // A spinner requested before the menu existed (progressWhenReady) is shown as soon as the
        // refresh item is found.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady) {
                showRefreshItem();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Passes the inflater and menu to the base class overload.
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Playlist.ShuffleMode m;
        Playlist.RepeatMode p;
        boolean handled = false;

        // Menu items not matched here, or matched without setting handled, are also passed to the
        // base class.
        switch (menuItem.getItemId()) {
        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
            break;

        // The shuffle items leave handled false, so the base class also receives them after the
        // mode changes.
        case R.id.shuffle_mode_on:
            m = Playlist.ShuffleMode.SHUFFLE;
            setShuffleMode(m, null);
            break;

        case R.id.shuffle_mode_off:
            m = Playlist.ShuffleMode.SEQUENTIAL;
            setShuffleMode(m, null);
            break;

        // The repeat items act only when a playlist exists; without one, the selection goes to the
        // base class unchanged.
        case R.id.repeat_mode_off:
            if (playlist != null) {
                p = Playlist.RepeatMode.OFF;
                setRepeatMode(p, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null) {
                p = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(p, null);
                handled = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null) {
                p = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(p, null);
                handled = true;
            }
            break;

        // Builds the share text from the service's now playing text, skipping the no_track
        // placeholder, and appends the item uri for remote items. Without a track in the service
        // it describes the playlist's current item. Example: text "Song" on a remote item with uri
        // U gives the listening_to text for "Song" followed by " U".
        case R.id.share:
            String message = "";

            if (audioService != null && audioService.hasTrack()) {
                String track = audioService.getNowPlayingText();

                if (track != null && track.length() > 0) {
                    if (!track.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, track);
                    }
                }

                AudioItem i = audioService.getCurrentItem();
                if (i != null && i.isRemote()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += i.uri;
                }
            } else {
                if (playlist != null) {
                    int i = playlist.getCurrentIndex();
                    if (i != -1) {
                        AudioItem item = playlist.getCurrentItem();
                        message = describeItem(item);
                    }
                }
            }

            // An empty message falls back to the listening_to text around the app label at
            // lastPosition.
            if (message.length() == 0) {
                message = getString(R.string.listening_to, AppLabels.getLabel(this, lastPosition));
            }

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, message);
            startActivity(sendIntent);
            handled = true;
            break;

        // Refresh saves the list position, then asks the manager to rebuild the playlist; the
        // spinner stays until PLAYLIST_EXPANDED or an expand error arrives.
        case R.id.refresh:
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
            break;

        // Stop sends the service's stop action when bound and counts as handled either way.
        case R.id.stop:
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            handled = true;
            break;
        }

        return handled || super.onOptionsItemSelected(menuItem);
    }

    /**
     * Fills the two managed dialogs each time they are shown: the track info dialog from the
     * trackInfo fields, and the progress dialog by starting the matching info lookup.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
        // The info dialog is filled only while showingTrackInfo is set and the view built in
        // onCreateDialog exists.
        case DIALOG_TRACK_INFO:
            if (!showingTrackInfo || trackInfoView == null)
                break;

            // An empty or null title is replaced with the track_has_no_title text.
            TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                String t = (trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title);
                titleText.setText(t);
            }

            // Each section (artist, album, year, stream statistics, description) has a heading, a
            // rule line and a text; a null or empty value hides all three with GONE so no blank
            // gap is left.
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
            TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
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
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    // The saved scroll offset is applied in a posted runnable, so it runs after
                    // the dialog has laid out its new text.
                    final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scroll != null) {
                        scroll.post(new Runnable() {
                            @Override
                            public final void run() {
                                scroll.scrollTo(0, trackInfoScrollY);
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
            break;

        case DIALOG_GETTING_TRACK_INFO:
            final AudioItem track = gettingTrackInfoTrack;
            if (track != null) {
                // Live streams get statistics from the stream server. A null or empty result
                // records the uri in lastBadHtml, so reopening the dialog for that same uri skips
                // the request and shows the dialog with empty statistics.
                if (track.type.isLiveStream()) {
                    // Streams get their listener statistics from the stream server.
                    // If the html hasn't changed since the last shoutcast fail, don't bother trying again
                    if (isNewHtml(track.uri)) {
                        gettingTrackInfoTrack = track;
                        StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                            @Override
                            public final void onStatsLoaded(ListenerStats stats) {
                                if (stats == null || stats == ListenerStats.empty()) {
                                    lastBadHtml = track.uri;
                                }
                                showTrackInfo(track, stats);
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(track.uri);
                    } else {
                        showTrackInfo(track, ListenerStats.empty());
                    }
                } else {
                    gettingTrackInfoTrack = track;

                    // File tracks read their tags; the listener closes the progress dialog and
                    // opens the info dialog.
                    TrackInfoListener listener = new TrackInfoListener() {
                        @Override
                        public final void onTrackInfo(final TrackInfo info) {
                            // The file's tags fill the dialog; an unreadable file (null) or an
                            // empty tag title falls back to the item's own title.
                            trackInfoTask = null;
                            gettingTrackInfoTrack = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                            trackInfoTitle = (info != null && info.title != null && info.title.length() > 0) ? info.title : track.title;
                            trackInfoArtist = (info != null) ? info.artist : "";
                            trackInfoAlbum = (info != null) ? info.album : "";
                            trackInfoYear = (info != null) ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = track.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    // Assets are opened from the app's asset folder; a non-empty playlist
                    // audioFolder is prefixed, so folder "audio" and uri "a.mp3" open
                    // "audio/a.mp3".
                    if (track.isAsset()) {
                        AssetInfoTask assetsTask = new AssetInfoTask(listener);
                        trackInfoTask = assetsTask;

                        try {
                            String fileName = track.uri;
                            String folder = playlist != null ? playlist.audioFolder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            assetsTask.execute(getAssets().openFd(fileName));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoTrack = null;
                            final Handler h = handler;
                            if (h != null)
                                h.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);

                                        showToast(getString(R.string.track_has_no_title));
                                    }
                                });
                        }
                    } else {
                        // Any other non-stream track is read from its uri by the remote task.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(track.uri);
                    }
                }
            } else {
                // With no track to look up, the progress dialog is removed by a posted runnable
                // instead of being left open.
                final Handler h = handler;
                if (h != null) {
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
            }
            break;
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the banner into the content ad layout after the base class handles the delayed
        // load.
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Builds the "listening to" text. Example: title "A", artist "B" and year "2000" give "A (B,
     * 2000)", and with isRemote the uri follows after a space. Without a title, only the uri is
     * used. A null item gives the text with an empty detail.
     */
    private String describeItem(AudioItem item) {
        String details = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                details = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    details += " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasYear) {
                            details += ", " + year;
                        }
                    } else if (hasYear) {
                        details += year;
                    }
                    details += ")";
                }

                if (item.isRemote()) {
                    if (details.length() > 0) {
                        details += " ";
                    }
                    details += item.uri;
                }
            } else {
                // With no title, the text is just the uri, or empty when the uri is also empty.
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    details = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, details);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as the adapter's no-position value, are ignored.
        if (position < 0) return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids on the added entries name the action (1 to 3 sound types, 4 share, 6 track info),
     * and item ids carry the list position read back in onContextItemSelected.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, final int position) {
        if (playlist == null) return;
        if (!playlist.isValidIndex(position)) return;
        AudioItem track = playlist.getItem(position);
        if (track != null) {
            menu.setHeaderTitle(track.title);
            // The track info entry is offered only when the position has an item.
            menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Ringtones need a telephony device (no Wi-Fi-only devices)
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Dispatches a context menu choice by group id, with the item id as the playlist position;
     * choices with item id -1 or an unknown group go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        final int category = item.getGroupId();
        switch (category) {
        case 6:
            // Show the track's details
            if (playlist != null) {
                AudioItem track = playlist.getItem(id);
                if (track != null) {
                    gettingTrackInfoTrack = track;
                    showDialog(DIALOG_GETTING_TRACK_INFO);
                }
            }
            break;

        // Each sound type first needs WRITE_SETTINGS; without it the settings screen is requested
        // and the flow resumes from onActivityResult with the same type and position.
        case PERMISSION_REQUEST_RINGTONE:
            if (ringtoneAllowed) {
                if (canWriteSettings()) {
                    startSetSoundWithPermission(PERMISSION_REQUEST_RINGTONE, id);
                } else {
                    requestSettingsPermission(PERMISSION_REQUEST_RINGTONE, id);
                }
            }
            break;

        case PERMISSION_REQUEST_NOTIFICATION:
            if (notificationAllowed) {
                if (canWriteSettings()) {
                    startSetSoundWithPermission(PERMISSION_REQUEST_NOTIFICATION, id);
                } else {
                    requestSettingsPermission(PERMISSION_REQUEST_NOTIFICATION, id);
                }
            }
            break;

        case PERMISSION_REQUEST_ALARM:
            if (alarmAllowed) {
                if (canWriteSettings()) {
                    startSetSoundWithPermission(PERMISSION_REQUEST_ALARM, id);
                } else {
                    requestSettingsPermission(PERMISSION_REQUEST_ALARM, id);
                }
            }
            break;

        // Shares the describeItem text for the chosen position, with toasts when the playlist or
        // item is missing.
        case 4:
            if (shareAllowed) {
                Intent shareIntent = null;

                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(id);
                    if (selectedItem != null) {
                        String message = describeItem(selectedItem);

                        if (message.length() == 0) {
                            message = getString(R.string.listening_to, AppLabels.getLabel(this, lastPosition));
                        }

                        shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }

                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;

        case 11: {
            // Download the track and play it once cached
            if (playlist == null) {
                break;
            }
            AudioItem track = playlist.getItem(id);
            // Only downloadable items that are not live streams can be fetched; other choices end
            // silently.
            if (track == null || !track.isDownloadable() || track.type.isLiveStream()) {
                break;
            }

            // Each PendingIntent gets a separate code from RequestCodes.next(), so the play intent
            // and the nested playlist load intent do not replace each other or earlier ones.
            int requestCode = RequestCodes.next();
            Playlist p = playlist;
            String title = track.title;

            // The play intent carries everything needed to restart playback later: track index,
            // player type 3, playlist id, manager prefix, title when non-empty, and a
            // PendingIntent that reloads the saved playlist file.
            Intent autoplay = new Intent("com.beldanix.show.de.piolin.radio.audio.action.PLAY", null, this, AudioService.class);
            autoplay.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", id);
            autoplay.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
            if (p != null) {
                autoplay.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_ID", p.id);
            }
            autoplay.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_MANAGER_PREFIX",
                    Radio245747_PlaylistManager.getPrefix());
            if (title != null && !title.isEmpty()) {
                autoplay.putExtra("com.beldanix.show.de.piolin.radio.extra.TITLE", title);
            }

            Intent loadIntent = Radio245747_PlaylistManager.buildLoadIntent(this, "Radio245747_playlist.json");
            autoplay.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

            PendingIntent playTrack = PendingIntent.getService(this, requestCode, autoplay, 0);
            if (playTrack != null) {
                // With the cache service bound, the download is requested directly with the play
                // intent attached; otherwise a DOWNLOAD intent with AUTOPLAY true carries it.
                if (audioCacheService != null) {
                    audioCacheService.downloadFile(track.uri, false, true, playTrack);
                } else {
                    Intent intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", track.uri);
                    intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", true);
                    intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT", playTrack);
                    startService(intent);
                }
                getEventName();
                getActivityTitleForAnalytics();
            } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
            break;
        }

        case 12: {
            if (playlist == null) {
                break;
            }
            AudioItem track = playlist.getItem(id);
            if (track == null || !track.isDownloadable() || track.type.isLiveStream()) {
                break;
            }

            // Queues the download without autoplay, directly or through a DOWNLOAD start intent.
            if (audioCacheService != null) {
                audioCacheService.requestDownload(track.uri, false);
            } else {
                Intent intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", track.uri);
                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", false);
                startService(intent);
            }
            break;
        }

        case 13:
            // Cancelling is only possible through a bound cache service.
            if (playlist != null && audioCacheService != null) {
                AudioItem track = playlist.getItem(id);
                if (track != null) {
                    audioCacheService.cancelDownload(track.uri);
                }
            }
            break;

        // Both groups start the chosen position through playTrack.
        case 14:
        case 15:
            playTrack(id);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        // Pause and stop act only when the position is the service's current track in this
        // playlist.
        case 16:
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        case 17:
            if (audioService != null && playlist != null
                    && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
            break;

        case 18:
            if (playlist != null && audioService != null) {
                boolean changed = false;
                // Only if it's the current track do we need to stop playing before resetting its size
                boolean isCurrent = playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(id);
                if (isCurrent) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    // The current track is rewound before its cached size is reset to 0. Any other
                    // track only has its size reset, which needs the cache service, and the list
                    // is redrawn only when something changed.
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(id), 0);
                    }
                    changed = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setItemSize(playlist.getUri(id), 0);
                    changed = true;
                }
                if (changed) {
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
            }
            break;

        // Deletes the cached file for the item, directly or through a DELETE start intent.
        case 19:
            if (playlist != null) {
                AudioItem track = playlist.getItem(id);
                if (track != null) {
                    if (audioCacheService != null) {
                        audioCacheService.deleteCachedFile(track.uri);
                    } else {
                        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", track.uri);
                        startService(intent);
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
     * Asks the playlist manager to write the current playlist to the JSON file; the playlist
     * itself goes through setCurrentPlaylist, and the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245747.PlaylistManager.action.SAVE", null, this, Radio245747_PlaylistManager.class);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245747_playlist.json");
        Radio245747_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Resolves the shuffle mode from the activity's playlist, then the service's, and defaults to
     * SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode m = null;
        if (m == null) {
            if (playlist != null) {
                m = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    m = audioService.getShuffleMode();
                } else {
                    m = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return m;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index, in the activity's own preferences. commit writes
     * synchronously before onPause returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int i = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (i == RecyclerView.NO_POSITION) {
                i = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", i);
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
     * Scrolls back to the stored row, 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int i = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }
    }

    /**
     * A separate preferences file for the shuffle and repeat modes, distinct from the
     * activity-level file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.beldanix.show.de.piolin.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Turns stream statistics into dialog text and shows the info dialog. Called from the stream
     * task's listener, so the dialog work is posted to the handler.
     */
    private void showTrackInfo(final AudioItem track, final ListenerStats stats) {
        trackInfoTask = null;
        gettingTrackInfoTrack = null;

        final Handler h = handler;
        if (h != null) {
            h.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    if (stats != null && stats != ListenerStats.empty()) {
                        String line = System.getProperty("line.separator");
                        // A non-empty song title is added under the station title after two line
                        // separators: "Station", then a blank line, then "Song".
                        trackInfoTitle = stats.getSongTitle().length() > 0 ? track.title + line + line + stats.getSongTitle() : track.title;

                        StringBuilder sb = new StringBuilder();
                        // stats.online of 0 picks the offline text and any other value the online
                        // one; the listener counts, peak, maximum and bitrate follow, one per
                        // line.
                        sb.append(getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(line);
                        sb.append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners));
                        sb.append(line);
                        sb.append(getString(R.string.metadata_peak_listeners, stats.peakListeners));
                        sb.append(line);
                        sb.append(getString(R.string.metadata_max_listeners, stats.maxListeners));
                        sb.append(line);
                        sb.append(getString(R.string.metadata_bitrate, stats.bitrate));

                        trackInfoShoutcast = sb.toString();
                    } else {
                        trackInfoTitle = track.title;
                        trackInfoShoutcast = "";
                    }
                    // Stream items have no artist, album or year, so those sections are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = track.description;

                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewHtml(track.uri);
                }
            });
        }
    }

    /**
     * Points the list at the current playlist, creating the adapter on the first call and swapping
     * its playlist afterwards, then restores the scroll position and handles pending autoplay.
     */
    private void refreshList() {
        if (recyclerView == null) return;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio245747));
        } else {
            AudioListAdapter al = (AudioListAdapter)recyclerView.getAdapter();
            if (al != null) al.setPlaylist(playlist);
        }
        restoreListPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrackIndex >= 0) {
                // Play the requested track unless the player is paused on this playlist
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                // A requested track plays when the player is stopped, or when it is paused on a
                // different list. A player paused on this list is left paused. The index is
                // cleared whether or not the track played.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrackIndex);
                }

                autoPlayTrackIndex = -1;
            } else {
                // Without a requested index, nothing plays unless autoPlayPending is set; track 0
                // then plays under the same stopped or paused-elsewhere rule, and the flag is
                // cleared.
                if (!autoPlayPending) {
                    return;
                }

                boolean sameList = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Lower-cases the literal and appends a suffix, giving "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Starts a full rebuild of the playlist from the resource arrays in the manager service, which
     * saves the result to the JSON file. The outcome arrives as PLAYLIST_EXPANDED or an ERROR
     * broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245747.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio245747_PlaylistManager.class);

        // An empty playlist with the fixed id, current shuffle mode and repeat OFF is registered
        // with the manager first; the intent then carries only resource ids and options.
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Radio245747/radio_playlist_38";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio245747_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio245747_track_files);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio245747_track_titles);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio245747_track_descriptions);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio245747_track_types);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245747_playlist.json");
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Shows the refresh spinner, or defers it until the menu exists.
        showRefreshItem();
    }

    /**
     * Asks the manager to load the saved JSON playlist if it is no older than maxAgeInMillisecs;
     * the reply is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeInMillisecs) {
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245747.PlaylistManager.action.LOAD",
                null,
                this,
                Radio245747_PlaylistManager.class);

        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245747_playlist.json");
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillisecs);
        startService(intent);
    }

    /**
     * Removes the spinner and clears the deferred request, so a later onCreateOptionsMenu does not
     * bring it back.
     */
    private void hideRefreshItem() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressWhenReady = false;
    }

    /**
     * When the menu item does not exist yet, only the flag is set and onCreateOptionsMenu shows
     * the spinner later.
     */
    private void showRefreshItem() {
        progressWhenReady = refreshMenuItem == null;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
    }

    /**
     * Tints the play, pause and stop icons and colors the title and time texts. An iconColor of -1
     * takes the primary color of the toolbar theme, if the theme attribute resolves.
     */
    private void applyToolbarColor(int iconColor) {
        // Set the play and pause icon color to adapt to the toolbar color
        if (iconColor == -1) {
            // Use the theme color
            int r = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (r != 0) {
                toolbarIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, r));
            }
        } else {
            toolbarIconColor = iconColor;
        }

        // The accent starts as the icon color and is replaced by the theme's secondary color when
        // the toolbar theme resolves.
        toolbarAccentColor = toolbarIconColor;
        {
            int r = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (r != 0) {
                toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, r), toolbarIconColor);
            }
        }

        // SRC_IN replaces each icon's colors with the tint while keeping its shape.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(toolbarIconColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(toolbarIconColor);
        }

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null) {
            stopIcon.setColorFilter(toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Delegates the parent check to the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return Radio245747.andromoHelper.isReachable(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * A panelColor of -1 keeps the current control bar background; the text color is applied
     * either way.
     */
    @Override
    protected void onToolbarSwatchReady(int panelColor, int textColor) {
        if (panelColor != -1) {
            toolbarColor = panelColor;

            LinearLayout cl = (LinearLayout) findViewById(R.id.music_controls);
            if (cl != null) {
                cl.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio245747_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Sets up views, restores dialog and menu state, and gets the playlist from the resource
     * arrays or the manager service. It must set broadcastManager before onStart runs.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio245747_activity_title);

        // The control bar is a ViewStub filled with the radio controls layout; setInflatedId(-1)
        // keeps the layout's own id on the inflated view.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons route their clicks to onClick; each one is looked up once and kept.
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

        // Initialize the RecyclerView to be used for displaying the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list assumes a fixed size and uses a vertical linear layout.
        recyclerView.setHasFixedSize(true);
        // Specify a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showingInfo;

        // Restores the track info fields and flags. A saved pending lookup track also counts as
        // showing info, which changes the load age used below.
        if (savedInstanceState != null) {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoTrack = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoTrack != null) {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved status text is put back on the title at once.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingInfo = false;
        }

        // A launch intent may request a track index through "AutoPlayTrack"; -1 means none.
        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Load the playlist from a JSON file or from an array.
        autoPlayPending = false;
        // If the manager is already loading, no second request is made and the result arrives
        // through the playlist receiver.
        if (!Radio245747_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio245747_track_types,
                    R.array.Radio245747_track_files);

            // Expandable playlists are loaded from the saved JSON file; otherwise the
            // playlist is built directly from the resource arrays.
            if (playlistExpandable) {
                needRefreshAction = true;
                // A normal start accepts a saved file up to 86400000 ms (24 hours) old; while a
                // track info dialog or lookup is being restored, 0 is passed instead.
                long maxAge = (!showingTrackInfo && !showingInfo) ? 86400000L : 0L;
                loadPlaylist(maxAge);
            } else {
                // A fixed playlist is built directly from the four resource arrays and shown at
                // once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

                builder.id = "Radio245747/radio_playlist_38";
                builder = builder.withResources(this,
                        R.array.Radio245747_track_files, R.array.Radio245747_track_titles, R.array.Radio245747_track_descriptions,
                        R.array.Radio245747_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();
                playlist = builder.build();
                refreshList();
            }
        } else {
            // On a fresh start during a running load, the expandable flag is recomputed because
            // there is no saved state to restore it from.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio245747_track_types,
                        R.array.Radio245747_track_files);
            }

            // If the playlist is expanding, show the refresh action
            if (Radio245747_PlaylistManager.isExpanding(this)) {
                showRefreshItem();
            }
        }

        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        // Keeps the current display rotation.
        Display d = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (d != null) {
            rotation = d.getRotation();
        }

        // -1 tells applyToolbarColor to use the toolbar theme color.
        int KEEP_DEFAULT_COLOR = -1;
        applyToolbarColor(KEEP_DEFAULT_COLOR);
    }

    /**
     * Builds the info dialog around an inflated layout and the progress dialog for lookups; other
     * ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
        case DIALOG_TRACK_INFO:
            // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState can
            // read its scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialogInterface, int i) {
                            // Closing the dialog by either path clears the flag, so a recreated
                            // activity does not reopen it.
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

        case DIALOG_GETTING_TRACK_INFO:
            ProgressDialog progress = new ProgressDialog(this);
            dialog = progress;
            progress.setMessage(getString(R.string.getting_track_info));
            progress.setIndeterminate(true);
            progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialogInterface) {
                    // Cancelling the progress dialog cancels the running lookup and removes the
                    // dialog, so its result never opens the info dialog.
                    if (trackInfoTask != null) {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        gettingTrackInfoTrack = null;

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
     * Updates the controls from player broadcasts; every broadcast is ignored while the service is
     * holding a different playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final boolean isPlaying = isPlayingCurrentPlaylist();

            if (!isPlaying) return;

            if ("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED".equals(action)) {
                String value = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.STATE");
                intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", PLAYER_TYPE_DEFAULT);
                // The STATE extra must name a PlaybackState constant; valueOf throws for a null or
                // unknown name.
                switch (AudioService.PlaybackState.valueOf(value)) {
                // Preparing shows the new now playing text, switches to the pause button, stops
                // the blink and resets the time to "0:00".
                case Preparing:
                    if (audioService != null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    updatePlayControls(true);

                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    break;

                // Stopped resets the time and seek bar, shows the play button and blanks the title
                // unless it already shows the no_track text.
                case Stopped:
                    if (seekBar == null) {
                        seekBar = (SeekBar) findViewById(R.id.seekbar);
                    }
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setTimeText("0:00");
                    updatePlayControls(false);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    updatePlaybackState();
                    updatePlayControls(true);
                    if (blinker != null && currentTimeView != null) {
                        blinker.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                    }
                    break;

                // Paused shows the play button and starts the time text blinking.
                case Paused:
                    updatePlayControls(false);
                    if (blinker != null) {
                        blinker.start();
                    }
                    break;

                default:
                    break;
                }
                {
                    // After any state change the list is redrawn so row indicators match the new
                    // state.
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
            } else if ("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts carry milliseconds in SEEK_POSITION, default 0, and update
                // the seek bar when present and the time text.
                if (seekBar != null) {
                    int progress = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);

                    setTimeText(TimeFormatter.format(progress));
                } else {
                    int progress = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.NOW_PLAYING_TEXT");
                // Empty titles become the no_track text; a real title that arrives while stopped
                // is blanked if the title already shows something else.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                            if (statusText != null
                                    && !statusText.equals(getString(R.string.no_track))) {
                                title = "";
                            }
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.beldanix.show.de.piolin.radio.broadcast.ERROR".equals(action)) {
                // Player errors replace the title text; a null message is ignored.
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

    /**
     * Applies playlist manager results. A loaded or expanded playlist replaces the activity's
     * playlist and is synced into the service, and a missing file triggers an expand.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.beldanix.show.de.piolin.radio.Radio245747.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Measured before the playlist is replaced: true when the service is bound and
                // either has no playlist or holds one equivalent to the old one.
                boolean sameList = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                // A loaded playlist always gets repeat OFF and the activity's current shuffle
                // mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio245747_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // Use the loaded playlist
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Populate the view
                    refreshList();
                    // The loaded list is saved straight back and handed to the service when
                    // sameList holds; then the controls are refreshed and the blink restarts if
                    // the player is paused on it.
                    savePlaylist();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackState();
                    // Blink the time if the player is paused on this playlist
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.beldanix.show.de.piolin.radio.Radio245747.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file: the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.beldanix.show.de.piolin.radio.Radio245747.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean sameList = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist p = Radio245747_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    // Use the expanded playlist
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    // Populate the view
                    refreshList();
                    if (sameList) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // The spinner is cleared after an expand even when the manager has no playlist.
                hideRefreshItem();
            } else if ("com.beldanix.show.de.piolin.radio.Radio245747.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do now
            } else if ("com.beldanix.show.de.piolin.radio.Radio245747.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                // changes the UI, by clearing the spinner.
                String stateName = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    PlaylistStatus state = PlaylistStatus.valueOf(stateName);
                    switch (state) {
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

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (!"com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reconciles each playlist item's cache entry with the files on disk, the network and the
     * player, returning true when anything changed. The activity field must be set before
     * execution, and cancellation is checked before each item.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio245747 activity;

        @Override
        protected final void onCancelled() {
            // empty on purpose
        }

        @Override
        protected final Object doInBackground(Object[] objects) {
            boolean changed = false;
            // With no playlist or no cache service it returns false without touching anything.
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean onWifi = NetworkUtils.isWifi();
                boolean hasConnectivity = NetworkUtils.isOnline();
                if (activity.audioService != null) {
                    boolean activePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is playing another playlist, an empty item stands in so no
                    // item of this list matches as active.
                    AudioItem activeItem = activePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        // Get the item's cache status
                        String fromURI = item.uri;
                        boolean audioItemActive = item.isSameAs(activeItem);
                        if (activity.audioCacheService.isItemSaved(fromURI)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromURI);
                            // A pinned entry stays pinned only on Wi-Fi with its file present;
                            // otherwise the pin is cleared.
                            if (cacheItem.pinned) {
                                if (!(onWifi && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                    activity.audioCacheService.setItemFlag(fromURI, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (onWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(fromURI, true);
                                } else {
                                    activity.audioCacheService.setItemState(fromURI, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;

                            // With connectivity, QUEUED downloadable non-stream items are
                            // requested again. PLAYING or STREAMING entries that are not the
                            // active item are set to STOPPED.
                            if (hasConnectivity && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.requestDownload(item.uri, false);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING
                                    || state == CacheItem.CacheState.STREAMING)
                                    && (!activePlaylist || !audioItemActive)) {
                                activity.audioCacheService.setItemState(fromURI, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The active item's entry reflects the player: STREAMING or PLAYING while
                        // playing, PAUSED while paused.
                        if (activePlaylist && audioItemActive) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setItemState(fromURI, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setItemState(fromURI, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemState(fromURI, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // There is no player service running
                    int itemCount = activity.playlist.size();
                    // Without a player only the pin and download rules run, and entries that need
                    // no change are skipped with continue so they do not count.
                    for (int i = 0; i < itemCount; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null)
                            continue;

                        String fromURI = item.uri;
                        if (activity.audioCacheService.isItemSaved(fromURI)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromURI);
                            if (cacheItem.pinned) {
                                if (onWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setItemFlag(fromURI, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (onWifi && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                    activity.audioCacheService.setItemFlag(fromURI, true);
                                } else {
                                    activity.audioCacheService.setItemState(fromURI, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object changed) {
            // A cancelled task or an unchanged result leaves the list as it is; otherwise the
            // adapter is told to redraw.
            if (!isCancelled()) {
                if (((Boolean) changed).booleanValue()) {
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter a = activity.recyclerView.getAdapter();
                        if (a != null)
                            a.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // Whether the cache file exists on disk
    private boolean isCachedFileAvailable(String fileName) {
        // A null or empty name counts as absent without touching the file system.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    // Carries the service's current track and state over to a newly loaded playlist
    private void syncServicePlaylist(Playlist loaded) {
        // The loaded playlist is handed to the service, with the service's current track and
        // playback state carried over when its playlist matches.
        if (audioService != null && loaded != null) {
            Playlist pl = audioService.getPlaylist();
            if (pl != null) {
                // Playlist.prepare() runs before any comparison.
                Playlist.prepare();
                // When the service holds exactly the activity's current playlist object, only the
                // playback state is copied. When it holds an unrelated list, the method returns
                // without handing over the loaded one.
                if (!pl.equals(playlist)) {
                    if (!pl.isSameAs(loaded)) {
                        return;
                    }
                    // If the service's track is current, use it; if not, look up
                    // the service's current item in the loaded playlist
                    int position = pl.getCurrentIndex();
                    if (position == -1
                            || !AudioItem.areSame(pl.getItem(position), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            position = loaded.indexOf(item);
                            if (position == -1) {
                                position = loaded.indexOf(item.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // Only a valid index moves the loaded list; -1 leaves its current index
                    // unchanged.
                    if (loaded.isValidIndex(position)) {
                        loaded.setCurrentIndex(position);
                    }
                }
                loaded.playbackState = audioService.getPlaybackState();
            }
            // Also reached when the service has no playlist, so the loaded one is handed over
            // directly.
            audioService.setPlaylist(loaded);
            audioService.playerType = 3;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing telephony service counts as telephony present; only PHONE_TYPE_NONE counts as
        // absent.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * True only when external storage is mounted read-write.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private String getSoundTypeName(int type) {
        return getString(getSoundTypeNameID(type));
    }

    /**
     * Maps a RingtoneManager type to its display name resource; any other type throws
     * IllegalArgumentException.
     */
    private int getSoundTypeNameID(int type) {
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return R.string.ringtone;
        case RingtoneManager.TYPE_NOTIFICATION:
            return R.string.notification_sound;
        case RingtoneManager.TYPE_ALARM:
            return R.string.alarm_sound;
        default:
            throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    private boolean canWriteSettings() {
        // From Marshmallow on, changing the ringtone, notification or alarm sound
        // needs the WRITE_SETTINGS permission.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;

        // Settings.System.canWrite reports whether the user has allowed this app to change system
        // settings.
        if (Settings.System.canWrite(this)) {
            return true;
        }
        return false;
    }

    /**
     * Checks, in order, mounted storage, a playlist, a valid position, a non-stream item and, for
     * ringtones, telephony; each failure shows its own toast. When every check passes,
     * SetRingtoneService receives the item, audio folder and type, and reports back through the
     * RINGTONE_SET and ERROR broadcasts.
     */
    private void setSoundFromItem(int position, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        Playlist p = this.playlist;
        if (p != null) {
            AudioItem item = p.isValidIndex(position)
                    ? p.getItem(position)
                    : null;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG).show();
                } else if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                } else {
                    Intent i = new Intent(this, SetRingtoneService.class);
                    i.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_ITEM", item);
                    i.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_FOLDER", p.audioFolder);
                    i.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(i);
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Explains the need for WRITE_SETTINGS, then opens the system screen where the user can allow
     * it for this package. The answer comes back in onActivityResult with REQUEST_WRITE_SETTINGS,
     * and declining or cancelling clears the pending values.
     */
    private void requestSettingsPermission(int requestCode, int pendingPosition) {
        pendingPermissionRequest = requestCode;
        pendingSoundPosition = pendingPosition;
        showPermissionDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {
                        switch (i) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.beldanix.show.de.piolin.radio"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingPermissionRequest = -1;
                            pendingSoundPosition = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingSoundPosition = -1;
                    }
                });
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; back or outside
     * taps go to cancelListener.
     */
    private void showPermissionDialog(String s, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(s)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * After the settings screen, a granted permission resumes the pending sound request, which may
     * still ask for storage; a refusal drops it.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingSoundPosition != -1) {
                    startSetSoundWithPermission(pendingPermissionRequest, pendingSoundPosition);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingSoundPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes are the sound types from startSetSoundWithPermission. An empty grantResults,
     * such as after an interrupted request, sets nothing. The pending values are cleared in every
     * case.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
        case PERMISSION_REQUEST_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundFromItem(pendingSoundPosition, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case PERMISSION_REQUEST_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundFromItem(pendingSoundPosition, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case PERMISSION_REQUEST_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setSoundFromItem(pendingSoundPosition, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingPermissionRequest = -1;
        pendingSoundPosition = -1;
    }

    /**
     * Applies the mode to both the activity playlist and the service playlist (which may be the
     * same object), stores it as PLAYLIST_MODE and shows any non-empty message.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist pl = audioService != null ? audioService.getPlaylist() : null;
        if (pl != null) {
            pl.shuffleMode = shuffleMode;
        }

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sends the mode to the service, sets it on the activity playlist, stores it as REPEAT_MODE
     * and shows any non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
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

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Moves the playlist to index and, when the adapter has an item there and the service is
     * bound, starts that track in the service.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        // The item is taken from the adapter, so no play intent is sent for a position the adapter
        // has no item for.
        AudioListAdapter a = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = a != null ? (AudioItem) a.getItem(index) : null;

        if (item != null && audioService != null) {
            // Hand the service this playlist and ask it to play the requested track
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", index);
            startService(intent);
            // Clearing the title view makes updatePlaybackState fetch the new now playing text.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind; the
            // connection callback then refreshes the controls.
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackState();
            }
        }
    }

    /**
     * True whenever the service holds an equivalent playlist, whatever its playback state.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Reuses one Toast, created on first use with empty text; null or empty messages show nothing.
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

    // True unless the stream info for this uri already failed
    private boolean isNewHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Refreshes title, time and buttons from the service only while it holds this playlist, and
     * starts the once-a-second position updates if it is playing.
     */
    private void updatePlaybackState() {
        if (audioService != null) {
            if (isPlayingCurrentPlaylist()) {
                if (audioService.hasTrack()) {
                    // The title is fetched only when the view reference was cleared, as after
                    // onStop or playTrack.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int progress = audioService.getPosition();

                    setTimeText(progress != -1 ? TimeFormatter.format(progress) : "0:00");

                    // Each call while playing schedules another progressUpdater run one second
                    // later.
                    if (audioService.isPlaying() && (currentTimeView != null)) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    setTimeText("0:00");
                }

                updatePlayControls(audioService.isPlaying());
            }
        }
    }

    /**
     * Play and pause are shown one at a time; the pause button appears only when playing and the
     * service holds this playlist.
     */
    private void updatePlayControls(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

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
     * The text is also kept in statusText, which onSaveInstanceState stores and onCreate puts
     * back.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Looks the time view up lazily; if the layout has none the text is dropped.
     */
    private void setTimeText(String string) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(string);
        }
    }

    /**
     * Last text shown as the track title; the state receiver compares it with the no_track text.
     */
    private String statusText;
    /**
     * Track index requested by the launch intent; -1 means none, and it is reset once acted on.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Ids for the managed dialogs built in onCreateDialog and filled in onPrepareDialog.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Codes 1 to 3 serve three roles at once. They are the context menu group ids added in
     * onCreateItemContextMenu, the soundType values in startSetSoundWithPermission, and the
     * permission request codes matched in onRequestPermissionsResult. They must stay distinct from
     * group ids 4, 6 and 11 to 19.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Result code for the WRITE_SETTINGS screen; it must differ from the permission request codes
     * 1 to 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * True while the track info dialog should be on screen; restored in onCreate.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog, saved in onSaveInstanceState and applied after layout in
     * onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts for the info dialog sections; a null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched; a saved non-null value tells onCreate a lookup was in
     * progress.
     */
    AudioItem gettingTrackInfoTrack;
    /**
     * The running info lookup, kept so it can be cancelled from the progress dialog or in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Uri of the last stream whose statistics came back null or empty; volatile makes a write from
     * a callback thread visible to other threads.
     */
    volatile String lastBadHtml;
}
