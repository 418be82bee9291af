/*
 * An Android activity that lists the tracks and streams of one playlist, drives playback through a
 * bound AudioService and offers per-track actions from a context menu. Loading and expanding the
 * playlist go to Radio245750_PlaylistManager as startService intents. The answers come back as
 * local broadcasts, and PlaylistManagerReceiver then replaces currentPlaylist, hands it to the
 * service and refreshes the RecyclerView. Playback news flows the other way: AudioServiceReceiver
 * turns state, position and now-playing broadcasts into button visibility, seek-bar and time text,
 * with the time blinking while paused. onStart binds the service and registers the three
 * receivers, and onStop undoes both, so their callbacks run only in between. The pending group and
 * item pair carries a sound request across permission dialogs, the write-settings screen and their
 * result callbacks.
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
import android.graphics.Color;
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
 * The activity is its own listener for the control buttons (play, pause, stop, prev, next and the
 * shuffle and repeat indicators) and for the row clicks and context-menu requests that
 * AudioListAdapter reports by track index.
 */
public class Radio245750  extends AndromoActivity
    implements
        View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener,
        PlaylistEvents.OnTrackSelectedListener,
        PlaylistEvents.ContextListener {

  /**
   * Background pass over currentPlaylist that reconciles each track's record in audioCacheService
   * with the file on disk and with what the audio service is playing. It returns a Boolean telling
   * whether any record changed, and onPostExecute redraws the list only in that case. Everything
   * is read through the radio field, so it must refer to the activity before execute is called.
   */
  final class CacheSyncTask extends AsyncTask {

    Radio245750 radio;

    @Override
    protected final Object doInBackground(final Object[] unused) {
      // Result flag, set to true by every branch below that writes to a cache record.
      final boolean[] changed = {false};
      // With no playlist or no cache service nothing is checked, and the pass returns false.
      if (radio.currentPlaylist != null && radio.audioCacheService != null) {
        // Network state is read once per pass, so every item in one run is judged against the same
        // snapshot.
        final boolean onWifi = NetworkUtils.isWifi();
        final boolean isOnline = NetworkUtils.isOnline();

        // With the audio service bound, playback states are reconciled as well; the else branch
        // does only the file and flag checks.
        if (radio.audioService != null) {
          // When the service holds a different playlist, AudioItem.empty() stands in for its
          // current item, and matchesService is still tested next to isServiceItem further down.
          final boolean matchesService = radio.currentPlaylist.isSameAs(radio.audioService.getPlaylist());
          final AudioItem serviceItem = (matchesService ? radio.audioService.getCurrentItem() : AudioItem.empty());

          final int trackCount = radio.currentPlaylist.size();
          // The loop ends early once cancel is requested; onStop cancels the task with
          // interruption allowed.
          for (int index = 0; (index < trackCount) && !isCancelled(); index++) {
            final AudioItem item = radio.currentPlaylist.getItem(index);

            if (item != null) {
              // The item's uri is the key for every cache lookup and update in this pass.
              final String id = item.uri;
              final boolean isServiceItem = item.isSameAs(serviceItem);
              if (radio.audioCacheService.isItemSaved(id)) {
                final CacheItem cacheItem = radio.audioCacheService.getItem(id);

                // A pinned record keeps its flag only on Wi-Fi with its file present. Because the
                // && short-circuits, off Wi-Fi the file is not checked and every pinned item is
                // unflagged.
                if (cacheItem.pinned) {
                  final boolean pathOk = (onWifi && radio.isCachedFileAvailable(cacheItem.fileName));
                  if (!pathOk) {
                    radio.audioCacheService.setItemFlag(id, false);
                    changed[0] = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  final boolean pathOk = (onWifi && radio.isCachedFileAvailable(cacheItem.fileName));
                  if (pathOk) {
                    radio.audioCacheService.setItemFlag(id, true);
                  }
                  else  {
                    radio.audioCacheService.setItemState(id, CacheItem.CacheState.NONE);
                  }
                  changed[0] = true;
                }

                // The state comes from cacheItem as fetched at the top of this item. It decides
                // the download and playback reconciliation that follows.
                final CacheItem.CacheState state = cacheItem.state;
                // Queued items are re-requested only while online, and only if downloadable and
                // not a live stream. The false argument matches the one the QUEUE context action
                // passes.
                if (isOnline && (state == CacheItem.CacheState.QUEUED)) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    radio.audioCacheService.requestDownload(item.uri, false);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING) || (state == CacheItem.CacheState.STREAMING)) {
                  if (!matchesService || !isServiceItem) {
                    radio.audioCacheService.setItemState(id, CacheItem.CacheState.STOPPED);
                    changed[0] = true;
                  }
                }
              }
              // The service's current item takes its record state from the live player: STREAMING
              // or PLAYING while playing and PAUSED while paused. This runs whether or not the
              // item had a saved record.
              if (matchesService && isServiceItem) {
                AudioCacheService cacheService;
                CacheItem.CacheState newState;
                if (radio.audioService.isPlaying()) {
                  if (radio.audioService.isStreaming()) {
                    cacheService = radio.audioCacheService;
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else {
                    cacheService = radio.audioCacheService;
                    newState = CacheItem.CacheState.PLAYING;
                  }
                }
                else if (radio.audioService.isPaused()) {
                  cacheService = radio.audioCacheService;
                  newState = CacheItem.CacheState.PAUSED;
                }
                else {
                  // In any other player state the item's record is left as it is and the loop
                  // moves on.
                  continue;
                }

                cacheService.setItemState(id, newState);
                changed[0] = true;
              }
            }
          }
        }
        else {
          // Without the audio service, only the pinned-flag and DOWNLOADED rules above apply.
          final int trackCount = radio.currentPlaylist.size();
          for (int index = 0; (index < trackCount) && !isCancelled(); index++) {
            final AudioItem item = radio.currentPlaylist.getItem(index);

            if (item != null) {
              final String id = item.uri;
              if (radio.audioCacheService.isItemSaved(id)) {
                final CacheItem cacheItem = radio.audioCacheService.getItem(id);

                if (cacheItem.pinned) {
                  final boolean pathOk = (onWifi && radio.isCachedFileAvailable(cacheItem.fileName));
                  if (!pathOk) {
                    radio.audioCacheService.setItemFlag(id, false);
                    changed[0] = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  final boolean pathOk = (onWifi && radio.isCachedFileAvailable(cacheItem.fileName));
                  if (pathOk) {
                    radio.audioCacheService.setItemFlag(id, true);
                  }
                  else  {
                    radio.audioCacheService.setItemState(id, CacheItem.CacheState.NONE);
                  }
                  changed[0] = true;
                }
              }
            }
          }
        }
      }

      return changed[0];
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(final Object changedObject) {
      // doInBackground returns the boxed flag on every path, so this cast always holds.
      final boolean changed = ((Boolean)changedObject).booleanValue();
      // A cancelled pass or one with no changes leaves the list alone; otherwise the whole adapter
      // is redrawn.
      if (!isCancelled() && changed && (radio.recyclerView != null)) {
        final RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
    }
  }

  /**
   * Receives the audio service's local broadcasts while registered between onStart and onStop, and
   * turns them into control and list updates.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      // Broadcasts are dropped unless the service's playlist is the one shown here, so playback
      // from another playlist does not move these controls.
      if (!isPlayingPlaylist()) {
        return;
      }

      if ("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED".equals(action)) {
        // The state extra must be the name of a PlaybackState constant. Enum.valueOf throws
        // IllegalArgumentException for an unknown name and NullPointerException for null.
        final String stateExtra = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.STATE");
        intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 0);

        final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateExtra);
        switch (state) {
          case Stopped: {
            // The seek bar is looked up lazily because onStop clears the cached reference.
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            // On Stopped the position and time go back to zero and the play button shows. Blinking
            // stops and the time is made visible, so a stop during a pause never leaves the time
            // hidden.
            setCurrentTime("0:00");
            updatePlayPauseButtons(false);
            if ((blinkController != null) && (currentTimeView != null)) {
              blinkController.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            // The title is blanked unless it is already showing the no-track text.
            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }

          // While preparing, the title takes the service's now-playing text and the pause button
          // is shown ahead of actual playback.
          case Preparing: {
            if (audioService != null) {
              final String title = audioService.getNowPlayingText();
              setTrackTitle(title);
            }
            updatePlayPauseButtons(true);
            if ((blinkController != null) && (currentTimeView != null)) {
              blinkController.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTime("0:00");
            break;
          }

          case Playing: {
            // On Playing, syncPlaybackUi reads the position and starts the one-second
            // progressUpdater.
            syncPlaybackUi();
            updatePlayPauseButtons(true);
            if ((blinkController != null) && (currentTimeView != null)) {
              blinkController.stop();
              currentTimeView.setVisibility(View.VISIBLE);
            }
            break;
          }

          // On Paused the play button returns and the time text starts blinking through
          // blinkController.
          case Paused:
            updatePlayPauseButtons(false);
            if (blinkController != null) {
              blinkController.start();
            }
            break;

          default:
            break;
        }

        // The whole list is redrawn after each state change. recyclerView is assigned in onCreate,
        // before onStart registers this receiver.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          // The same position value sets the seek bar and, through TimeFormatter.format, the time
          // text; without a seek bar only the text changes.
          final int progress = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
          seekBar.setProgress(progress);
          setCurrentTime(TimeFormatter.format(progress));
        }
        else {
          final int progress = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
          setCurrentTime(TimeFormatter.format(progress));
        }
      }
      else if ("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.NOW_PLAYING_TEXT");
        // A missing or empty text shows the no-track string.
        if ((text == null) || (text.length() == 0)) {
          text = getString(R.string.no_track);
        }
        else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
          if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTrackTitle(text);
      }
      else if ("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED".equals(action)) {

      }
      else if ("com.beldanix.show.de.piolin.radio.broadcast.ERROR".equals(action)) {
        // An error message replaces the title; a null message leaves the title unchanged.
        final String message = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      if ("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  /**
   * Receives the results of the LOAD, EXPAND and SAVE requests that this activity sends to the
   * playlist manager service.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
      final String action = intent.getAction();

      if ("com.beldanix.show.de.piolin.radio.Radio245750.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // alreadyPlaying is computed before currentPlaylist is replaced, so it compares the
        // service with the old playlist. It is also true when the service has no playlist at all.
        boolean alreadyPlaying = ((audioService != null)
            && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(currentPlaylist))));
        // Every loaded playlist gets repeat OFF, while shuffle keeps the current mode as chosen by
        // getShuffleMode.
        final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();

        final Playlist newPlaylist = Radio245750_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          currentPlaylist = newPlaylist;
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.shuffleMode = shuffleMode;

          // Copies the service's current index and playback state onto the new playlist and hands
          // it to the service.
          syncServicePlaylist(currentPlaylist);

          refreshList();

          // A loaded playlist is written back through the manager. The expanded branch below does
          // not save, since expandPlaylist already asks for saving after expanding.
          savePlaylist();

          // The service gets the new object so that it goes on from the replacement rather than
          // the discarded playlist.
          if (alreadyPlaying) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
          }

          syncPlaybackUi();
          // If the service is paused on this playlist, the time text resumes blinking, as it does
          // in onServiceConnected.
          if ((audioService != null) && isPlayingPlaylist()
              && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
            if (blinkController != null) {
              blinkController.start();
            }
          }
        }
      }
      else if ("com.beldanix.show.de.piolin.radio.Radio245750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // With no stored playlist to load, the playlist is expanded from the resource arrays
        // instead.
        expandPlaylist();
      }
      else if ("com.beldanix.show.de.piolin.radio.Radio245750.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // Same hand-over as PLAYLIST_LOADED, but without saving or re-syncing the controls.
        boolean alreadyPlaying = ((audioService != null)
            && ((audioService.getPlaylist() == null) || (audioService.getPlaylist().isSameAs(currentPlaylist))));
        final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        final Playlist.ShuffleMode shuffleMode = getShuffleMode();

        final Playlist newPlaylist = Radio245750_PlaylistManager.getCurrentPlaylist();
        if (newPlaylist != null) {
          currentPlaylist = newPlaylist;
          currentPlaylist.repeatMode = repeatMode;
          currentPlaylist.shuffleMode = shuffleMode;

          syncServicePlaylist(currentPlaylist);

          refreshList();

          if (alreadyPlaying) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
          }
        }

        // The spinner stops whether or not a playlist came back.
        stopRefreshAnimation();
      }
      else if ("com.beldanix.show.de.piolin.radio.Radio245750.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("com.beldanix.show.de.piolin.radio.Radio245750.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra must name a PlaylistStatus constant. Only ERROR_EXPANDING is acted on,
        // by stopping the spinner that expandPlaylist started.
        final String status = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS");
        if (status != null) {
          final PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
          switch (playlistStatus) {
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

  /**
   * Context-menu group ids. The three sound groups also serve as permission request codes in
   * requestStoragePermission and onRequestPermissionsResult, so they must differ from other
   * request codes that reach that callback.
   */
  private static final int MENU_GROUP_SET_RINGTONE = 1;
  private static final int MENU_GROUP_SET_NOTIFICATION = 2;
  private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
  private static final int MENU_GROUP_SHARE = 4;
  private static final int MENU_GROUP_TRACK_INFO = 6;
  private static final int MENU_GROUP_CACHE = 11;
  private static final int MENU_GROUP_QUEUE = 12;
  private static final int MENU_GROUP_UNSTREAM = 13;
  private static final int MENU_GROUP_PLAY = 14;
  private static final int MENU_GROUP_RESUME = 15;
  private static final int MENU_GROUP_PAUSE = 16;
  private static final int MENU_GROUP_STOP = 17;
  private static final int MENU_GROUP_FIX = 18;
  private static final int MENU_GROUP_UNCACHE = 19;
  /**
   * Lowercased by getEventName, which gives "radio_event".
   */
  private static final String PLAYLIST_URI_STEM = "Radio";
  /**
   * Component that every LOAD, EXPAND and SAVE intent is addressed to.
   */
  private static final Class PLAYLIST_MANAGER_CLASS = Radio245750_PlaylistManager.class;
  private static final String ANDROID_TYPE = "Radio";
  /**
   * Resource arrays passed by id to Playlist.isExpandable, to PlaylistExpander.withResources and,
   * as extras, to the manager's EXPAND action.
   */
  private static final int TRACK_LIST_RESOURCE_ID = R.array.Radio245750_track_files;
  private static final int TRACK_TITLES_RESOURCE_ID = R.array.Radio245750_track_titles;
  private static final int TRACK_DESCRIPTIONS_RESOURCE_ID = R.array.Radio245750_track_descriptions;
  private static final int TRACK_TYPES_RESOURCE_ID = R.array.Radio245750_track_types;
  /**
   * Used as the id of every playlist built in this activity.
   */
  private static final String ACTIVITY_KEY = "Radio245750/radio_playlist_41";
  private static boolean enabled = true;
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  /**
   * Passed to AppLabels.getLabel when a share message falls back to the app label.
   */
  int appLabelIndex = -1;

  private Toast toast = null;
  /**
   * Both colors are overwritten by applyToolbarColor, which onCreate calls with Color.WHITE.
   */
  private int primaryColor = -536870913;
  private int secondaryColor = -536870913;
  private int toolbarColor;
  private View trackInfoView;
  /**
   * serviceBound turns true in onServiceConnected. serviceBinding is true from bindService until
   * onStop, and onStart checks both so the service is not bound twice.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  /**
   * Each flag starts false. The context menu adds a sound or share entry only when its flag is
   * true, and onContextItemSelected checks the same flag again.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = false;
  /**
   * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
   */
  private boolean showShareAction = false;
  /**
   * Toggled on each blink tick; its value picks the time text's visibility for that tick.
   */
  private boolean blinkVisible = false;

  /**
   * Created with the activity on the UI thread. Task callbacks use it to post dialog work onto
   * that thread.
   */
  private final Handler handler = new Handler();

  private AudioService audioService;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Whether the options menu keeps the refresh item; it is saved across recreation.
   */
  private boolean needRefreshAction;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  private Radio245750.PlaylistManagerReceiver playlistManagerReceiver;
  private Radio245750.AudioServiceReceiver audioServiceReceiver;
  private Radio245750.SetRingtoneReceiver setRingtoneReceiver;
  /**
   * Remembers a spinner request made before the refresh menu item existed, so that
   * onCreateOptionsMenu can replay it.
   */
  private boolean startProgressWhenReady;
  /**
   * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
   */
  private boolean retainingConfig;
  private int displayRotation = -1;

  private Radio245750.CacheSyncTask cacheSyncTask;



  /**
   * State of the track info dialog, filled by showTrackInfo or the TrackInfoListener callback and
   * read by onPrepareDialog. It is saved in onSaveInstanceState, so an open dialog is refilled
   * after recreation.
   */
  boolean showingTrackInfo;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;


  /**
   * True when the resources describe a playlist that the manager loads or expands, rather than one
   * built directly in onCreate.
   */
  private boolean playlistExpandable;
  /**
   * autoPlayTrack comes from the "AutoPlayTrack" intent extra, with -1 meaning none. refreshList
   * and onServiceConnected each use a pending value once and then clear it, together with
   * autoPlayFirst.
   */
  private boolean autoPlayFirst;
  private int autoPlayTrack = -1;

  /**
   * Set by cacheServiceConnection when the cache service connects.
   */
  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  private CacheConnectionHandle cacheConnection;

  /**
   * Mirrors the text given to setTrackTitle, even when the view is missing, and is saved and
   * restored with the instance state.
   */
  private String statusText;

  /**
   * The playlist shown in the list. It is replaced by manager broadcasts and, in
   * onServiceConnected, by the service's own object when both are the same playlist.
   */
  private Playlist currentPlaylist;

  /**
   * Context menu group and item waiting for a permission result.
   */
  private int pendingGroupId = -1;
  /**
   * A value of -1 in both means nothing is pending. onActivityResult needs both set before it goes
   * on to the storage permission.
   */
  private int pendingItemId = -1;

  /**
   * Builds the share text for one item: the title, then the available album, artist and year in
   * parentheses, then the uri for remote items, all wrapped in listening_to. For example, title
   * "Song", no album, artist "Band" and year "2001" on a local item gives "Song (Band, 2001)"
   * before wrapping.
   */
  private String describeItem(AudioItem item) {
    String result = "";
    if (item != null) {
      final String title = item.title;
      if ((title != null) && (title.length() > 0)) {
        final String album = item.album;
        final String artist = item.artist;
        final String year = item.year;

        final boolean hasAlbum = ((album != null) && (album.length() > 0));
        final boolean hasArtist = ((artist != null) && (artist.length() > 0));
        final boolean hasYear = ((year != null) && (year.length() > 0));

        result = title;
        // The parentheses appear only when at least one of album, artist or year is non-empty, and
        // missing parts leave no stray commas.
        if (hasAlbum || hasArtist || hasYear) {
          result += " (";
          if (hasAlbum) {
            result += album;
            if (hasArtist) {
              result += ", " + artist;
            }
            if (hasYear) {
              result += ", " + year;
            }
          }
          else {
            if (hasArtist) {
              result += artist;
              if (hasYear) {
                result += ", " + year;
              }
            }
            else {
              if (hasYear) {
                result += year;
              }
            }
          }

          result += ")";
        }
        // Remote items add their uri after a space.
        if (item.isRemote()) {
          if (result.length() > 0) {
            result += " ";
          }
          result += item.uri;
        }
      }
      else {
        // Without a title the uri is used on its own; with neither, the inner text stays empty.
        final String url = item.uri;
        if ((url != null) && (url.length() > 0)) {
          result = item.uri;
        }
      }
    }
    // The result always passes through the listening_to format, even when the inner text is empty
    // or the item is null.
    result = getString(R.string.listening_to, result);
    return result;
  }

  /**
   * Records the pending group and track, then makes sure WRITE_EXTERNAL_STORAGE is granted. If it
   * is already granted, setAsSound runs at once and the pending pair is cleared; otherwise
   * onRequestPermissionsResult finishes the job.
   */
  private void requestStoragePermission(final int groupId, final int itemId) {
    pendingGroupId = groupId;
    pendingItemId = itemId;

    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      // When the system asks for a rationale, a confirm dialog explains first. OK requests the
      // permission, while Cancel or back clears the pending pair.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                // The group id is the request code, so onRequestPermissionsResult can pick the
                // sound type, while pendingItemId carries the track.
                ActivityCompat.requestPermissions(Radio245750.this,
                    new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
                    pendingGroupId);
                break;

              // Any button other than OK is treated like Cancel.
              default:
              case DialogInterface.BUTTON_NEGATIVE:
                pendingGroupId = -1;
                pendingItemId = -1;
                break;
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(final DialogInterface dialogInterface) {
            pendingGroupId = -1;
            pendingItemId = -1;
          }
        });
      }
      else {
        ActivityCompat.requestPermissions(this,
            new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"},
            groupId);
      }
    }
    else {
      // Permission already held: the group maps to a RingtoneManager type. Any other group value
      // does nothing but still clears the pending pair.
      switch (groupId) {
        case MENU_GROUP_SET_RINGTONE: {
          final int type = RingtoneManager.TYPE_RINGTONE;
          setAsSound(itemId, type);
          break;
        }

        case MENU_GROUP_SET_NOTIFICATION: {
          final int type = RingtoneManager.TYPE_NOTIFICATION;
          setAsSound(itemId, type);
          break;
        }

        case MENU_GROUP_SET_ALARM_SOUND: {
          final int type = RingtoneManager.TYPE_ALARM;
          setAsSound(itemId, type);
          break;
        }
      }
      pendingGroupId = -1;
      pendingItemId = -1;
    }
  }

  /**
   * Asks the manager service to load the stored playlist file. The answer comes back as
   * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass 86400000, which is 24 hours, or 0 from
   * onCreate when a track info dialog was open or being fetched.
   */
  private void loadPlaylist(final long maxAgeMillisecs) {
    final Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245750.PlaylistManager.action.LOAD",
        null,
        this,
        PLAYLIST_MANAGER_CLASS);
    intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245750_playlist.json");
    intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
    startService(intent);
  }

  /**
   * Result path for live-stream stats. The task references are cleared at once, and the dialog
   * work is posted to the handler so that it runs on the UI thread.
   */
  private void showTrackInfo(final AudioItem item, final ListenerStats result) {
    trackInfoTask = null;
    gettingTrackInfoItem = null;

    if (handler != null) {
      handler.post(new Runnable() {
                     @Override
                     public final void run() {
                       removeDialog(DIALOG_GETTING_TRACK_INFO);
                       // ListenerStats.empty() is compared by reference; both the placeholder and
                       // null give a dialog with the title only.
                       if ((result != null) && (result != ListenerStats.empty())) {
                         final String lineSeparator = System.getProperty("line.separator");

                         // With a song title the dialog title reads item title, a blank line, then
                         // the song title; otherwise it is just the item title.
                         trackInfoTitle = (result.getSongTitle().length() > 0) ? item.title + lineSeparator + lineSeparator + result.getSongTitle() : item.title;
                         // The stats block lists online status, current and unique listeners,
                         // peak, maximum and bitrate, one per line.
                         trackInfoShoutcast = getString((result.online != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                             lineSeparator +
                             getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) +
                             lineSeparator +
                             getString(R.string.metadata_peak_listeners, result.peakListeners) +
                             lineSeparator +
                             getString(R.string.metadata_max_listeners, result.maxListeners) +
                             lineSeparator +
                             getString(R.string.metadata_bitrate, result.bitrate);
                       } else {
                         trackInfoTitle = item.title;
                         trackInfoShoutcast = "";
                       }
                       // Artist, album and year stay empty for streams, so onPrepareDialog hides
                       // those sections.
                       trackInfoArtist = "";
                       trackInfoAlbum = "";
                       trackInfoYear = "";
                       trackInfoDescription = item.description;
                       trackInfoScrollY = 0;

                       showingTrackInfo = true;
                       showDialog(DIALOG_PLAY_TRACK_INFO);
                       // After a failed lookup on a live stream, its uri is stored in
                       // lastBad7Html. isNewHtml then returns false for it, and the next request
                       // shows the dialog without another lookup.
                       if ((result == null || result == ListenerStats.empty()) && item.type.isLiveStream() && isNewHtml(item.uri)) {
                         lastBad7Html = item.uri;
                       }
                     }
                   }
      );
    }
  }

  /**
   * Applies the mode to the shown playlist and to the service's playlist, which may be the same
   * object. It stores the mode's name under PLAYLIST_MODE and toasts the message if one is given.
   */
  private void setShuffleMode(final Playlist.ShuffleMode shuffleMode, final String message) {
    if (currentPlaylist != null) {
      currentPlaylist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }

    final SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        // getShuffleMode reads the mode from the playlist or service, not from this stored value.
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * Applies the repeat mode to the service and to the shown playlist, stores its name under
   * REPEAT_MODE and toasts any message. Playlists that arrive from the manager are reset to OFF.
   */
  private void setRepeatMode(final Playlist.RepeatMode repeatMode, final String message) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (currentPlaylist != null) {
      currentPlaylist.repeatMode = repeatMode;
    }
    final SharedPreferences preferences = getAudioPreferences();
    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * The running info lookup; it is cancelled from the progress dialog's cancel listener and in
   * onDestroy.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Item whose info is being fetched. It is saved as a parcelable so that the lookup restarts
   * after recreation.
   */
  AudioItem gettingTrackInfoItem;
  /**
   * Uri of the last live stream whose stats lookup came back empty; it is kept in the instance
   * state.
   */
  volatile String lastBad7Html;

  /**
   * OK and Cancel share one click listener, which tells them apart by the which argument. Back or
   * outside touches go to cancelListener.
   */
  private void showConfirmDialog(final String text, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
    new AlertDialog.Builder(this)
        .setMessage(text)
        .setPositiveButton(android.R.string.ok, listener)
        .setNegativeButton(android.R.string.cancel, listener)
        .setOnCancelListener(cancelListener)
        .create()
        .show();
  }

  /**
   * True only for a non-null uri that differs from lastBad7Html; null gives false.
   */
  private boolean isNewHtml(final String html) {
    boolean result = false;

    if (html != null) {
      if (!html.equals(lastBad7Html)) {
        result = true;
      }
    }

    return result;
  }

  /**
   * True only with the cache service bound, a non-empty file name and a file present at the path
   * that getItemPath maps it to.
   */
  private boolean isCachedFileAvailable(final String path) {
    return (audioCacheService != null) && (path != null) && (path.length() > 0)
        && new File(audioCacheService.getItemPath(path)).exists();
  }

  /**
   * Request code for the system write-settings screen, checked in onActivityResult; it is distinct
   * from the menu group codes.
   */
  private static final int REQ_CODE_WRITE_SETTINGS = 50;

  /**
   * Used on API 23 and later when the app may not write system settings. OK opens this package's
   * write-settings screen, and onActivityResult then goes on to the storage permission if the
   * right was granted; any other choice clears the pending pair.
   */
  private void requestWriteSettingsPermission(final int groupId, final int itemId) {
    pendingGroupId = groupId;
    pendingItemId = itemId;

    showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(final DialogInterface dialog, final int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                intent.setData(Uri.parse("package:com.beldanix.show.de.piolin.radio"));
                startActivityForResult(intent, REQ_CODE_WRITE_SETTINGS);
                break;

              default:
              case DialogInterface.BUTTON_NEGATIVE:
                pendingGroupId = -1;
                pendingItemId = -1;
                break;
            }
          }
        },
        new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(final DialogInterface dialogInterface) {
            pendingGroupId = -1;
            pendingItemId = -1;
          }
        });
  }

  /**
   * Reuses one Toast, changing its text before each show; null or empty messages show nothing.
   */
  private void showToast(final String message) {
    if ((message != null) && (message.length() > 0)) {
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
   * Color.WHITE means the toolbar theme's primary color when the theme attribute resolves; any
   * other color is used as given. With WHITE and no toolbar theme, primaryColor keeps its previous
   * value. The resulting color tints the play, pause and stop images and colors the title and time
   * text.
   */
  private void applyToolbarColor(final int toolbarColor) {
    int newColor = toolbarColor;

    if (newColor == Color.WHITE) {
      final int toolbarStyle = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (toolbarStyle != 0) {
        final Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarStyle);
        primaryColor = newColor = ThemeUtils.getPrimaryColor(toolbarTheme);
      }
    }
    else {
      primaryColor = newColor;
    }

    // secondaryColor equals primaryColor unless a toolbar theme supplies its own value.
    secondaryColor = primaryColor;
    final int toolbarStyle = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (toolbarStyle != 0) {
      final Context toolbarTheme = ThemeUtils.getThemedContext(this, toolbarStyle);
      secondaryColor = ThemeUtils.getSecondaryColor(toolbarTheme, primaryColor);
    }

    final ImageView playImage = ((ImageView)findViewById(R.id.play));
    if (playImage != null) {
      playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    final ImageView pauseImage = ((ImageView)findViewById(R.id.pause));
    if (pauseImage != null) {
      pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    final TextView trackTitle = ((TextView)findViewById(R.id.track_title));
    if (trackTitle != null) {
      trackTitle.setTextColor(primaryColor);
    }

    final TextView currentTime = ((TextView)findViewById(R.id.time_current));
    if (currentTime != null) {
      currentTime.setTextColor(primaryColor);
    }

    final ImageView stopImage = ((ImageView)findViewById(R.id.stop));
    if (stopImage != null) {
      stopImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks run in order: storage mounted, a playlist present, a valid index, not a live stream,
   * then telephony for ringtones. If all pass, SetRingtoneService gets the item, the playlist's
   * audio folder and the sound type; each failure shows a long toast instead.
   */
  private void setAsSound(final int trackIndex, final int soundType) {
    if (isStorageMounted()) {
      if (currentPlaylist != null) {
        final AudioItem item = (currentPlaylist.isValidIndex(trackIndex) ? currentPlaylist.getItem(trackIndex) : null);
        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this,
                getString(R.string.unable_to_set_live_stream, getSoundName(soundType)),
                Toast.LENGTH_LONG).show();
          }
          else {
            // Only ringtones need telephony; notification and alarm sounds are allowed on devices
            // without a phone.
            if (!hasTelephony() && (soundType == RingtoneManager.TYPE_RINGTONE)) {
              Toast.makeText(this,
                  R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
            }
            else {
              Intent intent = new Intent(this, SetRingtoneService.class);
              intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_ITEM", item);
              intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.audioFolder);
              intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_TYPE", soundType);
              startService(intent);
            }
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this,
          getString(R.string.unable_to_set_no_external_storage, getSoundName(soundType)),
          Toast.LENGTH_LONG).show();
    }
  }

  private TextView currentTimeView;

  /**
   * The view is looked up lazily; a missing view is skipped silently.
   */
  private void setCurrentTime(final String timeAsText) {
    if (currentTimeView == null) {
      currentTimeView = ((TextView)findViewById(R.id.time_current));
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeAsText);
    }
  }

  /**
   * Selects the track on the playlist, takes the item from the adapter, whose positions are
   * playlist indexes, and sends the service a play intent with TRACK_INDEX. If no item is found or
   * the service is not bound, only the playlist's index changes.
   */
  private void playTrack(final int index) {
    if (currentPlaylist != null) {
      currentPlaylist.setCurrentIndex(index);
    }

    RecyclerView.Adapter adapter = recyclerView.getAdapter();
    final AudioItem item = ((adapter != null) ? (AudioItem)((AudioListAdapter)adapter).getItem(index) : null);

    if ((item != null) && (audioService != null)) {
      audioService.setPlaylist(currentPlaylist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);

      final Intent intent = new Intent(audioService.getPlayAction(),
          null,
          this,
          audioService.getClass());

      intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", index);
      startService(intent);

      // Clearing the cached title view makes syncPlaybackUi set the now-playing title again, since
      // it only does so while trackTitleView is null.
      trackTitleView = null;
      // If not yet bound, the activity binds with the same intent and onServiceConnected syncs the
      // controls; otherwise they are synced now.
      if (!serviceBound) {
        serviceBinding = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
      else {
        syncPlaybackUi();
      }
    }
  }

  private TextView trackTitleView;

  /**
   * statusText is updated even when the title view cannot be found.
   */
  private void setTrackTitle(final String title) {
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = ((TextView)findViewById(R.id.track_title));
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  /**
   * Only the three RingtoneManager types are accepted; any other value throws
   * IllegalArgumentException. Callers pass only those three.
   */
  private String getSoundName(final int soundType) {
    String result;

    switch (soundType) {
      case RingtoneManager.TYPE_RINGTONE:
        result = getString(R.string.ringtone);
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        result = getString(R.string.notification_sound);
        break;
      case RingtoneManager.TYPE_ALARM:
        result = getString(R.string.alarm_sound);
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + soundType);
    }
    return result;
  }

  private static String getEventName() {
    return PLAYLIST_URI_STEM.toLowerCase() + "_event";
  }

  /**
   * Builds an empty playlist with this activity's id, the current shuffle mode, repeat OFF and its
   * owner class. It is registered with the manager before the EXPAND intent goes out with the
   * resource array ids and the file name. The answer arrives as PLAYLIST_EXPANDED or ERROR, and
   * the spinner started here is stopped by either.
   */
  private void expandPlaylist() {
    final Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245750.PlaylistManager.action.EXPAND",
        null,
        getApplicationContext(),
        PLAYLIST_MANAGER_CLASS);

    Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
    playlistExpander.id = ACTIVITY_KEY;
    playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
    playlistExpander.shuffleMode = getShuffleMode();
    playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
    playlistExpander.ownerClassName = getClass().getName();
    final Playlist playlist = playlistExpander.build();
    Radio245750_PlaylistManager.setCurrentPlaylist(playlist);

    intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID", TRACK_LIST_RESOURCE_ID);
    intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID", TRACK_TITLES_RESOURCE_ID);
    intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", TRACK_DESCRIPTIONS_RESOURCE_ID);
    intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", TRACK_TYPES_RESOURCE_ID);
    intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245750_playlist.json");
    // Asks the manager to save the expanded playlist, which is why PLAYLIST_EXPANDED does not call
    // savePlaylist.
    intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startRefreshAnimation();

  }

  /**
   * Creates the adapter on first use and otherwise swaps in the current playlist, then restores
   * the saved scroll position. With both a playlist and a bound service, it handles a pending
   * autoplay once.
   */
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new AudioListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_radio245750));
    }
    else {
      AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(currentPlaylist);
      }
    }
    restoreListPosition();

    if ((currentPlaylist != null) && (audioService != null)) {
      // autoPlayTrack is cleared even when playback is not started. For example, with the service
      // playing another playlist, neither condition holds, so nothing plays and the request is
      // dropped.
      if (autoPlayTrack >= 0) {
        boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());

        // Playback starts only while the service is stopped, or while it is paused on another
        // playlist.
        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(autoPlayTrack);
        }
        autoPlayTrack = -1;
      }
      else {
        // Without a requested track, only autoPlayFirst starts track 0.
        if (!autoPlayFirst) {
          return;
        }
        boolean samePlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());

        if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
          playTrack(0);
        }
      }
      // autoPlayFirst is cleared only on this path, where both the playlist and the service exist.
      autoPlayFirst = false;
    }
  }

  /**
   * Private preferences file that holds PLAYLIST_MODE and REPEAT_MODE.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.beldanix.show.de.piolin.radio.AudioActivity",
        Context.MODE_PRIVATE);
  }

  /**
   * Priority order: the shown playlist's mode, then the service's, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;

    if (shuffleMode == null) {
      if (currentPlaylist != null) {
        shuffleMode = currentPlaylist.shuffleMode;
      }
      else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      }
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  /**
   * Scrolls to the row stored under "listIndex" in this activity's preferences, or to row 0.
   */
  private void restoreListPosition() {
    SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
    if (preferences != null) {
      final int index = preferences.getInt("listIndex", 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  /**
   * Stores the first fully visible row, or 0 when none is, plus the playlist's playback state name
   * and current index. It is called from onPause and before a refresh.
   */
  private void saveListPosition() {
    if (layoutManager != null) {
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
      SharedPreferences preferences = this.getPreferences(MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);

          if (currentPlaylist != null) {
            editor.putString("playerState", currentPlaylist.playbackState.name());
            editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
          }

          editor.commit();
        }
      }
    }
  }

  /**
   * Before handing a playlist to the service, copies over the service's current track and playback
   * state. When the service holds an unrelated playlist, the method returns without handing
   * anything over.
   */
  private void syncServicePlaylist(final Playlist playlist) {
    if ((audioService != null) && (playlist != null)) {
      final Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();

        // When the service already holds the current playlist object, the index is left alone and
        // only the state is copied.
        if (!servicePlaylist.equals(currentPlaylist)) {
          if (!servicePlaylist.isSameAs(playlist)) {
            return;
          }
          // If the service's index is -1 or no longer points at the item it is playing, that item
          // is looked up in the new playlist, first as an item and then by uri. For example, if it
          // sits at index 2 there, the new current index becomes 2.
          int newIndex = servicePlaylist.getCurrentIndex();
          if ((newIndex == -1)
              || !AudioItem.areSame(servicePlaylist.getItem(newIndex), audioService.getCurrentItem())) {
            final AudioItem currentItem = audioService.getCurrentItem();
            if (currentItem != null) {
              newIndex = playlist.indexOf(currentItem);
              if (newIndex == -1) {
                newIndex = playlist.indexOf(currentItem.uri);
              }
            }
            else {
              newIndex = -1;
            }
          }
          // The index is applied only when isValidIndex accepts it, so a failed lookup leaves the
          // new playlist's index as it was.
          if (playlist.isValidIndex(newIndex)) {
            playlist.setCurrentIndex(newIndex);
          }
        }
        playlist.playbackState = audioService.getPlaybackState();
      }

      // Reached whenever the service's playlist is null or shares identity with this one.
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
    }
  }

  /**
   * Exactly one of play and pause is shown. Pause appears only while playing and while the service
   * is on this playlist.
   */
  private void updatePlayPauseButtons(final boolean isPlaying) {
    final boolean playing = (isPlaying && isPlayingPlaylist());

    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
    }

    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Guard used throughout: the service is bound and holds the same playlist as the list, as judged
   * by isSameAs.
   */
  private boolean isPlayingPlaylist() {
    return ((audioService != null)
        && (currentPlaylist != null)
        && currentPlaylist.isSameAs(audioService.getPlaylist()));
  }

  /**
   * Before API 23 the write-settings right is not checked, so the result is true.
   */
  private boolean canWriteSettings() {
    boolean result = true;

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      result = Settings.System.canWrite(this);
    }

    return result;
  }

  /**
   * Defaults to true when no TelephonyManager is available; false only for PHONE_TYPE_NONE.
   */
  private boolean hasTelephony() {
    boolean result = true;

    final TelephonyManager telephonyManager = ((TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE));
    if (telephonyManager != null) {
      result = (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    return result;
  }

  private static boolean isStorageMounted() {
    boolean result;

    final String state = Environment.getExternalStorageState();
    result = Environment.MEDIA_MOUNTED.equals(state);

    return result;
  }

  /**
   * Puts a progress action view on the refresh item. If the menu is not created yet, the request
   * is remembered for onCreateOptionsMenu instead.
   */
  private void startRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      startProgressWhenReady = false;
    }
    else {
      startProgressWhenReady = true;
    }
  }

  private void stopRefreshAnimation() {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    startProgressWhenReady = false;
  }

  /**
   * Acts only while the service is on this playlist. A position of -1 shows "0:00", and while
   * playing the one-second progressUpdater is posted on the time view.
   */
  private void syncPlaybackUi() {
    if ((audioService != null) && isPlayingPlaylist()) {
      if (audioService.hasTrack()) {
        // The title is refreshed only after the cached view was dropped by playTrack or onStop, or
        // not yet looked up.
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        final int seekPosition = audioService.getPosition();
        setCurrentTime((seekPosition != -1) ? TimeFormatter.format(seekPosition) : "0:00");
        if (audioService.isPlaying() && (currentTimeView != null)) {
          currentTimeView.postDelayed(progressUpdater, 1000);
        }
      }
      else {
        setCurrentTime("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * Registers currentPlaylist with the manager and then asks it to save to the same file that
   * loadPlaylist reads.
   */
  private void savePlaylist() {
    final Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245750.PlaylistManager.action.SAVE",
        null,
        this,
        PLAYLIST_MANAGER_CLASS);
    intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245750_playlist.json");
    Radio245750_PlaylistManager.setCurrentPlaylist(currentPlaylist);
    startService(intent);
  }

  /**
   * Connection for the audio service, bound in onStart and playTrack and unbound in onStop.
   */
  private ServiceConnection audioServiceConnection = new ServiceConnection() {

    /** Callbacks for service binding, passed to bindService() */
    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder service) {
      final ServiceBinder binder = (ServiceBinder)service;
      // audioService is checked for null by the steps below before use.
      audioService = (AudioService)binder.serviceRef.get();
      // serviceBinding is left true; onStop clears both flags.
      serviceBound = true;

      syncPlaybackUi();

      if ((audioService != null) && isPlayingPlaylist()
          && (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
        if (blinkController != null) {
          blinkController.start();
        }
      }

      // A service with no playlist, or an empty one, gets the shown playlist. A service on the
      // same playlist lends its object, so the list shows the service's index and state. A service
      // on another playlist is left alone.
      if ((currentPlaylist != null) && (audioService != null)) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if ((servicePlaylist == null) || (servicePlaylist.size() == 0)) {
          audioService.setPlaylist(currentPlaylist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        }
        else {
          if (currentPlaylist.isSameAs(servicePlaylist)) {
            currentPlaylist = servicePlaylist;
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }

        // A pending autoplay starts here whatever the service is doing. refreshList, by contrast,
        // starts one only when the service is stopped or paused on another playlist.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayFirst = false;
        }
        else if (autoPlayFirst) {
          playTrack(0);
          autoPlayFirst = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(final ComponentName arg0) {
      serviceBound = false;
    }
  };

  /**
   * When the cache service connects, it is pointed at its current file and this activity's cache
   * file is merged in.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {

    @Override
    public final void onServiceConnected(final ComponentName className, final IBinder service) {
      final ServiceBinder binder = (ServiceBinder)service;
      audioCacheService = (AudioCacheService)binder.serviceRef.get();
      cacheBound = true;

      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Radio245750_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(final ComponentName arg0) {
      cacheBound = false;
      // Both fields are cleared when the service connection drops.
      cacheConnection = null;
    }
  };

  /**
   * Each tick flips the time text between visible and invisible. Whenever a caller stops blinking,
   * it sets the text visible again, since the last tick may have hidden it.
   */
  private BlinkController blinkController = new BlinkController(new Runnable() {

    @Override
    public final void run() {
      if (currentTimeView != null) {
        int visibility;
        if (blinkVisible) {
          visibility = View.VISIBLE;
        }
        else {
          visibility = View.INVISIBLE;
        }
        currentTimeView.setVisibility(visibility);

        blinkVisible = !blinkVisible;
      }
    }
  });

  private SeekBar seekBar;

  /**
   * Runs every second while the service is playing, reposting itself on the seek bar or, without
   * one, on the time view, and stops once playback stops. A position of -1 sets the bar to -1 and
   * the text to "0:00".
   */
  private Runnable progressUpdater = new Runnable() {

    @Override
    public final void run() {
      if (audioService != null) {
        int seekPosition;
        if (seekBar != null) {
          seekPosition = audioService.getPosition();
          if (seekPosition != -1) {
            seekBar.setProgress(seekPosition);
            setCurrentTime(TimeFormatter.format(seekPosition));
          }
          else {
            seekBar.setProgress(seekPosition);
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
              seekBar.postDelayed(progressUpdater, 1000);
          }
        }
        else {
          seekPosition = audioService.getPosition();
          if (seekPosition != -1) {
            setCurrentTime(TimeFormatter.format(seekPosition));
          }
          else {
            setCurrentTime("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  protected boolean isParentReachable() {
    // The parent activity counts as reachable according to parentChecker with the "material" key.
    return parentChecker.isReachable(this, "material");
  }

  /**
   * A non-white swatch becomes the toolbar color and the controls panel background. The text color
   * always goes through applyToolbarColor, where white selects the theme's primary color.
   */
  @Override
  protected void onToolbarSwatchReady(final int swatchColor, final int textColor) {
    int newColor = swatchColor;

    if (newColor != Color.WHITE) {
      toolbarColor = newColor;
      final LinearLayout controlsPanel = ((LinearLayout)findViewById(R.id.music_controls));
      if (controlsPanel != null) {
        controlsPanel.setBackgroundColor(toolbarColor);
      }
    }

    newColor = textColor;
    applyToolbarColor(newColor);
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
   * Order matters: super sets up the content view before the controls stub and views are looked
   * up. The saved state is read before the playlist decision, since the maximum load age depends
   * on it. The playlist comes from the manager when expandable, or is built directly otherwise.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio245750_activity_title);

    // The stub is inflated with NO_ID, so the inflated view keeps whatever id its own layout gives
    // it.
    ViewStub contentViewStub = (ViewStub)findViewById(R.id.music_controls);
    if (contentViewStub != null) {
      contentViewStub.setLayoutResource(R.layout.radio_controls);
      final int viewId = ViewStub.NO_ID;
      contentViewStub.setInflatedId(viewId);
      View androidLayout = contentViewStub.inflate();
      if (androidLayout == null) {
        contentViewStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    if (stopButton == null) {
      stopButton = ((ImageButton)findViewById(R.id.stop));
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    // The layout must contain R.id.recycler, since it is used without a check here and later.
    recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    recyclerView.setHasFixedSize(true);

    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    boolean gettingTrackInfo = false;

    // Restores the track info dialog fields, the spinner and refresh flags, and the title text
    // from a previous instance.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBad7Html = savedInstanceState.getString("LastBad7Html");

      gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      if (gettingTrackInfoItem != null) {
        gettingTrackInfo = true;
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
        setTrackTitle(statusText);
      }
      startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    final Intent intent = getIntent();
    if (intent != null) {
      // -1 when the extra is absent, which means no autoplay.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayFirst = false;

    // If the manager is not already busy for this activity, a load or build starts now; otherwise
    // the running job's broadcast will deliver the playlist.
    if (!Radio245750_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RESOURCE_ID, TRACK_LIST_RESOURCE_ID);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Age 0 is sent when a track info dialog was showing or being fetched; otherwise 86400000,
        // which is 24 hours.
        final long maxAgeMillisecs = (showingTrackInfo || gettingTrackInfo) ? 0 : 86400000L;
        loadPlaylist(maxAgeMillisecs);
      }
      else {
        // A non-expandable playlist is built at once from the resource arrays and shown, with no
        // manager round trip.
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.id = ACTIVITY_KEY;
        playlistExpander = playlistExpander.withResources(this,
            TRACK_LIST_RESOURCE_ID, TRACK_TITLES_RESOURCE_ID, TRACK_DESCRIPTIONS_RESOURCE_ID, TRACK_TYPES_RESOURCE_ID);
        playlistExpander.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = Playlist.RepeatMode.OFF;
        playlistExpander.ownerClassName = getClass().getName();
        currentPlaylist = playlistExpander.build();

        refreshList();
      }
    }
    else {
      // Only a fresh start recomputes the flags; a recreated activity keeps the saved ones. The
      // spinner resumes if an expansion is running.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, TRACK_TYPES_RESOURCE_ID, TRACK_LIST_RESOURCE_ID);
        needRefreshAction = playlistExpandable;
      }
      if (Radio245750_PlaylistManager.isExpanding(this)) {
        startRefreshAnimation();
      }
    }

    // Volume keys adjust the music stream while this activity is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
    Display display = windowManager.getDefaultDisplay();

    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Color.WHITE selects the toolbar theme's primary color in applyToolbarColor.
    applyToolbarColor(Color.WHITE);
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (showShareAction) {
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
    // The refresh item is kept only for expandable playlists, and a spinner requested earlier
    // starts now that the item exists.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (startProgressWhenReady) {
        startRefreshAnimation();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(final Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return this.getString(R.string.Radio245750_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return ANDROID_TYPE;
  }

  /**
   * verdict marks an item as handled. The shuffle items leave it false, so the superclass also
   * sees them, and the repeat items count as handled only when a playlist exists.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean verdict = false;

    switch (item.getItemId()) {
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        verdict = true;
        break;
      }

      // Prefers the service's now-playing text, unless it is the no-track text, and adds the uri
      // for remote items. Otherwise it describes the playlist's current item. An empty result
      // falls back to the app label.
      case R.id.share: {
        String message = "";
        if ((audioService != null) && audioService.hasTrack()) {
          final String title = audioService.getNowPlayingText();
          if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
            message = getString(R.string.listening_to, title);
          }
          AudioItem nowPlayingItem = audioService.getCurrentItem();
          if ((nowPlayingItem != null) && nowPlayingItem.isRemote()) {
            if (message.length() > 0) {
              message += " ";
            }
            message += nowPlayingItem.uri;
          }
        }
        else {
          if ((currentPlaylist != null) && (currentPlaylist.getCurrentIndex() != -1)) {
            message = describeItem(currentPlaylist.getCurrentItem());
          }
        }
        if (message.length() == 0) {
          message = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelIndex));
        }

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, message);
        startActivity(intent);
        verdict = true;
        break;
      }

      case R.id.refresh: {
        // The scroll position is saved so that refreshList can restore it once the expanded
        // playlist arrives.
        saveListPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        verdict = true;
        break;
      }

      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(),
              null,
              this,
              audioService.getClass());
          startService(intent);
        }
        verdict = true;
        break;
      }

      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }

      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }

      case R.id.repeat_mode_off: {
        if (currentPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          verdict = true;
        }
        break;
      }

      case R.id.repeat_mode_all: {
        if (currentPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          verdict = true;
        }
        break;
      }

      case R.id.repeat_mode_single: {
        if (currentPlaylist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          verdict = true;
        }
        break;
      }

      default: {
        break;
      }
    }
    return verdict || super.onOptionsItemSelected(item);
  }

  @Override
  public void onClick(final View view) {
    if (view != null) {
      final int viewId = view.getId();
      // Hands the shown playlist to the service and starts its current index, or 0 without a
      // playlist. Nothing happens while the service is unbound.
      if (viewId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(currentPlaylist);
          audioService.playerType = 3;

          Intent intent = new Intent(audioService.getPlayAction(),
              null,
              this,
              audioService.getClass());
          // PLAYER_TYPE 3 matches the playerType value 3 set on the service throughout this class.
          final int trackIndex = (currentPlaylist != null) ? currentPlaylist.getCurrentIndex() : 0;
          intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
          startService(intent);

          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (viewId == R.id.pause) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(),
              null,
              this,
              audioService.getClass());
          startService(intent);
        }
      }
      else if (viewId == R.id.stop) {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(),
              null,
              this,
              audioService.getClass());
          startService(intent);
        }
      }
      else if (viewId == R.id.prev) {
        // While the service is on this playlist, it moves to the previous track. Otherwise only
        // the playlist's selection moves and the list is redrawn, with no playback.
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(audioService.getPreviousAction(),
              null,
              this,
              audioService.getClass());
          startService(intent);
        }
        else {
          if (currentPlaylist != null) {
            currentPlaylist.previous();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (viewId == R.id.next) {
        if (isPlayingPlaylist()) {
          Intent intent = new Intent(audioService.getNextAction(),
              null,
              this,
              audioService.getClass());
          startService(intent);
        }
        else {
          if (currentPlaylist != null) {
            currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        }
      }
      else if (viewId == R.id.indicator_shuffle) {
        // SEQUENTIAL switches to SHUFFLE; any other mode switches to SEQUENTIAL.
        if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
          setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
      }
      else if (viewId == R.id.indicator_repeat) {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the mode
        // counts as OFF, so the service and preferences move to ONE_TRACK.
        switch ((currentPlaylist != null) ? currentPlaylist.repeatMode : Playlist.RepeatMode.OFF) {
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
  public void onItemClick(final int trackIndex) {
    // Negative indexes from the adapter are ignored.
    if (trackIndex < 0) {
      return;
    }
    playTrack(trackIndex);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The item id carries the track index and the group id carries the action, as set by
   * onCreateItemContextMenu. Handled groups return true even when a check stops the action.
   */
  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // String resource id of the error toast shown on the share path.
    int result = -1;

    boolean handled = false;

    final int trackIndex = item.getItemId();
    // An item id of -1 means the menu item did not come from a track row, so it goes to the
    // superclass.
    if (trackIndex != -1) {
      final int groupId = item.getGroupId();
      switch (groupId) {
        case MENU_GROUP_SET_RINGTONE: {
          // On API 23 and later without the write-settings right, the user goes to the settings
          // screen first. After that come the storage permission and finally setAsSound.
          if (ringtoneAllowed) {
            if (canWriteSettings()) {
              requestStoragePermission(MENU_GROUP_SET_RINGTONE, trackIndex);
            }
            else {
              requestWriteSettingsPermission(MENU_GROUP_SET_RINGTONE, trackIndex);
            }
          }
          break;
        }

        case MENU_GROUP_SET_NOTIFICATION: {
          if (notificationAllowed) {
            if (canWriteSettings()) {
              requestStoragePermission(MENU_GROUP_SET_NOTIFICATION, trackIndex);
            }
            else {
              requestWriteSettingsPermission(MENU_GROUP_SET_NOTIFICATION, trackIndex);
            }
          }
          break;
        }

        case MENU_GROUP_SET_ALARM_SOUND: {
          if (alarmAllowed) {
            if (canWriteSettings()) {
              requestStoragePermission(MENU_GROUP_SET_ALARM_SOUND, trackIndex);
            }
            else {
              requestWriteSettingsPermission(MENU_GROUP_SET_ALARM_SOUND, trackIndex);
            }
          }
          break;
        }

        case MENU_GROUP_SHARE: {
          if (shareAllowed) {
            String message = "";
            if (currentPlaylist != null) {
              AudioItem audioItem = currentPlaylist.getItem(trackIndex);
              if (audioItem != null) {
                message = describeItem(audioItem);
                if (message.length() == 0) {
                  message = getString(R.string.listening_to, AppLabels.getLabel(this, appLabelIndex));
                }

                final Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
              }
              else {
                result = R.string.error_could_not_get_selected_item;
                Toast.makeText(this, result, Toast.LENGTH_LONG).show();
              }
            }
            else {
              result = R.string.error_no_playlist;
              Toast.makeText(this, result, Toast.LENGTH_LONG).show();
            }
          }
          break;
        }

        // Only stores the item and shows the progress dialog; onPrepareDialog for that dialog
        // starts the lookup.
        case MENU_GROUP_TRACK_INFO: {
          if (currentPlaylist != null) {
            AudioItem selectedItem = currentPlaylist.getItem(trackIndex);
            if (selectedItem != null) {
              gettingTrackInfoItem = selectedItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        }

        case MENU_GROUP_PLAY:
        case MENU_GROUP_RESUME: {
          playTrack(trackIndex);
          getEventName();
          getActivityTitleForAnalytics();
          break;
        }

        case MENU_GROUP_PAUSE:
        case MENU_GROUP_STOP: {
          // Pause and stop act only on the row that is the service's current track of this
          // playlist; for other rows the menu item is consumed with no effect.
          if ((audioService != null) && (currentPlaylist != null)) {
            boolean handlePlayback = false;
            if (currentPlaylist.isSameAs(audioService.getPlaylist())) {
              if (currentPlaylist.isCurrentIndex(trackIndex)) {
                handlePlayback = true;
              }
            }
            if (handlePlayback) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              Intent intent = new Intent(groupId == MENU_GROUP_PAUSE ? audioService.getPauseAction() : audioService.getStopAction(),
                  null,
                  this,
                  audioService.getClass());
              startService(intent);
            }
          }
          break;
        }

        // On the playing track, playback seeks to 0 and the cached size is zeroed when the cache
        // service is bound. On another track, the size is zeroed only with the cache service
        // bound. The list is redrawn only when handled was set.
        case MENU_GROUP_FIX: {
          if ((audioService != null) && (currentPlaylist != null)) {
            boolean handlePlayback = false;
            if (currentPlaylist.isSameAs(audioService.getPlaylist())) {
              if (currentPlaylist.isCurrentIndex(trackIndex)) {
                handlePlayback = true;
              }
            }
            if (handlePlayback) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);

              audioService.seekTo(0);

              if (audioCacheService != null) {
                audioCacheService.setItemSize(currentPlaylist.getUri(trackIndex), 0);
              }
              handled = true;
            }
            else {
              if (audioCacheService != null) {
                audioCacheService.setItemSize(currentPlaylist.getUri(trackIndex), 0);
                handled = true;
              }
            }
            if (handled) {
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }

        case MENU_GROUP_CACHE: {
          if (currentPlaylist != null) {
            AudioItem audioItem = currentPlaylist.getItem(trackIndex);
            // Live streams and non-downloadable items are skipped without a message.
            if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

              // Each PendingIntent gets its own request code from RequestCodes. PendingIntents with
              // the same request code and matching action, data and component are the same object
              // regardless of extras, so a shared code would let one download's track overwrite
              // another's.
              final int requestCode = RequestCodes.next();
              final Playlist playlist = currentPlaylist;
              final String itemTitle = audioItem.title;

              final Intent playIntent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.PLAY",
                  null,
                  this,
                  AudioService.class);

              // The PendingIntent starts this track in the service once the download is done,
              // carrying the playlist id, the manager's action prefix and the title when it has
              // one.
              playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", trackIndex);
              playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
              if (playlist != null) {
                playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_ID", playlist.id);
              }

              playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio245750_PlaylistManager.getActionPrefix());
              if ((itemTitle != null) && !itemTitle.isEmpty()) {
                playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TITLE", itemTitle);
              }
              final Intent loadIntent = Radio245750_PlaylistManager.newLoadIntent(this, "Radio245750_playlist.json");
              // Nested PendingIntent that reloads the playlist file, under a request code of its
              // own.
              playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

              final PendingIntent pendingIntent = PendingIntent.getService(this,
                  requestCode,
                  playIntent,
                  0);
              if (pendingIntent != null) {
                // A bound cache service gets a direct call; otherwise the same request goes out as
                // a DOWNLOAD intent with AUTOPLAY true and the PendingIntent attached.
                if (audioCacheService != null) {
                  audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                }
                else {
                  final Intent intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD",
                      null,
                      getApplicationContext(),
                      AudioCacheService.class);

                  intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", audioItem.uri);
                  intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", true);
                  intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(intent);
                }

                getEventName();
                getActivityTitleForAnalytics();
              }
              else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        }

        // Like CACHE but without autoplay. A bound cache service gets a direct request; otherwise
        // a DOWNLOAD intent is sent with AUTOPLAY false.
        case MENU_GROUP_QUEUE: {
          if (currentPlaylist != null) {
            AudioItem audioItem = currentPlaylist.getItem(trackIndex);
            if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
              if (audioCacheService != null) {
                audioCacheService.requestDownload(audioItem.uri, false);
              }
              else {
                final Intent intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);

                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", audioItem.uri);
                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", false);
                startService(intent);
              }
            }
          }
          break;
        }

        // Deletes the track's cached file, directly or through a DELETE intent when the cache
        // service is not bound.
        case MENU_GROUP_UNCACHE: {
          if (currentPlaylist != null) {
            AudioItem audioItem = currentPlaylist.getItem(trackIndex);
            if (audioItem != null) {
              if (audioCacheService != null) {
                audioCacheService.deleteCachedFile(audioItem.uri);
              }
              else {
                final Intent intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DELETE",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class);

                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", audioItem.uri);
                startService(intent);
              }
            }
          }
          break;
        }

        // Cancels the track's download, and does so only while the cache service is bound.
        case MENU_GROUP_UNSTREAM: {
          if ((currentPlaylist != null) && (audioCacheService != null)) {
            AudioItem audioItem = currentPlaylist.getItem(trackIndex);
            if (audioItem != null) {
              audioCacheService.cancelDownload(audioItem.uri);
            }
          }
          break;
        }

        default: {
          return super.onContextItemSelected(item);
        }
      }
    }
    else {
      return super.onContextItemSelected(item);
    }
    // Every handled group returns true, including those whose checks stopped the action.
    return true;
  }

  /**
   * Ids for the activity's managed dialogs, shown and removed with showDialog and removeDialog.
   */
  private static final int DIALOG_GETTING_TRACK_INFO = 3;
  private static final int DIALOG_PLAY_TRACK_INFO = 2;

  /**
   * The managed dialogs are created once here; onPrepareDialog fills them on each show.
   */
  @Override
  protected Dialog onCreateDialog(final int id) {
    Dialog dialog = null;

    switch (id) {
      case DIALOG_PLAY_TRACK_INFO: {
        // The inflated view is kept so that onPrepareDialog and onSaveInstanceState can reach its
        // fields and scroll view.
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public final void onClick(final DialogInterface dialogInterface, final int itemIndex) {
                // Closing the dialog clears showingTrackInfo, so onSaveInstanceState no longer
                // records it as open.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public final void onCancel(final DialogInterface dialogInterface) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      }

      case DIALOG_GETTING_TRACK_INFO: {
        final ProgressDialog progress = new ProgressDialog(this);
        dialog = progress;
        progress.setMessage(getString(R.string.getting_track_info));
        progress.setIndeterminate(true);
        // Cancelling the progress dialog cancels a running lookup and forgets the item, so the
        // result is not shown.
        progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(final DialogInterface dialogInterface) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
        });
        break;
      }

      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_PLAY_TRACK_INFO: {
        // Fills the dialog only while showingTrackInfo is set. Each of the artist, album, year,
        // stats and description sections, with its heading and line, is hidden when its text is
        // empty.
        if (showingTrackInfo && (trackInfoView != null)) {
          TextView titleView = ((TextView)trackInfoView.findViewById(R.id.title_text));
          if (titleView != null) {
            // An empty title shows the track_has_no_title string.
            String title = ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ? trackInfoTitle : getString(R.string.track_has_no_title);
            titleView.setText(title);
          }

          View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
          View artistLine = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = ((TextView)trackInfoView.findViewById(R.id.artist_text));
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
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
          }
          else {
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
          TextView albumText = ((TextView)trackInfoView.findViewById(R.id.album_text));
          if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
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
          }
          else {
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
          TextView yearText = ((TextView)trackInfoView.findViewById(R.id.year_text));
          if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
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
          }
          else {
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
          TextView shoutcastText = ((TextView)trackInfoView.findViewById(R.id.shoutcast_text));
          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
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
          }
          else {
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
          TextView descriptionText = ((TextView)trackInfoView.findViewById(R.id.description_text));
          if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }
            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }
            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);

              // The scroll is posted so that it runs after the new description text has been laid
              // out, restoring trackInfoScrollY.
              final ScrollView scrollView = ((ScrollView)trackInfoView.findViewById(R.id.scrollview));
              if (scrollView != null) {
                scrollView.post(new Runnable() {
                  @Override
                  public final void run() {
                                  scrollView.scrollTo(0, trackInfoScrollY);
                                }
                                }
                );
              }
            }
          }
          else {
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
        break;
      }

      // Preparing the progress dialog starts the lookup, so a dialog restored after recreation
      // restarts it with the saved item. Live streams fetch listener stats, and other items read
      // their tags from the asset or the remote uri.
      case DIALOG_GETTING_TRACK_INFO: {
        final AudioItem item = gettingTrackInfoItem;
        if (item != null) {
          if (item.type.isLiveStream()) {
            if (isNewHtml(item.uri)) {
              gettingTrackInfoItem = item;
              final StreamInfoTask.Listener callback = new StreamInfoTask.Listener() {
                @Override
                public void onStatsLoaded(final ListenerStats result) {
                  showTrackInfo(item, result);
                }
              };
              final StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
              trackInfoTask = streamInfoTask;
              streamInfoTask.execute(item.uri);
            }
            else {
              // A stream whose last lookup failed shows its dialog with the title only, and no new
              // request is made.
              showTrackInfo(item, ListenerStats.empty());
            }
          }
          else {
            gettingTrackInfoItem = item;

            final TrackInfoListener callback = new TrackInfoListener() {
              @Override
              public void onTrackInfo(final TrackInfo info) {
                // A null info gives a null album, artist and year, and the title falls back to the
                // item's own.
                final String title = (info != null) ? info.title : null;
                final String album = (info != null) ? info.album : null;
                final String artist = (info != null) ? info.artist : null;
                final String year = (info != null) ? info.year : null;
                trackInfoTask = null;
                gettingTrackInfoItem = null;
                removeDialog(DIALOG_GETTING_TRACK_INFO);

                trackInfoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
                trackInfoAlbum = album;
                trackInfoArtist = artist;
                trackInfoYear = year;
                trackInfoShoutcast = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;

                showingTrackInfo = true;
                showDialog(DIALOG_PLAY_TRACK_INFO);
              }
            };
            // Asset paths are prefixed with the playlist's audio folder when set. For example,
            // folder "audio" and uri "a.mp3" open "audio/a.mp3".
            if (item.isAsset()) {
              final AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
              trackInfoTask = assetInfoTask;
              try {
                String filePath = item.uri;
                final String folder = currentPlaylist != null ? currentPlaylist.audioFolder : null;
                if ((folder != null) && !"".equals(folder)) {
                  filePath = folder + "/" + filePath;
                }
                final AssetFileDescriptor descriptor = getAssets().openFd(filePath);
                assetInfoTask.execute(descriptor);
              }
              catch (IOException ioe) {
                // If the asset cannot be opened, the task references are cleared and the dialog
                // removal and error toast are posted to the handler.
                ioe.printStackTrace();
                trackInfoTask = null;
                gettingTrackInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      removeDialog(DIALOG_GETTING_TRACK_INFO);
                      Toast.makeText(Radio245750.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                  });
                }
              }
            }
            else {
              RemoteInfoTask remoteInfo = new RemoteInfoTask(callback);
              trackInfoTask = remoteInfo;
              remoteInfo.execute(item.uri);
            }
          }
        }
        else {
          // With no item to fetch, removal is posted to run after the current prepare call
          // returns.
          if (handler != null) {
            handler.post(new Runnable() {
              @Override
              public final void run() {
                removeDialog(DIALOG_GETTING_TRACK_INFO);
              }
            });
          }
        }
        break;
      }
    }
  }

  /**
   * The scroll offset is read from the live view only while the info dialog is showing; otherwise
   * the key is not written and onCreate falls back to 0.
   */
  @Override
  public void onSaveInstanceState(final Bundle outState) {
    super.onSaveInstanceState(outState);

    if (gettingTrackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
    }
    outState.putString("LastBad7Html", lastBad7Html);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null)) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
    outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onPause() {
    super.onPause();

    // The list position is saved on every pause so that restoreListPosition can return to it.
    saveListPosition();
    retainingConfig = false;
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * Only for expandable playlists. The manager's stored status decides the next step: EXPANDED
   * expands again, SAVED reloads with the 24-hour age, and any other status does nothing.
   */
  @Override
  protected void onRestart() {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus status = Radio245750_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  /**
   * Request codes here are the menu group ids set by requestStoragePermission. A grant runs
   * setAsSound for pendingItemId, and the pending pair is cleared in every case, including codes
   * passed to the superclass.
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
    switch (requestCode) {
      case MENU_GROUP_SET_RINGTONE: {
        if (grantResults.length > 0) {
          if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
          }
        }
        break;
      }

      case MENU_GROUP_SET_NOTIFICATION: {
        if (grantResults.length > 0) {
          if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
          }
        }
        break;
      }

      case MENU_GROUP_SET_ALARM_SOUND: {
        if (grantResults.length > 0) {
          if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            setAsSound(pendingItemId, RingtoneManager.TYPE_ALARM);
          }
        }
        break;
      }

      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      }
    }
    pendingGroupId = -1;
    pendingItemId = -1;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // On return from the write-settings screen, a granted right continues with the storage
    // permission for the stored group and track; a refusal drops the pending pair.
    if (requestCode == REQ_CODE_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if ((pendingGroupId != -1) && (pendingItemId != -1)) {
          requestStoragePermission(pendingGroupId, pendingItemId);
        }
      }
      else {
        pendingGroupId = -1;
        pendingItemId = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Records that a configuration change is retaining state; onPause clears it.
    retainingConfig = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);
    // Both flags are checked, so a bind already started by playTrack is not repeated.
    if (!serviceBound && !serviceBinding) {
      serviceBinding = true;

      final Intent audioServiceIntent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.START",
          null,
          this,
          AudioService.class);
      // Binds with a START intent carrying PLAYER_TYPE 3, the same value set on the service
      // elsewhere in this class.
      audioServiceIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);

      bindService(audioServiceIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is created and registered only when its field is null, and onStop nulls the
    // fields again, so each is registered at most once per start.
    if (audioServiceReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED");

      filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED");
      filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED");
      filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);

      audioServiceReceiver = new Radio245750.AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET");

      filter.addAction("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);

      setRingtoneReceiver = new Radio245750.SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      final IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.Radio245750.PlaylistManager.broadcast.PLAYLIST_LOADED");

      filter.addAction("com.beldanix.show.de.piolin.radio.Radio245750.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.beldanix.show.de.piolin.radio.Radio245750.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.beldanix.show.de.piolin.radio.Radio245750.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.beldanix.show.de.piolin.radio.Radio245750.PlaylistManager.broadcast.ERROR");

      filter.addCategory(Intent.CATEGORY_DEFAULT);

      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Brings the controls up to date with a service that is already bound; a new binding syncs
    // them in onServiceConnected instead.
    syncPlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();

    // An expandable playlist is saved on stop unless the manager is still busy with it.
    if (playlistExpandable && !Radio245750_PlaylistManager.isBusy(this)) {
      savePlaylist();
    }

    // Stops the cache pass; its onPostExecute skips the redraw once cancelled.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    if (serviceBound || serviceBinding) {
      unbindService(audioServiceConnection);
      serviceBound = false;
      serviceBinding = false;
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

    // Cached views are dropped so that the next start looks them up again and syncPlaybackUi
    // rewrites the title.
    trackTitleView = null;
    seekBar = null;
    stopRefreshAnimation();
  }

  @Override
  public void onDestroy() {
    // A running lookup is cancelled so that its callback does not try to show a dialog for a
    // destroyed activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfoItem = null;
    audioService = null;

    super.onDestroy();
  }

  @Override
  public void onCreateItemContextMenu(final ContextMenu menu, final int trackIndex) {
    if (currentPlaylist != null) {
      if (currentPlaylist.isValidIndex(trackIndex)) {
        final AudioItem item = currentPlaylist.getItem(trackIndex);
        if (item != null) {
          menu.setHeaderTitle(item.title);
          menu.add(MENU_GROUP_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
        }
        else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (ringtoneAllowed && hasTelephony()) {
          menu.add(MENU_GROUP_SET_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
          menu.add(MENU_GROUP_SET_NOTIFICATION, trackIndex, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
          menu.add(MENU_GROUP_SET_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
          menu.add(MENU_GROUP_SHARE, trackIndex, 0, R.string.audio_context_menu_share);
        }
      }
    }
  }

  @Override
  public void onDelayedAdLoad() {
    // The banner is loaded again into the same container that onCreate used.
    super.onDelayedAdLoad();

    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

}
