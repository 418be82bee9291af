/*
 * Shows a radio playlist as a track list above a play, pause and stop panel, and drives playback
 * through AudioService, which it binds in onStart and unbinds in onStop. The playlist is either
 * built straight from resource arrays or, when Playlist.isExpandable says so, obtained from
 * Radio245741_PlaylistManager: intents ask it to load, expand or save, it answers with local
 * broadcasts that PlaylistManagerReceiver applies, and the list object is passed through the
 * manager's static shared-playlist slot. AudioServiceReceiver mirrors service state into the
 * controls, but only while the shown playlist is the one the service holds. Each row's context
 * menu uses the group id to pick an action and the item id to carry the track index. Ringtone,
 * notification and alarm requests pass through the write-settings screen and the storage
 * permission prompt, with pendingRequestType and pendingTrackIndex remembering the request between
 * those steps.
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
 * Radio activity. Shows a music control panel and a list of tracks that are
 * playable, selectable by pressing on the track label.
 *
 * @see AudioService
 * @see Playlist
 */
public class Radio245741 extends AndromoActivity implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener,
        PlaylistEvents.OnTrackSelectedListener,
        PlaylistEvents.ContextListener
{
    /**
     * Ids for the managed dialogs: showDialog creates them through onCreateDialog and refreshes
     * them through onPrepareDialog before each showing. The progress dialog is the trigger that
     * starts a track-info task, and the track-info dialog shows that task's result.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_PROGRESS = 3;

    /**
     * Context menu group ids. onCreateItemContextMenu puts the action in the group id and the
     * track index in the item id, and onContextItemSelected switches on the group to choose what
     * to do with that index. Groups 11 to 19 are also handled there as literal numbers, so new
     * groups must not reuse them.
     */
    private static final int MENU_GROUP_RINGTONE = 1;
    private static final int MENU_GROUP_NOTIFICATION = 2;
    private static final int MENU_GROUP_ALARM = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;

    /**
     * Each value serves three roles: it is stored in pendingRequestType, passed as the runtime
     * permission request code, and switched on in onRequestPermissionsResult and
     * requestRingtonePermission to pick the RingtoneManager type. Changing one value changes all
     * three paths together.
     */
    private static final int REQUEST_SET_RINGTONE = 1;
    private static final int REQUEST_SET_NOTIFICATION = 2;
    private static final int REQUEST_SET_ALARM = 3;

    /**
     * Activity-result code for the system write-settings screen. It differs from 1 to 3 so
     * onActivityResult can tell the return from that screen apart from the permission codes.
     */
    private static final int SET_RINGTONE_SETTINGS_MANAGER = 50;

    /**
     * Keys in the getAppPrefs file. setShuffleMode and setRepeatMode store the enum's name() under
     * them, so renaming an enum constant changes the stored string.
     */
    private static final String KEY_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";

    /**
     * This class receives broadcast notifications from the audio service,
     * to update the UI as needed.
     *
     * @see android.content.BroadcastReceiver
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Runs for every registered audio-service broadcast and dispatches on the action string.
         * Only the STATE_CHANGED branch refreshes the whole track list; the other branches touch
         * only the title or time views.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Broadcasts concern whatever playlist the service holds. When that is not this
            // activity's list, the broadcast is dropped so another screen's playback cannot change
            // these controls.
            if (!isCurrentPlaylistActive())
                return;

            if ("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED".equals(action))
            {
                // The state extra must name an AudioService.PlaybackState constant exactly. Enum
                // valueOf throws for any other name and for a missing extra, so the service side
                // must always send it.
                String stateName = intent.getStringExtra(
                        "com.beldanix.show.de.piolin.radio.extra.STATE");
                intent.getIntExtra(
                        "com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(stateName))
                {
                // Preparing: the title comes from the service, and the pause button is shown ahead
                // of audio starting. Blinking stops and the time is forced visible, because a
                // paused blink can leave it hidden. The seek bar and time restart at zero.
                case Preparing:
                    if (audioService != null)
                        setTrackTitle(audioService.getNowPlayingText());

                    updatePlayPauseButtons(true);

                    if (blinkTimer != null && timeView != null)
                    {
                        blinkTimer.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }

                    if (seekBar != null)
                        seekBar.setProgress(0);

                    setCurrentTime("0:00");
                    break;

                // Playing: updatePlaybackUi reads the position and, while playing, posts
                // progressUpdater, which keeps re-posting itself every second. The blink is
                // stopped for the same reason as in Preparing.
                case Playing:
                    updatePlaybackUi();
                    updatePlayPauseButtons(true);

                    if (blinkTimer != null && timeView != null)
                    {
                        blinkTimer.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }
                    break;

                // Paused: only the buttons and the blink change, so the last position stays on
                // screen and flashes.
                case Paused:
                    updatePlayPauseButtons(false);

                    if (blinkTimer != null)
                        blinkTimer.start();
                    break;

                // onStop sets seekBar to null, so it is looked up again here before being reset.
                // If the layout has no seek bar, only the time text resets.
                case Stopped:
                    if (seekBar == null)
                        seekBar = (SeekBar) findViewById(R.id.seekbar);

                    if (seekBar != null)
                        seekBar.setProgress(0);

                    setCurrentTime("0:00");
                    updatePlayPauseButtons(false);

                    if (blinkTimer != null && timeView != null)
                    {
                        blinkTimer.stop();
                        timeView.setVisibility(View.VISIBLE);
                    }

                    // The title is blanked on stop unless it already shows the no-track text. For
                    // example, a title "Song A" becomes "", while the no_track string stays as it
                    // is.
                    if (statusText != null && !statusText.equals(
                            getString(R.string.no_track)))
                        setTrackTitle("");
                    break;

                default:
                    break;
                }

                // Redraws every row so per-row playback state follows the new state. trackList
                // comes from onCreate and is assumed non-null here.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            if ("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED".equals(action))
            {
                // Both branches format the same position with TimeFormatter. The seek bar is moved
                // only when it exists, and a missing extra reads as 0.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra(
                            "com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
                else
                {
                    int position = intent.getIntExtra(
                            "com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(position));
                }
            }
            else
            if ("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // A null or empty text becomes the no_track string. A real text is still blanked
                // when the service is stopped and the title shows something other than no_track,
                // which matches the Stopped branch above.
                String nowPlayingText = intent.getStringExtra(
                        "com.beldanix.show.de.piolin.radio.extra.NOW_PLAYING_TEXT");

                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else
                {
                    // If the service is stopped and the status text is something
                    // other than the no-track text, blank the title.
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null &&
                            !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }

                setTrackTitle(nowPlayingText);
            }
            else
            if ("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else
            if ("com.beldanix.show.de.piolin.radio.broadcast.ERROR".equals(action))
            {
                // Something went wrong in the audio service.
                String errorText = intent.getStringExtra(
                        "com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE");

                // Only a present error message replaces the title; an error broadcast without text
                // leaves the title as it was.
                if (errorText != null)
                    setTrackTitle(errorText);
            }
        }
    }

    /**
     * This class receives broadcast notifications from the playlist manager
     * when a playlist was loaded, expanded or saved, or an error occurred.
     *
     * @see android.content.BroadcastReceiver
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        /**
         * Applies playlist-manager results. LOADED and EXPANDED install the shared playlist,
         * NOT_LOADED falls back to expanding from resources, and an expansion error only stops the
         * refresh spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.beldanix.show.de.piolin.radio.Radio245741.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // pushToService is computed before the playlist field is replaced, so isSameAs is
                // tested against the previous playlist. Moving this below the assignment would
                // compare the new list with itself.
                boolean pushToService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSameAs(playlist)));
                // Repeat is reset to OFF on every loaded list. Shuffle comes from getPlaylistMode,
                // which still reads the old playlist field at this point, so the previous list's
                // shuffle setting carries over to the new one.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                // The manager passes the list object through a static slot instead of the
                // broadcast. A null here means no list is ready, and the old playlist stays in
                // place.
                Playlist newPlaylist =
                    Radio245741_PlaylistManager.getSharedPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Order matters: syncServicePlaylist needs the playlist field to already hold
                    // the new list, refreshTrackList binds the list to the adapter and may
                    // auto-play, and savePlaylistFile puts the same list back into the shared slot
                    // before asking the manager to save it.
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    savePlaylistFile();

                    // When the service held no list or the previous one, it gets the new list
                    // again with player type 3, after syncServicePlaylist, so the service ends up
                    // with this object.
                    if (pushToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlaybackUi();

                    // A paused session restarts the time blink, because the list swap does not
                    // produce a STATE_CHANGED broadcast.
                    if (audioService != null && isCurrentPlaylistActive() &&
                        audioService.getPlaybackState() ==
                            AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else
            if ("com.beldanix.show.de.piolin.radio.Radio245741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist: expandPlaylist rebuilds it from the resource arrays,
                // asks the manager to save after expanding, and shows the refresh spinner.
                expandPlaylist();
            }
            else
            if ("com.beldanix.show.de.piolin.radio.Radio245741.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED, except no save request is sent here, since
                // expandPlaylist already asked the manager to save after expanding. The spinner
                // stops even when no playlist arrived.
                boolean pushToService = (audioService != null &&
                        (audioService.getPlaylist() == null ||
                         audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist =
                    Radio245741_PlaylistManager.getSharedPlaylist();

                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshTrackList();

                    if (pushToService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }

                stopRefreshSpinner();
            }
            else
            if ("com.beldanix.show.de.piolin.radio.Radio245741.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else
            if ("com.beldanix.show.de.piolin.radio.Radio245741.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The status extra names a PlaylistStatus constant. Only ERROR_EXPANDING ends the
                // spinner; other errors leave it running until the next expand result or onStop.
                String statusString = intent.getStringExtra(
                        "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS");

                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                    case ERROR_EXPANDING:
                        stopRefreshSpinner();
                        break;

                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * This class receives broadcast notifications from the
     * {@link SetRingtoneService SetRingtoneService} when a sound was set or
     * an error occurred.
     *
     * @see android.content.BroadcastReceiver
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else
            if ("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives broadcasts from the audio cache service and ignores them.
     *
     * @see android.content.BroadcastReceiver
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * An async task that brings the cache states of the playlist's tracks in
     * line with the cached files and the audio service, for instance when an
     * item is marked as downloaded but its file is missing.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The activity whose playlist, services and track list the task reads. It must be assigned
         * before execute, because doInBackground dereferences it at once.
         */
        Radio245741 radio;
        /**
         * Runs off the main thread and walks every playlist item until the task is cancelled.
         * Saved cache entries are matched with their files on disk, and when the audio service is
         * bound, queued downloads are requested and the playing state is fixed on the current
         * item. It returns whether any cache entry changed, which onPostExecute uses to redraw.
         */
        @Override
        protected final Object doInBackground(Object[] args)
        {
            boolean modified = false;

            if (radio.playlist != null &&
                    radio.cacheService != null)
            {
                // Both flags come from NetworkUtils. When checkMissingFiles is false no file is
                // looked up, fileFound stays false, and every pinned entry loses its flag while
                // every DOWNLOADED entry drops to NONE.
                boolean checkMissingFiles = NetworkUtils.isWifi();
                boolean externalStorage = NetworkUtils.isOnline();

                if (radio.audioService != null)
                {
                    // Outside the active playlist, currentItem is the AudioItem.empty()
                    // placeholder, so isSameAs compares each item against that placeholder and no
                    // item is treated as the playing one.
                    Playlist playlist = radio.audioService.getPlaylist();
                    boolean isCurrentPlaylist =
                        radio.playlist.isSameAs(playlist);
                    AudioItem currentItem = null;
                    int size = radio.playlist.size();

                    if (isCurrentPlaylist)
                        currentItem = radio.audioService.getCurrentItem();
                    else
                        currentItem = AudioItem.empty();

                    // The cancel check in the loop condition stops after the current item. Changes
                    // already made stay made, but onPostExecute skips the redraw when the task was
                    // cancelled.
                    for (int index = 0; index < size && !isCancelled();
                            index++)
                    {
                        AudioItem item = radio.playlist.getItem(index);

                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameAs(currentItem);

                            if (radio.cacheService.isItemSaved(uri))
                            {
                                CacheItem cacheItem =
                                    radio.cacheService.getItem(uri);

                                // A pinned entry keeps its flag only while its file exists under
                                // getItemPath(fileName). An entry with an empty file name counts
                                // as missing.
                                if (cacheItem.pinned)
                                {
                                    boolean fileFound = false;

                                    if (checkMissingFiles)
                                    {
                                        if (radio.cacheService != null &&
                                                cacheItem != null)
                                        {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                            {
                                                String file =
                                                    radio.cacheService
                                                        .getItemPath(cacheItem.fileName);
                                                File f = new File(file);

                                                if (f.exists())
                                                    fileFound = true;
                                            }
                                        }
                                    }

                                    if (!fileFound)
                                    {
                                        radio.cacheService.setItemFlag(uri, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileFound = false;

                                    if (checkMissingFiles)
                                    {
                                        if (radio.cacheService != null &&
                                            cacheItem != null)
                                        {

                                            if (cacheItem.fileName != null &&
                                                cacheItem.fileName.length() > 0)
                                            {
                                                String file =
                                                    radio.cacheService
                                                        .getItemPath(cacheItem.fileName);
                                                File f = new File(file);

                                                if (f.exists())
                                                    fileFound = true;
                                            }
                                        }
                                    }

                                    if (fileFound)
                                        radio.cacheService.setItemFlag(uri, true);
                                    else
                                    {
                                        radio.cacheService.setItemState(uri,
                                            CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }

                                CacheItem.CacheState state =
                                    cacheItem.state;

                                // Queued entries are handed to requestDownload only when
                                // externalStorage is true and the item is downloadable and not a
                                // live stream; otherwise they stay queued.
                                if (externalStorage &&
                                    state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isDownloadable())
                                    {
                                        if (!item.type.isLiveStream())
                                        {
                                            radio.cacheService.requestDownload(item.uri, false);
                                        }
                                    }
                                }
                                else if (state ==
                                            CacheItem.CacheState.PLAYING ||
                                        state ==
                                            CacheItem.CacheState.STREAMING)
                                {
                                    if (!isCurrentPlaylist || !isCurrent)
                                    {
                                        radio.cacheService.setItemState(uri,
                                            CacheItem.CacheState.STOPPED);
                                        modified = true;
                                    }
                                }
                            }

                            // This runs even when the URI has no saved cache entry, so the current
                            // item of the active list always gets STREAMING, PLAYING or PAUSED
                            // from the service's live state. A stopped service leaves the entry
                            // unchanged.
                            if (isCurrentPlaylist && isCurrent)
                            {
                                if (radio.audioService.isPlaying())
                                {
                                    if (radio.audioService.isStreaming())
                                    {
                                        radio.cacheService.setItemState(uri,
                                            CacheItem.CacheState.STREAMING);
                                        modified = true;
                                    }
                                    else
                                    {
                                        radio.cacheService.setItemState(uri,
                                            CacheItem.CacheState.PLAYING);
                                        modified = true;
                                    }
                                }
                                else if (radio.audioService.isPaused())
                                {
                                    radio.cacheService.setItemState(uri,
                                        CacheItem.CacheState.PAUSED);
                                    modified = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a bound audio service only the pinned and downloaded file checks
                    // run; queued downloads and playback states are left alone.
                    int size = radio.playlist.size();

                    for (int index = 0; index < size && !isCancelled();
                            index++)
                    {
                        AudioItem item = radio.playlist.getItem(index);

                        if (item != null)
                        {
                            String uri = item.uri;

                            if (radio.cacheService.isItemSaved(uri))
                            {
                                CacheItem cacheItem =
                                    radio.cacheService.getItem(uri);

                                if (cacheItem.pinned)
                                {
                                    boolean fileFound = false;

                                    if (checkMissingFiles)
                                    {
                                        if (radio.cacheService != null &&
                                            cacheItem != null)
                                        {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                            {
                                                String file =
                                                    radio.cacheService
                                                        .getItemPath(cacheItem.fileName);
                                                File f = new File(file);

                                                if (f.exists())
                                                    fileFound = true;
                                            }
                                        }
                                    }

                                    if (!fileFound)
                                    {
                                        radio.cacheService.setItemFlag(uri, false);
                                        modified = true;
                                    }
                                }
                                else if (cacheItem.state ==
                                        CacheItem.CacheState.DOWNLOADED)
                                {
                                    boolean fileFound = false;

                                    if (checkMissingFiles)
                                    {
                                        if (radio.cacheService != null &&
                                            cacheItem != null)
                                        {
                                            if (cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                            {
                                                String file =
                                                    radio.cacheService
                                                        .getItemPath(cacheItem.fileName);
                                                File f = new File(file);

                                                if (f.exists())
                                                    fileFound = true;
                                            }
                                        }
                                    }

                                    if (fileFound)
                                        radio.cacheService.setItemFlag(uri, true);
                                    else
                                    {
                                        radio.cacheService.setItemState(uri,
                                            CacheItem.CacheState.NONE);
                                    }

                                    modified = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (radio.playlist != null)
            {
                if (radio.cacheService != null)
                {
                }
            }

            return Boolean.valueOf(modified);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the main thread after doInBackground and redraws the track list only when at
         * least one cache entry changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean modified = (Boolean) result;

            if (!isCancelled() && modified)
            {
                if (radio.trackList != null)
                {
                    RecyclerView.Adapter adapter =
                        radio.trackList.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
        }
    }

    // Decides whether the parent activity can be reached.
    private static AndromoActivity.ParentChecker parentPolicy = new AndromoActivity.ParentChecker();

    /**
     * Found by id in onCreate. playTrack, onClick and the receivers call getAdapter on it without
     * a null check, so the layout must contain R.id.recycler.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager listLayout;

    /**
     * Passed to AppLabels.getLabel to build the fallback share text when no track text is
     * available.
     */
    int radioId = -1;

    /**
     * The list this screen shows. The playlist receivers replace it with the manager's shared
     * list, and onServiceConnected swaps in the service's own instance when both are the same
     * list, so index changes are shared.
     */
    private Playlist playlist;
    private CacheConnectionHandle cacheHandle;
    private AudioServiceReceiver audioReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private LocalBroadcastManager broadcastManager;
    private CacheSyncTask cacheSyncTask;

    /**
     * Follows the cache connection: set when cacheService arrives and cleared on disconnect.
     */
    private boolean cacheBound;

    /**
     * Inflated in onCreateDialog. onPrepareDialog fills it, and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;

    /**
     * Content of the track-info dialog. These fields go into the saved instance state, so the
     * dialog shows the same text after the activity is recreated.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    boolean showingTrackInfo;

    /**
     * True when the list comes from the playlist manager rather than directly from resources. It
     * controls saving in onStop, reloading in onRestart, and is itself kept in the saved state.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next service connection or list refresh starts track 0 unless autoPlayTrack
     * takes precedence; both consumers clear it.
     */
    private boolean pendingRefresh;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and false in onPause.
     */
    private boolean retainingConfig;

    private int toolbarColor;
    /**
     * The ringtone-type request waiting on a permission dialog or the settings screen. -1 in
     * either field means nothing is pending, and onActivityResult continues only when both are
     * set.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Player type from PodcastPreferences, read again each time onStart runs.
     */
    private PlayerType streamMode = PlayerType.STREAM;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. It goes
     * into the saved state and decides whether stop broadcasts blank the title.
     */
    private String statusText;
    /**
     * The refresh action from the options menu. It is null before the menu exists or when the menu
     * removed the action, and startRefreshSpinner defers its work while it is null.
     */
    private MenuItem refreshItem;
    /**
     * True when a spinner was requested while refreshItem was null. onCreateOptionsMenu starts the
     * deferred spinner, and the value is saved as StartProgressWhenActionReady.
     */
    private boolean progressStarted;
    /**
     * Whether the options menu keeps the refresh action. onCreate sets it for expandable
     * playlists.
     */
    private boolean needsRefresh;
    /**
     * Starting tint values. applyToolbarColor replaces them with theme or toolbar colors before
     * the controls are tinted.
     */
    private int themeColor = 0xDFFFFFFF;
    private int accentColor = 0xDFFFFFFF;
    /**
     * Binding status: serviceBinding is set when bindService is called and stays set until onStop,
     * and serviceBound follows the connection callbacks. onStart binds only when both are false,
     * which stops duplicate binds.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Context-menu features. They start false; each one both adds its menu entry and is checked
     * again when that entry is chosen.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = false;
    /**
     * Whether the share action is shown in the options menu; onCreateOptionsMenu removes it
     * otherwise.
     */
    private boolean showShareAction = false;
    /**
     * The visibility the next blink tick applies to the time view; it flips on every tick.
     */
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the main thread, so task callbacks post dialog and toast work
     * through it onto that thread.
     */
    private final Handler handler = new Handler();
    /**
     * View references looked up lazily. onStop sets seekBar and titleView to null, and playTrack
     * sets titleView to null so the next updatePlaybackUi sets the title again.
     */
    private SeekBar seekBar;
    private TextView timeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 when absent. It is used
     * once, by whichever of onServiceConnected or refreshTrackList sees it first.
     */
    private int autoPlayTrack = -1;
    /**
     * Display rotation recorded in onCreate.
     */
    private int rotationIndex = -1;

    /**
     * This connection is used to track the binding and unbinding of the
     * audio cache service.
     */
    private ServiceConnection cacheConnection =
            new ServiceConnection()
    {
        // The binder carries the service in serviceRef. The current cache file is set before
        // loadAndMerge brings this screen's cache file into it, so merged entries land in
        // audio_cache.dat.
        @Override
        public final void onServiceConnected(ComponentName className,
            IBinder binder)
        {
            ServiceBinder sb = (ServiceBinder) binder;

            cacheService = (AudioCacheService) sb.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio245741_cache.dat");
        }

        // Only the flag and handle are cleared; cacheService keeps its last reference.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            cacheHandle = null;
        }
    };

    /**
     * This connection is used to track the binding and unbinding of the
     * audio service.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Order: adopt the service, sync the controls, resume the blink if paused, then reconcile
        // playlists. An empty service receives this list; a service holding the same list lends
        // its instance to this screen and the adapter; a service holding a different list keeps
        // it. A requested auto-play track wins over pendingRefresh, and both are cleared once
        // used.
        @Override
        public final void onServiceConnected(ComponentName className,
                IBinder binder)
        {
            ServiceBinder sb = (ServiceBinder) binder;

            audioService = (AudioService) sb.serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            if (audioService != null && isCurrentPlaylistActive() &&
                audioService.getPlaybackState() ==
                    AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist newPlaylist = audioService.getPlaylist();

                if (newPlaylist == null || newPlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(newPlaylist))
                {
                    playlist = newPlaylist;
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter =
                        (AudioListAdapter) trackList.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(newPlaylist);
                }

                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingRefresh = false;
                }
                else if (pendingRefresh)
                {
                    playTrack(0);
                    pendingRefresh = false;
                }
            }
        }

        // audioService is not cleared here, so later calls still reach the last service object
        // until onDestroy sets it to null.
        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            serviceBound = false;
        }
    };

    /**
     * This timer blinks the current time display while playback is paused.
     */
    private BlinkController blinkTimer = new BlinkController(new Runnable()
    {
        @Override
        public final void run()
        {
            if (timeView != null)
            {
                timeView.setVisibility(blinkVisible ?
                    View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * This runnable updates the track time and seek bar, and repeats every
     * second while a track is playing.
     *
     * @see Runnable
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public final void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    }
                    else
                    {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                {
                    int position = audioService.getPosition();

                    if (position != -1)
                        setCurrentTime(TimeFormatter.format(position));
                    else
                        setCurrentTime("0:00");

                    if (audioService.isPlaying())
                        timeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * The item whose info is being requested. It stays set while the info task runs so
     * onSaveInstanceState can store it and onCreate can restart the request; the request's
     * callbacks clear it.
     */
    private AudioItem pendingTrack;
    private static boolean autoStart = true;
    /**
     * The running info task, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    private TrackInfoTask trackInfoTask;
    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast toast = null;
    /**
     * URI of the last stream whose statistics came back null. A later info request for the same
     * URI skips the network fetch, and the value is kept across recreation as LastBad7Html.
     */
    volatile String lastBadHtml;

    /**
     * This method constructs the now-playing text for the given audio item,
     * in a default format. If the item does not have a title, then its
     * URI is used.
     *
     * @param item The audio item.
     *
     * @return The now-playing text.
     */
    private String buildListeningText(AudioItem item)
    {
        String text = "";

        if (item != null)
        {
            String title = item.title;

            if (title == null || title.length() == 0)
            {
                String uri = item.uri;

                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
            else
            {
                String info = "";
                String artistInfo = item.artist;
                String albumInfo = item.album;
                String yearInfo = item.year;
                boolean gotArtist = (artistInfo != null && artistInfo.length() > 0);
                boolean gotAlbum = (albumInfo != null && albumInfo.length() > 0);
                boolean gotYear = (yearInfo != null && yearInfo.length() > 0);
    
                if (gotArtist || gotAlbum || gotYear)
                {
                    info += title + " (";
    
                    if (gotArtist)
                    {
                        info += artistInfo;
    
                        if (gotAlbum)
                            info += ", " + albumInfo;
    
                        if (gotYear)
                            info += ", " + yearInfo;
                    }
                    else if (gotAlbum)
                    {
                        info += albumInfo;
    
                        if (gotYear)
                            info += ", " + yearInfo;
                    }
                    else if (gotYear)
                        info += yearInfo;
    
                    info += ")";
                    title = info;
                }

                if (item.isRemote())
                {
                    String streamUrl = item.uri;

                    if (title.length() > 0)
                        title += " ";
                    
                    title += streamUrl;
                }

                text = title;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * This method checks the storage permission and, once it is granted,
     * sets the given track as the requested sound.
     *
     * @param requestType Ringtone, notification or alarm request.
     * @param track Index of the track.
     */
    private void requestRingtonePermission(int requestType, int track)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = track;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(
                    getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public final void onClick(DialogInterface dlg,
                            int which)
                        {
                            switch (which)
                            {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field at click time; the field
                                // holds requestType unless another request replaced it while the
                                // dialog was open.
                                ActivityCompat.requestPermissions(Radio245741.this,
                                        new String[]{
                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                        }, pendingRequestType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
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
                        public final void onCancel(DialogInterface dialog)
                        {
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }
            else
            {
                ActivityCompat.requestPermissions(this, new String[]
                        {
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, requestType);
                return;
            }
        }
        else
        {
            // Maps the request code to a RingtoneManager type; unknown codes do nothing.
            switch (requestType)
            {
            case REQUEST_SET_RINGTONE:
                startSetRingtone(track, RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_SET_NOTIFICATION:
                startSetRingtone(track, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_SET_ALARM:
                startSetRingtone(track, RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * This method asks the playlist manager to load the saved playlist, if it
     * is not older than the given age.
     *
     * @param maxAge The maximum age of the saved playlist, in milliseconds.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245741.PlaylistManager.action.LOAD",
                null, this,
                Radio245741_PlaylistManager.class);

        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
                "Radio245741_playlist.json");
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * This method displays track info for the given audio item and listener
     * statistics.
     *
     * @see Playlist
     * @see AudioService
     */
    private void showTrackInfo(final AudioItem item,
        final ListenerStats stats)
    {
        trackInfoTask = null;
        pendingTrack = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public final void run()
                {
                    removeDialog(DIALOG_PROGRESS);

                    String shoutcast = "";

                    // ListenerStats.empty() is compared by identity, so only that exact instance
                    // counts as having no statistics.
                    if (stats != null && stats != ListenerStats.empty())
                    {
                        // Lines are joined with the platform line separator, so the text view
                        // breaks them onto separate lines.
                        String separator = System.getProperty("line.separator");
    
                        if (stats.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title +
                                separator +
                                separator +
                                stats.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }

                        shoutcast = "";

                        // A non-zero online value selects the online status string, and zero
                        // selects offline.
                        shoutcast += getString(stats.online != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline);
    
                        shoutcast += separator +
                            getString(R.string.metadata_current_listeners,
                            stats.currentListeners, stats.uniqueListeners);
                        shoutcast += separator +
                            getString(R.string.metadata_peak_listeners,
                                stats.peakListeners);
                        shoutcast += separator +
                            getString(R.string.metadata_max_listeners,
                                stats.maxListeners);
                        shoutcast += separator +
                            getString(R.string.metadata_bitrate, stats.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
    
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    hasDifferentLastHtml(item.uri);
                }
            });
        }
    }

    /**
     * This method sets the shuffle mode for the playlist and the playlist of
     * the audio service, and saves it.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast)
    {
        if (playlist != null)
            playlist.shuffleMode = shuffleMode;

        Playlist newPlaylist = null;

        if (audioService != null)
            newPlaylist = audioService.getPlaylist();

        if (newPlaylist != null)
                newPlaylist.shuffleMode = shuffleMode;

        SharedPreferences prefs = getAppPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null)
            {
                String key = KEY_PLAYLIST_MODE;
                String value = shuffleMode.name();

                edit.putString(key, value);
                edit.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * This method sets the repeat mode for the audio service and the
     * playlist, and saves it.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        SharedPreferences prefs = getAppPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null)
            {
                String key = KEY_REPEAT_MODE;
                String value = repeatMode.name();

                edit.putString(key, value);
                edit.commit();
            }
        }

        if (toast != null && toast.length() > 0)
            showToast(toast);
    }

    /**
     * This method returns true if the given stream URL is set and differs
     * from the last bad one.
     */
    private boolean hasDifferentLastHtml(String streamUrl)
    {
        boolean valid = (streamUrl != null &&
            !streamUrl.equals(lastBadHtml));

        return valid;
    }

    /**
     * This method shows a confirmation dialog with the given message.
     */
    private void showConfirmDialog(String title,
            android.content.DialogInterface.OnClickListener listener,
            android.content.DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder bldr =
                new AlertDialog.Builder(this);

        bldr.setMessage(title);
        bldr.setPositiveButton(android.R.string.ok, listener);
        bldr.setNegativeButton(android.R.string.cancel, listener);
        bldr.setOnCancelListener(cancelListener);

        AlertDialog bd =
            (AlertDialog) bldr.create();

        bd.show();
    }

    /**
     * This method shows the play or the pause button depending
     * on whether playback is active.
     */
    private void updatePlayPauseButtons(boolean active)
    {
        boolean audioActive = (active && isCurrentPlaylistActive());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (audioActive)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (audioActive)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * This method asks the user to allow modifying system settings before a
     * track is set as a sound.
     *
     * @param requestType Ringtone, notification or alarm request.
     * @param track Index of the track.
     */
    private void requestWriteSettingsPermission(final int requestType,
            final int track)
    {
        pendingRequestType = requestType;
        pendingTrackIndex = track;

        showConfirmDialog(
            getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener()
            {
                @Override
                public final void onClick(DialogInterface dlg,
                    int which)
                {
                    switch (which)
                    {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(
                                Settings.ACTION_MANAGE_WRITE_SETTINGS);

                        intent.setData(Uri.parse("package:com.beldanix.show.de.piolin.radio"));
                        startActivityForResult(intent,
                                SET_RINGTONE_SETTINGS_MANAGER);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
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
                public final void onCancel(DialogInterface dlg)
                {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * This method hands the given playlist to the audio service, keeping the
     * current track of the service's playlist where possible.
     *
     * @param newPlaylist The playlist to hand to the audio service.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                // In both shown callers the playlist field already holds newPlaylist by this
                // point, so this comparison is made against the new list. prepare is called
                // before equals.
                Playlist.prepare();

                // A service list equal to this one needs no index transfer and goes straight to
                // copying the state.
                if (!servicePlaylist.equals(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // The service list's own index is trusted only while the item at that index is
                    // the service's current item. An index of -1 or a mismatch falls back to
                    // searching newPlaylist.
                    int index = servicePlaylist.getCurrentIndex();

                    if (index == -1 || !AudioItem.areSame(
                            servicePlaylist.getItem(index),
                            audioService.getCurrentItem()))
                    {
                        AudioItem current = audioService.getCurrentItem();

                        if (current != null)
                        {
                            index = newPlaylist.indexOf(current);

                            if (index == -1)
                                index = newPlaylist.indexOf(current.uri);
                        }
                        else
                            index = -1;
                    }

                    // An index not found by either lookup (-1) fails isValidIndex, so newPlaylist
                    // keeps whatever current index it already had.
                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }

                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * This method shows the given message after hiding any previous message that
     * had been showing.
     */
    private void showToast(String text)
    {
        if (text != null && text.length() > 0)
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
     * This method updates the current time display.
     *
     * @param currentTime The string containing the time to display.
     */
    private void setCurrentTime(String currentTime)
    {
        if (timeView == null)
            timeView = (TextView) findViewById(R.id.time_current);

        if (timeView != null)
            timeView.setText(currentTime);
    }

    /**
     * This method applies the given default toolbar color to the
     * music controls.
     *
     * @param color The default toolbar color.
     */
    private void applyToolbarColor(int color)
    {
        if (color == -1)
        {
            int themeId = ThemeUtils.resolveThemeAttr(this,
                R.attr.toolbar_theme);

            if (themeId != 0)
            {
                Context tContext =
                    ThemeUtils.getThemedContext(this, themeId);

                themeColor = ThemeUtils.getPrimaryColor(tContext);
            }
        }
        else
            themeColor = color;

        accentColor = themeColor;

        int themeId = ThemeUtils.resolveThemeAttr(this,
            R.attr.toolbar_theme);

        if (themeId != 0)
        {
            Context tContext =
                ThemeUtils.getThemedContext(this, themeId);

            accentColor = ThemeUtils.getSecondaryColor(tContext, themeColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(themeColor,
                PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(themeColor,
                PorterDuff.Mode.SRC_IN);
        }

        TextView titleText = (TextView) findViewById(R.id.track_title);
        if (titleText != null)
            titleText.setTextColor(themeColor);

        TextView timeText = (TextView) findViewById(R.id.time_current);
        if (timeText != null)
            timeText.setTextColor(themeColor);

        ImageView stopIcon = (ImageView) findViewById(R.id.stop);
        if (stopIcon != null)
        {
            stopIcon.setColorFilter(themeColor,
                PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * This method starts the service that sets the given track as the
     * requested sound of the given type, such as a ringtone, system
     * notification, or alarm.
     *
     * @param track The index of the track to be set as the given sound.
     *
     * @param type The type of sound, as defined by
     *          <code>RingtoneManager.TYPE_XXX</code>.
     *
     * @see RingtoneManager#TYPE_RINGTONE
     */
    private void startSetRingtone(int track, int type)
    {
        if (isStorageMounted())
        {
            if (playlist != null)
            {
                AudioItem item = null;
    
                if (playlist.isValidIndex(track))
                    item = playlist.getItem(track);
    
                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        // This is a live stream from which no sounds can be set.
                        Toast.makeText(this,
                            getString(
                                R.string.unable_to_set_live_stream,
                                getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            // This is a WiFi device, which can't use a ringtone.
                            Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent intent = new Intent(this,
                                    SetRingtoneService.class);

                            intent.putExtra(
                                    "com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra(
                                    "com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_FOLDER",
                                    playlist.audioFolder);
                            intent.putExtra(
                                    "com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                        Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * This method starts (plays) a specific track.
     *
     * @param track The index of the track to start.
     *
     * @see AudioService
     * @see Playlist
     */
    private void playTrack(int track)
    {
        if (playlist != null)
            playlist.setCurrentIndex(track);

        RecyclerView.Adapter adapter = trackList.getAdapter();
        AudioItem item = adapter != null ?
            (AudioItem) ((AudioListAdapter) adapter).getItem(track) : null;

        if (item == null)
        {
            return;
        }

        if (audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                null, this,
                audioService.getClass());

            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", track);
            startService(intent);

            titleView = null;

            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection,
                    Context.BIND_AUTO_CREATE);
            }
            else
                updatePlaybackUi();
        }
    }

    /**
     * This method displays the given text in the title of the control panel.
     *
     * @param text The text to display.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * This method returns the name of the requested sound type (ringtone,
     * notification, alarm), to be used with a formatted string to describe
     * an action.
     *
     * @param type The type of sound, as defined by
     *          <code>RingtoneManager.TYPE_XXX</code>.
     *
     * @return The name of the type, such as "ringtone".
     *
     * @see RingtoneManager#TYPE_ALARM
     * @see RingtoneManager#TYPE_NOTIFICATION
     * @see RingtoneManager#TYPE_RINGTONE
     */
    private String getSoundTypeName(int type)
    {
        int stringResId = 0;

        switch (type)
        {
        case RingtoneManager.TYPE_RINGTONE:
            stringResId = R.string.ringtone;
            break;

        case RingtoneManager.TYPE_NOTIFICATION:
            stringResId = R.string.notification_sound;
            break;

        case RingtoneManager.TYPE_ALARM:
            stringResId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " +
                type);
        }

        return getString(stringResId);
    }

    /**
     * This method returns the analytics event name for this activity type.
     */
    private static String getEventName()
    {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * This method asks the playlist manager to expand the playlist and save it.
     *
     * @see Playlist
     */
    private void expandPlaylist()
    {
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245741.PlaylistManager.action.EXPAND", null,
            getApplicationContext(),
            Radio245741_PlaylistManager.class);
        Playlist.PlaylistExpander expander =
            new Playlist.PlaylistExpander(this);

        expander.id = "Radio245741/" + "radio_playlist_32";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        Playlist playlist = expander.build();

        Radio245741_PlaylistManager.setSharedPlaylist(playlist);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID",
            R.array.Radio245741_track_files);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Radio245741_track_titles);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Radio245741_track_descriptions);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Radio245741_track_types);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245741_playlist.json");
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshSpinner();
    }

    /**
     * This method refreshes the audio track list with the current playlist.
     *
     * @see Playlist
     */
    private void refreshTrackList()
    {
        if (trackList == null)
            return;

        if (trackList.getAdapter() == null)
            trackList.setAdapter(new AudioListAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_radio245741));
        else
        {
            AudioListAdapter adapter =
                (AudioListAdapter) trackList.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        restoreListPosition();

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                Playlist newPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(newPlaylist);

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist))
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else if (pendingRefresh)
            {
                Playlist newPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(newPlaylist);

                if (audioService.isStopped() ||
                    (audioService.isPaused() && !samePlaylist))
                    playTrack(0);
            }
            else
                return;

            pendingRefresh = false;
        }
    }

    /**
     * This method returns the shared preferences object used
     * within this activity class.
     *
     * @return The shared preferences object.
     */
    private SharedPreferences getAppPrefs()
    {
        return getSharedPreferences(
            "com.beldanix.show.de.piolin.radio.AudioActivity", 0);
    }

    /**
     * This method returns the shuffle mode for the playlist.
     *
     * @return The shuffle mode.
     */
    private Playlist.ShuffleMode getPlaylistMode()
    {
        Playlist.ShuffleMode mode = null;

        if (mode == null)
        {
            if (playlist != null)
                mode = playlist.shuffleMode;
            else if (audioService != null)
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return mode;
    }

    /**
     * This method scrolls the track list to the saved position.
     *
     * @see AudioListAdapter
     */
    private void restoreListPosition()
    {
        SharedPreferences prefs = getPreferences(0);

        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);

            if (listLayout != null)
                listLayout.scrollToPosition(index);
        }
    }

    /**
     * This method saves the track list scroll position, the player state and
     * the current track.
     *
     * @see AudioListAdapter
     */
    private void saveListPosition()
    {
        if (listLayout != null)
        {
            int index = listLayout.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(0);

            if (prefs != null)
            {
                SharedPreferences.Editor edit = prefs.edit();

                if (edit != null)
                {
                    edit.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        edit.putString("playerState", playlist.playbackState.name());
                        edit.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    edit.commit();
                }
            }
        }
    }

    /**
     * Returns <code>true</code> if the current playlist is active in the audio
     * service.
     *
     * @return <code>true</code> if the current playlist is active in the audio
     *      service.
     */
    private boolean isCurrentPlaylistActive()
    {
        return audioService != null &&
            playlist != null &&
            playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Determines if the app currently has the "modify system settings"
     * permission. On Android 6.0 (API 23) and above this permission is
     * checked; on older devices, the method always returns <code>true</code>.
     *
     * @return <code>true</code> if the "modify system settings" permission
     *      has been granted.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= 23)
            return Settings.System.canWrite(this);
        else
            return true;
    }

    /**
     * Returns <code>true</code> if the hardware on which this application is
     * running is a phone, or if that can't be determined.
     *
     * @return <code>true</code> unless the device has no phone radio.
     */
    private boolean isPhoneDevice()
    {
        TelephonyManager tm = (TelephonyManager)
            getSystemService(Context.TELEPHONY_SERVICE);
        boolean isPhone = (tm == null ||
                tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);

        return isPhone;
    }

    /**
     * Returns <code>true</code> if the shared storage of this device is
     * mounted.
     *
     * @return <code>true</code> if the shared storage of this device is
     *      mounted.
     */
    private static boolean isStorageMounted()
    {
        String state = Environment.getExternalStorageState();

        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * This method starts the refresh progress on the refresh action, or marks
     * it to be started once the action is ready.
     */
    private void startRefreshSpinner()
    {
        boolean started = false;

        if (refreshItem != null)
        {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            started = true;

        }

        progressStarted = !started;
    }

    /**
     * This method stops the refresh progress on the refresh action.
     */
    private void stopRefreshSpinner()
    {
        if (refreshItem != null)
            MenuItemCompat.setActionView(refreshItem, (View) null);

        progressStarted = false;
    }

    /**
     * This method makes sure that all the controls are an appropriate state
     * based on the current status of the audio service.
     *
     * @see AudioService
     */
    private void updatePlaybackUi()
    {
        if (audioService != null && isCurrentPlaylistActive())
        {
            if (audioService.hasTrack())
            {
                if (titleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int position = audioService.getPosition();

                if (position != -1)
                    setCurrentTime(TimeFormatter.format(position));
                else
                    setCurrentTime("0:00");

                if (audioService.isPlaying() && timeView != null)
                    timeView.postDelayed(progressUpdater, 1000);
            }
            else
                setCurrentTime("0:00");

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * This method starts the Playlist Manager to save the current playlist.
     *
     * @see Playlist
     * @see Radio245741_PlaylistManager#setSharedPlaylist(Playlist)
     */
    private void savePlaylistFile()
    {
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245741.PlaylistManager.action.SAVE", null,
            this, Radio245741_PlaylistManager.class);

        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245741_playlist.json");
        Radio245741_PlaylistManager.setSharedPlaylist(playlist);

        startService(intent);
    }

    /**
     * Negative indexes are ignored; any other index starts that track through playTrack.
     */
    @Override
    public final void onItemClick(int track)
    {
        if (track < 0)
            return;

        playTrack(track);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the row menu. Each entry uses the row's index as item id and an action group, which
     * onContextItemSelected reads back. Track info appears only for a real item; ringtone also
     * needs a phone radio; invalid indexes get no entries.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, final int track)
    {
        if (playlist != null)
        {
            if (playlist.isValidIndex(track))
            {
                AudioItem item = playlist.getItem(track);

                if (item != null)
                {
                    menu.setHeaderTitle(item.title);
                    menu.add(MENU_GROUP_TRACK_INFO, track,
                        0, R.string.audio_context_menu_track_info);
                }
                else
                    menu.setHeaderTitle(R.string.audio_context_menu_title);

                if (ringtoneEnabled && isPhoneDevice())
                {
                    menu.add(MENU_GROUP_RINGTONE,
                        track, 0,
                        R.string.audio_context_menu_ringtone);
                }

                if (notificationEnabled)
                {
                    menu.add(MENU_GROUP_NOTIFICATION,
                        track, 0,
                        R.string.audio_context_menu_notification_sound);
                }

                if (alarmEnabled)
                {
                    menu.add(MENU_GROUP_ALARM,
                        track, 0,
                        R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled)
                {
                    menu.add(MENU_GROUP_SHARE, track,
                        0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Radio245741_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Radio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Whether the parent activity can be reached is decided by the shared parentPolicy for the
     * "material" key.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentPolicy.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * On return from the write-settings screen, a granted permission with a pending request moves
     * on to the storage permission step; a refusal clears the request. Other codes pass straight
     * to super.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result)
    {
        switch (requestCode)
        {
        case SET_RINGTONE_SETTINGS_MANAGER:
            if (canWriteSettings())
            {
                if (pendingRequestType != -1 &&
                        pendingTrackIndex != -1)
                {
                    requestRingtonePermission(pendingRequestType,
                        pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
            break;

        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, result);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Handles the panel buttons. Play hands this list to the service and starts its current index
     * (0 when there is no list). Previous and next go through the service when this list is
     * active; otherwise they move only the local index and redraw the rows. Shuffle toggles, and
     * repeat cycles through its three modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;

        int id = view.getId();

        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                Intent intent = new Intent(audioService.getPlayAction(),
                                null, this,
                                audioService.getClass());

                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX",
                    (playlist != null ? playlist.getCurrentIndex() : 0));
                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE",
                    3);
                startService(intent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getPauseAction(),
                                null, this,
                                audioService.getClass());

                startService(intent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent intent = new Intent(audioService.getStopAction(),
                    null, this,
                    audioService.getClass());

                startService(intent);
            }
        }
        else if (id == R.id.prev)
        {
            boolean modified = false;

            if (isCurrentPlaylistActive())
            {
                Intent intent = new Intent(audioService.getPreviousAction(),
                                        null, this,
                                        audioService.getClass());

                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.previous();
                modified = true;
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }

            if (modified)
            {
                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
        else if (id == R.id.next)
        {
            boolean modified = false;

            if (isCurrentPlaylistActive())
            {
                Intent intent = new Intent(audioService.getNextAction(),
                                null, this,
                                audioService.getClass());

                startService(intent);
            }
            else if (playlist != null)
            {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                modified = true;
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                    Toast.LENGTH_LONG).show();
            }

            if (modified)
            {
                RecyclerView.Adapter adapter = trackList.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Turn shuffle on or off.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
            {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                               getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                               getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Advance the repeat mode from the current one.
            Playlist.RepeatMode repeat = (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            switch (repeat)
            {
            case OFF:
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                    getString(R.string.repeating_current_song));
                break;

            case ONE_TRACK:
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                    getString(R.string.repeating_all_songs));
                break;

            case ALL_TRACKS:
                setRepeatMode(Playlist.RepeatMode.OFF,
                    getString(R.string.repeat_is_off));
                break;

            default:
                break;
            }
        }
    }

    /**
     * Item id is the track index and group id the action, as set in onCreateItemContextMenu. An
     * item id of -1 and unknown groups go to super; every handled group returns true even when its
     * checks fail and nothing happens.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemSelected = item.getItemId();

        if (itemSelected == -1)
            return super.onContextItemSelected(item);

        int menuGroup = item.getGroupId();

        switch (menuGroup)
        {
        // Only records the item and shows the progress dialog; onPrepareDialog starts the info
        // task for pendingTrack.
        case MENU_GROUP_TRACK_INFO:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemSelected);

                if (audioItem != null)
                {
                    pendingTrack = audioItem;
                    showDialog(DIALOG_PROGRESS);
                }
            }
            break;

        // Ringtone-type requests go through two steps: without write-settings permission the
        // settings screen comes first, otherwise the storage permission check follows directly.
        case MENU_GROUP_RINGTONE:
            if (ringtoneEnabled)
            {
                if (!canWriteSettings())
                    requestWriteSettingsPermission(REQUEST_SET_RINGTONE, itemSelected);
                else
                    requestRingtonePermission(REQUEST_SET_RINGTONE, itemSelected);
            }
            break;

        case MENU_GROUP_NOTIFICATION:
            if (notificationEnabled)
            {
                if (!canWriteSettings())
                    requestWriteSettingsPermission(REQUEST_SET_NOTIFICATION, itemSelected);
                else
                    requestRingtonePermission(REQUEST_SET_NOTIFICATION, itemSelected);
            }
            break;

        case MENU_GROUP_ALARM:
            if (alarmEnabled)
            {
                if (!canWriteSettings())
                    requestWriteSettingsPermission(REQUEST_SET_ALARM, itemSelected);
                else
                    requestRingtonePermission(REQUEST_SET_ALARM, itemSelected);
            }
            break;

        // Shares plain text made by buildListeningText; an empty result falls back to listening_to
        // with the app label. Missing playlist or item shows an error toast instead.
        case MENU_GROUP_SHARE:
            if (shareEnabled)
            {
                Intent intent = null;
                String listeningText = "";
        
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemSelected);
        
                    if (audioItem != null)
                    {
                        listeningText = buildListeningText(audioItem);
        
                        if (listeningText.length() == 0)
                        {
                            listeningText = getString(
                                R.string.listening_to,
                                AppLabels.getLabel(this, radioId));
                        }
        
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                    }
                    else
                    {
                        Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
                }
        
                if (intent != null)
                    startActivity(intent);
            }
            break;

        // Group 11 downloads the item and plays it when done. It builds a play intent for the
        // track with this playlist's id and the manager's load intent, and wraps both in
        // PendingIntents. Each PendingIntent gets a fresh RequestCodes.next() code so the two are
        // not merged into one PendingIntent. A bound cache service downloads directly; otherwise a
        // DOWNLOAD intent carries the autoplay PendingIntent.
        case 11:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemSelected);

                if (audioItem != null && audioItem.isDownloadable())
                {
                    if (!audioItem.type.isLiveStream())
                    {
                        int requestCode = RequestCodes.next();
                        Playlist pl = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent(
                            "com.beldanix.show.de.piolin.radio.audio.action.PLAY", null,
                            this, AudioService.class);

                        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX",
                                        itemSelected);
                        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE",
                                        3);

                        if (pl != null)
                        {
                            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_ID",
                                            pl.id);
                        }

                        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_MANAGER_PREFIX",
                            Radio245741_PlaylistManager.getActionPrefix());

                        if (title != null && !title.isEmpty())
                            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TITLE", title);

                        Intent playlistIntent =
                            Radio245741_PlaylistManager.createLoadIntent(this,
                                "Radio245741_playlist.json");

                        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this,
                                RequestCodes.next(), playlistIntent, 0));

                        PendingIntent resultIntent =
                            PendingIntent.getService(this, requestCode, intent,
                                0);

                        if (resultIntent != null)
                        {
                            if (cacheService != null)
                            {
                                cacheService.downloadFile(audioItem.uri, false,
                                    true, resultIntent);
                            }
                            else
                            {
                                intent = new Intent(
                                    "com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(),
                                    AudioCacheService.class);
                                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI",
                                    audioItem.uri);
                                intent.putExtra(
                                    "com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", true);
                                intent.putExtra(
                                    "com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT",
                                    resultIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }

            break;

        // Group 12 queues a download without autoplay, directly or through a DOWNLOAD intent; live
        // streams and non-downloadable items are skipped.
        case 12:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemSelected);

                if (audioItem != null && audioItem.isDownloadable())
                {
                    if (!audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.requestDownload(audioItem.uri, false);
                        }
                        else
                        {
                            Intent intent = new Intent(
                                "com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(),
                                AudioCacheService.class);
                            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI",
                                audioItem.uri);
                            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY",
                                false);
                            startService(intent);
                        }
                    }
                }
            }
            break;

        // Group 13 cancels a download only when the cache service is bound; without it nothing is
        // sent.
        case 13:
            if (playlist != null)
            {
                if (cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemSelected);

                    if (audioItem != null)
                        cacheService.cancelDownload(audioItem.uri);
                }
            }
            break;

        // Groups 14 and 15 both start the row's track.
        case 14:
        case 15:
            playTrack(itemSelected);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        // Group 16 pauses only when the row is the current track of the list active in the
        // service; any other row does nothing.
        case 16:
            if (audioService != null && playlist != null)
            {
                Playlist newPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(newPlaylist);
                boolean sameRow =
                    (samePlaylist && playlist.isCurrentIndex(itemSelected));

                if (sameRow)
                {
                    // Pause playback of the current track.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(),
                        null, this,
                        audioService.getClass());

                    startService(intent);
                }
            }
            break;

        // Group 17 stops the service under the same current-row rule as group 16.
        case 17:
            if (audioService != null && playlist != null)
            {
                Playlist newPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(newPlaylist);
                boolean sameRow =
                    (samePlaylist && playlist.isCurrentIndex(itemSelected));

                if (sameRow)
                {
                    // Stop playback of the audio service.
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(),
                        null, this,
                        audioService.getClass());

                    startService(intent);
                }
            }
            break;

        // Group 18 rewinds the current row to 0 and resets its cache size to 0; on another row
        // only the size is reset, and only when the cache service is bound. The rows redraw after
        // either change.
        case 18:
            if (audioService != null && playlist != null)
            {
                Playlist newPlaylist = audioService.getPlaylist();
                boolean samePlaylist = playlist.isSameAs(newPlaylist);
                boolean sameRow =
                    (samePlaylist && playlist.isCurrentIndex(itemSelected));
                boolean listChange = false;

                if (sameRow)
                {
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);

                    if (cacheService != null)
                    {
                        cacheService.setItemSize(playlist.getUri(itemSelected), 0);
                    }

                    listChange = true;
                }
                else if (cacheService != null)
                {
                    cacheService.setItemSize(playlist.getUri(itemSelected), 0);
                    listChange = true;
                }

                if (listChange)
                {
                    RecyclerView.Adapter adapter = trackList.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;

        // Group 19 deletes the item's cached file, directly or through a DELETE intent to the
        // cache service.
        case 19:
            if (playlist != null)
            {
                AudioItem audioItem = playlist.getItem(itemSelected);

                if (audioItem != null)
                {
                    if (cacheService != null)
                    {
                        cacheService.deleteCachedFile(audioItem.uri);
                    }
                    else
                    {
                        Intent intent = new Intent(
                            "com.beldanix.show.de.piolin.radio.AudioCache.action.DELETE", null,
                            getApplicationContext(),
                            AudioCacheService.class);
                        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI",
                            audioItem.uri);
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
     * Inflates the control panel, wires the buttons and list, restores dialog and title state,
     * reads the auto-play extra, and then obtains the playlist. If the manager is idle, an
     * expandable list is loaded and any other list is built from resources right away. If the
     * manager is busy, the result comes later by broadcast and a running expansion shows the
     * spinner. Audio binding happens later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent intent;
        boolean retainStarted;

        broadcastManager =
            LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio245741_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null)
        {
            stub.setLayoutResource(R.layout.radio_controls);
            // An inflated id of -1 (View.NO_ID) keeps the id set inside radio_controls rather than
            // replacing it.
            stub.setInflatedId(-1);

            View inflated = stub.inflate();

            if (inflated == null)
                stub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);

        if (stopButton != null)
            stopButton.setOnClickListener(this);

        // Fixed size tells the RecyclerView that its own size does not depend on adapter content,
        // so item changes skip a full relayout.
        trackList = (RecyclerView) findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        listLayout = new LinearLayoutManager(this);
        trackList.setLayoutManager(listLayout);

        retainStarted = false;

        // Restores the track-info dialog text, the last bad stream, the pending info request, the
        // title, and the menu flags saved in onSaveInstanceState.
        if (savedInstanceState != null)
        {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml =
                savedInstanceState.getString("LastBad7Html");
            // A saved pending item means an info request was still running before recreation;
            // retainStarted then lowers the playlist max age to 0 below.
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
                retainStarted = true;

            trackInfoTitle =
                savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =
                savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =
                savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =
                savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =
                savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription =
                savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =
                savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressStarted = savedInstanceState
                .getBoolean("StartProgressWhenActionReady");
            needsRefresh =
                savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable =
                savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        intent = getIntent();

        if (intent != null)
        {
            // -1 means no auto-play. The value is used once a service connection or list refresh
            // can act on it.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every creation, so only auto-play can start a track when the list first
        // appears.
        pendingRefresh = false;

        if (!Radio245741_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Asks Playlist, using the track types and files, whether this list must go through
            // the manager.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio245741_track_types,
                        R.array.Radio245741_track_files);

            if (playlistExpandable)
            {
                needsRefresh = true;

                // 86400000 ms is 24 hours, so a saved list up to a day old is acceptable. When the
                // track-info dialog or a pending info request is being restored, 0 is passed
                // instead.
                long maxAge = (showingTrackInfo || retainStarted) ? 0 : 86400000L;

                loadPlaylist(maxAge);
            }
            else
            {
                // A non-expandable list is built synchronously from the four resource arrays with
                // repeat OFF, so refreshTrackList can show it immediately.
                Playlist.PlaylistExpander builder =
                    new Playlist.PlaylistExpander(this);

                builder.id = "Radio245741/" + "radio_playlist_32";
                builder = builder.withResources(this, R.array.Radio245741_track_files,
                    R.array.Radio245741_track_titles,
                    R.array.Radio245741_track_descriptions,
                    R.array.Radio245741_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = getClass().getName();

                playlist = builder.build();
                refreshTrackList();
            }
        }
        else
        {
            // A fresh start while the manager is busy still needs the expandable flag and the
            // refresh action; a recreated activity already restored both from its saved state.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio245741_track_types,
                        R.array.Radio245741_track_files);
                needsRefresh = playlistExpandable;
            }

            if (Radio245741_PlaylistManager.isExpanding(this))
                startRefreshSpinner();
        }

        // Hardware volume keys control the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAdLayout =
            (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, contentAdLayout);

        WindowManager wm = (WindowManager)
            getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        if (display != null)
            rotationIndex = display.getRotation();

        // -1 takes the color from the toolbar theme until onToolbarSwatchReady supplies one.
        applyToolbarColor(-1);
    }

    /**
     * Managed dialogs are created once per id and reused, with onPrepareDialog filling them before
     * each showing; removeDialog discards one so the next showDialog creates it again. Closing the
     * info dialog clears showingTrackInfo, and cancelling the progress dialog cancels the running
     * info task.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        Dialog dialog = null;

        switch (dialogId)
        {
        case DIALOG_TRACK_INFO:
            trackInfoView =
                LayoutInflater.from(this).inflate(
                    R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton)
                    {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;

        case DIALOG_PROGRESS:
            dialog = new ProgressDialog(this);
            {
                ProgressDialog pd = (ProgressDialog) dialog;
    
                pd.setMessage(
                    getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                pd.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling before a task exists leaves the dialog and pendingTrack
                        // untouched.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_PROGRESS);
                        }
                    }
                });
            }
            break;

        default:
            dialog = super.onCreateDialog(dialogId);
            break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu. The share action is kept only when showShareAction is set. The
     * refresh action is kept only when needsRefresh is set, and a spinner deferred by
     * startRefreshSpinner starts here once refreshItem exists. A removed refresh action leaves
     * refreshItem null.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu,
                menu);

        if (showShareAction)
        {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null)
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
            menu.removeItem(R.id.share);

        if (needsRefresh)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressStarted)
                startRefreshSpinner();
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    /**
     * Loads the banner again into the same layout when the delayed ad load fires.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout =
            (LinearLayout) findViewById(R.id.contentAdLayout);

        AdManager.loadBanner(this, contentAdLayout);
    }

    /**
     * Cancels any info task and drops the pending item and the service reference before the
     * activity goes away.
     */
    @Override
    public void onDestroy()
    {
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle choices leave processed false, so super also receives those items. Repeat choices
     * count only when a playlist exists. Refresh saves the scroll row before expanding, so the
     * list returns there after it is replaced.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean processed = false;

        switch (item.getItemId())
        {
        case R.id.shuffle_mode_off:
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            break;

        case R.id.shuffle_mode_on:
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            break;

        case R.id.repeat_mode_off:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                processed = true;
            }
            break;

        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                processed = true;
            }
            break;

        case R.id.repeat_mode_all:
            if (playlist != null)
            {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                processed = true;
            }
            break;

        case R.id.refresh:
            {
                saveListPosition();
                expandPlaylist();
                processed = true;

                getEventName();
                getActivityTitleForAnalytics();
            }
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                Toast.LENGTH_LONG).show();
            processed = true;
            break;

        // Prefers the service's now-playing text, unless that is the no_track text, with the
        // stream URI appended for remote items. Without a service track it uses the local current
        // item, and then the app label. The share intent is sent even when only the fallback text
        // exists.
        case R.id.share:
            {
                String listeningText = "";
        
                if (audioService != null && audioService.hasTrack())
                {
                    String nowPlayingText = audioService.getNowPlayingText();
        
                    if (nowPlayingText != null && nowPlayingText.length() > 0 &&
                            !nowPlayingText.equals(getString(R.string.no_track)))
                        listeningText =
                            getString(R.string.listening_to, nowPlayingText);
        
                    AudioItem streamItem = audioService.getCurrentItem();
        
                    if (streamItem != null)
                    {
                        if (streamItem.isRemote())
                        {
                            if (listeningText.length() > 0)
                                listeningText += " ";
                            
                            listeningText += streamItem.uri;
                        }
                    }
                }
                else if (playlist != null)
                {
                    if (playlist.getCurrentIndex() != -1)
                        listeningText = buildListeningText(playlist.getCurrentItem());
                }

                if (listeningText.length() == 0)
                {
                    listeningText = getString(
                        R.string.listening_to,
                        AppLabels.getLabel(this, radioId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(intent);
                processed = true;
            }
            break;

        // Stop is always reported as handled, even without a bound service.
        case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(),
                                    null, this,
                                    audioService.getClass());
    
                    startService(intent);
                }
                processed = true;
            }
            break;

        default:
            break;
        }

        return processed ?
            true : super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll row on every pause so restoreListPosition can return to it.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        saveListPosition();

        retainingConfig = false;
    }

    /**
     * Fills a dialog before it shows. For track info, each of artist, album, year, stream
     * statistics and description shows or hides its heading, divider line and text together, based
     * on whether the text is empty. For the progress dialog, it starts the task that gathers info
     * for pendingTrack.
     */
    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);

        if (dialogId == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView tv = (TextView)
                    trackInfoView.findViewById(R.id.title_text);

                if (tv != null)
                {
                    // A null or empty title shows the track_has_no_title string instead.
                    String info = (trackInfoTitle == null ||
                        trackInfoTitle.length() == 0) ?
                        getString(R.string.track_has_no_title) :
                        trackInfoTitle;

                    tv.setText(info);
                }

                View headingView = null;
                View lineView = null;
                tv = null;

                headingView = trackInfoView.findViewById(R.id.artist_heading);
                lineView = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
    
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
    
                    if (tv != null)
                    {
                        tv.setText(trackInfoArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
    
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
    
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
    
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);
    
                    if (tv != null)
                    {
                        tv.setText(trackInfoAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
    
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
    
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
    
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (tv != null)
                    {
                        tv.setText(trackInfoYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
    
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
    
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null &&
                        trackInfoShoutcast.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
    
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (tv != null)
                    {
                        tv.setText(trackInfoShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
    
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
    
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }

                headingView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null &&
                        trackInfoDescription.length() > 0)
                {
                    if (headingView != null)
                        headingView.setVisibility(View.VISIBLE);
    
                    if (lineView != null)
                        lineView.setVisibility(View.VISIBLE);

                    if (tv != null)
                    {
                        tv.setText(trackInfoDescription);
                        tv.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after layout; a scrollTo before
                            // layout would have no content height to scroll through.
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
                    if (headingView != null)
                        headingView.setVisibility(View.GONE);
    
                    if (lineView != null)
                        lineView.setVisibility(View.GONE);
    
                    if (tv != null)
                        tv.setVisibility(View.GONE);
                }
            }
        }
        else if (dialogId == DIALOG_PROGRESS)
        {
            // Live streams fetch listener statistics unless the URI is the last one that failed,
            // in which case the empty placeholder shows only the title. Other items read their
            // tags from an asset or a remote URI.
            if (pendingTrack != null)
            {
                if (pendingTrack.type.isLiveStream())
                {
                    if (hasDifferentLastHtml(pendingTrack.uri))
                    {
                        // pendingTrack stays set while the task runs so a recreation in the
                        // meantime can save and restart the request.
                        final AudioItem metaTrack = pendingTrack;
                        pendingTrack = metaTrack;

                        StreamInfoTask.Listener streamListener =
                            new StreamInfoTask.Listener()
                        {
                            @Override
                            public void onStatsLoaded(ListenerStats stats)
                            {
                                // Remember the stream whose info could not be read.
                                if (stats == null)
                                    lastBadHtml = metaTrack.uri;

                                showTrackInfo(metaTrack, stats);
                            }
                        };

                        trackInfoTask = new StreamInfoTask(streamListener);
                        trackInfoTask.execute(metaTrack.uri);
                    }
                    else
                        showTrackInfo(pendingTrack, ListenerStats.empty());
                }
                else
                {
                    // Files share one listener for assets and remote URIs; it clears the request
                    // state and shows the dialog with tag values, falling back to the item's
                    // title.
                    final AudioItem item = pendingTrack;
                    pendingTrack = item;
                    final TrackInfoListener listener = new TrackInfoListener()
                    {
                        @Override
                        public void onTrackInfo(TrackInfo info)
                        {
                            // The file's tags fill the dialog. Unreadable tags (null) leave only
                            // the item's title and description.
                            trackInfoTask = null;
                            pendingTrack = null;
                            removeDialog(DIALOG_PROGRESS);
                            trackInfoTitle = info != null && info.title != null &&
                                info.title.length() > 0 ? info.title : item.title;
                            trackInfoArtist = info != null ? info.artist : "";
                            trackInfoAlbum = info != null ? info.album : "";
                            trackInfoYear = info != null ? info.year : "";
                            trackInfoShoutcast = "";
                            trackInfoDescription = item.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(DIALOG_TRACK_INFO);
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetInfoTask assetInfoTask =
                            new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;

                        try
                        {
                            String uri = item.uri;
                            String fileName = uri;
                            String audioFolder = playlist != null ? playlist.audioFolder : null;

                            // A non-empty audio folder is prefixed to the asset name: folder
                            // "audio" and URI "a.mp3" open "audio/a.mp3".
                            if (audioFolder != null && !"".equals(audioFolder))
                                fileName = audioFolder + "/" + uri;

                            AssetFileDescriptor afd =
                                getAssets().openFd(fileName);

                            assetInfoTask.execute(afd);
                        }
                        catch (IOException e)
                        {
                            // An asset that cannot be opened clears the request and, on the main
                            // thread, closes the progress dialog with a toast naming the track.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrack = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public final void run()
                                    {
                                        removeDialog(DIALOG_PROGRESS);
                                        Toast.makeText(Radio245741.this,
                                            getString(R.string.error_getting_track_info, item.title),
                                            Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        RemoteInfoTask remoteTrackInfoTask =
                            new RemoteInfoTask(listener);
                        trackInfoTask = remoteTrackInfoTask;
                        remoteTrackInfoTask.execute(item.uri);
                    }
                }
            }
            else
            {
                // Without a pending item, for example when the dialog is shown again after
                // recreation with no saved item, the progress dialog closes with a toast.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public final void run()
                        {
                            removeDialog(DIALOG_PROGRESS);
                            Toast.makeText(Radio245741.this,
                                R.string.unable_to_load_track_metadata,
                                Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Uses the stored track index, since the callback does not carry it. A denied or cancelled
     * request does nothing, and the pending values are cleared after every outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
        String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
        case REQUEST_SET_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                startSetRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case REQUEST_SET_NOTIFICATION:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                startSetRingtone(pendingTrackIndex,
                        RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case REQUEST_SET_ALARM:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 &&
                grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                startSetRingtone(pendingTrackIndex,
                        RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
            break;
        }

        pendingRequestType = -1;
        pendingTrackIndex = -1;

    }

    /**
     * On return to an expandable list, resumes ads and re-syncs from the manager's last status:
     * EXPANDED expands again, SAVED reloads a list up to 24 hours old, and any other status does
     * nothing.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.resume();

            PlaylistStatus status =
                Radio245741_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(86400000L);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Marks that the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track-info request and dialog state. The dialog's scroll offset is read only while
     * the dialog is showing, and otherwise the last stored offset is saved.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null)
            outState.putParcelable("GettingTrackInfo", pendingTrack);

        outState.putString("LastBad7Html", lastBadHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);

            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", progressStarted);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the player type, binds the audio service with a START intent unless a bind is already
     * done or pending, and registers the three local receivers, each only when not yet registered.
     * onStop reverses all of this.
     */
    @Override
    public void onStart()
    {
        super.onStart();

        streamMode = (PodcastPreferences.getPlayerType(this));

        Intent intent = null;

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            intent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.START", null,
                this, AudioService.class);
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE",
                3);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            IntentFilter intentFilter =
                new IntentFilter("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.beldanix.show.de.piolin.radio.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioReceiver = new AudioServiceReceiver();

            if (audioReceiver != null)
            {
                broadcastManager.registerReceiver(audioReceiver,
                        intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter =
                new IntentFilter("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver,
                        intentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter =
                new IntentFilter(
                    "com.beldanix.show.de.piolin.radio.Radio245741.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(
                "com.beldanix.show.de.piolin.radio.Radio245741.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(
                "com.beldanix.show.de.piolin.radio.Radio245741.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(
                "com.beldanix.show.de.piolin.radio.Radio245741.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(
                "com.beldanix.show.de.piolin.radio.Radio245741.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver,
                        intentFilter);
            }
        }

        // Syncs the controls at once; when the service is not bound yet, onServiceConnected syncs
        // them again.
        updatePlaybackUi();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync task, unbinds, and unregisters the receivers. titleView and seekBar are set to
     * null so the next start looks them up again, and stopping the spinner also drops any deferred
     * start.
     */
    @Override
    public void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Radio245741_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistFile();

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // A completed or still pending bind is released here. onStart binds again only when
        // both flags are false.
        if (serviceBound || serviceBinding)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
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

        titleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    /**
     * A toolbar color other than -1 becomes the panel background. defaultColor then tints the
     * controls, and -1 again means the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor, int defaultColor)
    {
        if (toolbarColor != -1)
        {
            this.toolbarColor = toolbarColor;

            LinearLayout layout = (LinearLayout)
                findViewById(R.id.music_controls);
            if (layout != null)
                layout.setBackgroundColor(this.toolbarColor);
        }

        applyToolbarColor(defaultColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * The screen layout must contain the ids used in onCreate, including R.id.recycler and the
     * R.id.music_controls stub.
     */
    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }
}
