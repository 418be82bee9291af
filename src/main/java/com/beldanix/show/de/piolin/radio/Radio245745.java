/*
 * Runs a radio-style audio screen: a RecyclerView lists the tracks of one playlist, and buttons
 * drive a separate audio service by sending it play, pause, stop, next and previous intents.
 * onCreate either builds the playlist straight from resource arrays or asks a playlist manager
 * service to load or expand it, and the manager answers with local broadcasts. onStart binds the
 * audio service and registers three receivers, and onStop undoes both and saves the playlist. When
 * the service connects, the activity either adopts the service's copy of the same playlist or
 * hands over its own, then runs any pending autoplay. Track info goes from a context menu entry to
 * a wait dialog whose preparation starts an async task, and the task's callback fills the
 * trackInfo fields and opens the info dialog; those fields and several flags survive recreation
 * through the saved instance state.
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
import android.content.res.Resources;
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
 * Receives clicks from the transport buttons, and row clicks and row context-menu requests from
 * AudioListAdapter; the playlist listener interfaces are declared here too.
 */
public class Radio245745 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener,
        PlaylistEvents.OnTrackSelectedListener,
        PlaylistEvents.ContextListener {

    /**
     * The refresh options item, kept so showRefreshAction can swap a progress view into it. It is
     * null before the menu is built and when onCreateOptionsMenu removes the item; in that case a
     * spinner request is remembered in progressActionPending instead.
     */
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is set when the playlist
     * turns out to be expandable and is carried across recreation under KEY_REFRESH_ACTION.
     */
    private boolean needRefreshAction;

    /**
     * Result of Playlist.isExpandable over the track type and file arrays. When true, the playlist
     * goes through the manager service: it is loaded in onCreate, reloaded or re-expanded in
     * onRestart and saved in onStop.
     */
    private boolean playlistExpandable;
    private static boolean enabled = true;
    /**
     * One shared checker for every instance; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.ParentChecker helper = new AndromoActivity.ParentChecker();

    /**
     * True while the track info dialog is meant to be open. The dialog's OK and cancel handlers
     * clear it, and it is saved so onCreate knows to skip the usual playlist cache age.
     */
    boolean showingTrackInfo;
    /**
     * Item whose metadata is being fetched. It is non-null only between showing the wait dialog
     * and the task's result, cancel or failure. It is saved as a Parcelable, and onCreate treats a
     * restored value as a fetch in progress.
     */
    AudioItem trackInfoPendingItem;
    /**
     * Together with the fields below, holds the text that onPrepareDialog writes into the info
     * dialog. A null or empty value hides that row with its heading and divider.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    String trackInfoShoutcast;
    /**
     * Vertical scroll of the info dialog. onSaveInstanceState captures it from the live view,
     * onPrepareDialog restores it, and a fresh fetch resets it to 0.
     */
    int trackInfoScrollY;

    /**
     * Last text passed to setTrackTitle, so it is known even when the title view is missing. It is
     * saved across recreation, and the Stopped and now-playing handlers compare it with the
     * no_track string.
     */
    private String statusText;

    /**
     * The button and text views below are looked up lazily. onStop nulls trackTitleView and
     * seekBar so they are fetched again, and a null trackTitleView is also the signal that makes
     * updateNowPlayingUi rewrite the title.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;

    /**
     * Playlist shown in the list. It may be replaced by the audio service's instance when both
     * describe the same playlist, so index and playback state are then shared with the service.
     */
    private Playlist playlist;
    /**
     * Track index from the launch intent's KEY_AUTO_PLAY_TRACK extra, or -1 for none. It is
     * consumed once, either in onServiceConnected or in refreshList, and reset to -1 there.
     */
    private int autoPlayTrack = -1;
    /**
     * Request to start track 0 once both the playlist and the service are available; onCreate sets
     * it to false and both autoplay paths clear it after use.
     */
    private boolean autoPlayPending;

    /**
     * Set while the activity hands out a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingInstance;

    /**
     * Display rotation read in onCreate; stays -1 if no default display is available.
     */
    private int displayRotation = -1;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * audioServiceBound turns true only in onServiceConnected, and audioServiceBinding from the
     * bindService call until onStop. Together they stop onStart from binding twice and tell onStop
     * whether unbindService is needed.
     */
    private boolean audioServiceBound = false;
    private boolean audioServiceBinding = false;
    private boolean cacheServiceBound;
    private CacheConnectionHandle serviceConnectionHolder;
    /**
     * A no-argument Handler attaches to the looper of the constructing thread, the main thread for
     * an activity, so runnables posted here may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Uri of the last live stream whose statistics came back as the empty sentinel; isNewTrackHtml
     * skips another fetch for that uri. It is written from a posted runnable and saved across
     * recreation.
     */
    volatile String lastBadHtml;

    /**
     * A single Toast is reused by showToast, so a new shuffle or repeat message replaces the
     * previous one instead of queueing behind it.
     */
    private Toast toast = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Task that brings cache flags in line with the disk and the player; onStop cancels it.
     */
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;

    /**
     * Current phase of the paused-time blink; the blink runnable flips it on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Position handed to AppLabels.getLabel when building fallback share text; it starts as
     * RecyclerView.NO_POSITION.
     */
    int recyclerPosition = RecyclerView.NO_POSITION;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * The running metadata task of any kind. It is cancelled when the wait dialog is cancelled and
     * in onDestroy, and nulled when its result arrives.
     */
    TrackInfoTask metadataTask;

    /**
     * Connection to the audio service. On connect it syncs the UI, reconciles the two playlists
     * and then carries out any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder is expected to be a ServiceBinder wrapping a reference; the result can
            // still be null, which the checks below allow for.
            audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
            audioServiceBound = true;
            // Returns at once unless the service is already playing this playlist, so on a fresh
            // start this often does nothing until the playlist is handed over.
            updateNowPlayingUi();
            // A service that is paused on this playlist makes the time text start blinking again
            // after the activity comes back.
            if (audioService != null &&
                    isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (timeBlinker != null) {
                    timeBlinker.start();
                }
            }
            // Reconciliation: if the service holds a non-empty playlist that isSameAs ours, the
            // activity and the adapter adopt the service's instance. If the service has no
            // playlist or an empty one, ours is handed over. If it holds a different non-empty
            // playlist, neither branch runs and the service keeps it.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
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
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track wins: it is played, both autoplay requests are cleared, and
                // the early return skips the pending play of track 0.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    return;
                }
                if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; audioService keeps its last value until onDestroy.
            audioServiceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // Points the cache service at its current data file and merges in this screen's own
            // cache file, both named here.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio245745_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Also drops the connection holder, so later code sees no cache connection.
            cacheServiceBound = false;
            serviceConnectionHolder = null;
        }
    };

    // Toggles the visibility of the current time while playback is paused
    private BlinkController timeBlinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            // blinkVisible starts false, so the first tick hides the time and each later tick
            // flips it, giving one state change per tick of the controller.
            if (timeCurrentView != null) {
                if (blinkVisible) {
                    timeCurrentView.setVisibility(View.VISIBLE);
                }
                else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Completes the write-settings round trip started by requestWriteSettingsPermission with
     * request code 50.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data) {

        if (requestCode == 50) {
            // If the user granted the setting, the flow goes on to the storage permission with the
            // stored kind (1, 2 or 3) and position; otherwise the pending request is dropped.
            if (canWriteSettings()) {
                if (pendingRingtoneRequest != -1 && pendingRingtoneType != -1) {
                    checkStoragePermission(pendingRingtoneRequest, pendingRingtoneType);
                }
            }
            else {
                pendingRingtoneRequest = -1;
                pendingRingtoneType = -1;
            }
        }
        // The base class still sees every result, including code 50.
        super.onActivityResult(requestCode,
                resultCode,
                data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes every control click by view id; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();
        // Play hands the activity's playlist to the service first, so the index in the intent
        // refers to that list. The index is the playlist's current one, or 0 when there is no
        // playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null,
                        this,
                        audioService.getClass());
                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE",
                        3);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service is playing this playlist, previous and next go to the service.
            // Otherwise only the local current index moves and the list is redrawn, so nothing
            // starts playing.
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getPreviousAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(),
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
            else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles against the stored mode from getShuffleModeValue rather than the
            // playlist field, so the preference decides the next state.
            Playlist.ShuffleMode mode = getShuffleModeValue();
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist the mode
            // counts as OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case OFF: {
                    mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode,getString(R.string.repeating_current_song));
                    break;
                }
                case ONE_TRACK: {
                    mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode,getString(R.string.repeating_all_songs));
                    break;
                }
                case ALL_TRACKS: {
                    mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode,getString(R.string.repeat_is_off));
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other position
     * is played.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * The id argument is the row position. It is used as the menu item id, so
     * onContextItemSelected gets the position back from getItemId and the action from the group
     * id.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int id) {
        if (playlist == null || !playlist.isValidIndex(id)) {
            return;
        }

        // The info entry is offered only for a real item; otherwise the header falls back to a
        // generic title.
        AudioItem item = playlist.getItem(id);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(ContextMenuGroups.INFO,
                    id,
                    Menu.NONE,
                    R.string.audio_context_menu_track_info);
        }
        else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio; notification, alarm and share depend only
        // on their flags.
        if (ringtoneEnabled && hasPhoneService()) {
            menu.add(ContextMenuGroups.RINGTONE,
                    id,
                    Menu.NONE,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(ContextMenuGroups.NOTIFICATION,
                    id,
                    Menu.NONE,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(ContextMenuGroups.ALARM,
                    id,
                    Menu.NONE,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(ContextMenuGroups.SHARE,
                    id,
                    Menu.NONE,
                    R.string.audio_context_menu_share);
        }
    }

    /**
     * Group id picks the action and item id carries the row position. Groups 1 to 4 and 6 come
     * from ContextMenuGroups, groups 11 to 19 are matched by literal value, and anything else goes
     * to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // An item id of -1 carries no row position, so the base class handles it.
        if (itemId == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId == ContextMenuGroups.INFO) {
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(itemId);
                if (selectedItem != null) {
                    trackInfoPendingItem = selectedItem;
                    // Showing the wait dialog starts the fetch: onPrepareDialog reads
                    // trackInfoPendingItem and launches the matching task.
                    showDialog(TRACK_INFO_WAIT_DIALOG);
                }
            }
            return true;
        }

        switch (groupId) {
            // For ringtone, notification and alarm the numbers 1, 2 and 3 name the sound kind and
            // also serve as the permission request code. The system write-settings permission is
            // checked first, then storage.
            case ContextMenuGroups.RINGTONE: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(1, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            }
            case ContextMenuGroups.NOTIFICATION: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(2, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            }
            case ContextMenuGroups.ALARM: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        checkStoragePermission(3, itemId);
                    }
                    else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            }
            case ContextMenuGroups.SHARE: {
                if (shareEnabled) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            String text = getListeningToText(selectedItem);
                            // If the item yields no text, the share falls back to the listening_to
                            // string filled with a label looked up for recyclerPosition.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppLabels.getLabel(this, recyclerPosition));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            }
            case 11: {
                // Download the item and start playing it once the download is done
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from RequestCodes.next, so
                        // two downloads do not end up sharing one PendingIntent.
                        int requestCode = RequestCodes.next();
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.PLAY",
                                null,
                                this,
                                AudioService.class);
                        playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                        if (playlist != null) {
                            playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_ID",
                                    playlist.id);
                        }
                        playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio245745_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TITLE", title);
                        }
                        // The play intent also carries a PendingIntent for the playlist manager's
                        // load of the playlist file, together with the playlist id and the
                        // manager's action prefix.
                        Intent loadIntent = Radio245745_PlaylistManager.newLoadIntent(this,
                                "Radio245745_playlist.json");
                        playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                        // Flags are 0, so an existing matching PendingIntent is reused; a null
                        // result is reported as the service being unable to start.
                        PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (service != null) {
                            // With the cache service bound the download is requested directly;
                            // otherwise the cache service is started with a download intent that
                            // carries the same autoplay PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.downloadFile(selectedItem.uri, false, true, service);
                            }
                            else {
                                Intent downloadIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI",
                                        selectedItem.uri);
                                downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY",
                                        true);
                                downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT",
                                        service);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }
            // Group 12 downloads without autoplay, and only for downloadable items that are not
            // live streams, either through the bound cache service or by starting it.
            case 12: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI",
                                    selectedItem.uri);
                            downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY",
                                    false);
                            startService(downloadIntent);
                        }
                        else {
                            audioCacheService.requestDownload(selectedItem.uri, false);
                        }
                    }
                }
                break;
            }
            // Cancelling a download needs the bound cache service; without it the selection does
            // nothing.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both start the selected row.
            case 14:
            case 15: {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop reach the service only when the row is the current track of the
            // playlist the service holds.
            case 16: {
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getPauseAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;
            }
            case 17: {
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    startService(new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass()));
                }
                break;
            }
            // Group 18 resets a row. For the service's current track it seeks to 0 and, if the
            // cache is bound, zeroes the cached size; for other rows it only zeroes the size. The
            // list is redrawn only if something changed.
            case 18: {
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(itemId), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(itemId), 0);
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
            // Deleting goes straight to the bound cache service, or starts it with a delete intent
            // for the row's uri.
            case 19: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(itemId);
                    if (selectedItem != null) {
                        if (audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DELETE",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI",
                                    selectedItem.uri);
                            startService(deleteIntent);
                        }
                        else {
                            audioCacheService.deleteCachedFile(selectedItem.uri);
                        }
                    }
                }
                break;
            }
            default: {
                return super.onContextItemSelected(item);
            }
        }
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio245745_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Class names of possible parent screens, read from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        Resources res = getResources();
        return res.getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared checker with the value "material".
     */
    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this,
                "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds the controls and list, restores saved state, then starts or builds the playlist. The
     * order matters: the RecyclerView must exist before refreshList runs on the non-expandable
     * path.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio245745_activity_title);

        // Inflates the transport controls into the stub. With an inflated id of -1 the inflated
        // root keeps the id from its own layout, and a failed inflation hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are found only if not already held, and each sends its clicks to onClick.
        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) {
            stopButton = (ImageButton)this.findViewById(R.id.stop);
        }
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler; the list assumes rows of fixed size.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // These locals shadow the fields so the branch below can tell, on this creation alone,
        // whether track info is open or being fetched.
        boolean gettingTrackInfo = false;
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD_HTML);

            // The pending item is present only if onSaveInstanceState stored one; a restored item
            // means a fetch was under way.
            trackInfoPendingItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (trackInfoPendingItem != null) {
                gettingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y,0);

            // The saved status text is pushed back into the title view at once.
            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // A spinner requested before the menu existed is kept so onCreateOptionsMenu can show
            // it.
            progressActionPending = savedInstanceState.getBoolean(KEY_START_PROGRESS);
            needRefreshAction = savedInstanceState.getBoolean(KEY_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means the launch intent asks for no particular track.
            autoPlayTrack = intent.getIntExtra(KEY_AUTO_PLAY_TRACK, -1);
            intent.getBooleanExtra(
                    "fromNotification",
                    false);
        }
        autoPlayPending = false;

        // If the manager is idle, an expandable playlist is loaded from the saved file, and a
        // fixed playlist is built here from the resource arrays and shown. If the manager is
        // already loading or expanding, the activity waits for its broadcast.
        if (!Radio245745_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio245745_track_types,
                    R.array.Radio245745_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge;
                // Normally a saved playlist up to ONE_DAY_MSECS (86,400,000 ms) old is accepted;
                // while track info is open or being fetched the age passed is 0 instead.
                if (!showingTrackInfo && !gettingTrackInfo) {
                    maxAge = ONE_DAY_MSECS;
                }
                else {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            }
            else {
                // Fixed playlist: ids, titles, descriptions and types come from the four resource
                // arrays, and the shuffle mode from the stored preference. Repeat starts OFF, and
                // the owner is this activity's class name.
                Playlist.PlaylistExpander expander =
                        new Playlist.PlaylistExpander(this);
                expander.id = PLAYLIST_ID;
                expander = expander.withResources(this,
                        R.array.Radio245745_track_files,
                        R.array.Radio245745_track_titles,
                        R.array.Radio245745_track_descriptions,
                        R.array.Radio245745_track_types);
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getShuffleModeValue();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else {
            // On recreation the expandable flags were already restored from the bundle, so they
            // are recomputed only on a fresh start.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio245745_track_types,
                        R.array.Radio245745_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the progress spinner while an expansion is still running.
            if (Radio245745_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        // The WINDOW_SERVICE cast assumes the window manager is available.
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColor take the color from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Creates the two managed dialogs; content is filled later in onPrepareDialog, since managed
     * dialogs are created once and prepared on every show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // The inflated layout is kept in trackInfoView so onPrepareDialog and
            // onSaveInstanceState can reach its fields and scroll view.
            case TRACK_INFO_DIALOG: {
                LayoutInflater li = LayoutInflater.from(this);
                trackInfoView = li.inflate(
                        R.layout.audio_track_info, null);
                AlertDialog.Builder adb = new AlertDialog.Builder(this);
                dialog = adb
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dismissing by OK or by cancel both clear showingTrackInfo, so
                                // the dialog is not treated as open after recreation.
                                showingTrackInfo = false;
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            }
            case TRACK_INFO_WAIT_DIALOG: {
                ProgressDialog progressDlg = new ProgressDialog(this);
                dialog = progressDlg;
                progressDlg.setMessage(getString(R.string.getting_track_info));
                progressDlg.setIndeterminate(true);
                // Cancelling stops the running task and removes the dialog, so the next request
                // builds and prepares a fresh one. When no task is running, nothing is reset.
                progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            trackInfoPendingItem = null;
                            removeDialog(TRACK_INFO_WAIT_DIALOG);
                        }
                    }
                });
                break;
            }
            default: {
                dialog = super.onCreateDialog(id);
                break;
            }
        }
        return dialog;
    }

    /**
     * Builds the options menu. Share is shown as an action only when shareAction is set and
     * removed otherwise, and refresh is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareAction) {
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

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A spinner requested before this item existed is shown now.
            if (progressActionPending) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Final setup is left to the base class's three-argument overload.
        boolean ok = super.onCreateOptionsMenu(inflater, menu, true);
        return ok;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Stops any metadata fetch and drops the pending item and the service reference before the
     * activity goes away.
     */
    @Override
    public void onDestroy() {
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        trackInfoPendingItem = null;

        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the options menu; anything not marked handled also goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {
            // The scroll position is saved before the playlist is rebuilt, so refreshList can
            // restore it afterwards.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.goto_current_track: {
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // The shuffle items change the mode silently (null message) and leave handled false,
            // so the base class also sees them.
            case R.id.shuffle_mode_on: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode,null);
                break;
            }
            case R.id.shuffle_mode_off: {
                Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode,null);
                break;
            }
            // The repeat items act only when a playlist exists, and count as handled only then.
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode,null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode,null);
                    handled = true;
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode,null);
                    handled = true;
                }
                break;
            }
            // Stop is sent to the service when bound, but counts as handled either way.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null,
                            this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share: {
                String text = "";
                // Sharing prefers the service's current track. The url is appended only for remote
                // items.
                if (audioService != null && audioService.hasTrack()) {
                    // The service's now-playing text is used unless it is empty or the placeholder
                    // no_track string.
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += serviceItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1){
                    // Without a service track, the playlist's current item is formatted by
                    // getListeningToText; an index of -1 skips this.
                    AudioItem playlistItem = playlist.getCurrentItem();
                    text = getListeningToText(playlistItem);
                }
                // If neither source produced text, the share uses the listening_to string filled
                // with a label for recyclerPosition.
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppLabels.getLabel(this, recyclerPosition));
                }
                Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(android.content.Intent.EXTRA_TEXT,
                        text);
                startActivity(intent);
                handled = true;
                break;
            }
            default: {
                break;
            }
        }

        if (!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saving on every pause means the scroll position, playback state and current index are
        // stored even if the process is later killed.
        saveListState();
        retainingInstance = false;
    }

    /**
     * Fills the info dialog from the trackInfo fields each time it is shown, and starts the
     * metadata fetch each time the wait dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            // Without showingTrackInfo or the inflated view the dialog keeps its earlier content.
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String text;
                    // An empty title shows the track_has_no_title string instead.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        text = trackInfoTitle;
                    }
                    else {
                        text = getString(R.string.track_has_no_title);
                    }
                    textView.setText(text);
                }

                // The artist, album, year, trackInfoShoutcast and description rows each show
                // heading, divider and text only for non-empty text, and otherwise set all three
                // to GONE.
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
                }
                else {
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
                }
                else {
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
                }
                else {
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
                }
                else {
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
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);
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
                    }
                    else {
                        // With no description view, the method returns before the scroll restore
                        // below.
                        return;
                    }

                    // The scroll is posted so it runs after the dialog has been laid out; before
                    // layout the scroll view has no content height to scroll into.
                    final ScrollView scrollView =
                            (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
                else {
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
        }
        else if (id == TRACK_INFO_WAIT_DIALOG) {
            // The wait dialog needs a pending item. Without one, the removal and the toast are
            // posted so they run after the current show finishes.
            final AudioItem item = trackInfoPendingItem;
            if (item == null) {
                if (handler != null) {
                    Runnable runnable = new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(TRACK_INFO_WAIT_DIALOG);
                            Toast.makeText(Radio245745.this,
                                    "No track selected or service not bound.",
                                    Toast.LENGTH_LONG).show();
                        }
                    };
                    handler.post(runnable);
                }
            }
            else {
                // Live streams fetch listener statistics. A uri equal to lastBadHtml goes straight
                // to showTrackInfo with ListenerStats.empty(), without a network call.
                if (item.type.isLiveStream()) {
                    if (isNewTrackHtml(item.uri)) {
                        trackInfoPendingItem = item;
                        StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
                            @Override
                            public void onStatsLoaded(ListenerStats stats) {
                                showTrackInfo(item, stats);
                            }
                        };
                        // The task is stored so cancel and onDestroy can stop it, and it takes the
                        // stream uri as its only input.
                        StreamInfoTask task = new StreamInfoTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                    else {
                        // Skip doing an update that we know won't work
                        showTrackInfo(item, ListenerStats.empty());
                    }
                }
                else {
                    trackInfoPendingItem = item;
                    // The callback clears the task and pending item and removes the wait dialog,
                    // then fills the fields. A missing or empty title falls back to the item's
                    // title, the stream-stats row is left empty, and the description comes from
                    // the item.
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            final String title = info != null ? info.title : null;
                            final String artist = info != null ? info.artist : null;
                            final String album = info != null ? info.album : null;
                            final String year = info != null ? info.year : null;
                            metadataTask = null;
                            trackInfoPendingItem = null;
                            removeDialog(TRACK_INFO_WAIT_DIALOG);
                            trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                            trackInfoArtist = artist;
                            trackInfoAlbum = album;
                            trackInfoYear = year;
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(TRACK_INFO_DIALOG);
                        }
                    };
                    // Asset items are opened through the AssetManager. The name is prefixed with
                    // the playlist's audio folder when one is set, so folder "audio" and uri
                    // "a.mp3" open "audio/a.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        metadataTask = task;
                        AssetFileDescriptor afd = null;
                        try {
                            String assetName = item.uri;
                            String folder = playlist != null ? playlist.audioFolder : null;
                            if (folder != null && !"".equals(folder)) {
                                assetName = folder + "/" + assetName;
                            }
                            afd = getAssets().openFd(assetName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        }
                        catch (IOException e) {
                            // If the asset cannot be opened, the fetch state is cleared and the
                            // wait dialog removal is posted, so no info dialog follows.
                            e.printStackTrace();
                            metadataTask = null;
                            trackInfoPendingItem = null;
                            if (handler != null) {
                                Runnable runnable = new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(TRACK_INFO_WAIT_DIALOG);
                                    }
                                };
                                handler.post(runnable);
                            }
                        }
                    }
                    else {
                        // Any other item is read remotely using its uri.
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        metadataTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu (Menu menu) {
        boolean result = super.onPrepareOptionsMenu(menu);
        return result;
    }

    /**
     * Request codes 1, 2 and 3 come from checkStoragePermission and pick ringtone, notification or
     * alarm. pendingRingtoneType holds the row position here.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForItem(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared after every result, whether granted, denied or passed to
        // the base class.
        pendingRingtoneRequest = -1;
        pendingRingtoneType = -1;
    }

    /**
     * For an expandable playlist, ads are resumed and the manager's status decides the next step:
     * EXPANDED expands again and SAVED reloads the file with the one-day limit.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio245745_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(ONE_DAY_MSECS);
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
        // Records that an instance is being retained before the base class supplies it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Stores the track info state, the spinner and refresh flags and the status text for onCreate
     * to read back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The pending item is written only when present, so onCreate reads null otherwise and sees
        // no fetch in progress.
        if (trackInfoPendingItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, trackInfoPendingItem);
        }
        outState.putString(KEY_LAST_BAD_HTML, lastBadHtml);
        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        // The scroll offset is taken from the live view only while the dialog is showing;
        // otherwise the key is absent and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS, progressActionPending);
        outState.putBoolean(KEY_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);
        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    /**
     * Reads the player type preference, binds the audio service if no bind is active, registers
     * the three local receivers, then syncs the now-playing UI.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // The two flags keep repeated starts from binding twice; BIND_AUTO_CREATE creates the
        // service if it is not running.
        if (!audioServiceBound && !audioServiceBinding) {
            audioServiceBinding = true;
            Intent intent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE",
                    3);
            bindService(intent,
                    audioServiceConnection,
                    Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null, and onStop nulls the field
        // after unregistering, so each start registers a receiver exactly once.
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
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.Radio245745.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245745.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245745.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245745.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Does nothing until the service is connected and playing this playlist.
        updateNowPlayingUi();
    }

    /**
     * Reverses onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache sync, unbinds, unregisters the receivers and clears the cached
     * views.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable && !Radio245745_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding also covers a bind still in progress, so both flags are reset together.
        if (audioServiceBound || audioServiceBinding) {
            unbindService(audioServiceConnection);
            audioServiceBound = false;
            audioServiceBinding = false;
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

        // These views are looked up again on next use; a null trackTitleView makes
        // updateNowPlayingUi rewrite the title.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Background color last applied to the controls bar from the toolbar swatch.
     */
    private int toolbarSwatchColor;

    /**
     * A color of -1 means no swatch color, and the controls keep their background. The text color
     * is always passed on to applyToolbarColor.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            toolbarSwatchColor = color;

            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        applyToolbarColor(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Keys for the saved instance bundle. KEY_AUTO_PLAY_TRACK is read from the launch intent
     * instead.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_LAST_BAD_HTML = "LastBad7Html";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";
    private static final String KEY_REFRESH_ACTION = "NeedRefreshAction";
    private static final String KEY_START_PROGRESS = "StartProgressWhenActionReady";
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_AUTO_PLAY_TRACK = "AutoPlayTrack";
    /**
     * Identifier given to every playlist built by this screen, both the fixed one in onCreate and
     * the seed in expandPlaylist.
     */
    private static final String PLAYLIST_ID = "Radio245745/radio_playlist_36";
    /**
     * File name the manager loads from and saves to.
     */
    private static final String PLAYLIST_FILENAME = "Radio245745_playlist.json";
    /**
     * Managed dialog ids used with showDialog, onCreateDialog, onPrepareDialog and removeDialog.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_INFO_WAIT_DIALOG = 3;

    /**
     * Extra holding the message text of the service's ERROR broadcast.
     */
    private static final String KEY_ERROR_MESSAGE = "com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE";

    /**
     * The first field holds the sound kind (1, 2 or 3) and the second the row position. Both
     * persist across the permission dialogs and the settings screen, -1 means none, and every
     * completion path resets both.
     */
    private int pendingRingtoneRequest = -1;
    private int pendingRingtoneType = -1;

    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Gate the ringtone, notification, alarm and share context entries and the share toolbar
     * action. Selection handlers check the flags again.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    private boolean shareAction = false;

    /**
     * Sets primaryColor and secondaryColor and tints the controls. -1 asks for the toolbar theme's
     * primary color; if that theme attribute does not resolve, primaryColor keeps its current
     * value.
     */
    private void applyToolbarColor(int textColor) {
        if (textColor == -1) {
            int attribute = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (attribute != 0) {
                textColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, attribute));
                primaryColor = textColor;
            }
        }
        else {
            primaryColor = textColor;
        }
        // secondaryColor equals primaryColor unless the toolbar theme can derive a different one
        // from it.
        secondaryColor = primaryColor;
        int attribute = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (attribute != 0) {
            secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, attribute), primaryColor);
        }

        // SRC_IN replaces each icon's color with primaryColor while keeping the icon's alpha
        // shape.
        ImageView img = (ImageView) findViewById(R.id.play);
        if (img != null){
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        img = (ImageView) findViewById(R.id.pause);
        if (img != null){
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null){
            text.setTextColor(primaryColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null){
            text.setTextColor(primaryColor);
        }

        img = (ImageView) findViewById(R.id.stop);
        if (img != null){
            img.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Fallback colors, used when neither caller nor theme supplies one.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    /**
     * Sets the sound once storage write permission is held; otherwise asks for it, with
     * ringtoneType_ as the request code so onRequestPermissionsResult can tell the kind.
     */
    private void checkStoragePermission(final int ringtoneType_,
                                        final int position) {
        pendingRingtoneRequest = ringtoneType_;
        pendingRingtoneType = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // If the system wants a rationale, the app's explanation comes first and only its OK
            // button starts the system request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String msg = getString(R.string.file_save_permission_request);
                showPermissionDialog(msg,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE: {
                                        ActivityCompat.requestPermissions(Radio245745.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRingtoneRequest);
                                        break;
                                    }
                                    default: {
                                        // Cancel (negative button) and dismissal both drop the
                                        // pending request.
                                        pendingRingtoneRequest = -1;
                                        pendingRingtoneType = -1;
                                        break;
                                    }
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRingtoneRequest = -1;
                                pendingRingtoneType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        ringtoneType_);
            }
        }
        else {
            // With the permission already held, the kind maps to a RingtoneManager type and the
            // pending state is cleared at once.
            switch (ringtoneType_) {
                case 1: {
                    setRingtoneForItem(position,
                            RingtoneManager.TYPE_RINGTONE);
                    break;
                }
                case 2: {
                    setRingtoneForItem(position,
                            RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
                case 3: {
                    setRingtoneForItem(position,
                            RingtoneManager.TYPE_ALARM);
                    break;
                }
            }
            pendingRingtoneRequest = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * Stores the request, explains it, and on OK opens the system write-settings screen for this
     * app with request code 50; onActivityResult continues from there.
     */
    private void requestWriteSettingsPermission(int ringtoneType_,
                                                int position) {
        pendingRingtoneRequest = ringtoneType_;
        pendingRingtoneType = position;
        String msg = getString(R.string.write_settings_permission_request);
        showPermissionDialog(msg,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.beldanix.show.de.piolin.radio"));
                                startActivityForResult(intent, 50);
                                break;
                            }
                            default: {
                                pendingRingtoneRequest = -1;
                                pendingRingtoneType = -1;
                                break;
                            }
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRingtoneRequest = -1;
                        pendingRingtoneType = -1;
                    }
                });
    }

    /**
     * Below API 23 the write-settings permission is granted at install, so no check is needed.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    /**
     * Private preferences file shared by the shuffle and repeat settings.
     */
    private SharedPreferences getAudioActivityPrefs() {
        return getSharedPreferences("com.beldanix.show.de.piolin.radio.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the shuffle mode to the activity's playlist and to the service's, then stores its
     * name under PLAYLIST_MODE, the key getShuffleModeValue reads first.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String msg){
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioActivityPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE",
                        mode.name());
                // commit writes synchronously, so a following getShuffleModeValue already sees the
                // new value.
                editor.commit();
            }
        }

        // A null or empty message gives a silent change, as the options menu uses.
        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }

    }

    /**
     * Pushes the repeat mode to the service and the local playlist and stores its name under
     * REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String msg){
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioActivityPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE",
                        mode.name());
                editor.commit();
            }
        }

        if (msg != null && msg.length() > 0) {
            showToast(msg);
        }

    }

    /**
     * One click listener serves both buttons, and the which argument tells OK (BUTTON_POSITIVE)
     * from cancel.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener onClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Updates the controls from the audio service's broadcasts.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this activity's playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.STATE");
                intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE",
                        0);
                // The STATE extra must be the exact name of a PlaybackState constant, since
                // valueOf accepts nothing else.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateStr);
                switch (playbackState) {
                    // Paused shows the play button and starts the blink. Playing and Preparing
                    // stop the blink and keep the time visible, and Preparing also shows the
                    // service title and resets the time to 0:00.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped resets the seek bar and time, shows play, and blanks the title
                    // unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (timeBlinker != null && timeCurrentView != null) {
                            timeBlinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                                !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the list, so row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // The position extra defaults to 0 and is formatted by TimeFormatter; the seek bar
                // moves only if it is held.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION",
                            0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else {
                    int seekPosition = intent.getIntExtra(
                            "com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION",
                            0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text =
                        intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text while the service is
                // stopped blanks the title instead, unless the title already reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null &&
                        !statusText.equals(getString(R.string.no_track))) {
                    text = "";
                }
                setTrackTitle(text);
            }
            else if ("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED".equals(action)) {
            }
            else if ("com.beldanix.show.de.piolin.radio.broadcast.ERROR".equals(action)) {
                // Error text replaces the title only when the broadcast carries a message.
                String text = intent.getStringExtra(KEY_ERROR_MESSAGE);
                if (text != null) {
                    setTrackTitle(text);
                }
            }
        }
    }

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

    /**
     * Handles the playlist manager's results; each loaded or expanded playlist replaces the
     * activity's one and may be handed to the service.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.beldanix.show.de.piolin.radio.Radio245745.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service may receive the new playlist is decided against the old one:
                // the service must hold no playlist or the same one.
                boolean qualified = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null ||
                            audioPlaylist.isSameAs(playlist)) {
                        qualified = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                // A loaded playlist always starts with repeat OFF and the stored shuffle mode.
                Playlist.ShuffleMode shuffleMode = getShuffleModeValue();
                Playlist serviceList = Radio245745_PlaylistManager.getCurrentPlaylist();
                if (serviceList != null) {
                    playlist = serviceList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncs the service's current track into the new list before the adapter shows
                    // it, then saves the list back through the manager.
                    setPlaylistTrackAndList(playlist);
                    refreshList();
                    savePlaylist();
                    if (qualified) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlayingUi();
                    if (audioService != null &&
                            isPlayingThisPlaylist() &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (timeBlinker != null) {
                            timeBlinker.start();
                        }
                    }
                }
            } else if ("com.beldanix.show.de.piolin.radio.Radio245745.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // If no playlist could be loaded, it is built afresh by expansion.
                expandPlaylist();
            } else if ("com.beldanix.show.de.piolin.radio.Radio245745.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same as the loaded case, except there is no save here, since the expand request
                // asked the manager to save, and the spinner is hidden.
                boolean qualified = false;
                if (audioService != null) {
                    Playlist audioPlaylist = audioService.getPlaylist();
                    if (audioPlaylist == null ||
                            audioPlaylist.isSameAs(playlist)) {
                        qualified = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleModeValue();
                Playlist serviceList = Radio245745_PlaylistManager.getCurrentPlaylist();
                if (serviceList != null) {
                    playlist = serviceList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    setPlaylistTrackAndList(playlist);
                    refreshList();
                    if (qualified) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("com.beldanix.show.de.piolin.radio.Radio245745.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.beldanix.show.de.piolin.radio.Radio245745.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status must name a PlaylistStatus constant; only ERROR_EXPANDING changes the
                // UI, by hiding the spinner.
                String status = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playStatus = PlaylistStatus.valueOf(status);
                    switch (playStatus) {
                        case ERROR_EXPANDING: {
                            hideRefreshAction();
                            break;
                        }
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
     * Finds the time view on first use and writes the text if the view exists.
     */
    private void setCurrentTimeText(String text) {
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    /**
     * statusText is updated even when the title view is missing, so the text survives for the next
     * lookup and for saving.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * True only for a non-null uri that differs from lastBadHtml; for example, with lastBadHtml
     * "u1", "u1" gives false and "u2" gives true.
     */
    private boolean isNewTrackHtml(String html) {
        boolean result = false;
        if (html != null && !html.equals(lastBadHtml)) {
            result = true;
        }
        return result;
    }

    /**
     * True when the cache service is bound, the path is non-empty, and the file the cache service
     * maps it to exists.
     */
    private boolean isCachedFileAvailable(String path) {
        return audioCacheService != null &&
                path != null &&
                path.length() > 0 &&
                new File(audioCacheService.getItemPath(path)).exists();
    }

    /**
     * Always builds "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * True when the service is bound and holds a playlist that isSameAs the activity's playlist;
     * no playlist on either side gives false.
     */
    private boolean isPlayingThisPlaylist() {
        boolean result = false;
        if (audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist())) {
            result = true;
        }
        return result;
    }

    /**
     * The toast is created once with empty text and then reused with new text.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this,
                        "",
                        Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Maps RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to display names; any
     * other type throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        int nameId;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE: {
                nameId = R.string.ringtone;
                break;
            }
            case RingtoneManager.TYPE_NOTIFICATION: {
                nameId = R.string.notification_sound;
                break;
            }
            case RingtoneManager.TYPE_ALARM: {
                nameId = R.string.alarm_sound;
                break;
            }
            default: {
                throw new IllegalArgumentException(
                        "Invalid type: "
                                + String.valueOf(ringtoneType));
            }
        }
        name = getString(nameId);
        return name;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, and
     * the item is not a live stream; a ringtone also needs phone service. Each failure shows its
     * own toast.
     */
    private void setRingtoneForItem(int index,
                                    int ringtoneType) {

        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    }
                    else if (!hasPhoneService() &&
                            ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                    else {
                        // The actual work is done by SetRingtoneService, which gets the item, the
                        // playlist's audio folder and the RingtoneManager type.
                        Intent intent = new Intent(this,
                                SetRingtoneService.class);
                        intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_ITEM",
                                item);
                        intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_FOLDER",
                                playlist.audioFolder);
                        intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_TYPE",
                                ringtoneType);
                        startService(intent);
                    }
                }
                else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    // Hands the new playlist to the audio service, keeping the service's current track selected
    private void setPlaylistTrackAndList(Playlist listToInitialize) {
        // Nothing happens without a service and a list. If the service has no playlist, the new
        // list is handed over as it is.
        if (audioService != null && listToInitialize != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                // Playlist.prepare runs before any comparison.
                Playlist.prepare();
                // Index syncing runs only when the service's list is not equal to the activity's
                // current playlist. If it is not even the same playlist as the new one, the method
                // returns and leaves the service's list in place.
                if (!serviceList.equals(playlist)) {
                    if (!serviceList.isSameAs(listToInitialize)) {
                        return;
                    }
                    // The service's current index is kept if it still points at the item the
                    // service plays. Otherwise that item is searched for in the new list by item
                    // and then by uri; for example, a track at index 3 that moved to 5 gives 5.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 ||
                            !AudioItem.areSame(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = listToInitialize.indexOf(currentItem);
                            if (index == -1) {
                                index = listToInitialize.indexOf(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // A -1 or out-of-range result leaves the new list's current index as it was.
                    if (listToInitialize.isValidIndex(index)) {
                        listToInitialize.setCurrentIndex(index);
                    }
                }
                // The new list takes over the service's playback state before it replaces the
                // service's list.
                listToInitialize.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(listToInitialize);
            audioService.playerType = 3;
        }
    }

    /**
     * Plays one row through the service: sets the local current index, hands the playlist over and
     * sends play with the index. It needs both an adapter item at that position and a connected
     * service.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = (AudioItem) adapter.getItem(position);
        }
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null,
                    this,
                    audioService.getClass());
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the cached title view makes the next updateNowPlayingUi write the new
            // track's title.
            trackTitleView = null;
            // If the service is not bound yet, the same play intent is used to bind; otherwise the
            // UI is synced now.
            if (!audioServiceBound) {
                audioServiceBinding = true;
                bindService(intent,
                        audioServiceConnection,
                        BIND_AUTO_CREATE);
            }
            else {
                updateNowPlayingUi();
            }
        }
    }

    /**
     * The stored PLAYLIST_MODE name wins and must match a ShuffleMode constant. Without it the
     * mode comes from the playlist, then from the service, and finally defaults to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleModeValue() {
        String stored = getAudioActivityPrefs().getString("PLAYLIST_MODE", null);
        Playlist.ShuffleMode mode = stored != null ? Playlist.ShuffleMode.valueOf(stored) : null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
            else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Asks the manager to rebuild the playlist from the four resource arrays and save it under
     * PLAYLIST_FILENAME, then shows the spinner until PLAYLIST_EXPANDED or an expansion error
     * arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245745.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Radio245745_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_ID;
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getShuffleModeValue();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The manager is first given an empty playlist carrying this screen's id, modes and owner
        // class, which the expansion is expected to fill.
        Radio245745_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio245745_track_files);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio245745_track_titles);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio245745_track_descriptions);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio245745_track_types);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * Attaches the adapter on first use or gives the existing one the current playlist, restores
     * the saved scroll position, then handles autoplay once the service is available.
     */
    private void refreshList() {
        if (recyclerView == null) return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio245745));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                // Be sure the correct playlist is always set in the
                // audio service so events will be sent to the right
                // activity
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist, so a track already playing or paused on this list is left alone.
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(autoPlayTrack);
                }
                // The explicit track request is consumed even when it was not played.
                autoPlayTrack = -1;
            }
            else if (autoPlayPending) {
                boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !sameList)) {
                    playTrack(0);
                }
            }
            else {
                return;
            }
            // Reached after either autoplay branch, so the pending request is cleared whether or
            // not it played.
            autoPlayPending = false;
        }
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.beldanix.show.de.piolin.radio.Radio245745.PlaylistManager.action.SAVE",
                null,
                this,
                Radio245745_PlaylistManager.class);
        saveIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // The manager reads the list from its shared current playlist, so that must be set before
        // the save intent is sent.
        Radio245745_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245745.PlaylistManager.action.LOAD",
                null,
                this,
                Radio245745_PlaylistManager.class);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
                PLAYLIST_FILENAME);
        // The manager is given the file name and the accepted age limit in milliseconds.
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAge);
        startService(intent);
    }

    /**
     * Title first, then whichever of artist, album and year are present in brackets. For example,
     * "A", "B" and "1999" give "A (B, 1999)". The url follows for remote items, and stands
     * alone when there is no title. A non-empty result is wrapped in the listening_to string.
     */
    private String getListeningToText(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean artistOk = artist != null && artist.length() > 0;
                boolean albumOk = album != null && album.length() > 0;
                boolean yearOk = year != null && year.length() > 0;
                text = title;
                if (artistOk || albumOk || yearOk) {
                    text += " (";
                    if (artistOk) {
                        text += artist;
                        if (albumOk) {
                            text += ", " + album;
                        }
                        if (yearOk) {
                            text += ", " + year;
                        }
                    } else if (albumOk) {
                        text += album;
                        if (yearOk) {
                            text += ", " + year;
                        }
                    } else if (yearOk) {
                        text += year;
                    }
                    text += ")";
                }
                if (audioItem.isRemote()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += audioItem.uri;
                }
            }
            else {
                // With no title, the text is the uri alone, and stays empty when the uri is empty.
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    text += audioItem.uri;
                }
            }
        }

        // Empty text is returned unwrapped, which callers treat as the signal to use their
        // fallback.
        if (text.length() > 0) {
            text = getString(R.string.listening_to, text);
        }
        return text;

    }

    /**
     * 1000 × 60 × 60 × 24 = 86,400,000, well within int range.
     */
    private static final int ONE_DAY_MSECS = 1000 * 60 * 60 * 24;

    /**
     * Fills the trackInfo fields from a live stream's statistics and shows the info dialog. Task
     * state is cleared at once and the dialog work is posted to the main-thread handler.
     */
    private void showTrackInfo(final AudioItem item,
                               final ListenerStats stats) {
        metadataTask = null;
        this.trackInfoPendingItem = null;

        if (handler != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    removeDialog(TRACK_INFO_WAIT_DIALOG);

                    String shoutcast;
                    // Only the exact ListenerStats.empty() instance counts as no data, since the
                    // check compares references.
                    if (stats != null && stats != ListenerStats.empty()) {
                        String lineSeparator = System.getProperty("line.separator");
                        // A song title from the stream is put under the station title after a
                        // blank line, for example "Station", line break, line break, "Song".
                        if (stats.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + stats.getSongTitle();
                        }
                        else {
                            trackInfoTitle = item.title;
                        }
                        // The stream-stats row lists online or offline, current and unique
                        // listeners, peak, maximum and bitrate, one per line.
                        shoutcast = getString(stats.online != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline) +
                                lineSeparator +
                                getString(R.string.metadata_current_listeners,
                                        stats.currentListeners,
                                        stats.uniqueListeners) +
                                lineSeparator +
                                getString(R.string.metadata_peak_listeners,
                                        stats.peakListeners) +
                                lineSeparator +
                                getString(R.string.metadata_max_listeners,
                                        stats.maxListeners) +
                                lineSeparator +
                                getString(R.string.metadata_bitrate,
                                        stats.bitrate);
                    }
                    else {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    }
                    trackInfoShoutcast = shoutcast;

                    // Live streams have no artist, album or year, so those rows are hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    // An empty result remembers the uri so isNewTrackHtml skips fetching it again.
                    if (stats == null || stats == ListenerStats.empty()) {
                        lastBadHtml = item.uri;
                    }
                }
            };
            handler.post(runnable);
        }
    }

    /**
     * Saves the scroll position, and for a playlist its playback state name and current index,
     * into this activity's private preferences.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }

        int listIndex =
                layoutManager.findFirstCompletelyVisibleItemPosition();
        // With no fully visible row, for example an empty list, the position saved is 0.
        if (listIndex == RecyclerView.NO_POSITION) {
            listIndex = 0;
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putInt("listIndex",
                        listIndex);
                if (playlist != null) {
                    editor.putString("playerState",
                            playlist.playbackState.name());
                    editor.putInt("currentTrack",
                            playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Scrolls to the saved first row, or to 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt(
                    "listIndex",
                    0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * True unless a TelephonyManager reports PHONE_TYPE_NONE; without a TelephonyManager the
     * device counts as having phone service.
     */
    private boolean hasPhoneService() {
        TelephonyManager telephonyManager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean result = true;
        if (telephonyManager != null) {
            int phoneType = telephonyManager.getPhoneType();
            result = phoneType != TelephonyManager.PHONE_TYPE_NONE;
        }
        return result;
    }

    /**
     * Only MEDIA_MOUNTED counts, so read-only storage is treated as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean result = Environment.MEDIA_MOUNTED.equals(state);
        return result;
    }

    /**
     * Menu group ids for the context menu entries built in onCreateItemContextMenu.
     */
    private static class ContextMenuGroups {

        public static final int RINGTONE = 1;
        public static final int NOTIFICATION = 2;
        public static final int ALARM = 3;
        public static final int SHARE = 4;
        public static final int INFO = 6;
    }

    /**
     * True when a spinner was requested while no refresh item existed; it is saved and acted on in
     * onCreateOptionsMenu.
     */
    private boolean progressActionPending;

    /**
     * Swaps a progress view into the refresh item, or records the request in progressActionPending
     * if the item is not there.
     */
    private void showRefreshAction() {
        boolean pending;
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        }
        else {
            pending = true;
        }
        progressActionPending = pending;
    }

    /**
     * Removes the progress view and clears any pending spinner request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        progressActionPending = false;
    }

    /**
     * Syncs title, time and buttons with the service, but only while it plays this playlist.
     */
    private void updateNowPlayingUi() {
        if (audioService == null ||
                !isPlayingThisPlaylist()) {
            return;
        }
        if (audioService.hasTrack()) {
            // The title is rewritten only when the cached title view is null, that is after onStop
            // or playTrack.
            if (trackTitleView == null) {
                String title = audioService.getNowPlayingText();
                setTrackTitle(title);
            }
            String text = "0:00";
            // A position of -1 shows 0:00; any other value is formatted by TimeFormatter.
            int time = audioService.getPosition();
            if (time != -1) {
                text = TimeFormatter.format(time);
            }
            setCurrentTimeText(text);
            // While playing, a progress update is scheduled one second later through the time
            // view.
            if (audioService.isPlaying() &&
                    timeCurrentView != null) {
                timeCurrentView.postDelayed(progressUpdater,1000);
            }
        }
        else {
            setCurrentTimeText("0:00");
        }
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Exactly one of play and pause is visible: pause only while playing this playlist, play
     * otherwise.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing;
        if (show && !isPlayingThisPlaylist()) {
            show = false;
        }

        if (playButton == null) {
            playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Reads the service position once per second and reschedules itself only while the service is
     * playing, so updates stop on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar != null) {
                int time = audioService.getPosition();
                // A position of -1 shows 0:00.
                if (time != -1) {
                    seekBar.setProgress(time);
                    setCurrentTimeText(TimeFormatter.format(time));
                }
                else {
                    seekBar.setProgress(time);
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Post again to keep updating progress
                    seekBar.postDelayed(progressUpdater,1000);
                }
            }
            else {
                int time = audioService.getPosition();
                if (time != -1) {
                    setCurrentTimeText(TimeFormatter.format(time));
                }
                else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    // Post again to keep updating progress
                    timeCurrentView.postDelayed(progressUpdater,1000);
                }
            }
        }
    };

    // Brings the cache state of the playlist items in line with the files on disk and the player state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Activity whose playlist and services the task reads and updates.
         */
        Radio245745 activity;

        /**
         * Returns true when any cache entry was changed, so onPostExecute knows to redraw. Both
         * loops check isCancelled on every pass.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            // Work needs both a playlist and a bound cache service; otherwise the result is false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                boolean storageAvailable = isExternalStorageMounted();
                boolean networkAvailable = NetworkUtils.isOnline();
                if (activity.audioService != null) {
                    boolean playingThisList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, items are compared with
                    // AudioItem.empty(), and the current-item update below is skipped anyway by
                    // playingThisList.
                    AudioItem currentItem = playingThisList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);
                            // Only items the cache knows are reconciled. A pinned entry whose file
                            // is missing, or whose storage is unmounted, is unpinned.
                            if (activity.audioCacheService.isItemSaved(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(url, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // An unpinned DOWNLOADED entry is pinned if its file is
                                    // present and reset to NONE otherwise, and either way counts
                                    // as a change.
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // While online, QUEUED entries are requested again if downloadable
                                // and not live streams. PLAYING or STREAMING entries that are not
                                // the current track of this list become STOPPED.
                                if (networkAvailable && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) &&
                                        (!playingThisList || !isCurrent)) {
                                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track of this list gets STREAMING or PLAYING while
                            // playing, or PAUSED. In any other service state its entry is left
                            // untouched.
                            if (playingThisList && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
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
                }
                else {
                    // Without the audio service only the pin state is reconciled, by the same
                    // rules as above.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.audioCacheService.isItemSaved(url)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);
                                if (cacheItem.pinned) {
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(url, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(url, true);
                                    }
                                    else {
                                        activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The list is redrawn only for a run that was not cancelled and changed something, and
            // only if the list still exists.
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
