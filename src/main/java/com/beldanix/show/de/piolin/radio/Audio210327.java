/*
 * Shows an audio playlist in a RecyclerView above a music control bar, and drives playback through
 * a bound AudioService and downloads through AudioCacheService. The playlist is either built at
 * once from resource arrays or, when it is expandable, loaded from or expanded into a JSON file by
 * Audio210327_PlaylistManager, whose results come back as local broadcasts. Player state also
 * comes back as local broadcasts, which update the seek bar, time labels, title and play/pause
 * buttons; a one-second runnable moves the seek bar between them while a track plays. Context menu
 * entries on a row use the group id to pick the action and the item id to carry the list position.
 * Shuffle and repeat modes are kept in shared preferences and written to both the screen's
 * playlist and the service's copy.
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
import android.view.SubMenu;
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
import java.util.ArrayList;

/**
 * Acts as the click listener for every control bar button and as the list adapter's row-click and
 * context-menu listener, so taps on rows arrive in onItemClick and long presses arrive in
 * onCreateItemContextMenu.
 */
public class Audio210327 extends AndromoActivity implements
    View.OnClickListener,
    AudioListAdapter.ItemClickListener,
    AudioListAdapter.ContextMenuListener,
    PlaylistEvents.OnTrackSelectedListener,
    PlaylistEvents.ContextListener {

  // Dialog ids.
  private static final int TRACK_INFO_DIALOG = 2;
  /**
   * Ids for the managed dialogs. Showing the pending dialog is what starts the metadata fetch,
   * because onPrepareDialog launches the task; the info dialog is shown later, once that fetch
   * reports back.
   */
  private static final int TRACK_INFO_DIALOG_PENDING = 3;

  // Permission request codes.
  private static final int REQ_SET_RINGTONE = 1;
  /**
   * Codes 1 to 3 name the sound type across the whole permission chain: requestRingtonePermission,
   * onRequestPermissionsResult and the pending-request fields all switch on them.
   */
  private static final int REQ_SET_NOTIFICATION = 2;
  private static final int REQ_SET_ALARM = 3;
  /**
   * Request code for the system write-settings screen. It comes back through onActivityResult, not
   * through the permission callback, so it lives apart from the codes above.
   */
  private static final int REQ_WRITE_SETTINGS = 50;

  // Context menu groups.
  private static final int GROUP_RINGTONE = 1;
  /**
   * The group id of a context menu item picks the action. The item id carries the list position
   * (see onCreateItemContextMenu).
   */
  private static final int GROUP_NOTIFICATION_SOUND = 2;
  private static final int GROUP_ALARM_SOUND = 3;
  private static final int GROUP_SHARE_ITEM = 4;
  private static final int GROUP_TRACK_INFO = 6;
  /**
   * The groups from here down are handled in onContextItemSelected; onCreateItemContextMenu adds
   * only track info, ringtone, notification, alarm and share entries.
   */
  private static final int GROUP_PLAY_AUDIO_FILE = 11;
  private static final int GROUP_DOWNLOAD_AUDIO_FILE = 12;
  private static final int GROUP_CANCEL_AUDIO_FILE = 13;
  private static final int GROUP_PLAY_AUDIO_ITEM = 14;
  private static final int GROUP_RESUME_AUDIO_ITEM = 15;
  private static final int GROUP_PAUSE_AUDIO_ITEM = 16;
  private static final int GROUP_STOP_AUDIO_ITEM = 17;
  private static final int GROUP_CLEAR_SAVED_ITEM = 18;
  private static final int GROUP_DELETE_AUDIO_FILE = 19;

  /**
   * Preferences file that holds the shuffle and repeat mode names. The list scroll position is
   * stored separately, through getPreferences.
   */
  private static final String PREFS = "com.beldanix.show.de.piolin.radio.AudioActivity";
  private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
  private static final String PLAYLIST_REPEAT_MODE = "REPEAT_MODE";
  /**
   * Id given to every playlist this screen builds, both the direct build in onCreate and the
   * skeleton handed to the manager in expandPlaylist.
   */
  private static final String PLAYLIST_ID = "Audio210327/playlist_0";
  /**
   * File the playlist manager loads from, saves to and expands into. The same name goes into every
   * load, save and expand intent and into the pending intent used by the play-after-download path.
   */
  private static final String PLAYLIST_FILENAME = "Audio210327_playlist.json";
  /**
   * 24 × 60 × 60 × 1000 = 86,400,000 ms. Passed as the maximum age when loading, so a saved
   * playlist up to one day old is accepted.
   */
  private static final long MILLISECS_PER_DAY = 86400000L;

  private static boolean firstLaunch = true;

  /**
   * Static, so every instance of this screen shares one checker; used only by isParentReachable.
   */
  private static ParentChecker parentChecker = new ParentChecker();

  private int toolbarColor;
  private String statusText;
  /**
   * Set when the playback service connects and cleared in onDestroy. Null means no binding yet,
   * and most actions that talk to the player check it and do nothing while it is null.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioReceiver;
  private boolean cacheBound;
  /**
   * Filled in by cacheConnection. When it is null, the download and delete actions start
   * AudioCacheService with an intent instead of calling it directly.
   */
  private AudioCacheService audioCacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Background reconciliation task; onStop cancels it and drops the reference.
   */
  private CacheSyncTask cacheSyncTask;
  /**
   * Inflated once in onCreateDialog and read later by onPrepareDialog to fill the fields and by
   * onSaveInstanceState to read the scroll offset.
   */
  private View trackInfoView;

  /*---------------------------------+
  | Show track info dialog variables |
  +---------------------------------*/

  int trackInfoScrollY;
  /**
   * Text shown in the track info dialog. These fields are saved in onSaveInstanceState and read
   * back in onCreate, so the dialog shows the same content after the activity is recreated.
   */
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose metadata is being fetched. If it is non-null when state is saved, onCreate treats
   * the info dialog as in use and asks for an immediate playlist reload.
   */
  AudioItem pendingTrackItem;
  /**
   * Fetch in progress; cancelled when the progress dialog is cancelled and in onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Uri of the last live stream whose listener stats came back empty. isNewBadHtml compares
   * against it, so asking again for that same stream shows the dialog without fetching stats.
   */
  volatile String lastBadHtml;

  /**
   * True when the track list must go through the playlist manager rather than be built in place.
   * It decides whether onStop saves and whether onRestart reloads or expands.
   */
  private boolean playlistExpandable;
  /**
   * Request to start at track 0 once both the playlist and the service exist. It is consumed by
   * the service connection or by refreshList, whichever finds both first.
   */
  private boolean autoPlayPending;
  private boolean retained;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * Set when a spinner is asked for before the refresh menu item exists; onCreateOptionsMenu then
   * shows the spinner once the item is there.
   */
  private boolean progressWanted;
  /**
   * Whether the options menu keeps its refresh item.
   */
  private boolean refreshNeeded;
  /**
   * True while the track info dialog is open. The dialog's OK and cancel handlers clear it, and it
   * is saved across recreation.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheConnectionHandle cacheHandle;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView totalTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  /**
   * -1 until onCreate replaces it with AppLabels' default id. It is used when share text falls
   * back to the app label.
   */
  int themeResId = -1;
  /**
   * -1 in both fields means no ringtone request is pending. The type field holds the list position
   * of the chosen track, because the permission and settings callbacks return only a code.
   */
  private int pendingRequestCode = -1;
  private int pendingRequestType = -1;
  /**
   * Overwritten from PodcastPreferences in every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * One toast reused by showToast, so toggling quickly replaces the text instead of stacking
   * messages.
   */
  private Toast toast = null;
  /**
   * Replaced by applyToolbarTheme during onCreate and again whenever a toolbar swatch arrives.
   */
  private int accentColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * bindPending is set as soon as bindService is called, so onStart does not bind a second time
   * before the connection callback runs; onStop unbinds if either flag is set.
   */
  private boolean serviceBound = false;
  private boolean bindPending = false;
  private boolean ringtoneAllowed = true;
  private boolean notificationAllowed = true;
  private boolean alarmAllowed = true;
  private boolean shareAllowed = false;
  private boolean shareInActionBar = false;
  /**
   * Toggled by the blink runnable on each run.
   */
  private boolean blinkVisible = false;
  /**
   * Created with the looper of the thread that builds the activity, so runnables posted from fetch
   * callbacks run dialog work there.
   */
  private final Handler handler = new Handler();
  /**
   * Rotation captured in onCreate.
   */
  private int displayRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, or -1. It is consumed once by
   * onServiceConnected or refreshList.
   */
  private int autoPlayTrack = -1;

  /*-------------------------------------------------------------+
  | Called when we bind with the playback service or unbind from |
  | it.                                                          |
  +-------------------------------------------------------------*/

  private ServiceConnection playerConnection = new ServiceConnection() {
    // The binder is cast to ServiceBinder, and the service instance is taken from its serviceRef.
    @Override public void onServiceConnected(ComponentName name, IBinder binder) {
      audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      serviceBound = true;

      // Restore controls
      updateControls();

      // If we're playing the current playlist and it's paused, blink the
      // current time.
      if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      // Needs both sides. If an expandable playlist has not arrived yet, PlaylistManagerReceiver
      // does the hand-off when the load or expand result comes in.
      if (playlist != null && audioService != null) {
        // If the service currently has a playlist that matches ours, use that
        // one and refresh the adapter; otherwise give ours to the service.
        Playlist p = audioService.getPlaylist();
        // A service with no playlist, or an empty one, takes ours. A non-empty one that differs is
        // left in place, and ours is not handed over here.
        if (p != null && p.size() != 0) {
          if (playlist.isSameAs(p)) {
            // Adopting the service's instance means the screen and the player share one current
            // index and one playback state from here on.
            playlist = p;
            audioService.playerType = 0;
            audioService.setAutoPlay(false);
            AudioListAdapter la = (AudioListAdapter)recyclerView.getAdapter();
            if (la != null) {
              la.setPlaylist(p);
            }
          }
        }
        else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 0;
          audioService.setAutoPlay(false);
        }

        // If there's a track to play automatically.
        if (autoPlayTrack >= 0) {
          // A specific track wins over the generic auto-play. For example, AutoPlayTrack=3 plays
          // index 3 and then clears both requests, so refreshList does not start playback again.
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        }
        // Otherwise, if it's set to auto play ...
        else if (autoPlayPending) {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }

      // Restore the play modes.
      updateShuffleIcon(currentShuffleMode());
      updateRepeatIcon(currentRepeatMode());
    }

    @Override public void onServiceDisconnected(ComponentName name) {
      // Only the flag is cleared. audioService keeps its old reference until onDestroy.
      serviceBound = false;
    }
  };

  /*-------------------------------------------------------------+
  | Called when we bind with the cache service or unbind from it |
  +-------------------------------------------------------------*/

  private ServiceConnection cacheConnection = new ServiceConnection() {
    // Once the cache service is connected, it is given its current cache file and this screen's
    // cache file is merged into it, in that order.
    @Override public void onServiceConnected(ComponentName name, IBinder binder) {
      audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      cacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Audio210327_cache.dat");
    }

    @Override public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      // The cache handle is dropped with the binding.
      cacheHandle = null;
    }
  };

  /*------------------+
  | Blink text field |
  +------------------*/

  private BlinkController blinker = new BlinkController(new Runnable() {
    // Each run flips the current-time label between visible and invisible, so it blinks at
    // whatever rate BlinkController runs it; stopBlinking makes the label visible again after
    // stopping.
    @Override public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /*------------------------------------+
  | Periodic observer for changing the  |
  | seek position as the track is being |
  | played.                             |
  +------------------------------------*/

  private Runnable progressUpdater = new Runnable() {
    // Started by updateControls. While the service reports playing it reposts itself on the seek
    // bar every 1000 ms, and it stops once playback stops or once onStop has cleared seekBar.
    @Override public void run() {
      if (audioService == null) {
        return;
      }

      if (seekBar == null) {
        return;
      }

      // Ask the playback service for the seek position.
      int s = audioService.getPosition();
      // -1 means the service has no position. ProgressBar clamps the -1 to 0, and the label shows
      // 0:00.
      if (s != -1) {
        seekBar.setProgress(s);
        setCurrentTimeText(TimeFormatter.format(s));
      }
      else {
        seekBar.setProgress(s);
        setCurrentTimeText("0:00");
      }

      // Go around the loop while the track is playing.
      if (audioService.isPlaying()) {
        // Posting on the seek bar ties the loop to that view. The early return above ends it when
        // the bar is gone.
        seekBar.postDelayed(progressUpdater, 1000L);
      }
    }
  };

  /**************************************************************************+
  +                                                                          |
  |                                        Cache State Synchronization       |
  |                                                                          |
  +**************************************************************************/

  final class CacheSyncTask extends AsyncTask<Void,Void,Boolean> {
    /**
     * Must be set before execute, because doInBackground reads the playlist and both services
     * through it.
     */
    Audio210327 activity;

    /**
     * Runs off the UI thread. It brings the cache service's flags and states into line with the
     * files on disk, the network and the player, and returns true if anything changed so
     * onPostExecute redraws the list.
     */
    @Override protected final Boolean doInBackground(Void... voids) {
      boolean updated = false;
      if (activity.playlist != null && activity.audioCacheService != null) {
        // Network state is sampled once per run, so every item is judged against the same Wi-Fi
        // and online values.
        boolean netWifi = NetworkUtils.isWifi();
        boolean netOnline = NetworkUtils.isOnline();

        if (activity.audioService != null) {
          // Check whether the playlist we're showing is the one set in the
          // audio service, and if so, which track is current.
          boolean cachePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When the service holds a different playlist, an empty item stands in for its current
          // item; cachePlaylist being false already keeps the mirroring step below from running.
          AudioItem currentItem = cachePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int size = activity.playlist.size();
          // Cancellation is checked before each item, so a cancelled run stops between items
          // rather than finishing the whole list.
          for (int ix = 0; ix < size && !isCancelled(); ix++) {
            AudioItem item = activity.playlist.getItem(ix);
            if (item == null) {
              continue;
            }

            String location = item.uri;
            boolean sameTrack = item.isSameAs(currentItem);

            // If the item is saved in the cache ...
            if (activity.audioCacheService.isItemSaved(location)) {
              CacheItem ci = activity.audioCacheService.getItem(location);

              // The flag is kept only when on Wi-Fi and the file exists, so dropping off Wi-Fi
              // also clears it.
              if (ci.pinned) {
                // The cached file is gone, so reset the flag.
                if (!(netWifi && activity.isCachedFileAvailable(ci.fileName))) {
                  activity.audioCacheService.setItemFlag(location, false);
                  updated = true;
                }
              }
              else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
                if (netWifi && activity.isCachedFileAvailable(ci.fileName)) {
                  activity.audioCacheService.setItemFlag(location, true);
                }
                else {
                  activity.audioCacheService.setItemState(location, CacheItem.CacheState.NONE);
                }
                updated = true;
              }

              CacheItem.CacheState state = ci.state;

              // Kick off queued downloads when online.
              if (netOnline && state == CacheItem.CacheState.QUEUED) {
                // Queued entries resume only for downloadable items that are not live streams;
                // live streams stay queued.
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  activity.audioCacheService.requestDownload(item.uri, false);
                }
              }
              // A playing state on a track that isn't the current one is stale.
              else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                  && (!cachePlaylist || !sameTrack)) {
                // A PLAYING or STREAMING state on any track other than the player's current one is
                // set to STOPPED, so only one row shows as active.
                activity.audioCacheService.setItemState(location, CacheItem.CacheState.STOPPED);
                updated = true;
              }
            }

            // If this is the current track, mirror the player's state.
            if (cachePlaylist && sameTrack) {
              CacheItem.CacheState state;
              if (activity.audioService.isPlaying()) {
                state = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
              }
              else if (activity.audioService.isPaused()) {
                state = CacheItem.CacheState.PAUSED;
              }
              else {
                continue;
              }
              activity.audioCacheService.setItemState(location, state);
              updated = true;
            }
          }
        }
        else {
          // With no player bound, only the pinned and downloaded reconciliation runs; queued
          // downloads and playing states are left alone.
          int size = activity.playlist.size();
          for (int ix = 0; ix < size && !isCancelled(); ix++) {
            AudioItem item = activity.playlist.getItem(ix);
            if (item == null) {
              continue;
            }

            String location = item.uri;
            if (activity.audioCacheService.isItemSaved(location)) {
              CacheItem ci = activity.audioCacheService.getItem(location);
              if (ci.pinned) {
                // A pinned item survives only on Wi-Fi with its file present; otherwise its flag
                // is cleared and the change is counted below.
                if (netWifi && activity.isCachedFileAvailable(ci.fileName)) {
                  continue;
                }
                activity.audioCacheService.setItemFlag(location, false);
              }
              else {
                // Unpinned items in any state other than DOWNLOADED are skipped without counting a
                // change.
                if (ci.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (netWifi && activity.isCachedFileAvailable(ci.fileName)) {
                  activity.audioCacheService.setItemFlag(location, true);
                }
                else {
                  activity.audioCacheService.setItemState(location, CacheItem.CacheState.NONE);
                }
              }
              // Reached for every saved item that was not skipped, so such an item counts as a
              // change even when its flag was set to the value it already had.
              updated = true;
            }
          }
        }
      }

      return updated;
    }

    /**
     * AsyncTask calls this instead of onPostExecute after cancel, so a cancelled sync does not
     * redraw the list.
     */
    @Override protected final void onCancelled() {
    }

    @Override protected final void onPostExecute(Boolean updated) {
      // Runs on the UI thread. The list is redrawn only when the background pass reported a change
      // and the view still exists.
      if (!isCancelled() && updated && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }

  /**************************************************************************+
  +                                                                          |
  |                                   Audio Playback Action Menu Features    |
  |                                                                          |
  +**************************************************************************/

  /*-----------------------------------------------------------+
  | Make the shuffle popup menu icon match its on/off status.  |
  +-----------------------------------------------------------*/

  private void updateShuffleIcon(Playlist.ShuffleMode mode)
  {
    // Sequential and unknown modes reset the drawable and use the muted secondary tint. Shuffle
    // keeps whatever drawable is set and switches to the accent tint.
    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null)
    {
      switch (mode) {
      case SEQUENTIAL:
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;

      case SHUFFLE:
        shuffleIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        break;

      default:
        shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
        shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /*---------------------------------------------------------+
  | Make the repeat popup menu icon match the repeat status. |
  +--------------------------------------------------------*/

  private void updateRepeatIcon(Playlist.RepeatMode mode)
  {
    // ONE_TRACK shows the repeat-one drawable and ALL_TRACKS the plain repeat drawable, both in
    // accent; OFF shows the plain drawable in the secondary tint. In the ALL_TRACKS case the
    // second setColorFilter call replaces the first, so the accent tint is what shows.
    ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null)
    {
      switch (mode) {
      case ONE_TRACK:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
        repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        break;

      case ALL_TRACKS:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(ThemeUtils.getColor(this, R.attr.colorPrimary));
        repeatIndicator.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        break;

      default:
        repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
        repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        break;
      }
    }
  }

  /**************************************************************************+
  +                                                                          |
  |                                   Code for context menu item handling    |
  |                                                                          |
  +**************************************************************************/

  /*-------------------------------------------------------------------------+
  |                                                                          |
  | Set an item from the list as the sound of the specified type.            |
  |                                                                          |
  +-------------------------------------------------------------------------*/

  private void setAsSound(int position, int streamType) {
    // Ensure that external storage is available.
    if (!isStorageMounted()) {
      // The checks run in order: storage, playlist, valid index, not a live stream, then telephony
      // for ringtones. Each failure shows a long toast and returns. soundTypeName throws
      // IllegalArgumentException for any type other than ringtone, notification or alarm, so
      // streamType must be one of those three.
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, soundTypeName(streamType)), Toast.LENGTH_LONG).show();
      return;
    }

    // Make sure there's a current playlist.
    if (playlist == null) {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }

    // Get the item at the specified position.
    AudioItem item;
    // An out-of-range position gives a null item, for example position 7 in a five-item list, and
    // that lands in the toast below.
    if (playlist.isValidIndex(position)) {
      item = playlist.getItem(position);
    }
    else {
      item = null;
    }

    // If there is none, there's nothing to do.
    if (item == null) {
      Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      return;
    }

    // Don't set a live stream as a sound!
    if (item.type.isLiveStream()) {
      Toast.makeText(this, getString(R.string.unable_to_set_live_stream, soundTypeName(streamType)), Toast.LENGTH_LONG).show();
      return;
    }

    // A ringtone can't be set on a device without telephony.
    if (!isPhoneIdle() && streamType == RingtoneManager.TYPE_RINGTONE) {
      // Notification and alarm sounds skip this check and can be set on any device.
      Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
      return;
    }

    // Start the service.
    Intent intent = new Intent(this, SetRingtoneService.class);
    // The item goes in as a Parcelable extra, and SetRingtoneService does the work. Its outcome
    // comes back as a RINGTONE_SET or ERROR broadcast to SetRingtoneReceiver.
    intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_ITEM", item);
    // The playlist's audio folder travels with the item, so the service can locate asset tracks
    // the same way the info fetch builds folder/uri paths.
    intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
    intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_TYPE", streamType);
    startService(intent);
  }

  /**
   * Second step of the ringtone chain, after write-settings access. The code and position are
   * stored first because the answer may come later, from the rationale dialog or from
   * onRequestPermissionsResult. If storage permission is already granted, the sound is set at
   * once.
   */
  private void requestRingtonePermission(int requestCode, int requestType) {
    // Save the request data.
    pendingRequestCode = requestCode;
    pendingRequestType = requestType;
    // Check if the permission was already granted.
    if (ContextCompat.checkSelfPermission(this,
      Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
      // Check if we need to show an explanation.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Shown when the system reports a rationale should be given. OK sends the real request,
        // and cancel or dismiss clears the pending data.
        showChoiceDialog(
          getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // Request the permission.
                ActivityCompat.requestPermissions(
                  Audio210327.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  pendingRequestCode);
                break;

              case DialogInterface.BUTTON_NEGATIVE:
              default:
                // Reset the request data.
                pendingRequestCode = -1;
                pendingRequestType = -1;
                break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
              // Reset the request data.
              pendingRequestCode = -1;
              pendingRequestType = -1;
            }
          });
        return;
      }
      // The result will be received in onRequestPermissionsResult().
      ActivityCompat.requestPermissions(this,
        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
        requestCode);
      return;
    }

    // Do the work.
    switch (requestCode) {
    // Each code maps to a RingtoneManager type. requestType is passed as the list position, as
    // stored by onContextItemSelected.
    case REQ_SET_RINGTONE:
      setAsSound(requestType, RingtoneManager.TYPE_RINGTONE);
      break;

    case REQ_SET_NOTIFICATION:
      setAsSound(requestType, RingtoneManager.TYPE_NOTIFICATION);
      break;

    case REQ_SET_ALARM:
      setAsSound(requestType, RingtoneManager.TYPE_ALARM);
      break;

    default:
      break;
    }
    // Reset the request data.
    pendingRequestCode = -1;
    // Cleared after running directly, so a later settings-screen return cannot replay this
    // request.
    pendingRequestType = -1;
  }

  /**
   * Gives the localized name used in the failure toasts.
   */
  private String soundTypeName(int streamType) {
    int nameId;
    switch (streamType) {
    case RingtoneManager.TYPE_RINGTONE:
      nameId = R.string.ringtone;
      break;
    case RingtoneManager.TYPE_NOTIFICATION:
      nameId = R.string.notification_sound;
      break;
    case RingtoneManager.TYPE_ALARM:
      nameId = R.string.alarm_sound;
      break;
    default:
      throw new IllegalArgumentException("Invalid type: " + streamType);
    }
    return getString(nameId);
  }

  @Override protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * The system returns only the request code, so the track position comes from pendingRequestType.
   * An empty grantResults array, as when the request is interrupted, counts as denied. The pending
   * data is cleared after every result, including codes passed to super.
   */
  @Override public void onRequestPermissionsResult(int requestCode,
                                                   String permissions[],
                                                   int[] grantResults) {
    switch (requestCode) {
    case REQ_SET_RINGTONE:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingRequestType, RingtoneManager.TYPE_RINGTONE);
      }
      break;

    case REQ_SET_NOTIFICATION:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingRequestType, RingtoneManager.TYPE_NOTIFICATION);
      }
      break;

    case REQ_SET_ALARM:
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        setAsSound(pendingRequestType, RingtoneManager.TYPE_ALARM);
      }
      break;

    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      break;
    }

    // Reset the pending request data.
    pendingRequestCode = -1;
    pendingRequestType = -1;
  }

  /**
   * On return from the write-settings screen, a granted access resumes the chain with the
   * storage-permission step using the stored code and position. A refusal drops the request. Other
   * request codes go straight to super.
   */
  @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Returning from the WRITE_SETTINGS permission screen.
    if (requestCode == REQ_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingRequestType != -1) {
          requestRingtonePermission(pendingRequestCode, pendingRequestType);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingRequestType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Clicks are dispatched by view id; a null view is ignored. Each service action starts
   * AudioService with one of its action strings, which the service interprets.
   */
  @Override public void onClick(View view) {
    if (view == null) {
      return;
    }

    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        // The playlist is handed over before starting, so Play always applies to this screen's
        // list. The index is the playlist's current one, or 0 with no playlist. The tap does
        // nothing until the service is bound.
        audioService.setPlaylist(playlist);
        audioService.playerType = 0;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", ((playlist == null) ? 0 : playlist.getCurrentIndex()));
        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 0);
        startService(intent);
        logScreenEvent();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause) {
      if (audioService != null) {
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.stop) {
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
    }
    else if (id == R.id.prev) {
      // If the service is playing this playlist, it moves to the previous track. Otherwise only
      // the local current index moves and the list redraws, without starting playback.
      if (isPlayingPlaylist()) {
        startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null) {
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next) {
      if (isPlayingPlaylist()) {
        startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
      }
      else if (playlist != null) {
        // Same split as previous: the local advance uses the MANUAL reason and only changes which
        // row is current.
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle) {
      // Toggles between the two shuffle modes and toasts the new state.
      Playlist.ShuffleMode mode = currentShuffleMode();
      if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }
    else if (id == R.id.indicator_repeat) {
      // Each tap cycles OFF → ONE_TRACK → ALL_TRACKS → OFF and toasts the new mode.
      Playlist.RepeatMode repeatMode = currentRepeatMode();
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

  /**
   * The mode goes to the service, the playlist, the icon and the preferences, stored as the enum
   * name so savedRepeatMode can read it back with valueOf. commit writes synchronously. A null or
   * empty status, as from the options menu, skips the toast.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String status) {
    // Set the repeat mode in the audio service.
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }

    // Save the repeat mode in the active playlist.
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }

    // Set the repeat indicator.
    updateRepeatIcon(repeatMode);

    // Save preferences.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_REPEAT_MODE, repeatMode.name());
        editor.commit();
      }
    }

    // Show status.
    if (status != null && status.length() > 0) {
      showToast(status);
    }
  }

  /**
   * The local list is shuffled first, so the service's copy can reuse its order below. The mode is
   * then saved as an enum name, like the repeat mode.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String status) {
    // Save the shuffle mode in the active playlist.
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }

    // Save the shuffle mode in the service's playlist.
    Playlist p = null;
    if (audioService != null) {
      p = audioService.getPlaylist();
    }
    if (p != null) {
      p.shuffleMode = shuffleMode;
      if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
        // Reuse our shuffled order if the number of items is the same;
        // otherwise shuffle the service's playlist on its own.
        boolean useList = false;
        Playlist p2 = playlist;
        // The order is copied when the sizes match or the service's list is empty; for example, a
        // 12-entry local order and 12 service items share one order, while 8 service items get
        // their own shuffle. The copy is a new ArrayList, so the two lists do not share a list
        // object.
        if (p2 != null && p2.order != null
            && (p.items == null || p.items.size() == 0 || p2.order.size() == p.items.size())) {
          p.order = new ArrayList<>(p2.order);
          useList = true;
        }
        if (!useList) {
          // When the service holds this very instance, the branch above copies the order onto
          // itself and no second shuffle happens.
          p.shuffle();
        }
      }
    }

    // Set the shuffle indicator.
    updateShuffleIcon(shuffleMode);

    // Save preferences.
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PLAYLIST_MODE, shuffleMode.name());
        editor.commit();
      }
    }

    // Show status.
    if (status != null && status.length() > 0) {
      showToast(status);
    }
  }

  /**
   * The item id is the list position, and -1 defers to super. Unknown groups go to super too.
   * Handled groups return true even when nothing could be done, for example with no playlist.
   */
  @Override public boolean onContextItemSelected(MenuItem item) {
    int position = item.getItemId();

    // If there's no item id, use the default behavior.
    if (position == -1) {
      return super.onContextItemSelected(item);
    }

    // Determine which item was chosen.
    switch (item.getGroupId()) {

      // Only records the item and shows the progress dialog; preparing that dialog is what starts
      // the fetch.
      case GROUP_TRACK_INFO:
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
          pendingTrackItem = audioItem;

          // Show the "working" dialog
          showDialog(TRACK_INFO_DIALOG_PENDING);
        }
      }
      break;

      // When this app may not write system settings (API 23 and up), the user is first sent to the
      // settings screen; the storage permission step follows from onActivityResult. The
      // notification and alarm cases below follow the same path.
      case GROUP_RINGTONE:
      if (ringtoneAllowed) {
        if (canWriteSettings()) {
          requestRingtonePermission(REQ_SET_RINGTONE, position);
        }
        else {
          requestWriteSettingsPermission(REQ_SET_RINGTONE, position);
        }
      }
      break;

      case GROUP_NOTIFICATION_SOUND:
      if (notificationAllowed) {
        if (canWriteSettings()) {
          requestRingtonePermission(REQ_SET_NOTIFICATION, position);
        }
        else {
          requestWriteSettingsPermission(REQ_SET_NOTIFICATION, position);
        }
      }
      break;

      case GROUP_ALARM_SOUND:
      if (alarmAllowed) {
        if (canWriteSettings()) {
          requestRingtonePermission(REQ_SET_ALARM, position);
        }
        else {
          requestWriteSettingsPermission(REQ_SET_ALARM, position);
        }
      }
      break;

      // Shares plain text built from the chosen row, falling back to the app label when that text
      // is empty.
      case GROUP_SHARE_ITEM: {
      if (shareAllowed) {
        Intent shareIntent = null;

        if (playlist == null) {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else {
          AudioItem audioItem = playlist.getItem(position);
          if (audioItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
          else {
            String shareString = buildShareText(audioItem);
            if (shareString.length() == 0) {
              shareString = getString(R.string.listening_to, AppLabels.getLabel(this, themeResId));
            }

            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);
          }
        }

        // Start the sharing activity
        if (shareIntent != null) {
          startActivity(shareIntent);
        }
      }
      break;
      }

      // Downloads the track and plays it once the download finishes. Both pending intents get
      // fresh codes from RequestCodes, because pending intents that differ only in extras would
      // otherwise be matched as one and overwrite each other.
      case GROUP_PLAY_AUDIO_FILE: {
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
          int reqCode = RequestCodes.next();
          Playlist p = playlist;
          String itemTitle = audioItem.title;

          // Create the intent that plays the track.
          Intent playIntent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.PLAY", null, this, AudioService.class);
          playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", position);
          playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 0);
          if (p != null) {
            playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_ID", p.id);
          }
          playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_MANAGER_PREFIX", Audio210327_PlaylistManager.getPrefix());
          if (itemTitle != null && !itemTitle.isEmpty()) {
            playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TITLE", itemTitle);
          }
          // Create and set the intent for loading the playlist
          Intent loadPlaylistIntent = Audio210327_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
          int loadReqCode = RequestCodes.next();
          playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_LOAD_INTENT",
            PendingIntent.getService(this, loadReqCode, loadPlaylistIntent, 0));

          // Played once the download is done.
          PendingIntent pIntent = PendingIntent.getService(this, reqCode, playIntent, 0);
          if (pIntent == null) {
            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
          }
          else {
            // A bound cache service is called directly. Otherwise the same download goes out as an
            // intent, with AUTOPLAY set so the play intent fires afterwards.
            if (audioCacheService != null) {
              audioCacheService.downloadFile(audioItem.uri, false, true, pIntent);
            }
            else {
              Intent intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
              intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", audioItem.uri);
              intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", true);
              intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT", pIntent);
              startService(intent);
            }

            logScreenEvent();
            getActivityTitleForAnalytics();
          }
        }
      }
      break;
      }

      case GROUP_DOWNLOAD_AUDIO_FILE: {
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
          // The download-only path mirrors the one above: an intent with AUTOPLAY false when the
          // cache service is unbound, requestDownload when it is bound. Live streams and
          // non-downloadable items are skipped.
          if (audioCacheService == null) {
            Intent intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", audioItem.uri);
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", false);
            startService(intent);
          }
          else {
            audioCacheService.requestDownload(audioItem.uri, false);
          }
        }
      }
      break;
      }

      case GROUP_CANCEL_AUDIO_FILE: {
      // Cancelling needs a bound cache service; unlike download and delete, it has no intent
      // fallback.
      if (playlist != null && audioCacheService != null) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
          audioCacheService.cancelDownload(audioItem.uri);
        }
      }
      break;
      }

      case GROUP_PLAY_AUDIO_ITEM:
      case GROUP_RESUME_AUDIO_ITEM: {
      // Play and resume share one path; playTrackAt picks the index and starts the service, which
      // resumes or restarts.
      playTrackAt(position);
      logScreenEvent();
      getActivityTitleForAnalytics();
      break;
      }

      case GROUP_PAUSE_AUDIO_ITEM: {
      // Pause and stop act only on the service's current track in this same playlist; for any
      // other row they do nothing.
      if (audioService != null && playlist != null
          && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
        audioService.playerType = 0;
        audioService.setAutoPlay(false);

        // Send an intent telling the player to pause.
        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      }
      break;
      }

      case GROUP_STOP_AUDIO_ITEM: {
      if (audioService != null && playlist != null
          && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
        audioService.playerType = 0;
        audioService.setAutoPlay(false);

        // Send an intent telling the player to stop.
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      break;
      }

      case GROUP_CLEAR_SAVED_ITEM: {
      // Needs the player bound even for rows that are not current. The current track is also
      // rewound to 0; any other row only has its cached size reset, and only when the cache
      // service is bound.
      if (audioService != null && playlist != null) {
        boolean changed = false;

        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
          // The item is the current one, so move it back to the beginning.
          audioService.playerType = 0;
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
          RecyclerView.Adapter la = recyclerView.getAdapter();
          if (la != null) {
            la.notifyDataSetChanged();
          }
        }
      }
      break;
      }

      case GROUP_DELETE_AUDIO_FILE: {
      // Deletes the cached copy, through the bound cache service or, when unbound, through a
      // DELETE intent.
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(position);
        if (audioItem != null) {
          if (audioCacheService == null) {
            Intent intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", audioItem.uri);
            startService(intent);
          }
          else {
            audioCacheService.deleteCachedFile(audioItem.uri);
          }
        }
      }
      break;
      }

      default:
        return super.onContextItemSelected(item);
    }

    return true;
  }

  @Override public void onCreate(Bundle savedInstanceState) {
    // This local shadows the field. The field keeps the saved dialog flag, while the local also
    // turns true when a fetch was pending; either being true makes the load below ask for an
    // immediate reload.
    boolean showingTrackInfo;

    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Audio210327_activity_title);

    // With NO_ID the inflated view keeps the id from its own layout rather than taking one from
    // the stub.
    ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
    if (musicControlsStub != null) {
      musicControlsStub.setLayoutResource(R.layout.music_controls);
      musicControlsStub.setInflatedId(View.NO_ID);
      View inflated = musicControlsStub.inflate();
      if (inflated == null) {
        musicControlsStub.setVisibility(View.GONE);
      }
    }

    // The play and pause buttons are cached in fields because updatePlayPauseButtons swaps their
    // visibility; the other controls only need listeners.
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

    ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
    if (prevButton != null) {
      prevButton.setOnClickListener(this);
    }

    ImageButton nextButton = (ImageButton)findViewById(R.id.next);
    if (nextButton != null) {
      nextButton.setOnClickListener(this);
    }

    ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (shuffleIndicator != null) {
      shuffleIndicator.setOnClickListener(this);
    }

    ImageButton repeatIndicator = (ImageButton)findViewById(R.id.indicator_repeat);
    if (repeatIndicator != null) {
      repeatIndicator.setOnClickListener(this);
    }

    recyclerView = (RecyclerView)findViewById(R.id.recycler);

    // Changes in content do not change the layout size of the RecyclerView.
    recyclerView.setHasFixedSize(true);

    // Use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    // The manager is kept in a field so the scroll save and restore can read and set the first
    // visible row.
    recyclerView.setLayoutManager(layoutManager);

    if (themeResId == -1) {
      themeResId = AppLabels.getDefaultId(this);
    }

    // The keys match those written in onSaveInstanceState; a key that is missing gives null, false
    // or the given default.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      this.showingTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (pendingTrackItem != null) {
        showingTrackInfo = true;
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
        // The title text is put back in the control bar at once, before the service reconnects and
        // refreshes it.
        setTrackTitleText(statusText);
      }
      progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      showingTrackInfo = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      // -1 when the launching intent has no auto-play request.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;
    // When the manager is idle, an expandable list is requested asynchronously, and any other list
    // is built here from the resource arrays and shown at once. When it is busy loading or
    // expanding, this screen waits for its broadcast instead of starting a second job.
    if (!Audio210327_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Audio210327_track_types, R.array.Audio210327_track_files);
      if (playlistExpandable) {
        // An expandable list keeps the refresh menu item so the user can expand it again.
        refreshNeeded = true;

        // Reload right away if the track info dialog is involved; otherwise
        // accept a saved playlist up to a day old.
        loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ? MILLISECS_PER_DAY : 0L);
      }
      else {
        // Built with the same id, mode sources and owner as the skeleton in expandPlaylist.
        Playlist.PlaylistExpander p = new Playlist.PlaylistExpander(this);
        p.id = PLAYLIST_ID;
        p = p.withResources(this, R.array.Audio210327_track_files, R.array.Audio210327_track_titles, R.array.Audio210327_track_descriptions, R.array.Audio210327_track_types);

        p.source = Playlist.PlaylistSource.AUTOMATIC;
        p.shuffleMode = currentShuffleMode();
        p.repeatMode = currentRepeatMode();
        p.ownerClassName = getClass().getName();

        playlist = p.build();

        refreshList();
      }
    }
    else {
      // On a fresh start the expandable flag is worked out here; after recreation the saved flags
      // are already in place.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio210327_track_types, R.array.Audio210327_track_files);
        refreshNeeded = playlistExpandable;
      }

      if (Audio210327_PlaylistManager.isExpanding(this)) {
        showRefreshSpinner();
      }
    }

    // Control the media volume, not the ringtone volume.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    // Show ads
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    // Current screen rotation, recorded at creation.
    Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 reads the accent from the toolbar theme until onToolbarSwatchReady supplies a colour.
    applyToolbarTheme(-1);
  }

  /**
   * Hands the manager a skeleton playlist carrying the id, the modes and the owning class, and
   * sends it the resource ids to expand. The manager saves to PLAYLIST_FILENAME afterwards and
   * reports PLAYLIST_EXPANDED or ERROR. The refresh spinner stays up until one of those arrives or
   * the activity stops.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Audio210327.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio210327_PlaylistManager.class);
    Playlist.PlaylistExpander p = new Playlist.PlaylistExpander(this);
    p.id = PLAYLIST_ID;
    p.source = Playlist.PlaylistSource.AUTOMATIC;
    p.shuffleMode = currentShuffleMode();
    p.repeatMode = currentRepeatMode();
    p.ownerClassName = getClass().getName();
    Audio210327_PlaylistManager.setCurrentPlaylist(p.build());

    // Send the list of files to expand.
    intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Audio210327_track_files);
    intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio210327_track_titles);
    intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio210327_track_descriptions);
    intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio210327_track_types);
    intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);

    showRefreshSpinner();
  }

  /**
   * Managed dialogs are created once per id and then passed through onPrepareDialog on each show.
   * OK and cancel on the info dialog clear showingTrackInfo, so it is not brought back after
   * recreation.
   */
  @Override protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case TRACK_INFO_DIALOG:
        {
          trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
          AlertDialog.Builder b0 = new AlertDialog.Builder(this);
          AlertDialog.Builder b1 = b0;
          AlertDialog.Builder b2 = b1.setView(trackInfoView);
          AlertDialog.Builder b3 = b2.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
              showingTrackInfo = false;
            }
          });
          AlertDialog.Builder b4 = b3.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          });
          dialog = b4.create();
          break;
        }

      case TRACK_INFO_DIALOG_PENDING:
        {
          ProgressDialog pd = new ProgressDialog(this);
          pd.setMessage(getString(R.string.getting_track_info));
          pd.setIndeterminate(true);
          // Cancelling stops the fetch and removes the dialog so a fresh one is built next time.
          // Without a running task, the cancel does nothing more.
          pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
              if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                pendingTrackItem = null;
                removeDialog(TRACK_INFO_DIALOG_PENDING);
              }
            }
          });
          dialog = pd;
          break;
        }

    }

    // Ids this screen does not know go to the base class.
    return (dialog != null) ? dialog : super.onCreateDialog(id);
  }

  /**
   * Share is pinned to the action bar or removed. Refresh is kept only when the list can be
   * refreshed, and a spinner asked for before the menu existed is attached now.
   */
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    if (shareInActionBar) {
      MenuItem shareMenuItem = menu.findItem(R.id.share);
      if (shareMenuItem != null) {
        shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareMenuItem != null) {
          shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // Only show the refresh item when the playlist can be refreshed.
    if (refreshNeeded) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressWanted) {
        showRefreshSpinner();
      }
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  /**
   * Only the fetch and the service reference are dropped here; unbinding and receiver cleanup
   * already happen in onStop.
   */
  @Override public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  /**
   * Negative positions, such as a row no longer in the adapter, are ignored.
   */
  @Override public void onItemClick(int position) {
    if (position < 0) {
      return;
    }
    playTrackAt(position);
    logScreenEvent();
    getActivityTitleForAnalytics();
  }

  /**
   * Every entry uses the row's position as its item id so onContextItemSelected can get it back.
   * Track info is offered only when the row has an item, and each sound or share entry only when
   * its flag allows it.
   */
  @Override public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
    // If there's no playlist or we're at a bad index, simply exit.
    if (playlist == null || !playlist.isValidIndex(position)) {
      return;
    }

    AudioItem item = playlist.getItem(position);
    if (item != null) {
      contextMenu.setHeaderTitle(item.title);
      contextMenu.add(GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
    }
    else {
      contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    // Ringtones are only offered on devices with telephony.
    if (ringtoneAllowed && isPhoneIdle()) {
      contextMenu.add(GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
    }

    if (notificationAllowed) {
      contextMenu.add(GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
    }

    if (alarmAllowed) {
      contextMenu.add(GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
    }

    if (shareAllowed) {
      contextMenu.add(GROUP_SHARE_ITEM, position, 0, R.string.audio_context_menu_share);
    }
  }

  /*-----------------------------------------------+
  |                                                |
  | Standard menu actions                          |
  |                                                |
  +-----------------------------------------------*/

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {

    case R.id.goto_current_track: {
      // The toast is shown in every case.
      Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      handled = true;
      break;
    }

    case R.id.refresh: {
      // Expand the playlist and set the refresh spinner.
      saveListScroll();
      expandPlaylist();

      logScreenEvent();
      getActivityTitleForAnalytics();

      handled = true;
      break;
    }

    case R.id.repeat_mode_all: {
      // The repeat submenu entries need a playlist; they pass no status, so no toast is shown.
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        handled = true;
      }
      break;
    }

    case R.id.repeat_mode_off: {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);
        handled = true;
      }
      break;
    }

    case R.id.repeat_mode_single: {
      if (playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        handled = true;
      }
      break;
    }

    case R.id.share: {
      Intent shareIntent;
      String shareString = "";

      // While the service has a track, its now-playing text is used even when it belongs to
      // another playlist, and a remote item's uri is appended. For example, "Song A" from a remote
      // item gives the listening_to text for "Song A" followed by a space and the uri.
      if (audioService != null && audioService.hasTrack()) {
        // Use the service's now playing text, which may be more specific
        // than the current item's title.
        String nowPlayingText = audioService.getNowPlayingText();
        if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
          shareString = getString(R.string.listening_to, nowPlayingText);
        }

        AudioItem currentAudioItem = audioService.getCurrentItem();
        if (currentAudioItem != null && currentAudioItem.isRemote()) {
          if (shareString.length() > 0) {
            shareString += " ";
          }

          shareString += currentAudioItem.uri;
        }
      }
      else if (playlist != null && playlist.getCurrentIndex() != -1) {
        // With no active track, the current playlist row is used, in the buildShareText format.
        shareString = buildShareText(playlist.getCurrentItem());
      }

      if (shareString.length() == 0) {
        shareString = getString(R.string.listening_to, AppLabels.getLabel(this, themeResId));
      }

      shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, shareString);

      // Start the sharing activity
      startActivity(shareIntent);

      handled = true;
      break;
    }

    case R.id.shuffle_mode_off: {
      // The shuffle entries leave handled false, so super also receives them after the mode
      // changes.
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    }

    case R.id.shuffle_mode_on: {
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    }

    case R.id.stop: {
      // Marked handled even when the service is not bound.
      if (audioService != null) {
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      }
      handled = true;
      break;
    }

    default:
      break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  /**
   * The scroll position and playlist state are written each time the screen is paused.
   */
  @Override public void onPause() {
    super.onPause();
    saveListScroll();
    retained = false;
  }

  /**
   * For the info dialog, each optional section (artist, album, year, listener stats, description)
   * shows its heading, divider line and text only when that field is non-empty, and hides all
   * three otherwise. Nothing is filled when the dialog is not in use or its view is missing.
   */
  @Override protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case TRACK_INFO_DIALOG: {
        if (!showingTrackInfo) {
          break;
        }

        if (trackInfoView == null) {
          break;
        }

        TextView titleField = (TextView)trackInfoView.findViewById(R.id.title_text);
        if (titleField != null) {
          // An empty or missing title shows the placeholder string instead.
          titleField.setText((trackInfoTitle == null || trackInfoTitle.length() == 0) ? (getString(R.string.track_has_no_title)) : trackInfoTitle);
        }

        // Show the artist line if necessary.
        View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
        View artistLineView = trackInfoView.findViewById(R.id.artist_line);
        TextView artistField = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(View.VISIBLE);
          }
          if (artistLineView != null) {
            artistLineView.setVisibility(View.VISIBLE);
          }
          if (artistField != null) {
            artistField.setText(trackInfoArtist);
            artistField.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (artistHeadingView != null) {
            artistHeadingView.setVisibility(View.GONE);
          }
          if (artistLineView != null) {
            artistLineView.setVisibility(View.GONE);
          }
          if (artistField != null) {
            artistField.setVisibility(View.GONE);
          }
        }

        // Show the album if necessary.
        View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
        View albumLineView = trackInfoView.findViewById(R.id.album_line);
        TextView albumField = (TextView)trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
          if (albumHeadingView != null) {
            albumHeadingView.setVisibility(View.VISIBLE);
          }
          if (albumLineView != null) {
            albumLineView.setVisibility(View.VISIBLE);
          }
          if (albumField != null) {
            albumField.setText(trackInfoAlbum);
            albumField.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (albumHeadingView != null) {
            albumHeadingView.setVisibility(View.GONE);
          }
          if (albumLineView != null) {
            albumLineView.setVisibility(View.GONE);
          }
          if (albumField != null) {
            albumField.setVisibility(View.GONE);
          }
        }

        // Show the year if necessary.
        View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
        View yearLineView = trackInfoView.findViewById(R.id.year_line);
        TextView yearField = (TextView)trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear != null && trackInfoYear.length() > 0) {
          if (yearHeadingView != null) {
            yearHeadingView.setVisibility(View.VISIBLE);
          }
          if (yearLineView != null) {
            yearLineView.setVisibility(View.VISIBLE);
          }
          if (yearField != null) {
            yearField.setText(trackInfoYear);
            yearField.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (yearHeadingView != null) {
            yearHeadingView.setVisibility(View.GONE);
          }
          if (yearLineView != null) {
            yearLineView.setVisibility(View.GONE);
          }
          if (yearField != null) {
            yearField.setVisibility(View.GONE);
          }
        }

        // Show the shoutcast info if necessary.
        View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastField = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
          if (shoutcastHeadingView != null) {
            shoutcastHeadingView.setVisibility(View.VISIBLE);
          }
          if (shoutcastLineView != null) {
            shoutcastLineView.setVisibility(View.VISIBLE);
          }
          if (shoutcastField != null) {
            shoutcastField.setText(trackInfoShoutcast);
            shoutcastField.setVisibility(View.VISIBLE);
          }
        }
        else {
          if (shoutcastHeadingView != null) {
            shoutcastHeadingView.setVisibility(View.GONE);
          }
          if (shoutcastLineView != null) {
            shoutcastLineView.setVisibility(View.GONE);
          }
          if (shoutcastField != null) {
            shoutcastField.setVisibility(View.GONE);
          }
        }

        // Show the description if necessary.
        View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionField = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
          if (descriptionHeadingView != null) {
            descriptionHeadingView.setVisibility(View.VISIBLE);
          }
          if (descriptionLineView != null) {
            descriptionLineView.setVisibility(View.VISIBLE);
          }
          if (descriptionField != null) {
            descriptionField.setText(trackInfoDescription);
            descriptionField.setVisibility(View.VISIBLE);

            // Restore the scroll position the user last had.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            // Posted so the scroll runs after the dialog has been laid out. The offset is 0 for a
            // new fetch, or the value saved before recreation.
            if (scrollView != null) {
              scrollView.post(new Runnable() {
                @Override public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        else {
          if (descriptionHeadingView != null) {
            descriptionHeadingView.setVisibility(View.GONE);
          }
          if (descriptionLineView != null) {
            descriptionLineView.setVisibility(View.GONE);
          }
          if (descriptionField != null) {
            descriptionField.setVisibility(View.GONE);
          }
        }

        break;
      }

      // Starts the fetch that suits the item: listener stats for live streams, file tags for
      // assets, and remote tags for anything else. A stream whose stats came back empty last time
      // skips the fetch and shows its own data.
      case TRACK_INFO_DIALOG_PENDING: {
        final AudioItem item = pendingTrackItem;
        if (item != null) {
          // For streams, fetch the listener statistics in the background.
          if (item.type.isLiveStream()) {
            if (isNewBadHtml(item.uri)) {
              pendingTrackItem = item;
              StreamInfoTask.Listener cb = new StreamInfoTask.Listener() {
                @Override public void onStatsLoaded(ListenerStats stats) {
                  showTrackInfo(item, stats);
                }
              };
              StreamInfoTask task = new StreamInfoTask(cb);
              trackInfoTask = task;
              task.execute(new String[]{item.uri});
            }
            else {
              showTrackInfo(item, ListenerStats.empty());
            }
          }
          else {
            pendingTrackItem = item;
            TrackInfoListener cb = new TrackInfoListener() {
              // Runs when a tag fetch reports back. It swaps the progress dialog for the info
              // dialog; a missing or empty title falls back to the item's title, and the stats
              // section is left blank.
              @Override public void onTrackInfo(TrackInfo info) {
                final String title = info != null ? info.title : null;
                final String artist = info != null ? info.artist : null;
                final String album = info != null ? info.album : null;
                final String year = info != null ? info.year : null;
                trackInfoTask = null;
                pendingTrackItem = null;
                removeDialog(TRACK_INFO_DIALOG_PENDING);
                trackInfoTitle = (title != null && title.length() > 0) ? title : item.title;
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
            // The asset path is folder/uri, or just the uri when the folder is empty; for example
            // folder "audio" and uri "a.mp3" give "audio/a.mp3".
            if (item.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(cb);
              trackInfoTask = task;
              try {
                String location = item.uri;
                String folder = playlist.audioFolder;
                String path;
                if (folder != null && !"".equals(folder)) {
                  path = folder + "/" + location;
                }
                else {
                  path = location;
                }
                task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
              }
              catch (IOException e) {
                // On a failed open, the item's own data is shown. The swap is posted, so it runs
                // after this prepare call returns rather than removing the dialog during it.
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrackItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override public void run() {
                      showTrackInfo(item, ListenerStats.empty());
                    }
                  });
                }
              }
            }
            else {
              RemoteInfoTask task = new RemoteInfoTask(cb);
              trackInfoTask = task;
              task.execute(new String[]{item.uri});
            }
          }
        }
        else {
          // With no pending item, for example a progress dialog brought back without its item, the
          // dialog is removed on the next pass of the handler.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override public void run() {
                removeDialog(TRACK_INFO_DIALOG_PENDING);
              }
            });
          }
        }
        break;
      }
    }
  }

  /**
   * The radio entries in the shuffle and repeat submenus are checked to match the current modes.
   */
  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    // Show shuffle indicator.
    MenuItem miShuffle = menu.findItem(R.id.shuffle_mode);
    if (miShuffle != null) {
      SubMenu smShuffle = miShuffle.getSubMenu();
      if (smShuffle != null) {
        MenuItem shuffleItem = smShuffle.findItem((currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (shuffleItem != null) {
          shuffleItem.setChecked(true);
        }
      }
    }

    // Show repeat indicator.
    MenuItem miRepeat = menu.findItem(R.id.repeat_mode);
    if (miRepeat != null) {
      SubMenu smRepeat = miRepeat.getSubMenu();
      if (smRepeat != null) {
        Playlist.RepeatMode repeatMode = currentRepeatMode();
        int repeatId;
        switch (repeatMode) {
          case ONE_TRACK:
            repeatId = R.id.repeat_mode_single;
            break;

          case ALL_TRACKS:
            repeatId = R.id.repeat_mode_all;
            break;

          // Any mode not listed falls through to checking the off entry.
          default:
          case OFF:
            repeatId = R.id.repeat_mode_off;
            break;
        }
        MenuItem item = smRepeat.findItem(repeatId);
        if (item != null) {
          item.setChecked(true);
        }
      }
    }

    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Only expandable lists are refreshed here, and the manager's saved status decides how: EXPANDED
   * expands again, SAVED reloads with a one-day maximum age, and any other status does nothing.
   */
  @Override protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      // Refresh the ads when the activity restarts.
      AdManager.resume();

      // Expand or load.
      PlaylistStatus status = Audio210327_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(MILLISECS_PER_DAY);
      }
    }
  }

  @Override public void onResume() {
    super.onResume();
  }

  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override public Object onRetainCustomNonConfigurationInstance() {
    retained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Keys must match those read in onCreate. The scroll offset is read from the live dialog only
   * while it is in use; otherwise the last stored value is kept.
   */
  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Save the context for the track info dialog.
    if (pendingTrackItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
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

    // Save menu data.
    outState.putBoolean("StartProgressWhenActionReady", progressWanted);
    outState.putBoolean("NeedRefreshAction", refreshNeeded);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  /**
   * Binds to the player with the START action; bindPending prevents a second bind while one is in
   * flight. The three receivers are registered with LocalBroadcastManager, so they hear only
   * broadcasts from inside this app, and onStop unregisters them.
   */
  @Override public void onStart() {
    super.onStart();

    // Determine the player type.
    playerType = PodcastPreferences.getPlayerType(this);

    // Bind with the audio service.
    if (!serviceBound && !bindPending) {
      bindPending = true;
      Intent intent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 0);
      bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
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
      IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.Audio210327.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.beldanix.show.de.piolin.radio.Audio210327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.beldanix.show.de.piolin.radio.Audio210327.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.beldanix.show.de.piolin.radio.Audio210327.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.beldanix.show.de.piolin.radio.Audio210327.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Make sure the controls have the right state.
    updateControls();
  }

  /**
   * Saves an expandable playlist unless the manager is already saving or expanding. It then stops
   * the sync task, unbinds, unregisters every receiver and drops the cached title and seek bar
   * views, which also ends the progress loop on its next tick.
   */
  @Override public void onStop() {
    super.onStop();

    // Save the playlist unless it's being saved or expanded right now.
    if (playlistExpandable && !Audio210327_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // An established binding is undone, and so is a bind still in flight when the activity stops.
    if (serviceBound || bindPending) {
      // unbindService is also called while a bind is still in flight, and both flags are cleared
      // so onStart binds again.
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

    hideRefreshSpinner();
  }

  /**
   * A swatch of -1 leaves the control bar background as it is; the primary colour is passed on in
   * either case.
   */
  @Override protected void onToolbarSwatchReady(int swatch, int primary) {
    if (swatch != -1) {
      toolbarColor = swatch;

      LinearLayout musicControlsView = (LinearLayout)findViewById(R.id.music_controls);
      if (musicControlsView != null) {
        musicControlsView.setBackgroundColor(toolbarColor);
      }
    }

    // Apply the accent and secondary colors for play, pause, time, prev, and next buttons.
    applyToolbarTheme(primary);
  }

  /**
   * Applies the color scheme for the music controls.
   *
   * @param primary The accent color, or -1 to read it from the toolbar theme.
   */
  private void applyToolbarTheme(int primary) {

    // The accent comes from the given colour, or from the toolbar theme when -1 is passed; if the
    // theme attribute cannot be resolved either, the accent keeps its previous value. The
    // secondary colour is derived from the accent through the theme, or equals it when there is no
    // theme.
    if (primary == -1) {
      int id = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (id != 0) {
        primary = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, id));
        accentColor = primary;
      }
    }
    else {
      accentColor = primary;
    }
    secondaryColor = accentColor;

    int id = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (id != 0) {
      secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, id), accentColor);
    }

    // Play, pause, prev, next and the time labels take the accent; the shuffle and repeat
    // indicators take the secondary colour until their icons are updated.
    ImageView v = (ImageView)findViewById(R.id.play);
    if (v != null) {
      v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    v = (ImageView)findViewById(R.id.pause);
    if (v != null) {
      v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }

    TextView tv = (TextView)findViewById(R.id.track_title);
    if (tv != null) {
      tv.setTextColor(accentColor);
    }
    tv = (TextView)findViewById(R.id.time_current);
    if (tv != null) {
      tv.setTextColor(accentColor);
    }
    v = (ImageView)findViewById(R.id.prev);
    if (v != null) {
      v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    v = (ImageView)findViewById(R.id.next);
    if (v != null) {
      v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
    }
    v = (ImageView)findViewById(R.id.indicator_shuffle);
    if (v != null) {
      v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    v = (ImageView)findViewById(R.id.indicator_repeat);
    if (v != null) {
      v.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
    }
    tv = (TextView)findViewById(R.id.time_total);
    if (tv != null) {
      tv.setTextColor(accentColor);
    }
  }

  @Override protected void onUserLeaveHint() {
  }

  @Override protected void setContentView() {
    // Puts the audio_main layout in place as the screen's content.
    setContentView(R.layout.audio_main);
  }

  /**************************************************************************+
  +                                                                          |
  |                                                    Broadcast Receivers   |
  |                                                                          |
  +**************************************************************************/

  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Broadcasts are ignored unless the service is playing this screen's playlist. STATE must
     * carry the name of a PlaybackState constant, because valueOf throws on any other value,
     * including a missing extra.
     */
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!isPlayingPlaylist()) {
        return;
      }

      if ("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED".equals(action)) {
        String stateString = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.STATE");
        intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 0);
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
        switch (state) {
        case Preparing:
          // Reset the track title.
          if (audioService != null) {
            // The title is reset to the service's now-playing text, the seek bar and time go back
            // to zero, and blinking stops.
            setTrackTitleText(audioService.getNowPlayingText());
          }

          updatePlayPauseButtons(true);
          stopBlinking();

          // Clear the current progress and time.
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");
          break;

        case Stopped:
          if (seekBar == null) {
            // Looked up again because onStop may have cleared the field.
            seekBar = (SeekBar)findViewById(R.id.seekbar);
          }
          if (seekBar != null) {
            seekBar.setProgress(0);
          }
          setCurrentTimeText("0:00");

          updatePlayPauseButtons(false);
          stopBlinking();

          // The title is blanked only when it shows something other than the no-track text, so
          // that placeholder stays in place.
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            setTrackTitleText("");
          }
          break;

        case Playing:
          // updateControls re-reads the duration and position and restarts the one-second progress
          // loop.
          updateControls();
          updatePlayPauseButtons(true);
          stopBlinking();
          break;

        case Paused:
          updatePlayPauseButtons(false);
          // Paused shows the play button and blinks the current time.
          startBlinking();
          break;

        default:
          break;
        }

        // Update the selected track in the adapter.
        RecyclerView.Adapter ra = recyclerView.getAdapter();
        // Every state change redraws the list, so the row highlight follows the player.
        if (ra != null) {
          ra.notifyDataSetChanged();
        }
      }
      else if ("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // A missing position reads as 0.
          int seekPosition = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
          seekBar.setProgress(seekPosition);
          setCurrentTimeText(TimeFormatter.format(seekPosition));
        }
      }
      else if ("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no-track placeholder. While stopped with some other title
        // showing, the text is blanked instead, matching the Stopped branch.
        if (nowPlaying == null || nowPlaying.length() == 0) {
          nowPlaying = getString(R.string.no_track);
        }
        else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
          nowPlaying = "";
        }

        setTrackTitleText(nowPlaying);
      }
      else if ("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED".equals(action)) {
        // Nothing to do.
      }
      else if ("com.beldanix.show.de.piolin.radio.broadcast.ERROR".equals(action)) {
        String errorMessage = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE");
        // Error text replaces the title line; a missing message leaves the title as it is.
        if (errorMessage != null) {
          setTrackTitleText(errorMessage);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
    }
  }

  /**
   * Receives the results of loading, saving, and expanding the playlist in
   * the background.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.beldanix.show.de.piolin.radio.Audio210327.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Hand the playlist to the service if it has none or is playing ours.
        boolean autoPlay = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

        // autoPlay above was decided against the previous playlist, before it is replaced; the
        // modes are read now so preferences win over whatever the loaded file carried.
        Playlist.RepeatMode repeat = currentRepeatMode();
        Playlist.ShuffleMode shuffle = currentShuffleMode();

        Playlist p = Audio210327_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;

          // Restore the modes, which are saved separately from the playlist.
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;

          // syncServicePlaylist may keep the service's current track. The later setPlaylist runs
          // only when the service had no playlist or one the same as the old one.
          syncServicePlaylist(playlist);

          refreshList();

          updateShuffleIcon(currentShuffleMode());
          updateRepeatIcon(currentRepeatMode());

          // The playlist just loaded is saved straight back through the manager.
          savePlaylist();

          if (autoPlay) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }

          updateControls();

          // Blink the current time if the service is paused on this playlist.
          if (audioService != null && isPlayingPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      }
      else if ("com.beldanix.show.de.piolin.radio.Audio210327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // The playlist could not be loaded from disk, so expand it.
        expandPlaylist();
      }
      else if ("com.beldanix.show.de.piolin.radio.Audio210327.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same hand-off as for a loaded playlist, but without a save, since expansion was asked to
        // save. The spinner is hidden even when the manager has no playlist.
        boolean autoPlay = audioService != null
            && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

        Playlist.RepeatMode repeat = currentRepeatMode();
        Playlist.ShuffleMode shuffle = currentShuffleMode();

        Playlist p = Audio210327_PlaylistManager.getCurrentPlaylist();
        if (p != null) {
          playlist = p;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;

          syncServicePlaylist(playlist);

          refreshList();

          updateShuffleIcon(currentShuffleMode());
          updateRepeatIcon(currentRepeatMode());

          if (autoPlay) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 0;
          }
        }

        hideRefreshSpinner();
      }
      else if ("com.beldanix.show.de.piolin.radio.Audio210327.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
        // Nothing to do.
      }
      else if ("com.beldanix.show.de.piolin.radio.Audio210327.PlaylistManager.broadcast.ERROR".equals(action)) {
        // This local shadows the field. It holds a PlaylistStatus name, and valueOf throws on
        // anything else; only ERROR_EXPANDING does anything.
        String statusText = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS");
        if (statusText != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusText);
          switch (status) {
          case ERROR_EXPANDING:
            // Stop the progress display.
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
    @Override public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {

      }
      else if ("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR".equals(action)) {

      }
    }
  }

  /*-------------------------------------------------------------------+
  | Gives the service the new playlist, keeping the service's current  |
  | track if the service is already playing an equivalent playlist.    |
  +-------------------------------------------------------------------*/

  private void syncServicePlaylist(Playlist p) {
    // Callers pass the playlist field, so the equals check compares the service's list with the
    // one being handed over. When the service holds a different playlist that is not the same as
    // p, it keeps it and nothing is handed over. Otherwise p takes the service's current track and
    // playback state, and is then set on the service.
    if (audioService != null && p != null) {
      Playlist p2 = audioService.getPlaylist();
      if (p2 != null) {
        Playlist.prepare();

        if (!p2.equals(playlist)) {
          if (!p2.isSameAs(p)) {
            return;
          }
          // The service's index is kept when it still points at the service's current item; for
          // example, index 4 holding item X is copied as 4. Otherwise the current item is looked
          // up in p by item, then by uri. An index taken from p2 is applied to p directly.
          int cix = p2.getCurrentIndex();
          if (cix == -1 || !AudioItem.areSame(p2.getItem(cix), audioService.getCurrentItem())) {
            AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              cix = p.indexOf(currentItem);
              if (cix == -1) {
                cix = p.indexOf(currentItem.uri);
              }
            }
            else {
              cix = -1;
            }
          }
          // A -1 or out-of-range index leaves p's own current index unchanged.
          if (p.isValidIndex(cix)) {
            p.setCurrentIndex(cix);
          }
        }
        p.playbackState = audioService.getPlaybackState();
      }
      audioService.setPlaylist(p);
      audioService.playerType = 0;
    }
  }

  /**
   * Builds the title with only the parts present in brackets. For example, title "Song", no
   * artist, album "Live", year "1999" gives "Song (Live, 1999)". A remote item adds its uri, an
   * item with no title falls back to its uri, and a null item yields the template with empty text.
   * The result is always wrapped in the listening_to string.
   */
  private String buildShareText(AudioItem item) {
    String itemText = "";

    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = (year != null) && (year.length() > 0);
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
          }
          else if (hasAlbum) {
            title += album;
            if (hasYear) {
              title += ", " + year;
            }
          }
          else if (hasYear) {
            title += year;
          }
          title += ")";
        }

        if (item.isRemote()) {
          if (title.length() > 0) {
            title += " ";
          }
          title += item.uri;
        }

        itemText = title;
      }
      else {
        String location = item.uri;
        if (location != null && location.length() > 0) {
          itemText = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, itemText);
  }

  /**
   * One listener serves both OK and Cancel, and tells them apart by the which argument; dismissing
   * the dialog goes to the cancel listener.
   */
  private void showChoiceDialog(
    String message,
    DialogInterface.OnClickListener okAndCancelListener,
    DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, okAndCancelListener)
      .setNegativeButton(android.R.string.cancel, okAndCancelListener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  /**
   * First step of the ringtone chain. The position is stored before asking, because the user's
   * answer arrives in onActivityResult under REQ_WRITE_SETTINGS.
   */
  private void requestWriteSettingsPermission(int requestCode, final int requestType) {
    // Save the request data.
    pendingRequestCode = requestCode;
    pendingRequestType = requestType;

    showChoiceDialog(
      getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override public void onClick(DialogInterface dialog, int which) {
          switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            // The result is handled in onActivityResult().
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package uri opens the settings page for this app.
            intent.setData(Uri.parse("package:com.beldanix.show.de.piolin.radio"));
            startActivityForResult(intent, REQ_WRITE_SETTINGS);
            break;
          }

          case DialogInterface.BUTTON_NEGATIVE:
          default:
            // Reset the pending request data.
            pendingRequestCode = -1;
            pendingRequestType = -1;
            break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override public void onCancel(DialogInterface dialog) {
          // Reset the request data.
          pendingRequestCode = -1;
          pendingRequestType = -1;
        }
      }
    );
  }

  /*-------------------------------------------------------------------------+
  |                                                                          |
  |             Check for the WRITE_SETTINGS permission                      |
  |                                                                          |
  +-------------------------------------------------------------------------*/

  private boolean canWriteSettings() {
    // Settings.System.canWrite exists from API 23; earlier versions are treated as allowed.
    boolean ans;
    if (Build.VERSION.SDK_INT >= 23) {
      ans = Settings.System.canWrite(this);
    }
    else {
      ans = true;
    }
    return ans;
  }

  /*-------------------------------------------------------------------------+
  |                                                                          |
  |             Show the message in the most recently created Toast          |
  |                                                                          |
  +-------------------------------------------------------------------------*/

  private void showToast(String message) {
    // Empty messages are skipped. The shared toast is created on first use and then only has its
    // text replaced.
    if (message != null && message.length() > 0) {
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
   * Can be reached from a fetch callback. The task fields are cleared at once, and the dialog
   * switch runs on the handler. A live stream whose stats came back null or empty is recorded in
   * lastBadHtml; that check compares against ListenerStats.empty() by reference.
   */
  private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
    trackInfoTask = null;
    pendingTrackItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
        @Override public void run() {
          removeDialog(TRACK_INFO_DIALOG_PENDING);
          setTrackInfo(item, stats);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(TRACK_INFO_DIALOG);
          if ((stats == null || stats == ListenerStats.empty()) && item.type.isLiveStream() && isNewBadHtml(item.uri)) {
            lastBadHtml = item.uri;
          }
        }
      });
    }
  }

  /*------------------------------------------------------------+
  | Fills the track info dialog fields from the item and, when  |
  | available, the stream's listener statistics.                |
  +------------------------------------------------------------*/

  private void setTrackInfo(AudioItem item, ListenerStats stats) {
    // With stats, the stream's song title goes under the item title after a blank line, and the
    // stats text lists status, current and unique listeners, peak, maximum and bitrate, one per
    // line with the system line separator. Artist, album and year are blanked, so onPrepareDialog
    // hides those sections.
    String statsText;
    if (stats != null && stats != ListenerStats.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = stats.getSongTitle().length() > 0
          ? item.title + lineSeparator + lineSeparator + stats.getSongTitle() : item.title;
      statsText = new StringBuilder()
          .append(getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners)).append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners, stats.peakListeners)).append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners, stats.maxListeners)).append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, stats.bitrate)).toString();
    }
    else {
      trackInfoTitle = item.title;
      statsText = "";
    }
    trackInfoShoutcast = statsText;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Returns false for a null uri or for the stream recorded last; for example, after stream A
   * fails, A is false and stream B is true.
   */
  private boolean isNewBadHtml(String location) {
    return location != null && !location.equals(lastBadHtml);
  }

  /**
   * False when the cache service is unbound or the key is null or empty; otherwise checks that the
   * file at the cache service's path exists.
   */
  private boolean isCachedFileAvailable(String key) {
    return audioCacheService != null && key != null && key.length() > 0
        && new File(audioCacheService.getItemPath(key)).exists();
  }

  /*----------+
  | Controls  |
  +----------*/

  private void updatePlayPauseButtons(boolean isPlaying) {
    // Pause is shown and play hidden only while playing this screen's playlist; playback of any
    // other list shows play.
    boolean isPlayingThisPlaylist = isPlaying && isPlayingPlaylist();
    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlayingThisPlaylist) {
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
      if (isPlayingThisPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /*-----------------------------------------------+
  |                                                |
  | List View Code                                 |
  |                                                |
  +-----------------------------------------------*/

  private void refreshList() {
    // The adapter is created once with this screen's row layout; later calls only swap its
    // playlist. The saved scroll position is then restored.
    if (recyclerView == null) {
      return;
    }

    // Set the adapter if necessary.
    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_audio210327));
    }
    else {
      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListScroll();

    // Handle a pending auto play request.
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // Auto-play starts only when the service is stopped, or paused on some other playlist, so
        // it does not take over this list's own paused track. A specific track request is used up
        // here even when it does not play.
        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
          playTrackAt(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else {
        if (!autoPlayPending) {
          return;
        }
        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
          playTrackAt(0);
        }
      }
      autoPlayPending = false;
    }
  }

  /**
   * The current index moves first, so the row is highlighted even with no service. Playback starts
   * only when the adapter has an item at that position and the service is bound. Clearing
   * trackTitleView makes updateControls look up the title view again and refresh the title.
   */
  private void playTrackAt(int position) {
    if (playlist != null) {
      playlist.setCurrentIndex(position);
    }
    AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
    if (adapter != null && adapter.getItem(position) != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 0;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", position);
      startService(intent);
      trackTitleView = null;
      // When not yet bound, it binds with the same play intent and returns; updateControls then
      // runs from onServiceConnected.
      if (!serviceBound) {
        bindPending = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateControls();
    }
  }

  /**
   * Looks the seek bar up again on every call. It is enabled only while the service plays this
   * playlist, with its maximum set to the track's duration; otherwise every control is reset to
   * idle and the list is redrawn.
   */
  private void updateControls() {
    seekBar = (SeekBar)findViewById(R.id.seekbar);
    if (seekBar != null) {
      if (audioService != null && isPlayingPlaylist()) {
        seekBar.setEnabled(true);
        if (!audioService.hasTrack()) {
          seekBar.setProgress(0);
        }
        else {
          seekBar.setMax(audioService.getDuration());

          // The title is rewritten only when no title view is cached, or when it shows nothing or
          // the no-track text, so existing title text is kept.
          if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
            setTrackTitleText(audioService.getNowPlayingText());
          }

          // Set the seek position.
          int seekPos = audioService.getPosition();
          if (seekPos != -1) {
            seekBar.setProgress(seekPos);
            setCurrentTimeText(TimeFormatter.format(seekPos));
          }
          else {
            seekBar.setProgress(0);
            setCurrentTimeText("0:00");
          }

          int dur = audioService.getDuration();
          // A duration of -1 shows 0:00.
          setTotalTimeText(dur != -1 ? TimeFormatter.format(dur) : "0:00");

          // If the track is playing, start updating the seekbar.
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        }

        // The listener is replaced on each call. A drag seeks only if the service is still on this
        // playlist, but the label follows the finger either way.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
          @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Only act when the user causes the change, not when we do.
            if (fromUser && audioService != null) {
              if (isPlayingPlaylist()) {
                audioService.seekTo(progress);
              }
              setCurrentTimeText(TimeFormatter.format(progress));
            }
          }

          @Override public void onStartTrackingTouch(SeekBar seekBar) {
          }

          @Override public void onStopTrackingTouch(SeekBar seekBar) {
          }
        });

        updatePlayPauseButtons(audioService.isPlaying());
        return;
      }

      // The service isn't playing this playlist.
      seekBar.setEnabled(false);
      seekBar.setProgress(0);
      updatePlayPauseButtons(false);
      setCurrentTimeText("0:00");
      setTotalTimeText("0:00");
      setTrackTitleText(getString(R.string.no_track));
      stopBlinking();
      RecyclerView.Adapter ra = recyclerView.getAdapter();
      if (ra != null) {
        ra.notifyDataSetChanged();
      }
    }
  }

  /**
   * The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
   * receiver expand the list instead.
   */
  private void loadPlaylist(long expirationMillisecs) {
    Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Audio210327.PlaylistManager.action.LOAD", null, this, Audio210327_PlaylistManager.class);
    intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", expirationMillisecs);
    startService(intent);
  }

  /**
   * The playlist is registered with the manager before the SAVE intent starts, so the manager
   * saves this screen's current list.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Audio210327.PlaylistManager.action.SAVE", null, this, Audio210327_PlaylistManager.class);
    intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
    Audio210327_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private SharedPreferences getPrefs() {
    // Mode 0 is MODE_PRIVATE.
    return getSharedPreferences(PREFS, 0);
  }

  /**
   * When a preferences object is returned, the saved value wins and defaults to OFF, so the
   * playlist and service fallbacks apply only when getPrefs returns null.
   */
  private Playlist.RepeatMode currentRepeatMode() {
    Playlist.RepeatMode mode = savedRepeatMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      }
      else if (audioService != null) {
        mode = audioService.getRepeatMode();
      }
      else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  /**
   * Same precedence as currentRepeatMode, with SEQUENTIAL as the stored default and the last
   * fallback.
   */
  private Playlist.ShuffleMode currentShuffleMode() {
    Playlist.ShuffleMode mode = savedShuffleMode();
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

  private Playlist.RepeatMode savedRepeatMode() {
    SharedPreferences prefs = getPrefs();
    // The stored enum name goes back through valueOf, which throws on a name that is not a
    // RepeatMode constant.
    return prefs != null
        ? Playlist.RepeatMode.valueOf(prefs.getString(PLAYLIST_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
  }

  private Playlist.ShuffleMode savedShuffleMode() {
    SharedPreferences prefs = getPrefs();
    return prefs != null
        ? Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
  }

  /**
   * Uses the activity's own preferences, separate from PREFS, and scrolls to the stored first row,
   * or row 0 if none is stored.
   */
  private void restoreListScroll() {
    SharedPreferences sp = getPreferences(0);
    if (sp != null) {
      int pos = sp.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(pos);
      }
    }
  }

  /**
   * Stores the first fully visible row, or 0 when there is none, for example with an empty list.
   * The playlist's playback state name and current index are written alongside it.
   */
  private void saveListScroll() {
    if (layoutManager != null) {
      // Get the current scroll position.
      int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (pos == RecyclerView.NO_POSITION) {
        pos = 0;
      }

      // Save the current scroll position.
      SharedPreferences sp = getPreferences(0);
      if (sp != null) {
        SharedPreferences.Editor spe = sp.edit();
        if (spe != null) {
          spe.putInt("listIndex", pos);
          if (playlist != null) {
            spe.putString("playerState", playlist.playbackState.name());
            spe.putInt("currentTrack", playlist.getCurrentIndex());
          }
          spe.commit();
        }
      }
    }
  }

  /**
   * The shared test behind most control updates: the service's playlist must be the same as this
   * screen's, as judged by isSameAs.
   */
  private boolean isPlayingPlaylist() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * The label is looked up lazily and then kept in a field; before it exists, calls do nothing.
   */
  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  private void startBlinking() {
    if (blinker != null) {
      blinker.start();
    }
  }

  /**
   * Stopping needs the label to be known, since it is made visible again after the blinker stops.
   */
  private void stopBlinking() {
    if (blinker != null && currentTimeView != null) {
      blinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void setTrackTitleText(String text) {
    // The text is kept in statusText even when the view is missing, so it is saved with the
    // instance state and compared by the receivers.
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  /**
   * Swaps the refresh item's icon for a progress layout. If the menu has not been created yet,
   * progressWanted is set so onCreateOptionsMenu attaches the spinner later.
   */
  private void showRefreshSpinner() {
    boolean pending;
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
      pending = false;
    }
    else {
      // Start it once the menu item exists.
      pending = true;
    }
    progressWanted = pending;
  }

  private void hideRefreshSpinner() {
    // Clearing the action view puts the normal refresh icon back.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
    }
    progressWanted = false;
  }

  // Builds the analytics event name for this screen.
  private static String logScreenEvent() {
    // Lower-casing "Audio" and adding the suffix gives "audio_event".
    return "Audio".toLowerCase() + "_event";
  }

  private static boolean isStorageMounted() {
    // True only when the external storage state is MEDIA_MOUNTED; a read-only mount does not
    // count.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  /*----------------------------------------------------+
  | Returns true if the device has telephony, or if the |
  | telephony service is unavailable.                   |
  +----------------------------------------------------*/

  private boolean isPhoneIdle() {
    TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  @Override protected boolean isDetailActivity() {
    return false;
  }

  @Override protected boolean isToolbarEnabled() {
    return true;
  }

  @Override protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  @Override protected String getActivityTitleForAnalytics() {
    return getString(R.string.Audio210327_activity_title);
  }

  @Override protected boolean isParentReachable() {
    // Delegates to the shared static checker, passing the "material" string as given.
    return parentChecker.isReachable(this, "material");
  }

  @Override public String[] getParentClassNamesArray() {
    // The names come from a string-array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }
}
