/*
 * Runs a single playlist screen: a RecyclerView of tracks, play, pause and stop controls, a track
 * title and an elapsed-time line, all driven by a bound AudioService. Playlists reach the screen
 * in one of two ways. Either the playlist manager service loads a saved JSON file or expands the
 * track resource arrays, and its local broadcasts land in PlaylistManagerReceiver, or the list is
 * built directly from those arrays in onCreate. onStart binds the audio service and registers the
 * receivers, and onStop saves the list, unbinds and unregisters them. Whenever this activity's
 * playlist differs from the service's, most playback updates are ignored. Row context menus lead
 * to track-info dialogs, sharing, cache downloads and a settings-then-storage permission chain for
 * setting ringtones, with pendingRequestType and pendingTrackIndex carrying the request across
 * dialogs and system callbacks.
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

/**
 * Serves as the listener for list-row clicks, row context menus, the control buttons and playlist
 * events, so all of these route back into this activity's methods.
 */
public class Radio245746 extends AndromoActivity implements
    AudioListAdapter.ItemClickListener,
    AudioListAdapter.ContextMenuListener,
    View.OnClickListener,
    PlaylistEvents.OnTrackSelectedListener,
    PlaylistEvents.ContextListener
{
    private static boolean enabledByDefault = true;
    /**
     * Shared by every instance; isParentReachable asks it whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Obtained in onCreate and used in onStart and onStop to register and unregister the three
     * receivers, so all broadcasts handled here are in-process local broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * These six track-info strings are filled by fillTrackInfo or by the TrackInfoListener
     * callback. onPrepareDialog reads them, and they are saved and restored across recreation so a
     * reopened info dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoArtist;
    String trackInfoAlbum;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Starts at -1 in the constructor and is passed to AppLabels.getLabel to build the fallback
     * share text when no track description is available.
     */
    int appIndex;

    /**
     * Set in onCreate from the default display, and -1 until then.
     */
    private int displayRotation;
    /**
     * Track index taken from the launch intent's "AutoPlayTrack" extra, with -1 meaning none.
     * Whichever of refreshPlaylistView and onServiceConnected first sees both a playlist and a
     * service consumes it and resets it to -1, so it plays at most once.
     */
    private int autoPlayTrack;
    /**
     * When true, the first of refreshPlaylistView or onServiceConnected to run with a service
     * starts track 0. onCreate sets it to false.
     */
    private boolean autoPlayPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;
    /**
     * Null until onCreateOptionsMenu keeps the refresh item. startRefreshIndicator uses the null
     * case to defer the spinner through startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh spinner was requested before the menu existed. onCreateOptionsMenu
     * starts the spinner when it finds this set, and the flag survives recreation through the
     * saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh action. It is set when the track
     * arrays describe an expandable playlist.
     */
    private boolean needRefreshAction;
    /**
     * True when the resource arrays describe a playlist the manager service must expand. It
     * controls loading in onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    /**
     * The list shown in the RecyclerView. It is replaced by the manager's shared list on load or
     * expand broadcasts, and by the service's own instance in onServiceConnected when both
     * describe the same list.
     */
    private Playlist playlist;
    private CacheConnectionHandle cacheHandle;
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Tint colours used by applyToolbarColor. textColor is applied to the control icons and text
     * views.
     */
    private int textColor;
    private int toolbarColor;
    private int accentColor;

    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected. bindRequested marks a bindService call
     * already made, so onStart does not bind twice before the connection arrives, and onStop
     * unbinds when either flag is set.
     */
    private boolean serviceBound;
    private boolean bindRequested;
    private ServiceConnection playbackConnection;

    private AudioServiceReceiver audioReceiver;
    /**
     * Read from PodcastPreferences in every onStart, and set to STREAM by the constructor.
     */
    private PlayerType playerType;

    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * across recreation and compared with the no_track string to decide whether a stop should
     * clear the title.
     */
    private String statusText;
    /**
     * Created lazily by showToast and reused for every message.
     */
    private Toast toast;

    /**
     * All false from the constructor. Each gates both the matching context-menu entry and the
     * action in onContextItemSelected.
     */
    private boolean ringtoneAllowed;
    private boolean notificationAllowed;
    private boolean alarmAllowed;
    private boolean shareAllowed;
    /**
     * Decides in onCreateOptionsMenu whether the share action stays in the menu and is shown as an
     * always-visible icon.
     */
    private boolean shareOptionVisible;

    /**
     * The ringtone request (1 ringtone, 2 notification, 3 alarm) and the track it applies to, held
     * while permission dialogs and system screens are open. -1 in both means no request is
     * pending, and every cancel or finish path resets both.
     */
    private int pendingTrackIndex;
    private int pendingRequestType;

    /**
     * Flipped by the blink runnable on every tick, so the time view alternates between visible and
     * invisible.
     */
    private boolean blinkVisible;
    /**
     * Created in the constructor on the thread that constructs the activity. Track-info dialog
     * work is posted to it.
     */
    private final Handler uiHandler;
    /**
     * Started while the service is paused on this list and stopped on Preparing, Playing and
     * Stopped, when the time view is also forced back to visible.
     */
    private BlinkController blinkTimer;

    /**
     * Builds the share text for one item as the title followed by whichever of artist, album and
     * year exist in parentheses, and then the URI for remote items. For example, title "Song",
     * artist "A", no album, year "1999" and remote URI "U" give "Song (A, 1999) U". With no title,
     * only the URI is used. With a null item, an empty description is used. The result is always
     * passed through the listening_to format string.
     */
    private String describeItem(final AudioItem item)
    {
        String itemDesc = "";

        if (item != null)
        {
            String title = item.title;
            final boolean hasTitle = ((title != null) && (title.length() > 0));

            if (hasTitle)
            {
                itemDesc = title;

                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                final boolean hasArtist = ((artist != null) && (artist.length() > 0));
                final boolean hasAlbum = ((album != null) && (album.length() > 0));
                final boolean hasYear = ((year != null) && (year.length() > 0));

                // The parentheses are added only when at least one of the three fields is
                // non-empty, so a title with no metadata stays bare.
                if (hasArtist || hasAlbum || hasYear)
                {
                    itemDesc += " ";
                    itemDesc += "(";

                    if (hasArtist)
                    {
                        itemDesc += artist;
                        if (hasAlbum)
                            itemDesc += ", " + album;
                        if (hasYear)
                            itemDesc += ", " + year;
                    }
                    else if (hasAlbum)
                    {
                        itemDesc += album;
                        if (hasYear)
                            itemDesc += ", " + year;
                    }
                    else if (hasYear)
                    {
                        itemDesc += year;
                    }

                    itemDesc += ")";
                }

                // The URI is appended only in the titled branch. An untitled item already consists
                // of just its URI, so this keeps it from appearing twice.
                if (item.isRemote())
                {
                    if (itemDesc.length() > 0)
                        itemDesc += " ";
                    itemDesc += item.uri;
                }
            }
            else
            {
                // no title, just use the URI if there is one

                String uri = item.uri;
                if ((uri != null) && (uri.length() > 0))
                    itemDesc = item.uri;
            }
        }

        return getString(R.string.listening_to, itemDesc);
    }

    /**
     * Android M (API 23) and later need a runtime check before writing system settings. Earlier
     * versions have no such check, so the method returns true there.
     */
    private boolean canWriteSettings()
    {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            result = Settings.System.canWrite(this);

        return result;
    }

    /**
     * Records the request and then makes sure external-storage write permission is granted. If it
     * is already granted, the ringtone is set at once and the request is cleared. Otherwise,
     * either a rationale dialog is shown first or the system prompt is opened directly. In both
     * cases the request code equals requestType, so onRequestPermissionsResult can map codes 1, 2
     * and 3 back to the sound type.
     */
    private void ensureStoragePermission(final int requestType, final int trackIndex)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                String message = getString(R.string.file_save_permission_request);

                // The rationale path ends here. Only OK goes on to the system prompt, and Cancel,
                // other buttons or dismissal clear the pending request.
                Radio245746.this.showPermissionDialog(
                        message,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;

                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the field at click time rather than the parameter.
                                        // They hold the same value unless another request replaced
                                        // it while the dialog was open.
                                        ActivityCompat.requestPermissions(
                                            Radio245746.this,
                                            new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                            pendingRequestType);
                                        break;

                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(final DialogInterface dialog)
                            {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });

                return;
            }

            // No rationale is needed, so the system prompt opens directly. Its result arrives in
            // onRequestPermissionsResult, which calls setRingtone with pendingTrackIndex.
            ActivityCompat.requestPermissions(
                Radio245746.this,
                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                requestType);
            return;
        }

        // The permission is already held. Codes 1, 2 and 3 map to ringtone, notification and
        // alarm, and any other value does nothing.
        switch (requestType)
        {
            case 1:
                setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;

            case 2:
                setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case 3:
                setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
        }

        // The request is finished, so it is cleared and a later activity or permission result will
        // not repeat it.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Registered in onStart for the success and error actions of SetRingtoneService. Both branches
     * leave the screen unchanged.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if ("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                // nothing to update on success
            }
            else if ("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR".equals(action))
            {
                // nothing to update on error
            }
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file. Loads older than
     * maxAgeMillis are governed by the manager. The outcome returns as a PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED broadcast to PlaylistManagerReceiver, not as a return value.
     */
    private void loadPlaylist(final long maxAgeMillis)
    {
        Intent serviceIntent = new Intent("com.beldanix.show.de.piolin.radio.Radio245746.PlaylistManager.action.LOAD",
                null, this, Radio245746_PlaylistManager.class);
        serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
                "Radio245746_playlist.json");
        serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(serviceIntent);
    }

    /**
     * Handles the playlist manager's results. A successful load or expansion adopts the manager's
     * shared list, a failed load falls back to expansion, and an expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            Playlist.ShuffleMode playlistMode;
            Playlist.RepeatMode repeatMode;
            Playlist newList;
            boolean hasService;

            final String action = intent.getAction();

            if ("com.beldanix.show.de.piolin.radio.Radio245746.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist field is replaced. It is true only when the service
                // has no playlist or is playing the old one, so a service busy with some other
                // list is not handed this one.
                hasService =
                    (audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                // Repeat is forced off on every load. The shuffle mode comes from getPlaylistMode
                // while the old list is still in place, so the user's current shuffle choice
                // carries over to the new list.
                repeatMode = Playlist.RepeatMode.OFF;
                playlistMode = getPlaylistMode();

                // The manager passes the list through a static slot rather than the intent, so the
                // list is read here, right after the broadcast.
                newList = Radio245746_PlaylistManager.getSharedPlaylist();

                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    // Copies the service's current index and playback state into the new list
                    // before it is shown, so the highlighted row matches what is playing.
                    syncPlaylist(playlist);

                    refreshPlaylistView();
                    // Writes the freshly loaded list back through the manager, which stores the
                    // mode changes made above.
                    savePlaylist();

                    if (hasService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlayerUi();

                    // if the player is paused and we're playing from a playlist,
                    // start blinking

                    if ((audioService != null) && isPlayingPlaylist())
                    {
                        // A paused service on this list makes the time line blink, the same cue
                        // that the Paused state broadcast gives.
                        if (AudioService.PlaybackState.Paused == audioService.getPlaybackState())
                        {
                            if (blinkTimer != null)
                                blinkTimer.start();
                        }
                    }
                }
            }
            else if ("com.beldanix.show.de.piolin.radio.Radio245746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved list could be loaded, so the list is rebuilt from the resource arrays.
                // That request ends in a PLAYLIST_EXPANDED broadcast.
                expandPlaylist();
            }
            else if ("com.beldanix.show.de.piolin.radio.Radio245746.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Handled like a load, except that nothing is saved here, because the expand
                // request already asks the manager to save afterwards.
                hasService =
                    (audioService != null) &&
                    ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

                repeatMode = Playlist.RepeatMode.OFF;
                playlistMode = getPlaylistMode();

                newList = Radio245746_PlaylistManager.getSharedPlaylist();

                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = playlistMode;

                    syncPlaylist(playlist);

                    refreshPlaylistView();

                    if (hasService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Runs even when no list was delivered, so the spinner never stays on after an
                // expansion finishes.
                stopRefreshIndicator();
            }
            else if ("com.beldanix.show.de.piolin.radio.Radio245746.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Enum.valueOf throws IllegalArgumentException for a name that is not a
                // PlaylistStatus constant.
                final String resultString = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS");

                if (resultString != null)
                {
                    final PlaylistStatus result = PlaylistStatus.valueOf(resultString);

                    switch (result)
                    {
                        default:
                            break;

                        // Only an expansion error is acted on. It ends the spinner started by
                        // expandPlaylist, and other errors change nothing.
                        case ERROR_EXPANDING:
                            stopRefreshIndicator();
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
        }
    }

    /**
     * Reconciles cache entries with the playlist off the main thread and returns a Boolean that
     * says whether the list needs redrawing. The owner field must be set before execute, because
     * every step reads the activity's playlist and services through it.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Radio245746 owner;

        @Override
        protected final Object doInBackground(final Object[] args)
        {
            boolean updateRequired = false;

            final Playlist list = owner.playlist;
            final boolean hasPlaylist = (list != null);
            final boolean hasCache = (owner.audioCacheService != null);

            if (hasPlaylist && hasCache)
            {
                final boolean isOnWifi;
                final boolean isOnline;

                // Network status is sampled once per run, so every track in one pass is judged
                // against the same Wi-Fi and online values.
                isOnWifi = NetworkUtils.isWifi();
                isOnline = NetworkUtils.isOnline();

                final boolean hasService = (owner.audioService != null);

                if (hasService)
                {
                    // The current track counts only when the service is playing this same list.
                    // Otherwise the empty placeholder item is used, and no row can match it.
                    final boolean playlistActive = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                    final AudioItem curTrack = playlistActive ? owner.audioService.getCurrentItem() : AudioItem.empty();

                    final int trackCount = owner.playlist.size();

                    for (int i = 0; i < trackCount; ++i)
                    {
                        if (isCancelled())
                            break;

                        final AudioItem item = owner.playlist.getItem(i);

                        if (item != null)
                        {
                            final String key = item.uri;

                            final boolean isCurTrack = item.isSameAs(curTrack);

                            // Only tracks the cache service already has an entry for are
                            // reconciled. Unsaved tracks skip straight to the current-track
                            // update.
                            if (owner.audioCacheService.isItemSaved(key))
                            {
                                final CacheItem cItem = owner.audioCacheService.getItem(key);
                                boolean flag;

                                // A pinned entry keeps its flag only while on Wi-Fi with the
                                // cached file on disk. For example, a pinned track on mobile data
                                // has its flag cleared even though the file exists.
                                if (cItem.pinned)
                                {
                                    flag = isOnWifi && owner.isCachedFileFound(cItem.fileName);

                                    if (!flag)
                                    {
                                        owner.audioCacheService.setItemFlag(key, false);
                                        updateRequired = true;
                                    }
                                }
                                else if (cItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    // A downloaded, unpinned entry is flagged when on Wi-Fi with
                                    // the file present and otherwise reset to NONE. The list is
                                    // redrawn in both cases.
                                    flag = isOnWifi && owner.isCachedFileFound(cItem.fileName);

                                    if (flag)
                                    {
                                        owner.audioCacheService.setItemFlag(key, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }

                                    updateRequired = true;
                                }

                                final CacheItem.CacheState state = cItem.state;

                                // Queued entries are requested for download only when online, and
                                // only for downloadable, non-live items.
                                if (isOnline && (CacheItem.CacheState.QUEUED == state))
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        owner.audioCacheService.requestDownload(item.uri, false);
                                }
                                else if ((CacheItem.CacheState.PLAYING == state) ||
                                    (CacheItem.CacheState.STREAMING == state))
                                {
                                    if (playlistActive && isCurTrack)
                                    {
                                        // still the current track, keep its state
                                    }
                                    else
                                    {
                                        // A row still marked PLAYING or STREAMING that is no
                                        // longer the service's current track is moved to STOPPED.
                                        owner.audioCacheService.setItemState(key, CacheItem.CacheState.STOPPED);
                                        updateRequired = true;
                                    }
                                }
                            }

                            // For the service's current track, the row state follows the service:
                            // playing and streaming gives STREAMING, playing gives PLAYING, and
                            // paused gives PAUSED.
                            if (playlistActive && isCurTrack)
                            {
                                CacheItem.CacheState newState = CacheItem.CacheState.NONE;

                                if (true == owner.audioService.isPlaying())
                                {
                                    if (true == owner.audioService.isStreaming())
                                        newState = CacheItem.CacheState.STREAMING;
                                    else
                                        newState = CacheItem.CacheState.PLAYING;
                                }
                                else if (owner.audioService.isPaused())
                                {
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                else
                                {
                                    // In any other service state, such as stopped or preparing,
                                    // the row state is left as it is and no update is flagged.
                                    continue;
                                }

                                owner.audioCacheService.setItemState(key, newState);
                                updateRequired = true;
                            }
                        }
                    }
                }
                else
                {
                    // With no bound audio service, only the pinned and downloaded reconciliation
                    // runs. Queued and playing states are left alone because there is no current
                    // track to compare against.
                    final int trackCount = owner.playlist.size();

                    for (int i = 0; i < trackCount; ++i)
                    {
                        if (isCancelled())
                            break;

                        final AudioItem item = owner.playlist.getItem(i);

                        if (item != null)
                        {
                            final String key = item.uri;
                            if (owner.audioCacheService.isItemSaved(key))
                            {
                                final CacheItem cItem = owner.audioCacheService.getItem(key);
                                boolean flag;

                                if (cItem.pinned)
                                {
                                    flag = isOnWifi && owner.isCachedFileFound(cItem.fileName);
                                    if (flag == false)
                                    {
                                        owner.audioCacheService.setItemFlag(key, false);
                                        updateRequired = true;
                                    }
                                }
                                else if (cItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    flag = isOnWifi && owner.isCachedFileFound(cItem.fileName);

                                    if (flag)
                                    {
                                        owner.audioCacheService.setItemFlag(key, true);
                                    }
                                    else
                                    {
                                        owner.audioCacheService.setItemState(key, CacheItem.CacheState.NONE);
                                    }

                                    updateRequired = true;
                                }
                            }
                        }
                    }
                }
            }

            // Autoboxed to Boolean and read back in onPostExecute.
            return updateRequired;
        }

        @Override
        protected final void onPostExecute(final Object result)
        {
            Boolean updateRequired = (Boolean)result;

            // A cancelled task, or one whose list view is gone, does not touch the adapter.
            if (!isCancelled() && updateRequired && (owner.playlistView != null))
            {
                RecyclerView.Adapter adapter = owner.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled()
        {
        }
    }

    /**
     * Turns audio service broadcasts into updates of the buttons, time, title and list. Every
     * broadcast is ignored unless the service is playing this activity's playlist, so another
     * screen's playback never changes this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent)
        {
            final String action = intent.getAction();

            final boolean onPlaylist = isPlayingPlaylist();

            if (!onPlaylist)
            {
                return;
            }

            if ("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateString = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.STATE");
                intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws NullPointerException for a missing state extra, and
                // IllegalArgumentException for a name that is not a PlaybackState.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                switch (state)
                {
                    default:
                        break;

                    // A new track is starting. The title takes the service's now-playing text, the
                    // pause button shows, blinking stops with the time left visible, and the seek
                    // bar and time restart at 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    // updatePlayerUi refreshes the title and time and, while playing, schedules
                    // the once-per-second progress updates.
                    case Playing:
                        updatePlayerUi();

                        updatePlayPauseButtons(true);

                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;

                    // The seek bar is looked up again because onStop clears the cached reference.
                    case Stopped:
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            if (currentTimeView != null)
                            {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        // the service is not playing, so clear the title unless it shows the no-track text
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;

                    // A pause swaps in the play button and starts the blink, which stays on until
                    // the next Preparing, Playing or Stopped broadcast.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null)
                        {
                            blinkTimer.start();
                        }
                        break;
                }

                // Every state change redraws the rows, so each row's play-state indicator follows
                // the service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED".equals(action))
            {
                // The service sends the position in the SEEK_POSITION extra, defaulting to 0. The
                // time text is updated whether or not a seek bar exists.
                int seekPosition;

                if (seekBar != null)
                {
                    seekPosition = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                else
                {
                    seekPosition = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            }
            else if ("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String newTitle = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.NOW_PLAYING_TEXT");

                // An empty or missing title is shown as the no_track text. Otherwise, while the
                // service is stopped, the title is blanked unless the screen already shows
                // no_track.
                if ((newTitle == null) || (newTitle.length() == 0))
                {
                    newTitle = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    // if the service is Stopped, clear the title,
                    // but not if it's showing the no-track text

                    AudioService.PlaybackState playState = audioService.getPlaybackState();
                    if (AudioService.PlaybackState.Stopped == playState)
                    {
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track)))
                            newTitle = "";
                    }
                }

                setTrackTitle(newTitle);
            }
            else if ("com.beldanix.show.de.piolin.radio.broadcast.ERROR".equals(action))
            {
                // Errors with a message replace the track title, and those without one are
                // ignored.
                String newTitle = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE");
                if (newTitle != null)
                    setTrackTitle(newTitle);
            }
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the index
     * is valid and that the track is not a live stream. It then starts SetRingtoneService with the
     * item, the playlist's audio folder and the sound type. A ringtone needs telephony, while
     * notification and alarm sounds do not. For example, choosing a ringtone on a device whose
     * phone type is NONE gives the unable_to_set_ringtone_on_wifi toast. Each failure shows one
     * long toast.
     */
    private void setRingtone(final int trackIndex, final int type)
    {
        if (isExternalStorageMounted())
        {
            String error = "";

            if (playlist != null)
            {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex))
                    item = playlist.getItem(trackIndex);

                if (item != null)
                {
                    // Live streams cannot become a device sound, and the message names the
                    // requested sound type.
                    if (item.type.isLiveStream())
                    {
                        error = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type));
                    }
                    else if (hasTelephony() || (RingtoneManager.TYPE_RINGTONE != type))
                    {
                        // The service does the copy and registration and reports back through the
                        // RINGTONE_SET or ERROR broadcasts.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                        error = "";
                    }
                    else
                    {
                        error = getString(R.string.unable_to_set_ringtone_on_wifi);
                    }
                }
                else
                {
                    error = getString(R.string.error_could_not_get_selected_item);
                }
            }
            else
            {
                error = getString(R.string.error_no_playlist);
            }

            if (!error.isEmpty())
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
        else
        {
            // getRingtoneTypeName throws for anything other than the three RingtoneManager types,
            // so callers must pass one of those.
            final String error = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type));
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * True only when the service is bound, this activity has a playlist and the service's playlist
     * describes the same list. Most UI updates are gated on this.
     */
    private boolean isPlayingPlaylist()
    {
        boolean result =
            (audioService != null) &&
            (playlist != null) &&
            playlist.isSameAs(audioService.getPlaylist());

        return result;
    }

    /**
     * The time view is looked up lazily and cached. If the layout lacks it, the text is dropped.
     */
    private void setCurrentTimeText(final String newText)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
        {
            currentTimeView.setText(newText);
        }
    }

    /**
     * Hands newPlaylist to the service while keeping playback where it is. If the service already
     * has a playlist describing a different list, the method returns and leaves the service
     * untouched. If that playlist is the same list in another instance, the current index is
     * carried over, preferring the service list's own index when it still points at the service's
     * current item. In either of those two cases the service's playback state is copied over.
     * Finally the service receives newPlaylist and player type 3.
     */
    private void syncPlaylist(final Playlist newPlaylist)
    {
        if ((audioService != null) && (newPlaylist != null))
        {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null)
            {
                Playlist.prepare();

                // This compares against the activity's current playlist field, not the newPlaylist
                // parameter, so the index search below is skipped only when the service already
                // holds that field's instance.
                final boolean sameInstance = currentPlaylist.equals(playlist);

                if (!sameInstance)
                {
                    final boolean sameList = currentPlaylist.isSameAs(newPlaylist);

                    // the service plays another list, leave it alone
                    if (!sameList)
                        return;

                    // The service list's index is kept only if it still points at the item the
                    // service reports as current. Otherwise the item is searched for in the new
                    // list, first by object and then by URI.
                    int currentIndex = currentPlaylist.getCurrentIndex();

                    if ((currentIndex == -1) ||
                        !AudioItem.areSame(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem()))
                    {
                        final AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            // For example, if the service list's index 3 holds item X but the
                            // service reports item Y, and Y sits at position 5 in newPlaylist,
                            // then newPlaylist's index becomes 5.
                            currentIndex = newPlaylist.indexOf(item);
                            if (currentIndex == -1)
                                currentIndex = newPlaylist.indexOf(item.uri);
                        }
                        else
                        {
                            currentIndex = -1;
                        }
                    }

                    // An index of -1 or one out of range is not applied, so newPlaylist keeps
                    // whatever index it already had.
                    if (newPlaylist.isValidIndex(currentIndex))
                        newPlaylist.setCurrentIndex(currentIndex);
                }

                // copy the service's playback state
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            // Also reached when the service had no playlist, in which case the new list is
            // installed without any index or state syncing.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Reports telephony unless the TelephonyManager says the phone type is NONE. A missing
     * TelephonyManager is treated as having telephony.
     */
    private boolean hasTelephony()
    {
        boolean result = true;

        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (tm != null)
        {
            if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                result = false;
        }

        return result;
    }

    /**
     * Maps a RingtoneManager sound type to its localised name for use in error messages.
     */
    private String getRingtoneTypeName(final int type)
    {
        int typeName;

        switch (type)
        {
            default:
                // Any value other than the three RingtoneManager types throws before a resource
                // lookup happens.
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));

            case RingtoneManager.TYPE_RINGTONE:
                typeName = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = R.string.alarm_sound;
                break;
        }

        return getString(typeName);
    }

    /**
     * Finishes a track-info request with the given listener stats. The task and pending item are
     * cleared at once, so a cancel or recreation does not restart the fetch. The dialog swap is
     * posted through uiHandler.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats)
    {
        trackInfoTask = null;
        pendingItem = null;

        if (uiHandler != null)
        {
            // The posted runnable closes the progress dialog, fills the fields, resets the scroll
            // to the top and opens the info dialog.
            uiHandler.post(
                new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(DID_SHOW_CALCULATING_TRACK_INFO);
                        fillTrackInfo(item, stats);
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(DID_SHOW_TRACK_INFO);
                        // A live stream that returned no statistics has its URI recorded as the
                        // last bad one. The next info request for the same URI then skips the
                        // network fetch. The comparison with ListenerStats.empty() is by
                        // reference.
                        if ((stats == null || stats == ListenerStats.empty()) && item.type.isLiveStream() && isNewBadHtml(item.uri)) {
                            lastBadHtml = item.uri;
                        }
                    }
                }
            );
        }
    }

    /**
     * The URI of the last live stream whose statistics fetch came back empty. It is written inside
     * a posted runnable and read by isNewBadHtml, and it is saved under the "LastBad7Html" key.
     */
    volatile String lastBadHtml;

    /**
     * The item whose info is being fetched. It is set before the progress dialog opens, read by
     * onPrepareDialog to start the fetch, and saved across recreation so the fetch can start
     * again.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled or in
     * onDestroy, and cleared when a result arrives.
     */
    TrackInfoTask trackInfoTask;

    /**
     * True for any non-null URI other than the last bad one. For example, with lastBadHtml "A", a
     * URI of "A" gives false and a URI of "B" gives true. A null URI always gives false.
     */
    private boolean isNewBadHtml(final String uri)
    {
        boolean result = false;

        if ((uri != null) && !uri.equals(lastBadHtml))
            result = true;

        return result;
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the cache service's
     * path for it exists on disk.
     */
    private boolean isCachedFileFound(final String fileName)
    {
        return (audioCacheService != null) &&
            (fileName != null) &&
            (fileName.length() > 0) &&
            new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when the caller says playback is
     * active and the service is playing this playlist.
     */
    private void updatePlayPauseButtons(final boolean visible)
    {
        boolean playing = (visible && isPlayingPlaylist());

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Applies the repeat mode to the service and to the local playlist and stores its name under
     * "REPEAT_MODE" in the shared audio preferences. Saving uses commit, so it writes
     * synchronously. A null or empty message skips the toast.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
    {
        final boolean hasService = (audioService != null);

        // The service's repeat mode is set through its own setter, unlike shuffle, which is
        // written onto the service's playlist object.
        if (hasService)
            audioService.setRepeatMode(mode);

        if (playlist != null)
            playlist.repeatMode = mode;

        SharedPreferences sp = getAudioPreferences();

        if (sp != null)
        {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null)
            {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * Applies the shuffle mode to the local playlist and to the service's playlist object, which
     * may be the same instance, and stores its name under "PLAYLIST_MODE".
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message)
    {
        if (playlist != null)
            playlist.shuffleMode = mode;

        final boolean hasService = (audioService != null);

        Playlist svcList = hasService ? audioService.getPlaylist() : null;
        if (svcList != null)
            svcList.shuffleMode = mode;

        SharedPreferences sp = getAudioPreferences();

        if (sp != null)
        {
            SharedPreferences.Editor ed = sp.edit();
            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }

        if ((message != null) && (message.length() > 0))
            showToast(message);
    }

    /**
     * IDs for the two dialogs managed by the activity: the info dialog and the "getting track
     * info" progress dialog.
     */
    private static final int DID_SHOW_TRACK_INFO = 2;
    private static final int DID_SHOW_CALCULATING_TRACK_INFO = 3;

    /**
     * True while the info dialog is open and cleared by its OK button or by cancelling. It is
     * saved so onCreate can tell a restore is in progress and skip reusing the cached playlist.
     */
    boolean showingTrackInfo;
    /**
     * The content view of the info dialog, inflated once in onCreateDialog and then reused by
     * onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * The vertical scroll of the description, saved on recreation and reapplied when the dialog is
     * prepared.
     */
    int trackInfoScrollY;

    /**
     * Runs before each managed dialog is shown, including when the activity restores managed
     * dialogs after recreation. For the info dialog, it copies the track-info fields into the
     * views. For the progress dialog, it starts the fetch for pendingItem, so a restored progress
     * dialog restarts the fetch.
     */
    @Override
    protected void onPrepareDialog(final int id, final Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DID_SHOW_TRACK_INFO:
                // Each optional section (artist, album, year, stream statistics and description)
                // shows its heading, divider and text only when its string is non-empty, and hides
                // all three otherwise.
                if (showingTrackInfo && (trackInfoView != null))
                {
                    TextView titleText = ((TextView)trackInfoView.findViewById(R.id.title_text));
                    if (titleText != null)
                    {
                        // A missing or empty title shows the track_has_no_title text, so the title
                        // line is never blank.
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0))
                            titleText.setText(trackInfoTitle);
                        else
                            titleText.setText(getString(R.string.track_has_no_title));
                    }

                    View head = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    TextView text = (TextView)trackInfoView.findViewById(R.id.artist_text);

                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                    {
                        if (head != null) head.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (head != null) head.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    head = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);

                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                    {
                        if (head != null) head.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (head != null) head.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    head = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);

                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                    {
                        if (head != null) head.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (head != null) head.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    head = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                    {
                        if (head != null) head.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (head != null) head.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }

                    head = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);

                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                    {
                        if (head != null) head.setVisibility(View.VISIBLE);
                        if (line != null) line.setVisibility(View.VISIBLE);
                        if (text != null)
                        {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);

                            // restore the saved scroll offset
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                // The scroll is applied in a posted runnable so it runs after the
                                // text has been laid out. Scrolling earlier would be clamped to
                                // the old content height.
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (head != null) head.setVisibility(View.GONE);
                        if (line != null) line.setVisibility(View.GONE);
                        if (text != null) text.setVisibility(View.GONE);
                    }
                }
                break;

            case DID_SHOW_CALCULATING_TRACK_INFO:
                // With no pending item, nothing can be fetched, so the progress dialog is simply
                // removed through the handler.
                final AudioItem item = pendingItem;
                if ((item != null))
                {
                    final String uri = item.uri;

                    final boolean isLiveStream = item.type.isLiveStream();

                    if (isLiveStream)
                    {
                        // A stream known to return no statistics is shown at once with empty
                        // stats. Any other stream starts a StreamInfoTask whose result goes to
                        // showTrackInfo.
                        if (isNewBadHtml(uri) == false)
                        {
                            showTrackInfo(item, ListenerStats.empty());
                        }
                        else
                        {
                            pendingItem = item;
                            StreamInfoTask.Listener handler = new StreamInfoTask.Listener()
                            {
                                @Override
                                public void onStatsLoaded(final ListenerStats stats)
                                {
                                    showTrackInfo(item, stats);
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(handler);
                            trackInfoTask = task;
                            task.execute(new String[]{ uri });
                        }
                    }
                    else
                    {
                        pendingItem = item;

                        // Fetched files report through this listener. With a null info, the title
                        // falls back to the playlist title and artist, album and year stay empty.
                        // The statistics section is always blank for non-stream tracks.
                        final TrackInfoListener handler = new TrackInfoListener()
                        {
                            @Override
                            public void onTrackInfo(final TrackInfo info)
                            {
                                trackInfoTask = null;
                                pendingItem = null;
                                removeDialog(DID_SHOW_CALCULATING_TRACK_INFO);
                                trackInfoTitle = (info != null) ? info.title : item.title;
                                trackInfoAlbum = (info != null) ? info.album : null;
                                trackInfoArtist = (info != null) ? info.artist : null;
                                trackInfoYear = (info != null) ? info.year : null;
                                trackInfoShoutcast = "";
                                trackInfoDescription = item.description;
                                trackInfoScrollY = 0;
                                showingTrackInfo = true;
                                showDialog(DID_SHOW_TRACK_INFO);
                            }
                        };

                        // Bundled assets are opened through the asset manager. A non-empty
                        // playlist folder is prefixed, so folder "audio" and URI "a.mp3" open
                        // "audio/a.mp3".
                        if (item.isAsset())
                        {
                            final AssetInfoTask task = new AssetInfoTask(handler);
                            trackInfoTask = task;

                            try
                            {
                                final String folder = playlist != null ? playlist.audioFolder : null;
                                String fileName = uri;
                                if ((folder != null) && !"".equals(folder))
                                    fileName = folder + "/" + uri;
                                AssetFileDescriptor afd = getAssets().openFd(fileName);
                                task.execute(new AssetFileDescriptor[]{ afd });
                            }
                            catch (final IOException ex)
                            {
                                // If the asset cannot be opened, the dialog still appears, filled
                                // only from the playlist item's own title and description.
                                ex.printStackTrace();
                                trackInfoTask = null;
                                pendingItem = null;
                                if (uiHandler != null)
                                {
                                    uiHandler.post(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            removeDialog(DID_SHOW_CALCULATING_TRACK_INFO);
                                            fillTrackInfo(item, ListenerStats.empty());
                                            trackInfoScrollY = 0;
                                            showingTrackInfo = true;
                                            showDialog(DID_SHOW_TRACK_INFO);
                                        }
                                    });
                                }
                            }
                        }
                        else // not a local file
                        {
                            // Tracks that are neither streams nor assets are read from their URI
                            // by RemoteInfoTask.
                            RemoteInfoTask task = new RemoteInfoTask(handler);
                            trackInfoTask = task;
                            task.execute(new String[]{ item.uri });
                        }
                    }
                }
                else
                {
                    if (uiHandler != null)
                    {
                        uiHandler.post(
                                new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(DID_SHOW_CALCULATING_TRACK_INFO);
                                    }
                                }
                        );
                    }
                }
                break;
        }
    }

    /**
     * Fills the track-info fields for a stream. With real stats, the title gains the current song
     * after a blank line, and the statistics text lists status, current and unique listeners,
     * peak, maximum and bitrate, one per line. Artist, album and year are always set empty here,
     * so those sections stay hidden.
     */
    private void fillTrackInfo(final AudioItem item, final ListenerStats stats)
    {
        String title = "";
        String shoutcast = "";
        String artist = "";
        String album = "";
        String year = "";

        // Both a null stats value and the shared empty instance count as no statistics.
        if ((stats != null) && (stats != ListenerStats.empty()))
        {
            final String separator = System.getProperty("line.separator");

            title = item.title;

            if (stats.getSongTitle().length() > 0)
                title += separator + separator + stats.getSongTitle();

            // Any non-zero online value counts as online.
            int resource = (stats.online != 0) ?
                R.string.metadata_status_online :
                R.string.metadata_status_offline;

            shoutcast = getString(resource)
                .concat(separator)
                .concat(getString(R.string.metadata_current_listeners,
                        stats.currentListeners,
                        stats.uniqueListeners))
                .concat(separator)
                .concat(getString(R.string.metadata_peak_listeners,
                        stats.peakListeners))
                .concat(separator)
                .concat(getString(R.string.metadata_max_listeners,
                        stats.maxListeners))
                .concat(separator)
                .concat(getString(R.string.metadata_bitrate,
                        stats.bitrate));
        }
        else
        {
            title = item.title;
            shoutcast = "";
        }

        trackInfoTitle = title;
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = artist;
        trackInfoAlbum = album;
        trackInfoYear = year;
        trackInfoDescription = item.description;
    }

    /**
     * Asks the manager service to rebuild the playlist from the four track resource arrays and
     * then save it to the JSON file. A shell list carrying the playlist id, source, shuffle mode
     * and owner class is placed in the manager's shared slot first. The refresh spinner starts,
     * and the outcome arrives as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist()
    {
        Context context = getApplicationContext();

        Intent serviceIntent = new Intent("com.beldanix.show.de.piolin.radio.Radio245746.PlaylistManager.action.EXPAND",
            null, context, Radio245746_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio245746/radio_playlist_37";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();
        // The shell goes through the static shared slot rather than the intent, so it must be set
        // before the service starts.
        Radio245746_PlaylistManager.setSharedPlaylist(expander.build());

        serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio245746_track_files);
        serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio245746_track_titles);
        serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio245746_track_descriptions);
        serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio245746_track_types);
        serviceIntent.putExtra(
                "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245746_playlist.json");
        // Asks the manager to write the expanded list to the file, which is why the EXPANDED
        // handler does not call savePlaylist.
        serviceIntent.putExtra(
                "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(serviceIntent);
        startRefreshIndicator();
    }

    /**
     * Shows the current playlist in the RecyclerView, creating the adapter on first use and
     * swapping its playlist afterwards, then restores the saved scroll position. Once the service
     * is bound, it also handles a pending autoplay. The method returns early if the view has not
     * been found.
     */
    private void refreshPlaylistView()
    {
        AudioListAdapter adapter = null;
        final Playlist playlistDef = playlist;

        if (playlistView == null)
            return;

        // The activity is passed three times because it implements each of the adapter's listener
        // interfaces.
        if (playlistView.getAdapter() == null)
        {
            adapter = new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlistDef,
                    R.layout.audio_list_row_radio245746);
            playlistView.setAdapter(adapter);
        }
        else
        {
            adapter = (AudioListAdapter)playlistView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlistDef);
        }

        restoreScrollPosition();
        if (playlist != null)
        {
            if (audioService != null)
            {
                if (autoPlayTrack >= 0)
                {
                    Playlist svcList = audioService.getPlaylist();
                    final boolean sameList = playlistDef.isSameAs(svcList);

                    // Autoplay interrupts nothing: it starts only when the service is stopped, or
                    // when it is paused on a different list.
                    if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    {
                        playTrack(autoPlayTrack);
                    }

                    // The requested track is cleared even if it did not play, so it never fires on
                    // a later refresh.
                    autoPlayTrack = -1;
                }
                else if (autoPlayPending)
                {
                    Playlist svcList = audioService.getPlaylist();
                    final boolean sameList = playlistDef.isSameAs(svcList);

                    if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    {
                        playTrack(0);
                    }
                }
                // Cleared whenever a service is present, whether or not playback was started.
                autoPlayPending = false;
            }
        }
    }

    /**
     * Repeat and shuffle choices live in this named file, which is shared by any activity that
     * opens the same name. The scroll position uses the activity's own getPreferences file
     * instead.
     */
    private SharedPreferences getAudioPreferences()
    {
        SharedPreferences result = getSharedPreferences(
                "com.beldanix.show.de.piolin.radio.AudioActivity", MODE_PRIVATE);

        return result;
    }

    /**
     * Scrolls to the row stored under "listIndex", or to row 0 if nothing was stored.
     */
    private void restoreScrollPosition()
    {
        int index = 0;
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null)
        {
            index = prefs.getInt("listIndex", 0);
            if (playlistLayoutManager != null)
            {
                playlistLayoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * Stores the first fully visible row, with NO_POSITION stored as 0, along with the playlist's
     * playback state name and current index. Nothing is written when the layout manager does not
     * exist yet.
     */
    private void saveScrollPosition()
    {
        int index = 0;

        if (playlistLayoutManager != null)
        {
            index = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", index);
                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Returns the shuffle mode from the first source available: the local playlist, then the bound
     * service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode result = null;

        if (result == null)
        {
            if (playlist != null)
                result = playlist.shuffleMode;

            else if (audioService != null)
                result = audioService.getShuffleMode();
            else
                result = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return result;
    }

    /**
     * The manager reads the list from its static shared slot, so the slot is filled before the
     * SAVE request starts.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245746.PlaylistManager.action.SAVE",
            null, this, Radio245746_PlaylistManager.class);

        intent.putExtra(
                "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
                "Radio245746_playlist.json");

        Radio245746_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Makes the service play trackIndex from this playlist. The item is looked up through the
     * adapter. Nothing happens if the item or the service is missing, although the local index has
     * already moved.
     */
    private void playTrack(final int trackIndex)
    {
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        AudioListAdapter adapter = (AudioListAdapter)playlistView.getAdapter();

        AudioItem item = null;
        if (adapter != null)
            item = (AudioItem)adapter.getItem(trackIndex);
        Intent intent;

        if ((item != null) && (audioService != null))
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // Autoplay is turned off so the service only plays what the TRACK_INDEX extra asks
            // for.
            audioService.setAutoPlay(false);

            intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Dropping the cached title view lets updatePlayerUi, which sets the title only when
            // the view is null, write the new track's title.
            trackTitleView = null;
            // If the binding was lost, the activity binds again with the same play intent, and
            // onServiceConnected refreshes the UI when it arrives.
            if (!serviceBound)
            {
                bindRequested = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updatePlayerUi();
            }
        }
    }

    /**
     * Handles the control buttons. Play, pause and stop are sent to the service as start-service
     * actions. Previous and next go to the service only when it is playing this list. Otherwise
     * they just move the local highlighted row without starting playback.
     */
    @Override
    public void onClick(final View view)
    {
        if (view != null)
        {
            final int id = view.getId();
            Intent intent;

            if (id == R.id.play)
            {
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;

                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Playback resumes at the playlist's current index, or at 0 when there is no
                    // playlist.
                    intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX",
                            (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.stop)
            {
                if (audioService != null)
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            else if (id == R.id.prev)
            {
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.next)
            {
                if (isPlayingPlaylist())
                {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                }
                else if (playlist != null)
                {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (id == R.id.indicator_shuffle)
            {
                // Toggles between SEQUENTIAL and SHUFFLE. Any mode other than SEQUENTIAL switches
                // to SEQUENTIAL.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (id == R.id.indicator_repeat)
            {
                // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, treating a missing playlist
                // or mode as OFF.
                Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ?
                        playlist.repeatMode : Playlist.RepeatMode.OFF;

                switch (repeatMode)
                {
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

    @Override
    public boolean onPrepareOptionsMenu(final Menu menu)
    {
        boolean handled = false;

        handled = super.onPrepareOptionsMenu(menu);

        return handled;
    }

    /**
     * Handles the options menu. Items left unhandled are passed to the parent class.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem item)
    {
        boolean handled = false;

        Intent intent;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        switch (item.getItemId())
        {
            default:
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            // The scroll position is saved before the rebuild, so refreshPlaylistView can return
            // to the same rows when the expanded list arrives.
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                setShuffleMode(shuffleMode, null);
                // Shuffle items leave handled false, so after the mode is set the parent's handler
                // also runs.
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                setShuffleMode(shuffleMode, null);
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.OFF;

                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;

            // Reported as handled even when no service is bound.
            case R.id.stop:
                if (audioService != null)
                {
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // The share text comes from the first source available: the service's now-playing text
            // plus the URI of a remote current item, then the playlist's current item, then the
            // app label.
            case R.id.share:
                String playingText = "";

                if ((audioService != null) && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();

                    // The no_track placeholder is not shared as if it were a real title.
                    if (title != null && title.length() > 0)
                        if (!title.equals(getString(R.string.no_track)))
                            playingText = getString(R.string.listening_to, title);

                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isRemote())
                    {
                        if (playingText.length() > 0)
                            playingText += " "; // add a space before the URL
                        playingText += currentItem.uri;
                    }
                }
                else if (playlist != null)
                {
                    // An index of -1 means no current track, leaving the text empty so the
                    // app-label fallback applies.
                    if (playlist.getCurrentIndex() != -1)
                    {
                        final AudioItem currentItem = playlist.getCurrentItem();
                        playingText = describeItem(currentItem);
                    }
                }

                if (playingText.length() == 0)
                {
                    playingText = getString(R.string.listening_to, AppLabels.getLabel(this, appIndex));
                }

                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", playingText);
                startActivity(intent);
                handled = true;
                break;
        }

        if (!handled)
            handled = super.onOptionsItemSelected(item);

        return handled;
    }

    /**
     * Builds a row's context menu. Each entry's group id names the action and its item id carries
     * the track index, and onContextItemSelected reads both back. Nothing is added for an invalid
     * index.
     */
    @Override
    public void onCreateItemContextMenu(final ContextMenu menu, final int trackIndex)
    {
        if ((playlist != null) && playlist.isValidIndex(trackIndex))
        {
            final AudioItem item = playlist.getItem(trackIndex);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                // Group 6 is the track-info entry, added only when the row's item exists.
                menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs telephony. The other entries depend only on their
            // allow flags.
            if (ringtoneAllowed && hasTelephony())
                menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED, which excludes read-only mounts.
     */
    private static boolean isExternalStorageMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Dispatches a context-menu choice on its group id, treating the item id as the track index.
     * An item id of -1 and unknown groups go to the parent class. The method reports handled for
     * every group it recognises.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item)
    {
        boolean handled = true;

        final int trackIndex = item.getItemId();

        if (trackIndex != -1)
        {
            Intent intent = null;

            switch (item.getGroupId())
            {
                default:
                    handled = super.onContextItemSelected(item);
                    break;

                // Opening the progress dialog makes onPrepareDialog start the fetch for
                // pendingItem.
                case 6:
                    if (playlist != null)
                    {
                        AudioItem localItem = playlist.getItem(trackIndex);
                        if (localItem != null)
                        {
                            pendingItem = localItem;
                            showDialog(DID_SHOW_CALCULATING_TRACK_INFO);
                        }
                    }
                    break;

                // Setting a sound is a chain. Write-settings access is checked first, going
                // through a dialog and the system settings screen (request 50) when needed, then
                // storage permission, and only then setRingtone.
                case 1:
                    if (ringtoneAllowed)
                    {
                        if (canWriteSettings() == false)
                            ensureWriteSettingsPermission(1, trackIndex);
                        else
                            ensureStoragePermission(1, trackIndex);
                    }
                    break;

                case 2:
                    if (notificationAllowed)
                    {
                        if (canWriteSettings() == false)
                            ensureWriteSettingsPermission(2, trackIndex);
                        else
                            ensureStoragePermission(2, trackIndex);
                    }
                    break;

                case 3:
                    if (alarmAllowed)
                    {
                        if (canWriteSettings() == false)
                            ensureWriteSettingsPermission(3, trackIndex);
                        else
                            ensureStoragePermission(3, trackIndex);
                    }
                    break;

                case 4:
                    if (shareAllowed)
                    {
                        String playingText;
                        final Playlist localList = playlist;

                        if (localList != null)
                        {
                            final AudioItem localItem = localList.getItem(trackIndex);

                            if (localItem != null)
                            {
                                // The share text uses the same description as the share menu
                                // action, falling back to the app label when the description is
                                // empty.
                                playingText = describeItem(localItem);

                                if (playingText.length() == 0)
                                    playingText = getString(R.string.listening_to, AppLabels.getLabel(this, appIndex));

                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", playingText);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        // The intent is non-null only when an item was found, so the error
                        // branches end here without starting anything.
                        if (intent != null)
                        {
                            startActivity(intent);
                        }
                    }
                    break;

                // Each PendingIntent gets its own code from RequestCodes.next(). With flags 0
                // the platform returns an existing PendingIntent, old extras included, when code
                // and intent match, and intents that differ only in extras do match. Separate
                // codes keep each track's play request apart.
                case 11:
                {
                    // Only downloadable, non-live tracks can be downloaded and then played.
                    if (playlist != null)
                    {
                        AudioItem trackItem = playlist.getItem(trackIndex);
                        if ((trackItem != null) && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
                        {
                            final int requestCode = RequestCodes.next();
                            final Playlist list = playlist;

                            final String title = trackItem.title;

                            Intent playIntent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.PLAY",
                                    null, this, AudioService.class);
                            playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", trackIndex);
                            playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                            if (list != null)
                                playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_ID", list.id);
                            playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio245746_PlaylistManager.getActionPrefix());
                            if ((title != null) && !title.isEmpty())
                                playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TITLE", title);

                            // A pending intent for reloading the saved playlist file is attached
                            // to the play intent under PLAYLIST_LOAD_INTENT, and the play request
                            // is then wrapped as a PendingIntent for the download to fire.
                            Intent loadIntent = Radio245746_PlaylistManager.createLoadIntent(this,
                                    "Radio245746_playlist.json");
                            PendingIntent pendingLoad = PendingIntent.getService(this,
                                    RequestCodes.next(), loadIntent, 0);
                            playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_LOAD_INTENT", pendingLoad);

                            PendingIntent playback = PendingIntent.getService(
                                    this, requestCode, playIntent, 0);

                            // If the PendingIntent could not be created, a toast says the audio
                            // service could not start.
                            if (playback != null)
                            {
                                final boolean hasCache = (audioCacheService != null);
                                if (hasCache)
                                {
                                    // With a bound cache service, the download is requested
                                    // directly. Otherwise a DOWNLOAD intent carries the URI,
                                    // autoplay and the play intent to the cache service.
                                    audioCacheService.downloadFile(trackItem.uri, false, true, playback);
                                }
                                else
                                {
                                    Intent serviceIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                    serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", trackItem.uri);
                                    serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT", playback);

                                    startService(serviceIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                int resId = R.string.error_unable_to_start_audio_service;
                                Toast.makeText(this, resId, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }

                // Downloads without playing afterwards, directly when the cache service is bound
                // and otherwise through a DOWNLOAD intent with autoplay false.
                case 12:
                {
                    if (playlist != null)
                    {
                        AudioItem localItem = playlist.getItem(trackIndex);

                        if ((localItem != null) && localItem.isDownloadable() && !localItem.type.isLiveStream())
                        {
                            if (audioCacheService == null)
                            {
                                Intent serviceIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                                serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", localItem.uri);
                                serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", false);

                                startService(serviceIntent);
                            }
                            else
                            {
                                audioCacheService.requestDownload(localItem.uri, false);
                            }
                        }
                    }
                    break;
                }

                // Cancelling needs a bound cache service. Without one, the choice is ignored.
                case 13:
                {
                    if (playlist != null && (audioCacheService != null))
                    {
                        AudioItem localItem = playlist.getItem(trackIndex);

                        if (localItem != null)
                            audioCacheService.cancelDownload(localItem.uri);
                    }
                    break;
                }

                // Both groups start playback of the row through playTrack.
                case 14:
                case 15:
                {
                    playTrack(trackIndex);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }

                // Pause and stop apply only when the row is the current track of the list the
                // service is playing, so acting on another row's menu leaves playback alone.
                case 16:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;
                }

                case 17:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());

                            startService(intent);
                        }
                    }
                    break;
                }

                // On the current track of the service's list, playback jumps to 0 and, when the
                // cache is bound, the cached size is reset to 0. On any other row, only the size
                // is reset, and only if the cache is bound. The rows are redrawn when anything
                // changed.
                case 18:
                {
                    if ((audioService != null) && (playlist != null))
                    {
                        boolean updateRequested = false;

                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex))
                        {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null)
                                audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            updateRequested = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemSize(playlist.getUri(trackIndex), 0);
                            updateRequested = true;
                        }

                        if (updateRequested)
                        {
                            final RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null)
                                adapter.notifyDataSetChanged();
                        }
                    }
                    break;
                }

                // Deletes the cached file, directly when the cache service is bound and otherwise
                // through a DELETE intent.
                case 19:
                    if ((playlist != null))
                    {
                        AudioItem localItem = playlist.getItem(trackIndex);
                        if (localItem != null)
                        {
                            if (audioCacheService == null)
                            {
                                intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);

                                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", localItem.uri);
                                startService(intent);
                            }
                            else
                            {
                                audioCacheService.deleteCachedFile(localItem.uri);
                            }
                        }
                    }
                    break;
            }
        }
        else
            handled = super.onContextItemSelected(item);

        // Every recognised group counts as handled, even when its conditions stopped it from
        // acting.
        return handled;
    }

    /**
     * Sets up the controls and the list, restores dialog and title state, reads the autoplay
     * request and then obtains a playlist. An expandable playlist goes through the manager service
     * and arrives later by broadcast, while a fixed one is built from the resource arrays
     * immediately. If the manager is already loading, its broadcast will deliver the list.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio245746_activity_title);

        // The playback controls are inflated into the stub. View.NO_ID (-1) as the inflated id
        // keeps the id the inflated layout already has.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            if (stub.inflate() == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        playlistView = (RecyclerView)findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);

        boolean restoringTrackInfo;

        // A saved pending item means a fetch was running, so it counts as restoring track info
        // just like an open info dialog does.
        if (savedInstanceState != null)
        {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key must match the one written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null)
                restoringTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // The controls have already been inflated, so the restored title can be shown at once.
            if (statusText != null)
                setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            restoringTrackInfo = false;
        }

        // Only AutoPlayTrack is taken from the launch intent.
        Intent intent = getIntent();
        if (intent != null)
        {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // The saved list is reused if it is at most 86,400,000 ms (24 hours) old. While track info
        // is being restored, the max age is 0, so a restored dialog is not paired with a cached
        // list.
        if (!Radio245746_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio245746_track_types,
                    R.array.Radio245746_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // only reuse a cached playlist when no track info is being restored
                loadPlaylist((!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L);
            }
            else
            {
                // A fixed list is built here from the four resource arrays with the same id the
                // manager uses, and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio245746/radio_playlist_37";
                Playlist.PlaylistExpander loaded = expander.withResources(this,
                        R.array.Radio245746_track_files,
                        R.array.Radio245746_track_titles,
                        R.array.Radio245746_track_descriptions,
                        R.array.Radio245746_track_types);
                loaded.source = Playlist.PlaylistSource.AUTOMATIC;
                loaded.shuffleMode = getPlaylistMode();
                loaded.repeatMode = Playlist.RepeatMode.OFF;
                loaded.ownerClassName = getClass().getName();
                playlist = loaded.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // A load is already running, so only the flags are computed, and only on a fresh
            // start. After recreation they come from the saved state instead.
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio245746_track_types, R.array.Radio245746_track_files);
            }

            // The spinner is shown again for an expansion that was still running.
            if (Radio245746_PlaylistManager.isExpanding(this))
                startRefreshIndicator();
        }

        // The hardware volume keys adjust media volume while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (defaultDisplay != null)
            displayRotation = defaultDisplay.getRotation();

        // -1 makes applyToolbarColor take its colours from the theme until a toolbar colour is
        // supplied.
        applyToolbarColor(-1);
    }

    /**
     * Inflates the options menu and trims it. Share stays only when shareOptionVisible is set,
     * shown as an always-visible icon. Refresh stays only when the playlist can be refreshed, and
     * a spinner requested before the menu existed is started now.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu)
    {
        boolean handled = false;

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(
                R.menu.radio_list_options_menu,
                menu);

        if (shareOptionVisible)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshIndicator();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The parent's overload receives the inflater and menu so it can add its own items.
        handled = super.onCreateOptionsMenu(inflater, menu, true);

        return handled;
    }

    /**
     * The scroll position is saved on every pause so refreshPlaylistView can restore it later.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Flags the instance as being retained across a configuration change. onPause clears the flag
     * again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        Object result = null;

        retainingInstance = true;
        result = super.onRetainCustomNonConfigurationInstance();

        return result;
    }

    /**
     * Returning to the screen refreshes an expandable playlist. If the manager reports EXPANDED,
     * the list is expanded again. If it reports SAVED, the saved list is reloaded with the 24-hour
     * limit.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();

            final PlaylistStatus playlistStatus = Radio245746_PlaylistManager.getStatus(this);

            if (playlistStatus == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
                return;
            }

            if (playlistStatus == PlaylistStatus.SAVED)
            {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Negative indices, such as a row without an adapter position, are ignored.
     */
    @Override
    public void onItemClick(final int trackIndex)
    {
        if (trackIndex < 0)
            return;

        playTrack(trackIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onRestoreInstanceState(final Bundle prepared)
    {
        super.onRestoreInstanceState(prepared);
    }

    /**
     * Saves the track-info dialog state, the refresh flags and the title text. The info dialog's
     * scroll is read live from its view and saved only while the dialog is open.
     */
    @Override
    public void onSaveInstanceState(final Bundle prepared)
    {
        super.onSaveInstanceState(prepared);

        // Saved only while a fetch is running. onCreate reads its presence as a sign that a fetch
        // needs restarting.
        if (pendingItem != null)
            prepared.putParcelable("GettingTrackInfo", pendingItem);
        prepared.putString("LastBad7Html", lastBadHtml);

        prepared.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null))
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                prepared.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        prepared.putString("TrackInfoTitle", trackInfoTitle);
        prepared.putString("TrackInfoAlbum", trackInfoAlbum);
        prepared.putString("TrackInfoArtist", trackInfoArtist);
        prepared.putString("TrackInfoYear", trackInfoYear);
        prepared.putString("TrackInfoShoutcast", trackInfoShoutcast);
        prepared.putString("TrackInfoDescription", trackInfoDescription);

        prepared.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        prepared.putBoolean("NeedRefreshAction", needRefreshAction);
        prepared.putBoolean("PlaylistIsExpandable", playlistExpandable);
        prepared.putString("StatusText", statusText);
    }

    /**
     * One Toast instance is reused and only its text changes. Empty or null text shows nothing.
     */
    private void showToast(final String text)
    {
        if ((text != null) && (text.length() > 0))
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * If the menu does not exist yet, the request is remembered in startProgressWhenReady and
     * onCreateOptionsMenu starts the spinner later.
     */
    private void startRefreshIndicator()
    {
        startProgressWhenReady = (refreshMenuItem == null);

        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
    }

    /**
     * Clears the spinner and any deferred request, so a menu built later does not start one.
     */
    private void stopRefreshIndicator()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        startProgressWhenReady = false;
    }

    /**
     * Binds the audio service with a START action and player type 3, unless a bind is already made
     * or pending, and registers the audio, ringtone and playlist receivers. The null checks keep a
     * repeated onStart from registering twice. Finally it refreshes the player UI in case the
     * service is already bound.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound)
        {
            if (!bindRequested)
            {
                bindRequested = true;

                Intent intent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.START",
                    null, this, AudioService.class);

                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
        }

        if (audioReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                broadcastManager.registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.Radio245746.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245746.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245746.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245746.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245746.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache task,
     * unbinds the service and unregisters all three receivers. The cached title view and seek bar
     * are dropped so the next start looks them up again.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio245746_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Both flags are cleared together, so onStart binds afresh next time.
        if (serviceBound || bindRequested)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshIndicator();
    }

    /**
     * Refreshes the title, time and buttons from the service, but only when it is playing this
     * playlist. The title is written only when no title view is cached, and a position of -1 shows
     * as 0:00. While playing, it schedules progressUpdater one second later.
     */
    private void updatePlayerUi()
    {
        if ((audioService != null) && isPlayingPlaylist())
        {
            if (audioService.hasTrack())
            {
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();

                if (position != -1)
                    setCurrentTimeText(TimeFormatter.format(position));
                else
                    setCurrentTimeText("0:00");

                if (audioService.isPlaying() && (currentTimeView != null))
                {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else
            {
                setCurrentTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Shows the service position each second while playback continues. It reposts itself through
     * the seek bar when there is one and otherwise through the time view. A position of -1 shows
     * 0:00, and the loop stops once the service is no longer playing.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                int position = 0;

                if (seekBar != null)
                {
                    position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    position = audioService.getPosition();

                    if (position != -1)
                        setCurrentTimeText(TimeFormatter.format(position));
                    else
                        setCurrentTimeText("0:00");

                    if (audioService.isPlaying())
                    {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * statusText is updated even when the title view is missing, so a later save or restore keeps
     * the latest title.
     */
    private void setTrackTitle(final String newTitle)
    {
        statusText = newTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
        {
            trackTitleView.setText(newTitle);
        }
    }

    /**
     * Always asks before sending the user to the system screen for modifying system settings. OK
     * opens that screen for this package with request 50, and onActivityResult resumes the chain.
     * Any other button or a cancel clears the pending request.
     */
    private void ensureWriteSettingsPermission(final int requestType, final int trackIndex)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;

        final String message = getString(R.string.write_settings_permission_request);

        Radio245746.this.showPermissionDialog(
            message,
            new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(final DialogInterface dialog, final int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_NEGATIVE:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            return;

                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The settings screen expects the target package as a "package:" URI.
                            intent.setData(Uri.parse("package:com.beldanix.show.de.piolin.radio"));
                            startActivityForResult(intent, 50);
                            return;
                        }

                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(final DialogInterface dialog)
                {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Shows a dialog with OK and Cancel. Both buttons share one listener, which tells them apart
     * by the which argument.
     */
    private void showPermissionDialog(
            final String message,
            final DialogInterface.OnClickListener listener,
            final DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, listener)
            .setNegativeButton(android.R.string.cancel, listener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Request 50 is the return from the write-settings screen. Since that screen gives no useful
     * result code, access is checked again. If granted, the chain moves on to storage permission
     * with the saved request. If not, the request is dropped.
     */
    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings() == true)
            {
                if ((pendingRequestType != -1) && (pendingTrackIndex != -1))
                {
                    ensureStoragePermission(pendingRequestType, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the sound types passed as request codes by
     * ensureStoragePermission. A denial, or an empty result array from an interrupted request,
     * sets nothing. The pending request is cleared afterwards for every code.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Produces the fixed string "radio_event".
     */
    private static String getAnalyticsEventName()
    {
        String result = "Radio".toLowerCase() + "_event";

        return result;
    }

    /**
     * Reachability is decided by the shared checker with the "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        boolean result = false;

        result = parentChecker.isReachable(this, "material");

        return result;
    }

    /**
     * The toolbar title string doubles as the analytics title.
     */
    @Override
    protected String getActivityTitleForAnalytics()
    {
        String result = "";

        result = getString(R.string.Radio245746_activity_title);

        return result;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    /**
     * The toolbar is always on for this screen.
     */
    @Override
    protected boolean isToolbarEnabled()
    {
        boolean result = false;

        result = true;

        return result;
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        boolean result = false;

        result = false;

        return result;
    }

    @Override
    protected boolean isDetailActivity()
    {
        boolean result = false;

        result = false;

        return result;
    }

    /**
     * The class names of possible parent screens come from the activity_000_classes resource
     * array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        String[] result = null;

        result = getResources().getStringArray(R.array.activity_000_classes);

        return result;
    }

    /**
     * A delayed ad load puts the banner into the same content layout that onCreate uses.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    private ServiceConnection cacheConnection;

    /**
     * Sets the defaults: no autoplay, no pending request, all sound and share options off. It also
     * builds the playback and cache service connections and the blink timer before any lifecycle
     * method can use them.
     */
    public Radio245746()
    {
        super();

        appIndex = -1;
        bindRequested = false;
        pendingRequestType = -1;
        pendingTrackIndex = -1;
        playerType = PlayerType.STREAM;
        toast = null;
        textColor = -536870913;
        accentColor = -536870913;
        serviceBound = false;
        bindRequested = false;
        ringtoneAllowed = false;
        notificationAllowed = false;
        alarmAllowed = false;
        shareAllowed = false;
        shareOptionVisible = false;
        blinkVisible = false;
        // Created here so it belongs to the thread constructing the activity, which is the one
        // that later runs its posted dialog work.
        uiHandler = new Handler();
        displayRotation = -1;
        autoPlayTrack = -1;

        // When the service connects, the UI is refreshed and blinking starts if it is paused on
        // this list. The activity and the service are then reconciled: if the service holds a
        // non-empty playlist describing the same list, the activity and adapter switch to the
        // service's instance so both share one object. If the service's playlist is missing or
        // empty, it is given the activity's list. Pending autoplay then runs.
        playbackConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder service)
            {
                ServiceBinder binder = (ServiceBinder)service;

                audioService = (AudioService)binder.serviceRef.get();
                serviceBound = true;

                updatePlayerUi();

                if ((audioService != null) && isPlayingPlaylist() && (AudioService.PlaybackState.Paused == audioService.getPlaybackState()))
                {
                    if (blinkTimer != null)
                        blinkTimer.start();
                }

                if (playlist != null)
                {
                    if (audioService != null)
                    {
                        Playlist svcList = audioService.getPlaylist();
                        // An empty or missing service playlist never matches, which sends control
                        // to the branch that installs this activity's list.
                        boolean listMatches = (svcList != null) && (svcList.size() != 0);

                        if (listMatches)
                        {
                            listMatches = playlist.isSameAs(svcList);

                            if (listMatches)
                            {
                                playlist = svcList;

                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);

                                AudioListAdapter adapter;

                                adapter = (AudioListAdapter)playlistView.getAdapter();
                                if (adapter != null)
                                    adapter.setPlaylist(svcList);
                            }

                        }
                        else
                        {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                        }

                        // Autoplay runs here when the service connects after the playlist exists.
                        // refreshPlaylistView covers the reverse order.
                        if (autoPlayTrack >= 0)
                        {
                            playTrack(autoPlayTrack);
                            autoPlayTrack = -1;
                            autoPlayPending = false;
                        }
                        else if (autoPlayPending)
                        {
                            playTrack(0);
                            autoPlayPending = false;
                        }
                    }
                }
            }

            // Only the bound flag is cleared, and the audioService reference stays set.
            @Override
            public final void onServiceDisconnected(final ComponentName name)
            {
                serviceBound = false;
            }
        };

        cacheHandle = null;
        // When the cache service connects, it is pointed at the shared cache file and this
        // screen's own cache file is merged into it.
        cacheConnection = new ServiceConnection()
        {
            @Override
            public final void onServiceConnected(final ComponentName name, final IBinder service)
            {
                ServiceBinder binder = (ServiceBinder)service;

                audioCacheService = (AudioCacheService)binder.serviceRef.get();
                cacheBound = true;

                audioCacheService.setCurrentFile("audio_cache.dat");
                audioCacheService.loadAndMerge("Radio245746_cache.dat");
            }

            @Override
            public final void onServiceDisconnected(final ComponentName name)
            {
                cacheBound = false;
                cacheHandle = null;
            }
        };

        // Each tick applies blinkVisible and then flips it. Starting from false, the ticks go
        // invisible, visible, invisible and so on.
        blinkTimer = new BlinkController(new Runnable()
        {
            @Override
            public final void run()
            {
                if (currentTimeView != null)
                {
                    currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });
    }

    /**
     * The parent class calls this hook to set the layout.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * A didLoad of -1 leaves the control bar's background alone. Any other value becomes the
     * background colour. The second value is passed on as the foreground colour, with -1 meaning
     * the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(final int didLoad, final int bg)
    {
        if (didLoad != -1)
        {
            toolbarColor = didLoad;

            LinearLayout music_controls = (LinearLayout) findViewById(R.id.music_controls);

            if (music_controls != null)
                music_controls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColor(bg);
    }

    /**
     * Picks the foreground colour from the argument, or from the toolbar theme's primary colour
     * when the argument is -1, and tints the play, pause and stop icons and the title and time
     * text with it. If the theme attribute does not resolve, the previous textColor is kept.
     * accentColor is taken from the theme's secondary colour, falling back to textColor.
     */
    private void applyToolbarColor(final int tx)
    {
        if (tx == -1)
        {
            int toolbarForeground = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarForeground != 0)
            {
                int fgColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarForeground));
                textColor = fgColor;
            }
        }
        else
        {
            textColor = tx;
        }

        accentColor = textColor;

        int toolbarForeground = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarForeground != 0)
        {
            accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarForeground), textColor);
        }

        final ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null)
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        final ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null)
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);

        TextView track_title = (TextView) findViewById(R.id.track_title);

        if (track_title != null)
            track_title.setTextColor(textColor);

        TextView time_current = (TextView) findViewById(R.id.time_current);
        if (time_current != null)
            time_current.setTextColor(textColor);

        final ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null)
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    /**
     * Creates each managed dialog once, and it is reused until removeDialog discards it. The info
     * dialog's inflated view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState.
     * Closing it by OK or by cancelling clears showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(final int id)
    {
        Dialog dialog;

        switch (id)
        {
            default:
                dialog = super.onCreateDialog(id);
                break;

            case DID_SHOW_TRACK_INFO:
                trackInfoView = LayoutInflater.from(Radio245746.this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(Radio245746.this)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(final DialogInterface dialog)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
                break;

            case DID_SHOW_CALCULATING_TRACK_INFO:
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running fetch and forgets the pending
                // item, so a late result cannot open the info dialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(final DialogInterface dialog)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DID_SHOW_CALCULATING_TRACK_INFO);
                        }
                    }
                });
                break;
        }

        return dialog;
    }

    /**
     * Cancels any running info fetch before the activity is torn down and drops the pending item
     * and the service reference.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }
}
