/*
 * Runs a radio and playlist screen: it gets a playlist of tracks, shows it in a RecyclerView, and
 * sends play, pause, stop, next and previous requests to a bound AudioService as start-service
 * intents. Loading, expanding and saving the playlist happen in Radio245727_PlaylistManager, which
 * returns its result through a static loaded-playlist slot and local broadcasts handled by
 * PlaylistManagerReceiver, while AudioServiceReceiver turns service broadcasts into title, time,
 * seek bar and button updates. onStart binds the audio service and registers the three receivers;
 * onStop saves the playlist, unbinds and unregisters them, so broadcasts only reach this screen
 * between those two calls. A long press on a row opens a context menu for ringtone, notification
 * or alarm sounds, which pass through a write-settings check and then a storage-permission check,
 * and also for sharing, cache downloads and deletes, and a track info dialog filled by background
 * lookup tasks.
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
import android.text.format.DateUtils;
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

public class Radio245727 extends AndromoActivity
    implements View.OnClickListener, AudioListAdapter.ItemClickListener,
      AudioListAdapter.ContextMenuListener, PlaylistEvents.OnTrackSelectedListener,
      PlaylistEvents.ContextListener
{
  /**
   * Ids for the two managed dialogs. onCreateDialog builds each one once and onPrepareDialog fills
   * it on every showDialog; for DIALOG_PROGRESS the prepare step is what starts the info lookup.
   */
  private final static int DIALOG_TRACK_INFO = 2;
  private final static int DIALOG_PROGRESS = 3;

  /**
   * getEventPrefix lower-cases this and appends a suffix, so "Radio" becomes "radio_event".
   */
  private final static String PREFIX = "Radio";
  /**
   * Set as the expander id both for the playlist built straight from resources in onCreate and for
   * the skeleton handed to the manager before expanding.
   */
  private final static String PLAYLIST_NAME = "Radio245727/radio_playlist_20";
  /**
   * The same file name goes with load, save and expand requests, so all three work on one stored
   * playlist.
   */
  private final static String PLAYLIST_FILENAME = "Radio245727_playlist.json";

  /**
   * SharedPreferences file that holds the shuffle and repeat modes. The list scroll index, player
   * state and current track go to getPreferences instead, which is a separate file private to this
   * activity.
   */
  private final static String PREFS_NAME = "com.beldanix.show.de.piolin.radio.AudioActivity";
  private final static String PREF_LIST_INDEX = "listIndex";
  private final static String PREF_PLAYER_STATE = "playerState";
  private final static String PREF_CURRENT_TRACK = "currentTrack";
  /**
   * These PREF_STATE_ keys are used only with the instance-state Bundle, written in
   * onSaveInstanceState and read back in onCreate; none of them is stored in SharedPreferences.
   */
  private final static String PREF_STATE_LAST_BAD7_HTML = "LastBad7Html";
  private final static String PREF_STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
  private final static String PREF_STATE_TRACK_INFO_DATA = "GettingTrackInfo";
  private final static String PREF_STATE_TRACK_INFO_TITLE = "TrackInfoTitle";
  private final static String PREF_STATE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
  private final static String PREF_STATE_TRACK_INFO_ARTIST = "TrackInfoArtist";
  private final static String PREF_STATE_TRACK_INFO_YEAR = "TrackInfoYear";
  private final static String PREF_STATE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
  private final static String PREF_STATE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
  private final static String PREF_STATE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
  private final static String PREF_STATE_START_PROGRESS = "StartProgressWhenActionReady";
  private final static String PREF_STATE_NEED_REFRESH = "NeedRefreshAction";
  private final static String PREF_STATE_EXPANDABLE = "PlaylistIsExpandable";
  private final static String PREF_STATE_STATUS = "StatusText";

  /**
   * Extras read from the launching intent in onCreate; when the auto-play extra is absent it reads
   * as -1, meaning no track to start.
   */
  private final static String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
  private final static String EXTRA_FROM_NOTIFICATION = "fromNotification";

  /**
   * Shown in the time view when the service reports no position (-1) or has no track, and after a
   * stop.
   */
  private final static String TIME_EMPTY = "0:00";

  /**
   * Sentinel that means "use the theme's toolbar colour"; applyToolbarColor and
   * onToolbarSwatchReady both test against it.
   */
  private final static int DEFAULT_COLOR = -1;

  // Player type passed to the audio service for this screen
  private final static int PLAYER_TYPE = 3;

  // Permission request codes, one per kind of sound
  private final static int REQUEST_RINGTONE = 1;
  /**
   * Besides naming the sound kinds in the context menu, these values are stored in
   * pendingRingtoneType and sent as the permission request code, so onRequestPermissionsResult can
   * map 1, 2 or 3 back to a RingtoneManager type.
   */
  private final static int REQUEST_NOTIFICATION_SOUND = 2;
  private final static int REQUEST_ALARM_SOUND = 3;

  /**
   * Request code for startActivityForResult on the system write-settings screen; onActivityResult
   * resumes the pending ringtone only for this code.
   */
  private final static int REQUEST_WRITE_SETTINGS = 50;

  /**
   * Local broadcast actions sent by the audio service; onStart registers AudioServiceReceiver for
   * all five.
   */
  private final static String BROADCAST_STATE_CHANGED =
    "com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED";
  private final static String BROADCAST_TRACK_CHANGED =
    "com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED";
  private final static String BROADCAST_POSITION_CHANGED =
    "com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED";
  private final static String BROADCAST_ERROR = "com.beldanix.show.de.piolin.radio.broadcast.ERROR";
  private final static String BROADCAST_NOW_PLAYING_CHANGED =
    "com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED";

  /**
   * Extra keys shared with the audio and cache services, so both sides have to use these exact
   * strings.
   */
  private final static String EXTRA_STATE = "com.beldanix.show.de.piolin.radio.extra.STATE";
  private final static String EXTRA_TRACK_INDEX = "com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX";
  private final static String EXTRA_NOW_PLAYING_TEXT = "com.beldanix.show.de.piolin.radio.extra.NOW_PLAYING_TEXT";
  private final static String EXTRA_ERROR_MESSAGE = "com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE";
  private final static String EXTRA_PLAYER_TYPE = "com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE";
  private final static String EXTRA_SEEK_POSITION = "com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION";
  private final static String EXTRA_PLAYLIST_ID = "com.beldanix.show.de.piolin.radio.extra.PLAYLIST_ID";
  private final static String EXTRA_PLAYLIST_MANAGER_PREFIX =
    "com.beldanix.show.de.piolin.radio.extra.PLAYLIST_MANAGER_PREFIX";
  private final static String EXTRA_TITLE = "com.beldanix.show.de.piolin.radio.extra.TITLE";
  private final static String EXTRA_PLAYLIST_LOAD_INTENT =
    "com.beldanix.show.de.piolin.radio.extra.PLAYLIST_LOAD_INTENT";
  private final static String EXTRA_FROM_URI = "com.beldanix.show.de.piolin.radio.extra.FROM_URI";
  private final static String EXTRA_AUTOPLAY = "com.beldanix.show.de.piolin.radio.extra.AUTOPLAY";
  private final static String EXTRA_AUTOPLAY_INTENT = "com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT";

  /**
   * START is the action of the bind intent in onStart; PLAY is the deferred action wrapped in a
   * PendingIntent for download-then-play.
   */
  private final static String AUDIO_ACTION_START = "com.beldanix.show.de.piolin.radio.audio.action.START";
  private final static String AUDIO_ACTION_PLAY = "com.beldanix.show.de.piolin.radio.audio.action.PLAY";

  /**
   * Sent to AudioCacheService with startService when the cache service is not bound, which also
   * starts the service.
   */
  private final static String CACHE_ACTION_DOWNLOAD = "com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD";
  private final static String CACHE_ACTION_DELETE = "com.beldanix.show.de.piolin.radio.AudioCache.action.DELETE";

  /**
   * Commands sent to Radio245727_PlaylistManager with startService.
   */
  private final static String PLAYLIST_ACTION_LOAD =
    "com.beldanix.show.de.piolin.radio.Radio245727.PlaylistManager.action.LOAD";
  private final static String PLAYLIST_ACTION_EXPAND =
    "com.beldanix.show.de.piolin.radio.Radio245727.PlaylistManager.action.EXPAND";
  private final static String PLAYLIST_ACTION_SAVE =
    "com.beldanix.show.de.piolin.radio.Radio245727.PlaylistManager.action.SAVE";

  /**
   * Replies that PlaylistManagerReceiver listens for. LOADED and EXPANDED carry no playlist; the
   * receiver reads it from the manager's static getLoadedPlaylist.
   */
  private final static String BROADCAST_PLAYLIST_LOADED =
    "com.beldanix.show.de.piolin.radio.Radio245727.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private final static String BROADCAST_PLAYLIST_NOT_LOADED =
    "com.beldanix.show.de.piolin.radio.Radio245727.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private final static String BROADCAST_PLAYLIST_SAVED =
    "com.beldanix.show.de.piolin.radio.Radio245727.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private final static String BROADCAST_PLAYLIST_EXPANDED =
    "com.beldanix.show.de.piolin.radio.Radio245727.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private final static String BROADCAST_PLAYLIST_ERROR =
    "com.beldanix.show.de.piolin.radio.Radio245727.PlaylistManager.broadcast.ERROR";

  /**
   * Extras for the playlist manager; the four _RES_ID extras carry array resource ids rather than
   * the array contents.
   */
  private final static String PLAYLIST_EXTRA_FILENAME =
    "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME";
  private final static String PLAYLIST_EXTRA_MAX_AGE_MILLISECS =
    "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private final static String PLAYLIST_EXTRA_FILES_RES_ID =
    "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID";
  private final static String PLAYLIST_EXTRA_TITLES_RES_ID =
    "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID";
  private final static String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID =
    "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private final static String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID =
    "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private final static String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING =
    "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private final static String PLAYLIST_EXTRA_STATUS =
    "com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS";

  /**
   * Keys inside PREFS_NAME. The values are enum names, which getPlaylistMode parses back with
   * valueOf.
   */
  private final static String SHUFFLE_MODE_KEY = "PLAYLIST_MODE";
  private final static String REPEAT_MODE_KEY = "REPEAT_MODE";

  /**
   * Result broadcasts from SetRingtoneService and the extras of the start intent built in
   * setRingtoneFromItem.
   */
  private final static String BROADCAST_RINGTONE_SET =
    "com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET";
  private final static String BROADCAST_RINGTONE_ERROR =
    "com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR";
  private final static String RINGTONE_EXTRA_AUDIO_ITEM =
    "com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_ITEM";
  private final static String RINGTONE_EXTRA_AUDIO_FOLDER =
    "com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_FOLDER";
  private final static String RINGTONE_EXTRA_RINGTONE_TYPE =
    "com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_TYPE";

  /**
   * A single static instance shared by all instances of this activity; isParentReachable queries
   * it.
   */
  private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();

  /**
   * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds only while
   * it is false.
   */
  private boolean audioServiceBound = false;
  private boolean cacheBound;
  /**
   * Set while a bind is in flight so onStart does not bind twice. Cleared in onStop.
   */
  private boolean bindingAudioService = false;
  /**
   * Decides in onCreate whether the playlist comes through the manager's load and expand path or
   * is built directly from resources. It also controls the save in onStop and the reload in
   * onRestart, and it survives rotation through the Bundle.
   */
  private boolean playlistExpandable;
  /**
   * When true, the next service connection or playlist refresh starts track 0 once and then clears
   * the flag. onCreate resets it to false.
   */
  private boolean playFirstOnConnect;
  private boolean retainingInstance;
  /**
   * Records that the refresh spinner was asked for before the menu existed; onCreateOptionsMenu
   * replays the request once it finds the refresh item.
   */
  private boolean startProgressWhenReady;
  /**
   * Whether the refresh menu item is kept; onCreateOptionsMenu removes it when this is false.
   */
  private boolean refreshNeeded;

  /**
   * Resource id handed to AppLabels.getLabel to build fallback share text when no track label is
   * available.
   */
  int fallbackNameRes = -1;
  /**
   * Ringtone kind (1 to 3) and track index waiting on a permission or settings answer; -1 in both
   * means nothing is pending. The paths that finish or abandon the request reset both.
   */
  private int pendingRingtoneType = -1;
  private int pendingRingtoneTrack = -1;
  private int displayRotation = -1;
  /**
   * Track index from EXTRA_AUTO_PLAY_TRACK, started once a playlist and the service are both
   * present. Whichever of onServiceConnected or refreshPlaylistView reaches it first uses it and
   * resets it to -1.
   */
  private int autoPlayTrack = -1;

  private PlayerType playerType = PlayerType.STREAM;
  /**
   * The playlist the list and controls work on. It is replaced by the manager's result on LOADED
   * or EXPANDED, and by the service's own object in onServiceConnected when the two match.
   */
  private Playlist playlist;
  private CacheConnectionHandle cacheTask;
  private CacheCheckTask cacheCheckTask;

  /**
   * Last text put into the title view. It is saved across rotation and compared with the no_track
   * string to decide whether a stop should blank the title.
   */
  private String statusText;
  /**
   * One Toast reused by showToast, so quick mode changes update the text of a single toast instead
   * of queueing several.
   */
  private Toast toast = null;
  /**
   * Control colours recomputed by applyToolbarColor. Until then, 0xdfffffff is white with alpha
   * 0xdf, that is 223 of 255 or about 87% opaque.
   */
  private int controlColor = 0xdfffffff;
  private int controlColorBlend = 0xdfffffff;
  private int toolbarSwatchColor;

  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * Null until onCreateOptionsMenu finds the refresh item, and null again whenever refresh is
   * hidden; both spinner helpers check it.
   */
  private MenuItem refreshMenuItem;

  /**
   * Taken from the binder on connect. It is cleared in onDestroy, not on unbind, so it can still
   * be non-null between onStop and onDestroy.
   */
  private AudioService audioService;
  /**
   * Each receiver field is non-null only while registered; onStop unregisters and nulls it, and a
   * null field is what tells onStart to register again.
   */
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  private AudioCacheService audioCacheService;
  private LocalBroadcastManager localBroadcastManager;

  /**
   * Context menu entries and the share action appear only when these flags are true.
   */
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  private boolean shareMenuEnabled = false;
  private boolean shareActionEnabled = false;

  /**
   * seekBar and trackTitleView are nulled in onStop; setTrackTitle and setTimeText look their
   * views up again when needed, and the seek bar is only looked up in the Stopped branch of the
   * service receiver.
   */
  private SeekBar seekBar;
  private TextView trackTitleView;
  private TextView timeCurrentView;

  /**
   * updatePlayPauseButtons swaps the visibility of play and pause, so only one of them shows at a
   * time.
   */
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Contents of the track info dialog. onPrepareDialog hides each section whose string is null or
   * empty, and onSaveInstanceState and onCreate carry the values across rotation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Item whose info is being fetched; non-null means a lookup is pending. It goes into the Bundle
   * on save and comes back in onCreate.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running lookup; it is cancelled when the progress dialog is cancelled and in onDestroy.
   */
  TrackInfoTask trackInfoTask;
  private View trackInfoView;
  /**
   * Stream URL whose last stats lookup came back empty. showTrackInfo records it, and
   * isNewErrorHtml then skips the network lookup for that same URL and shows empty stats at once.
   */
  volatile String lastBadHtml;
  /**
   * True once a lookup has filled the dialog fields; the dialog's OK and cancel handlers clear it.
   */
  boolean showingTrackInfo;

  private boolean blinkVisible = false;
  /**
   * Makes the elapsed-time view blink, since each tick flips its visibility, so one on-and-off
   * cycle takes two ticks. It is started on Preparing, Playing and Stopped, and stopped on Paused.
   */
  private BlinkController blinkTimer =
    new BlinkController(
      new Runnable() {
        @Override
        public void run() {
          // Ticks can arrive before setTimeText has looked the view up; they do nothing then.
          if (timeCurrentView != null) {
            timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
          }
        }
      }
    );

  /**
   * Sends control clicks according to the view id. Play, pause and stop go to the service whenever
   * it is held; previous and next go to the service only when it is playing this playlist, and
   * otherwise they just move the local playlist cursor and redraw the list. The shuffle and repeat
   * indicators step through the modes and announce the new one in a toast.
   */
  @Override
  public void onClick(final View view) {
    if (view == null)
      return;

    final int id = view.getId();

    if (id == R.id.play) {
      if (audioService!=null) {
        // The service gets this playlist before the play intent, so the index sent next refers to
        // it.
        audioService.setPlaylist(playlist);
        audioService.playerType = PLAYER_TYPE;
        final Intent playIntent = new Intent(audioService.getPlayAction(), null, this,
          audioService.getClass());
        // The index sent is the playlist's current one, or 0 when there is no playlist.
        final int playTrack = playlist!=null ? playlist.getCurrentIndex() : 0;
        playIntent.putExtra(EXTRA_TRACK_INDEX, playTrack);
        playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
        startService(playIntent);
        getEventPrefix();
        getActivityTitleForAnalytics();
      }
    }
    else if (id == R.id.pause) {
      if (audioService!=null) {
        final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this,
          audioService.getClass());
        startService(pauseIntent);
      }
    }
    else if (id == R.id.stop) {
      if (audioService!=null) {
        final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
          audioService.getClass());
        startService(stopIntent);
      }
    }
    else if (id == R.id.prev) {
      // When the service is on another playlist or none, stepping only changes the selected row;
      // nothing starts playing.
      if (isPlayingOurPlaylist()) {
        final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this,
          audioService.getClass());
        startService(prevIntent);
      }
      else if (playlist != null) {
        playlist.previous();
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.next) {
      if (isPlayingOurPlaylist()) {
        final Intent nextIntent = new Intent(audioService.getNextAction(), null, this,
          audioService.getClass());
        startService(nextIntent);
      }
      else if (playlist != null) {
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else if (id == R.id.indicator_shuffle) {
      // Two-way toggle: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL.
      final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
      final Playlist.ShuffleMode newMode;
      final String msg;

      if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
        newMode = Playlist.ShuffleMode.SHUFFLE;
        msg = getString(R.string.audio_shuffle_is_on);
      }
      else {
        newMode = Playlist.ShuffleMode.SEQUENTIAL;
        msg = getString(R.string.audio_shuffle_is_off);
      }

      setPlaylistMode(newMode, msg);
    }
    else if (id == R.id.indicator_repeat) {
      // Steps through OFF, ONE_TRACK, ALL_TRACKS and back to OFF. A missing playlist or mode
      // counts as OFF, so the first tap then gives ONE_TRACK.
      final Playlist.RepeatMode repeatMode = ((playlist != null) && (playlist.repeatMode != null)) ?
        playlist.repeatMode : Playlist.RepeatMode.OFF;
      final int messageName;
      Playlist.RepeatMode newMode;

      switch (repeatMode) {
        case OFF:         { newMode = Playlist.RepeatMode.ONE_TRACK;
          messageName = R.string.repeating_current_song; }    break;

        case ONE_TRACK:   { newMode = Playlist.RepeatMode.ALL_TRACKS;
          messageName = R.string.repeating_all_songs; }   break;

        case ALL_TRACKS:  { newMode = Playlist.RepeatMode.OFF;
          messageName = R.string.repeat_is_off; }   break;

        // Any other enum value leaves the mode unchanged and shows no toast.
        default: return;
      }

      setRepeatMode(newMode, getString(messageName));
    }
  }

  /**
   * Stores the text in statusText even when the title view cannot be found, so it still reaches
   * onSaveInstanceState. The view is looked up when the field is null, since onStop and playTrack
   * null it.
   */
  private void setTrackTitle(final String statusText)
  {
    this.statusText = statusText;

    if (trackTitleView == null) {
      trackTitleView = (TextView)findViewById(R.id.track_title);
    }

    if (trackTitleView != null) {
      trackTitleView.setText(statusText);
    }
  }

  /**
   * The view is looked up when the field is null; if the layout has no time view, the text is
   * dropped.
   */
  private void setTimeText(final String text)
  {
    if (timeCurrentView == null) {
      timeCurrentView = (TextView)findViewById(R.id.time_current);
    }

    if (timeCurrentView != null) {
      timeCurrentView.setText(text);
    }
  }

  /**
   * Syncs the title, elapsed time and play/pause buttons from the service, but only when it is
   * playing this screen's playlist; otherwise the UI is left as it is.
   */
  private void updatePlaybackUi()
  {
    if ((audioService != null) && isPlayingOurPlaylist()) {
      if (audioService.hasTrack()) {
        // The title is pulled from the service only when the view reference was dropped by
        // playTrack or onStop; otherwise the broadcasts keep it current.
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        final int progress = audioService.getPosition();

        // A position of -1 means the service has none, and the time shows 0:00.
        if (progress != -1) {
          setTimeText(TimeFormatter.format(progress));
        }
        else {
          setTimeText(TIME_EMPTY);
        }

        // Starts the once-a-second progress loop; progressUpdater re-posts itself while the
        // service keeps playing.
        if (audioService.isPlaying() && (timeCurrentView != null)) {
          timeCurrentView.postDelayed(progressUpdater, 1000);
        }
      }
      else {
        setTimeText(TIME_EMPTY);
      }

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * The playlist goes to the manager through its static slot, not in the intent. setLoadedPlaylist
   * runs before startService so the playlist is in place when the save request is handled.
   */
  private void savePlaylist()
  {
    final Intent saveIntent = new Intent(PLAYLIST_ACTION_SAVE, null, this,
      Radio245727_PlaylistManager.class);

    saveIntent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);

    Radio245727_PlaylistManager.setLoadedPlaylist(playlist);
    startService(saveIntent);
  }

  /**
   * Asks the manager to load the saved playlist file. maxAge is passed as
   * PLAYLIST_EXTRA_MAX_AGE_MILLISECS: onCreate passes 0 when track info state is being restored
   * and one day, 86,400,000 ms, otherwise, and onRestart passes one day.
   */
  private void requestPlaylistLoad(long maxAge)
  {
    final Intent loadIntent = new Intent(PLAYLIST_ACTION_LOAD, null, this,
      Radio245727_PlaylistManager.class);

    loadIntent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);

    loadIntent.putExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, maxAge);
    startService(loadIntent);
  }

  /**
   * Builds a playlist shell with this screen's id and modes, places it in the manager's static
   * slot, and sends the four track resource arrays with a request to expand and then save. It
   * starts the spinner; an EXPANDED broadcast, or an ERROR carrying ERROR_EXPANDING, stops it
   * again.
   */
  private void requestPlaylistExpand()
  {
    final Intent expandIntent = new Intent(PLAYLIST_ACTION_EXPAND, null,
      getApplicationContext(), Radio245727_PlaylistManager.class);

    final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    // This local shadows the field. The built playlist goes only to the manager, and the field
    // changes later, when the EXPANDED broadcast is handled.
    final Playlist playlist;

    expander.id = PLAYLIST_NAME;
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaylistMode();
    // The repeat mode starts OFF, and PlaylistManagerReceiver sets OFF again on the result it
    // adopts.
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();

    playlist = expander.build();
    Radio245727_PlaylistManager.setLoadedPlaylist(playlist);

    expandIntent.putExtra(PLAYLIST_EXTRA_FILES_RES_ID,
      R.array.Radio245727_track_files);

    expandIntent.putExtra(PLAYLIST_EXTRA_TITLES_RES_ID,
      R.array.Radio245727_track_titles);

    expandIntent.putExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID,
      R.array.Radio245727_track_descriptions);

    expandIntent.putExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID,
      R.array.Radio245727_track_types);

    expandIntent.putExtra(PLAYLIST_EXTRA_FILENAME, PLAYLIST_FILENAME);

    expandIntent.putExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, true);
    startService(expandIntent);
    startRefreshSpinner();
  }

  /**
   * Checks in order that external storage is mounted, a playlist exists, the index is valid and
   * gives an item, the item is not a live stream, and, for a phone ringtone, that the device has
   * telephony. Each failed check shows its own toast; only when all pass is the item, audio folder
   * and RingtoneManager type sent to SetRingtoneService.
   */
  private void setRingtoneFromItem(final int index, final int ringtoneType)
  {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem item = null;

        if (playlist.isValidIndex(index)) {
          item = playlist.getItem(index);
        }

        if (item != null) {
          if (item.type.isLiveStream()) {
            Toast.makeText(this,getString(
              R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
              Toast.LENGTH_LONG).show();
          }
          else if (hasTelephony() || (ringtoneType != RingtoneManager.TYPE_RINGTONE)) {
            // Reached when the device has telephony or the type is not TYPE_RINGTONE, because
            // notification and alarm sounds do not need a phone.
            final Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);

            setRingtoneIntent.putExtra(RINGTONE_EXTRA_AUDIO_ITEM, item);
            setRingtoneIntent.putExtra(RINGTONE_EXTRA_AUDIO_FOLDER,
              playlist.audioFolder);
            setRingtoneIntent.putExtra(RINGTONE_EXTRA_RINGTONE_TYPE,
              ringtoneType);

            startService(setRingtoneIntent);
          }
          else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
              Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item,
            Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
        getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }
  }

  /**
   * Expects a RingtoneManager type, not a REQUEST_ code, and any other value throws
   * IllegalArgumentException. The two sets differ for alarms: REQUEST_ALARM_SOUND is 3 while
   * TYPE_ALARM is 4, so callers convert first.
   */
  private String getRingtoneTypeName(final int ringtoneType)
  {
    final int typeNameId;

    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE:       typeNameId = R.string.ringtone; break;
      case RingtoneManager.TYPE_NOTIFICATION:   typeNameId = R.string.notification_sound;
                                                break;

      case RingtoneManager.TYPE_ALARM:          typeNameId = R.string.alarm_sound;
                                                break;

      default: throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(typeNameId);
  }

  /**
   * True for a non-null URL that differs from the last one whose stats came back empty. A null URL
   * counts as not new, so the dialog falls back to empty stats.
   */
  private boolean isNewErrorHtml(final String url)
  {
    return (url != null) && !url.equals(lastBadHtml);
  }

  /**
   * OK and Cancel share one click listener, which tells them apart by its which argument
   * (BUTTON_POSITIVE or BUTTON_NEGATIVE). Dismissing the dialog with back goes to the cancel
   * listener instead.
   */
  private void showConfirmDialog(final String message,
                                 final DialogInterface.OnClickListener onClickListener,
                                 final DialogInterface.OnCancelListener onCancelListener)
  {
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.ok, onClickListener)
      .setNegativeButton(android.R.string.cancel, onClickListener)
      .setOnCancelListener(onCancelListener)
      .create()
      .show();
  }

  /**
   * For PREFIX "Radio" this returns "radio_event"; toLowerCase uses the default locale.
   */
  private static String getEventPrefix()
  {
    return PREFIX.toLowerCase() + "_event";
  }

  /**
   * Stores the pending request first because the answer comes later, in onActivityResult, after
   * the system settings screen returns. Declining or cancelling the prompt clears the pending
   * pair, so a later result finds nothing to act on.
   */
  private void requestWriteSettingsThenSet(final int ringtoneType, final int selectedIndex)
  {
    pendingRingtoneType = ringtoneType;
    pendingRingtoneTrack = selectedIndex;

    showConfirmDialog(
      getString(R.string.write_settings_permission_request),
      new DialogInterface.OnClickListener() {
        @Override
        public void onClick(final DialogInterface dialog, final int which) {
          switch (which) {
            case Dialog.BUTTON_POSITIVE: {
              final Intent intent =
                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);

              // Opens the write-settings page for this package's own entry.
              intent.setData(Uri.parse("package:com.beldanix.show.de.piolin.radio"));
              startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
            } break;

            case Dialog.BUTTON_NEGATIVE:
            default: {
              pendingRingtoneType = -1;
              pendingRingtoneTrack = -1;
            } break;
          }
        }
      },
      new DialogInterface.OnCancelListener() {
        @Override
        public void onCancel(final DialogInterface dialogInterface) {
          pendingRingtoneType = -1;
          pendingRingtoneTrack = -1;
        }
      }
    );
  }

  /**
   * Before API 23 there is no runtime write-settings permission, so it is treated as granted.
   */
  private boolean canWriteSettings()
  {
    final boolean result;

    if (Build.VERSION.SDK_INT >= 23) {
      result = Settings.System.canWrite(this);
    }
    else {
      result = true;
    }

    return result;
  }

  /**
   * Second step after write settings: it needs WRITE_EXTERNAL_STORAGE. With the permission, it
   * converts the REQUEST_ code to a RingtoneManager type and sets the tone at once. Without it, it
   * requests the permission, first showing an explanation dialog when the platform says one is
   * due, and leaves the pending pair for onRequestPermissionsResult.
   */
  private void setRingtoneWithPermission(final int ringtoneType, final int selectedIndex)
  {
    pendingRingtoneType = ringtoneType;
    pendingRingtoneTrack = selectedIndex;

    if (ContextCompat.checkSelfPermission(this,
      Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
      PackageManager.PERMISSION_GRANTED) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
        Manifest.permission.WRITE_EXTERNAL_STORAGE))
      {
        showConfirmDialog(
          getString(R.string.file_save_permission_request),
          new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
              switch (which) {
                case Dialog.BUTTON_POSITIVE: {
                  requestFileSavePermission();
                } break;

                case Dialog.BUTTON_NEGATIVE:
                default: {
                  pendingRingtoneType = -1;
                  pendingRingtoneTrack = -1;
                } break;
              }
            }
          },
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialogInterface) {
              pendingRingtoneType = -1;
              pendingRingtoneTrack = -1;
            }
          }
        );
      }
      else {
        requestFileSavePermission();
      }
    }
    else {
      // A ringtoneType outside 1 to 3 matches no case and nothing is set.
      switch (ringtoneType) {
        case REQUEST_RINGTONE:
          setRingtoneFromItem(selectedIndex, RingtoneManager.TYPE_RINGTONE);
          break;

        case REQUEST_NOTIFICATION_SOUND:
          setRingtoneFromItem(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;

        case REQUEST_ALARM_SOUND:
          setRingtoneFromItem(selectedIndex, RingtoneManager.TYPE_ALARM);
          break;

      }

      // Cleared here because no permission callback will follow on this path.
      pendingRingtoneType = -1;
      pendingRingtoneTrack = -1;
    }
  }

  /**
   * When the menu exists, replaces the refresh item with a progress view; otherwise it sets
   * startProgressWhenReady so onCreateOptionsMenu starts the spinner once the item is found.
   */
  private void startRefreshSpinner()
  {
    boolean startWhenReady = true;

    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      startWhenReady = false;
    }

    startProgressWhenReady = startWhenReady;
  }

  /**
   * Restores the plain refresh item and drops any deferred start, so a spinner requested before
   * the menu existed does not appear later.
   */
  private void stopRefreshSpinner()
  {
    if (refreshMenuItem != null) {
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }

    startProgressWhenReady = false;
  }

  /**
   * Uses pendingRingtoneType (1, 2 or 3) as the request code; that is how
   * onRequestPermissionsResult knows which sound to set, so the field has to be set before this
   * call.
   */
  private void requestFileSavePermission()
  {
    ActivityCompat.requestPermissions(this,
      new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
      pendingRingtoneType);
  }

  /**
   * Maps request code 1, 2 or 3 to the matching RingtoneManager type and sets the pending track if
   * the first result is granted; an empty result array counts as denied. Other codes go to super.
   * The pending pair is cleared whatever the outcome.
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode,
                                         final String[] permissions,
                                         final int[] grantResults)
  {
    switch (requestCode) {
      case REQUEST_RINGTONE: {
        if ((grantResults.length > 0) &&
          (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtoneFromItem(pendingRingtoneTrack, RingtoneManager.TYPE_RINGTONE);
        }
      } break;

      case REQUEST_NOTIFICATION_SOUND: {
        if ((grantResults.length > 0) &&
          (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtoneFromItem(pendingRingtoneTrack, RingtoneManager.TYPE_NOTIFICATION);
        }
      } break;

      case REQUEST_ALARM_SOUND: {
        if ((grantResults.length > 0) &&
          (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
          setRingtoneFromItem(pendingRingtoneTrack, RingtoneManager.TYPE_ALARM);
        }
      } break;

      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
      } break;
    }

    pendingRingtoneType = -1;
    pendingRingtoneTrack = -1;
  }

  /**
   * Registered from onStart to onStop for the ringtone service's set and error broadcasts; both
   * actions are matched but change nothing on screen.
   */
  public class SetRingtoneReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      final String action = intent.getAction();

      if (BROADCAST_RINGTONE_SET.equals(action)) {
      }
      else if (BROADCAST_RINGTONE_ERROR.equals(action)) {
      }
    }
  }

  /**
   * Ignores null or empty messages. The first call creates the Toast with empty text; later calls
   * only change its text and show it again.
   */
  private void showToast(final String message)
  {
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
   * Applies the shuffle mode to this screen's playlist and to the service's playlist, which may be
   * another object or another screen's list. It then stores the mode under SHUFFLE_MODE_KEY so
   * getPlaylistMode returns it next time. commit() writes synchronously, and a null message, as
   * sent from the options menu, means no toast.
   */
  private void setPlaylistMode(final Playlist.ShuffleMode mode, final String message)
  {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }

    // This local shadows the field and holds the service's playlist, not this screen's.
    final Playlist playlist;

    if (audioService != null) {
      playlist = audioService.getPlaylist();
    }
    else {
      playlist = null;
    }

    if (playlist != null) {
      playlist.shuffleMode = mode;
    }

    final SharedPreferences prefs = getPrefs();

    if (prefs != null) {
      final SharedPreferences.Editor edit = prefs.edit();

      if (edit != null) {
        edit.putString(SHUFFLE_MODE_KEY, mode.name());
        edit.commit();
      }
    }

    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * Unlike shuffle, repeat is set on the service through setRepeatMode rather than through the
   * service playlist's field. It is then set on the local playlist and stored under
   * REPEAT_MODE_KEY; a null message suppresses the toast.
   */
  private void setRepeatMode(final Playlist.RepeatMode mode, final String message)
  {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
    }

    final SharedPreferences prefs = getPrefs();

    if (prefs != null) {
      final SharedPreferences.Editor edit = prefs.edit();

      if (edit != null) {
        edit.putString(REPEAT_MODE_KEY, mode.name());
        edit.commit();
      }
    }

    if ((message != null) && (message.length() > 0)) {
      showToast(message);
    }
  }

  /**
   * Turns the audio service's local broadcasts into UI updates. Every broadcast is ignored unless
   * the service is playing this screen's playlist, so playback started from another screen does
   * not change this one's title, time or buttons.
   */
  public class AudioServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      final String action = intent.getAction();

      if (!isPlayingOurPlaylist()) {
        return;
      }

      if (BROADCAST_STATE_CHANGED.equals(action)) {
        final String stateName = intent.getStringExtra(EXTRA_STATE);
        intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
        // Enum valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException for a missing extra, so the service has to send a valid state name.
        final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

        switch (state) {
          // While preparing, the buttons already show pause, the seek bar is reset, and the time
          // blinks at 0:00.
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }

            updatePlayPauseButtons(true);
            if ((blinkTimer != null) && (timeCurrentView != null)) {
              blinkTimer.start();
              timeCurrentView.setVisibility(View.VISIBLE);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setTimeText(TIME_EMPTY);
          } break;

          // updatePlaybackUi also starts the once-a-second progress loop here.
          case Playing: {
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            if ((blinkTimer != null) && (timeCurrentView != null)) {
              blinkTimer.start();
              timeCurrentView.setVisibility(View.VISIBLE);
            }
          } break;

          // A pause shows the play button and stops the blink.
          case Paused: {
            updatePlayPauseButtons(false);
            if (blinkTimer != null) {
              blinkTimer.stop();
            }
          } break;

          // The Stopped branch is where the seek bar is looked up. It resets the bar and the time,
          // shows play, and starts blinking again.
          case Stopped: {
            if (seekBar == null) {
              seekBar = (SeekBar)findViewById(R.id.seekbar);
            }

            if (seekBar != null) {
              seekBar.setProgress(0);
            }

            setTimeText(TIME_EMPTY);
            updatePlayPauseButtons(false);
            if ((blinkTimer != null) && (timeCurrentView != null)) {
              blinkTimer.start();
              timeCurrentView.setVisibility(View.VISIBLE);
            }

            // A title other than the no_track text is blanked on stop; the no_track text itself is
            // kept.
            if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
          } break;

          default: break;
        }

        // Every state change redraws the whole list so rows can reflect the new state.
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if (BROADCAST_POSITION_CHANGED.equals(action)) {
        // Without a seek bar, only the time text follows the position.
        if (seekBar != null) {
          final int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);

          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        }
        else {
          final int position = intent.getIntExtra(EXTRA_SEEK_POSITION, 0);

          setTimeText(TimeFormatter.format(position));
        }
      }
      else if (BROADCAST_NOW_PLAYING_CHANGED.equals(action)) {
        String nowPlayingText = intent.getStringExtra(EXTRA_NOW_PLAYING_TEXT);

        // Empty text becomes the no_track string. Non-empty text is blanked while the service is
        // stopped and the title is not already no_track, matching the Stopped handling above.
        if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
          nowPlayingText = getString(R.string.no_track);
        }
        else if ((audioService != null) &&
          (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) &&
          (statusText != null) &&
          !statusText.equals(getString(R.string.no_track)))
        {
          nowPlayingText = "";
        }

        setTrackTitle(nowPlayingText);
      }
      else if (BROADCAST_TRACK_CHANGED.equals(action)) {
      }
      else if (BROADCAST_ERROR.equals(action)) {
        final String message =
          intent.getStringExtra(EXTRA_ERROR_MESSAGE);

        // An error message replaces the track title; a broadcast with no message changes nothing.
        if (message != null) {
          setTrackTitle(message);
        }
      }
    }
  }

  /**
   * Shows pause and hides play only when isPlaying is true and the service is on this playlist; in
   * every other case play is visible. Each button is looked up when its field is still null.
   */
  private void updatePlayPauseButtons(final boolean isPlaying)
  {
    final boolean isPlayingOurPlaylist = isPlaying && isPlayingOurPlaylist();

    if (playButton == null) {
      playButton = (ImageButton)findViewById(R.id.play);
    }

    if (playButton != null) {
      if (isPlayingOurPlaylist) {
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
      if (isPlayingOurPlaylist) {
        pauseButton.setVisibility(View.VISIBLE);
      }
      else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  /**
   * Created while the activity is constructed on the main thread, so it posts to the main looper;
   * onPrepareDialog and showTrackInfo use it for work that must run after the current step.
   */
  private final Handler handler = new Handler();

  /**
   * Updates the seek bar and time from the service's position and re-posts itself one second later
   * only while the service reports playing, so the loop ends by itself on pause or stop. Unlike
   * updatePlaybackUi, it does not check which playlist the service is playing.
   */
  private Runnable progressUpdater =
    new Runnable() {
      @Override
      public void run() {
        if (audioService != null) {
          if (seekBar != null) {
            final int progress = audioService.getPosition();

            if (progress != -1) {
              seekBar.setProgress(progress);
              setTimeText(TimeFormatter.format(progress));
            }
            else {
              seekBar.setProgress(progress);
              setTimeText(TIME_EMPTY);
            }

            if (audioService.isPlaying()) {
              seekBar.postDelayed(progressUpdater, 1000);
            }
          }
          else {
            final int progress = audioService.getPosition();

            if (progress != -1) {
              setTimeText(TimeFormatter.format(progress));
            }
            else {
              setTimeText(TIME_EMPTY);
            }

            if (audioService.isPlaying()) {
              timeCurrentView.postDelayed(progressUpdater, 1000);
            }
          }
        }
      }
    };

  /**
   * Mode 0 is MODE_PRIVATE.
   */
  private SharedPreferences getPrefs() { return getSharedPreferences(PREFS_NAME, 0); }

  /**
   * Scrolls to the first fully visible row saved by savePlaybackState in this activity's own
   * preferences, or to row 0 if none was saved.
   */
  private void restoreScrollPosition()
  {
    final SharedPreferences preferences = getPreferences(0);

    if (preferences != null) {
      final int listIndex = preferences.getInt(PREF_LIST_INDEX, 0);

      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  /**
   * Used to decide whether service events and transport buttons belong to this screen; false
   * whenever the service is not held or either playlist is missing.
   */
  private boolean isPlayingOurPlaylist()
  {
    return (audioService != null) && (playlist != null) &&
      playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Looks in order at the saved preference, this screen's playlist, the service, and finally
   * SEQUENTIAL. A stored string that is not a ShuffleMode name is ignored instead of thrown.
   */
  private Playlist.ShuffleMode getPlaylistMode()
  {
    Playlist.ShuffleMode shuffleMode = null;
    final String savedMode = getPrefs().getString(SHUFFLE_MODE_KEY, null);

    if (savedMode != null) {
      try {
        shuffleMode = Playlist.ShuffleMode.valueOf(savedMode);
      }
      catch (IllegalArgumentException e) {
        // An unrecognised stored name falls through to the next source below.
        shuffleMode = null;
      }
    }

    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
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
   * A missing TelephonyManager counts as having telephony, so only a device that reports
   * PHONE_TYPE_NONE is treated as unable to use a phone ringtone.
   */
  private boolean hasTelephony()
  {
    final TelephonyManager telephonyManager =
      (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);

    return (telephonyManager == null) ||
      (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Needs the cache service and a non-empty key; the service turns the key into a path, which is
   * then checked on disk.
   */
  private boolean hasCachedFile(final String fileKey)
  {
    return (audioCacheService != null) && (fileKey != null) && (fileKey.length() > 0) &&
      new File(audioCacheService.getItemPath(fileKey)).exists();
  }

  /**
   * Builds share text from an item: the title, then a parenthesised list of whichever of artist,
   * album and year are present, then the URI for remote items; with no title it falls back to the
   * URI alone. For example, title "Song", artist "Ann", year "1999" and no album give "Song (Ann,
   * 1999)", which is then wrapped in the listening_to string.
   */
  private String buildTrackLabel(AudioItem item)
  {
    String text = "";

    if (item != null) {
      String title = item.title;

      if ((title != null) && (title.length() > 0)) {
        final String artist = item.artist;
        final String album = item.album;
        final String year = item.year;
        final boolean hasArtist = (artist != null) && (artist.length() > 0);
        final boolean hasAlbum = (album != null) && (album.length() > 0);
        final boolean hasYear = (year != null) && (year.length() > 0);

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

        // The title is non-empty here, so a space always separates it from the URI.
        if (item.isRemote()) {
          if (title.length() > 0) {
            title += " ";
          }

          title += item.uri;
        }

        text = title;
      }
      else {
        String url = item.uri;

        if ((url != null) && (url.length() > 0)) {
          text = item.uri;
        }
      }
    }

    // The label is always wrapped in listening_to, even when it is empty.
    text = getString(R.string.listening_to, text);
    return text;
  }

  /**
   * Only MEDIA_MOUNTED counts; a read-only mount does not.
   */
  private static boolean isExternalStorageMounted()
  {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  @Override
  protected boolean isToolbarEnabled() { return true; }

  /**
   * On connect it takes the service from the binder, syncs the UI, then reconciles playlists. If
   * the service already holds a non-empty playlist matching this one, the screen adopts the
   * service's object; if the service holds none or an empty one, it is given this screen's
   * playlist; a non-matching playlist is left alone. Any pending auto-play runs last.
   */
  private ServiceConnection audioServiceConnection =
    new ServiceConnection() {
      @Override
      public void onServiceConnected(final ComponentName className,
                                     final IBinder service) {
        final ServiceBinder binder = (ServiceBinder)service;
        // The service comes from the binder's serviceRef; later code checks audioService for null
        // before using it.
        audioService = (AudioService)binder.serviceRef.get();
        audioServiceBound = true;
        // Runs before the reconciliation below, so it sees the service's playlist as it was at
        // connect time.
        updatePlaybackUi();

        // If the service is found paused on this playlist, the blink is stopped.
        if ((audioService != null) && isPlayingOurPlaylist() &&
          (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
          if (blinkTimer != null) {
            blinkTimer.stop();
          }
        }

        if ((playlist != null) && (audioService != null)) {
          final Playlist oldPlaylist = audioService.getPlaylist();

          if ((oldPlaylist != null) && (oldPlaylist.size() != 0)) {
            // Take the service's copy of a matching playlist
            if (playlist.isSameAs(oldPlaylist)) {
              playlist = oldPlaylist;
              audioService.playerType = PLAYER_TYPE;
              audioService.setAutoPlay(false);
              // The adapter is pointed at the adopted object, so the list shows the same playlist
              // the service advances.
              final AudioListAdapter newAdapter = (AudioListAdapter)recyclerView.getAdapter();

              if (newAdapter != null) {
                newAdapter.setPlaylist(oldPlaylist);
              }
            }
          }
          else {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
            audioService.setAutoPlay(false);
          }

          // The launch intent's track takes priority over playFirstOnConnect, and both are cleared
          // so refreshPlaylistView does not fire them again.
          if (autoPlayTrack >= 0) {
            playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            playFirstOnConnect = false;
            return;
          }

          if (playFirstOnConnect) {
            playTrack(0);
            playFirstOnConnect = false;
          }
        }
      }

      @Override
      public void onServiceDisconnected(final ComponentName className) {
        // Only the flag drops; audioService keeps its reference until onDestroy.
        audioServiceBound = false;
      }
    };

  /**
   * Keeps the cache service taken from the binder, sets audio_cache.dat as its current file, then
   * calls loadAndMerge with this screen's Radio245727_cache.dat.
   */
  private ServiceConnection cacheServiceConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(final ComponentName className,
                                   final IBinder service)
    {
      final ServiceBinder binder = (ServiceBinder)service;
      audioCacheService = (AudioCacheService)binder.serviceRef.get();
      cacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Radio245727_cache.dat");
    }

    @Override
    public void onServiceDisconnected(final ComponentName className) {
      cacheBound = false;
      cacheTask = null;
    }
  };

  /**
   * Background pass over every track that brings cache entries in line with the files on disk and
   * what the service is playing. It returns true when any entry changed, so onPostExecute redraws
   * the list. doInBackground reads the activity's fields on a worker thread through the activity
   * field, which has to be set before execute.
   */
  final class CacheCheckTask
    extends AsyncTask
  {
    Radio245727 activity;

    @Override
    protected final void onPostExecute(final Object value) {
      // A cancelled task or a false result leaves the list untouched.
      final Boolean changed = (Boolean)value;

      if (!isCancelled() && changed && (activity.recyclerView != null)) {
        final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected final Object doInBackground(final Object[] params) {
      final Playlist playlist = activity.playlist;
      boolean changed = false;

      // Without a playlist or a cache service nothing is checked and false is returned.
      if ((playlist != null) && (activity.audioCacheService != null)) {
        final boolean wifi = NetworkUtils.isWifi();
        final boolean online = NetworkUtils.isOnline();

        if (activity.audioService != null) {
          final boolean playingOurPlaylist =
            activity.playlist.isSameAs(activity.audioService.getPlaylist());

          // When another playlist is playing, the comparison item is AudioItem.empty(), so the
          // per-track checks against the current item are made against it.
          final AudioItem currentItem =
            playingOurPlaylist ? activity.audioService.getCurrentItem() :
            AudioItem.empty();

          final int count = activity.playlist.size();

          for (int index = 0; (index < count) && !isCancelled(); ++index) {
            final AudioItem item = activity.playlist.getItem(index);

            if (item != null) {
              String url = item.uri;
              final boolean sameAsCurrentItem = item.isSameAs(currentItem);

              if (activity.audioCacheService.isItemSaved(url)) {
                final CacheItem cacheItem = activity.audioCacheService.getItem(url);

                // For a pinned entry, the flag is cleared unless the device is on Wi-Fi and the
                // cached file exists.
                if (cacheItem.pinned) {
                  if (!(wifi && activity.hasCachedFile(cacheItem.fileName))) {
                    activity.audioCacheService.setItemFlag(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // An unpinned DOWNLOADED entry gets the flag set when on Wi-Fi with the file
                  // present; otherwise its state falls back to NONE. Either way the list counts as
                  // changed.
                  if (wifi && activity.hasCachedFile(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(url, true);
                  }
                  else {
                    activity.audioCacheService.setItemState(url,
                      CacheItem.CacheState.NONE);
                  }

                  changed = true;
                }

                final CacheItem.CacheState state = cacheItem.state;

                // Queued entries are sent for download only when online and when the item is
                // downloadable and not a live stream.
                if (online && (state == CacheItem.CacheState.QUEUED)) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.requestDownload(item.uri, false);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING) ||
                  (state == CacheItem.CacheState.STREAMING)) {
                  // An entry left PLAYING or STREAMING is set to STOPPED unless it is the current
                  // track of this playlist.
                  if (!playingOurPlaylist || !sameAsCurrentItem) {
                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
                    changed = true;
                  }
                }
              }

              // For the current track of this playlist, the entry mirrors the live service state
              // as STREAMING, PLAYING or PAUSED. This runs even for tracks with no saved cache
              // entry.
              if (playingOurPlaylist && sameAsCurrentItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.STREAMING);
                  }
                  else {
                    activity.audioCacheService.setItemState(url, CacheItem.CacheState.PLAYING);
                  }

                  changed = true;
                }
                else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setItemState(url,
                    CacheItem.CacheState.PAUSED);

                  changed = true;
                }
              }
            }
          }
        }
        else {
          // With no audio service only the pin and download checks run; play states are left as
          // they are.
          final int count = activity.playlist.size();

          for (int index = 0; (index < count) && !isCancelled(); ++index) {
            final AudioItem item = activity.playlist.getItem(index);

            if (item != null) {
              String url = item.uri;

              if (activity.audioCacheService.isItemSaved(url)) {
                final CacheItem cacheItem = activity.audioCacheService.getItem(url);

                if (cacheItem.pinned) {
                  if (!(wifi && activity.hasCachedFile(cacheItem.fileName))) {
                    activity.audioCacheService.setItemFlag(url, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (wifi && activity.hasCachedFile(cacheItem.fileName)) {
                    activity.audioCacheService.setItemFlag(url, true);
                  }
                  else {
                    activity.audioCacheService.setItemState(url,
                      CacheItem.CacheState.NONE);
                  }

                  changed = true;
                }
              }
            }
          }
        }
      }
      else if (activity.playlist != null) { final AudioCacheService _cache = activity.audioCacheService; }

      return changed;
    }

    @Override
    protected final void onCancelled() { }
  }

  public class AudioCacheServiceReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
    }
  }

  // Replace service playlist after changing size or modes
  private void replaceServicePlaylist(final Playlist newPlaylist)
  {
    // Installs a freshly loaded or expanded playlist on the service. Callers set the field first,
    // so playlist here is newPlaylist, and the equals test asks whether the service already holds
    // an equal playlist, in which case no track is carried over.
    if ((audioService != null) && (newPlaylist != null)) {
      final Playlist oldPlaylist = audioService.getPlaylist();

      if (oldPlaylist != null) {
        Playlist.prepare();

        if (!oldPlaylist.equals(playlist)) {
          // A service busy with an unrelated playlist is left untouched.
          if (!oldPlaylist.isSameAs(newPlaylist)) {
            return;
          }

          // Keep current track unless audio service changed it
          int newIndex = oldPlaylist.getCurrentIndex();

          // The old index is kept only if it points at the item the service is actually playing;
          // otherwise the service's current item is looked up in the new list, first as an item
          // and then by URI. For example, if the old index is -1 and the service plays a track
          // that sits at 3 in the new list, index 3 is chosen.
          if ((newIndex == -1) || !AudioItem.areSame(
            oldPlaylist.getItem(newIndex), audioService.getCurrentItem())) {
            final AudioItem item = audioService.getCurrentItem();

            if (item != null) {
              newIndex = newPlaylist.indexOf(item);

              if (newIndex == -1) {
                newIndex = newPlaylist.indexOf(item.uri);
              }
            }
            else {
              newIndex = -1;
            }
          }

          // A lookup that fails (-1) or gives an out-of-range index leaves the new playlist's own
          // current index in place.
          if (newPlaylist.isValidIndex(newIndex)) {
            newPlaylist.setCurrentIndex(newIndex);
          }
        }

        // The new playlist takes over the service's playback state before it is handed over.
        newPlaylist.playbackState = audioService.getPlaybackState();
      }

      audioService.setPlaylist(newPlaylist);
      audioService.playerType = PLAYER_TYPE;
    }
  }

  /**
   * Handles the manager's replies. LOADED and EXPANDED adopt the playlist from the manager's
   * static slot with repeat set to OFF and the saved shuffle mode, pass it to the service and
   * redraw the list. NOT_LOADED falls back to expanding from resources, and an ERROR carrying
   * ERROR_EXPANDING only stops the spinner.
   */
  public class PlaylistManagerReceiver
    extends BroadcastReceiver
  {
    @Override
    public void onReceive(final Context context, final Intent intent)
    {
      final String action = intent.getAction();

      if (BROADCAST_PLAYLIST_LOADED.equals(action)) {
        // Computed before the field is replaced, so it compares the service with the old playlist;
        // a service with no playlist counts as ours.
        final boolean playingOurPlaylist = (audioService != null) &&
          ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));

        final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        final Playlist newPlaylist = Radio245727_PlaylistManager.getLoadedPlaylist();

        if (newPlaylist == null) {
          return;
        }

        playlist = newPlaylist;
        playlist.repeatMode = repeatMode;
        playlist.shuffleMode = shuffleMode;

        replaceServicePlaylist(playlist);

        refreshPlaylistView();
        // The adopted playlist is sent straight back to the manager to be saved.
        savePlaylist();
        // When the service was on the old playlist or had none, it is given the new one directly,
        // even if replaceServicePlaylist returned early.
        if (playingOurPlaylist) {
          audioService.setPlaylist(playlist);
          audioService.playerType = PLAYER_TYPE;
        }

        updatePlaybackUi();
        if ((audioService != null) && isPlayingOurPlaylist() &&
          (audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
          if (blinkTimer != null) {
            blinkTimer.stop();
          }
        }
      }
      else if (BROADCAST_PLAYLIST_NOT_LOADED.equals(action)) {
        requestPlaylistExpand();
      }
      else if (BROADCAST_PLAYLIST_EXPANDED.equals(action)) {
        // Same adoption as LOADED, except there is no save here, because the expand request
        // already asked the manager to save afterwards. The spinner stops even when no playlist
        // came back.
        final boolean playingOurPlaylist = (audioService != null) &&
          ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSameAs(playlist));
        final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        final Playlist.ShuffleMode shuffleMode = getPlaylistMode();
        final Playlist newPlaylist = Radio245727_PlaylistManager.getLoadedPlaylist();

        if (newPlaylist != null) {
          playlist = newPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;

          replaceServicePlaylist(playlist);

          refreshPlaylistView();
          if (playingOurPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE;
          }
        }

        stopRefreshSpinner();
      }
      else if (BROADCAST_PLAYLIST_SAVED.equals(action)) {
      }
      else if (BROADCAST_PLAYLIST_ERROR.equals(action)) {
        final String s =
          intent.getStringExtra(PLAYLIST_EXTRA_STATUS);

        // PlaylistStatus.valueOf throws on a name it does not know.
        if (s != null) { final PlaylistStatus status = PlaylistStatus.valueOf(s);

          switch (status) {
            case ERROR_EXPANDING: {
              stopRefreshSpinner();
            } break;

            default: break;
          }
        }
      }
    }
  }

  /**
   * Stores the first fully visible row (or 0 when no row is fully visible) and, with a playlist,
   * its playback state and current index in this activity's own preferences. Runs on pause and
   * before a manual refresh; it does nothing before the layout manager exists.
   */
  private void savePlaybackState()
  {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

      if (listIndex == -1) {
        listIndex = 0;
      }

      final SharedPreferences preferences = getPreferences(0);

      if (preferences != null) {
        final SharedPreferences.Editor edit = preferences.edit();

        if (edit != null) {
          edit.putInt(PREF_LIST_INDEX, listIndex);
          if (playlist != null) {
            edit.putString(PREF_PLAYER_STATE, playlist.playbackState.name());
            edit.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
          }

          edit.commit();
        }
      }
    }
  }

  /**
   * Creates the list adapter on first use or points the existing one at the current playlist,
   * restores the scroll position, then handles any pending auto-play. Auto-play waits while the
   * playlist or the service is missing, and onServiceConnected runs it once both exist.
   */
  private void refreshPlaylistView()
  {
    if (recyclerView == null) {
      return;
    }

    if (recyclerView.getAdapter() == null) {
      final AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist,
        R.layout.audio_list_row_radio245727);

      recyclerView.setAdapter(adapter);
    }
    else {
      final AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();

      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreScrollPosition();

    if ((playlist == null) || (audioService == null)) {
      return;
    }

    if (autoPlayTrack >= 0) {
      boolean playingOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
      // Parsed as isStopped() || (isPaused() && !playingOurPlaylist), because && binds tighter
      // than ||. A stopped service always gets the auto-play track.
      if (audioService.isStopped() || audioService.isPaused() && !playingOurPlaylist) {
        playTrack(autoPlayTrack);
      }

      // The launch track is used up even when the service was busy on this playlist and nothing
      // was started.
      autoPlayTrack = -1;
    }
    else if (!playFirstOnConnect) {
      return;
    }
    else {
      boolean playingOurPlaylist = playlist.isSameAs(audioService.getPlaylist());
      if (audioService.isStopped() || audioService.isPaused() && !playingOurPlaylist) {
        playTrack(0);
      }
    }

    playFirstOnConnect = false;
  }

  /**
   * Selects trackIndex in the playlist. If the adapter has an item at that row and the service is
   * held, it hands the playlist to the service and sends a play intent for that index.
   * trackTitleView is nulled so the next updatePlaybackUi fetches the title from the service; if
   * the service is not bound yet, it binds with the same intent and onServiceConnected completes
   * the UI update.
   */
  private void playTrack(int trackIndex)
  {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    final AudioListAdapter adapter =
      (AudioListAdapter)recyclerView.getAdapter();

    // The row is checked through the adapter, so an index with no item starts nothing, although
    // the playlist's current index has already moved.
    final AudioItem audioItem = (adapter != null) ?
      (AudioItem)adapter.getItem(trackIndex) : null;

    if ((audioItem != null) && (audioService != null)) {
      audioService.setPlaylist(playlist);
      audioService.playerType = PLAYER_TYPE;
      audioService.setAutoPlay(false);
      final Intent i = new Intent(audioService.getPlayAction(), null, this,
        audioService.getClass());
      i.putExtra(EXTRA_TRACK_INDEX, trackIndex);
      startService(i);
      trackTitleView = null;
      if (!audioServiceBound) {
        bindingAudioService = true;
        bindService(i, audioServiceConnection, BIND_AUTO_CREATE);
      }
      else {
        updatePlaybackUi();
      }
    }
  }

  /**
   * Builds the long-press menu for a row. The group id encodes the action and the item id carries
   * the row position, which onContextItemSelected reads back: 6 is track info, 1 ringtone, 2
   * notification sound, 3 alarm sound and 4 share; the ringtone entry also needs telephony.
   */
  @Override
  public void onCreateItemContextMenu(final ContextMenu menu, final int position)
  {
    if ((playlist == null) || !playlist.isValidIndex(position)) {
      return;
    }

    final AudioItem item = playlist.getItem(position);

    if (item != null) {
      menu.setHeaderTitle(item.title);
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
    else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }

    if (ringtoneMenuEnabled && hasTelephony()) {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }

    if (notificationMenuEnabled) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }

    if (alarmMenuEnabled) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }

    if (shareMenuEnabled) {
      menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  /**
   * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
   */
  @Override
  public void onItemClick(int position)
  {
    if (position < 0) {
      return;
    }

    playTrack(position);

    getEventPrefix();
    getActivityTitleForAnalytics();
  }

  @Override
  protected void setContentView() { setContentView(R.layout.audio_main); }

  /**
   * Inflates the radio controls into the stub, wires the buttons and the list, restores rotation
   * state, then gets a playlist in one of two ways: expandable tracks go through the playlist
   * manager (load, with expansion as the fallback), and others are built directly from the four
   * resource arrays. If the manager is already loading or expanding, no new request is made and
   * its broadcast is awaited.
   */
  @Override
  public void onCreate(final Bundle savedState)
  {
    super.onCreate(savedState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio245727_activity_title);

    final View view = findViewById(R.id.music_controls);

    if (view != null) {
      final ViewStub stub = (ViewStub)view;
      stub.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated layout keeps its own root id.
      stub.setInflatedId(-1);

      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
      }
    }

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

    if (stopButton == null) {
      stopButton = (ImageButton)findViewById(R.id.stop);
    }

    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // Set when a pending info lookup survived rotation; it makes the load below use a max age of
    // 0.
    boolean savedTrackInfoData = false;

    if (savedState != null) {
      showingTrackInfo = savedState.getBoolean(PREF_STATE_SHOWING_TRACK_INFO);
      lastBadHtml = savedState.getString(PREF_STATE_LAST_BAD7_HTML);
      pendingTrackInfoItem =
        (AudioItem)savedState.getParcelable(PREF_STATE_TRACK_INFO_DATA);
      if (pendingTrackInfoItem != null) {
        savedTrackInfoData = true;
      }

      trackInfoTitle = savedState.getString(PREF_STATE_TRACK_INFO_TITLE);
      trackInfoAlbum = savedState.getString(PREF_STATE_TRACK_INFO_ALBUM);
      trackInfoArtist = savedState.getString(PREF_STATE_TRACK_INFO_ARTIST);
      trackInfoYear = savedState.getString(PREF_STATE_TRACK_INFO_YEAR);
      trackInfoShoutcast = savedState.getString(PREF_STATE_TRACK_INFO_SHOUTCAST);
      trackInfoDescription = savedState.getString(PREF_STATE_TRACK_INFO_DESCRIPTION);
      trackInfoScrollY = savedState.getInt(PREF_STATE_TRACK_INFO_SCROLL_Y, 0);
      statusText = savedState.getString(PREF_STATE_STATUS);

      if (statusText != null) {
        setTrackTitle(statusText);
      }

      startProgressWhenReady = savedState.getBoolean(PREF_STATE_START_PROGRESS);
      refreshNeeded = savedState.getBoolean(PREF_STATE_NEED_REFRESH);
      playlistExpandable = savedState.getBoolean(PREF_STATE_EXPANDABLE);
    }

    final Intent intent = getIntent();

    if (intent != null) {
      // -1 when the intent asks for no track.
      autoPlayTrack = intent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);
      intent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
    }

    playFirstOnConnect = false;

    // Skips a second request while the manager is still busy from before a rotation.
    if (!Radio245727_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio245727_track_types,
        R.array.Radio245727_track_files);
      if (playlistExpandable) {
        refreshNeeded = true;
        requestPlaylistLoad((showingTrackInfo || savedTrackInfoData) ? 0 : DateUtils.DAY_IN_MILLIS);
      }
      else {
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = PLAYLIST_NAME;
        // withResources returns the expander that is configured and built below; the first
        // expander only supplies the id.
        final Playlist.PlaylistExpander expanderX =
          expander.withResources(this,
            R.array.Radio245727_track_files,
            R.array.Radio245727_track_titles,
            R.array.Radio245727_track_descriptions,
            R.array.Radio245727_track_types);

        expanderX.source = Playlist.PlaylistSource.AUTOMATIC;
        expanderX.shuffleMode = getPlaylistMode();
        expanderX.repeatMode = Playlist.RepeatMode.OFF;
        expanderX.ownerClassName = getClass().getName();

        playlist = expanderX.build();

        refreshPlaylistView();
      }
    }
    else {
      // After rotation, playlistExpandable and refreshNeeded come from the Bundle; on a fresh
      // start they are worked out again from the resources.
      if (savedState == null) {
        refreshNeeded = playlistExpandable =
          Playlist.isExpandable(this, R.array.Radio245727_track_types, R.array.Radio245727_track_files);
      }

      // An expansion in progress shows the spinner; a plain load does not.
      if (Radio245727_PlaylistManager.isExpanding(this)) {
        startRefreshSpinner();
      }
    }

    // Hardware volume keys adjust the music stream while this screen is shown.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
    final Display display = wm.getDefaultDisplay();

    if (display != null) {
      displayRotation = display.getRotation();
    }

    // Tints the controls with the theme colours until onToolbarSwatchReady supplies others.
    applyToolbarColor(DEFAULT_COLOR);
  }

  /**
   * Builds the two managed dialogs once; onPrepareDialog fills them on each showDialog. Closing
   * the info dialog by OK or back clears showingTrackInfo. Cancelling the progress dialog cancels
   * the running lookup, drops the pending item and removes the dialog so it is rebuilt next time.
   */
  @Override
  protected Dialog onCreateDialog(final int id)
  {
    final Dialog dialog;

    switch (id) {
      case DIALOG_TRACK_INFO: {
        final LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                  showingTrackInfo = false;
                }
              })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(final DialogInterface dialog) {
                  showingTrackInfo = false;
                }
              })
          .create();
      } break;

      case DIALOG_PROGRESS: {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(
          new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
              // If no task is running yet, cancelling only dismisses the dialog and
              // pendingTrackInfoItem stays set.
              if (trackInfoTask != null) {
                trackInfoTask.cancel(true);
                trackInfoTask = null;
                pendingTrackInfoItem = null;
                removeDialog(DIALOG_PROGRESS);
              }
            }
          });
      } break;

      default: {
        dialog = super.onCreateDialog(id);
      } break;
    }

    return dialog;
  }

  /**
   * For the info dialog, copies the trackInfo fields into the view and hides each heading, divider
   * and text whose value is null or empty. For the progress dialog, this is the step that starts
   * the lookup for pendingTrackInfoItem: a stats request for live streams, a tag read from an
   * asset file descriptor for asset tracks, or a remote read otherwise.
   */
  @Override
  protected void onPrepareDialog(final int id, final Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case DIALOG_TRACK_INFO:
        // Nothing is filled unless a finished lookup has set showingTrackInfo.
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);

          if (titleText != null) {
            final String titleString =
              ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) ?
              trackInfoTitle :
              getString(R.string.track_has_no_title);

            titleText.setText(titleString);
          }

          final View heading = trackInfoView.findViewById(R.id.artist_heading);
          final View line = trackInfoView.findViewById(R.id.artist_line);
          TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);

          // Every section uses the same pattern: heading, divider line and text are shown together
          // only for a non-empty value.
          if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
            if (heading != null) {
              heading.setVisibility(View.VISIBLE);
            }

            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }

            if (artistText != null) {
              artistText.setText(trackInfoArtist);
              artistText.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) {
              heading.setVisibility(View.GONE);
            }

            if (line != null) {
              line.setVisibility(View.GONE);
            }

            if (artistText != null) {
              artistText.setVisibility(View.GONE);
            }
          }

          final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
          final View albumLine = trackInfoView.findViewById(R.id.album_line);
          final TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);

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

          final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
          final View yearLine = trackInfoView.findViewById(R.id.year_line);
          final TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);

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

          final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
          final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
          final TextView shoutcastText =
            (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

          if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
            if (shoutcastHeading != null) {
              shoutcastHeading.setVisibility(View.VISIBLE);
            }

            if (shoutcastLine != null) {
              shoutcastLine.setVisibility(View.VISIBLE);
            }

            if (shoutcastText != null) {
              shoutcastText.setText(trackInfoShoutcast );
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

          final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
          final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
          final TextView descriptionText =
            (TextView)trackInfoView.findViewById(R.id.description_text);

          if ((trackInfoDescription != null) &&
            (trackInfoDescription.length() > 0)) {
            if (descriptionHeading != null) {
              descriptionHeading.setVisibility(View.VISIBLE);
            }

            if (descriptionLine != null) {
              descriptionLine.setVisibility(View.VISIBLE);
            }

            if (descriptionText != null) {
              descriptionText.setText(trackInfoDescription);
              descriptionText.setVisibility(View.VISIBLE);

              // Only the description section restores the scroll, using the offset saved in
              // onSaveInstanceState, and it is posted so it runs after the current pass.
              final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);

              if (scrollView != null) {
                scrollView.post(
                  new Runnable() {
                    @Override
                    public void run() {
                      scrollView.scrollTo(0, trackInfoScrollY);
                    }
                  });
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

      case DIALOG_PROGRESS:
        if (pendingTrackInfoItem != null) {
          final AudioItem item = pendingTrackInfoItem;

          // Live streams skip the network lookup when the same URL's last stats came back empty,
          // and show empty stats at once.
          if (item.type.isLiveStream()) {
            if (isNewErrorHtml(item.uri)) {
              pendingTrackInfoItem = item;
              final StreamInfoTask.Listener listener =
                new StreamInfoTask.Listener() {
                  @Override
                  public void onStatsLoaded(final ListenerStats stats) {
                    showTrackInfo(item, stats);
                  }
                };

              final StreamInfoTask task = new StreamInfoTask(listener);
              trackInfoTask = task;
              task.execute(item.uri);
            }
            else {
              showTrackInfo(item, ListenerStats.empty());
            }
          }
          else {
            pendingTrackInfoItem = item;
            final TrackInfoListener listener =
              new TrackInfoListener() {
                @Override
                public void onTrackInfo(final TrackInfo info) {
                  // Fills the track info dialog from the file's tags; unreadable tags leave
                  // artist, album and year blank.
                  removeDialog(DIALOG_PROGRESS);
                  trackInfoTask = null;
                  pendingTrackInfoItem = null;
                  trackInfoTitle = item.title;
                  trackInfoArtist = (info != null) ? info.artist : "";
                  trackInfoAlbum = (info != null) ? info.album : "";
                  trackInfoYear = (info != null) ? info.year : "";
                  trackInfoShoutcast = "";
                  trackInfoDescription = item.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(DIALOG_TRACK_INFO);
                }
              };

            // Asset tracks are opened from the app's assets, with the playlist's audio folder put
            // in front when set: folder "audio" and uri "a.mp3" open "audio/a.mp3".
            if (item.isAsset()) { final AssetInfoTask task = new AssetInfoTask(listener);
              trackInfoTask = task;

              try { String songPath = item.uri;
                String folder = playlist != null ? playlist.audioFolder : null;

                if ((folder != null) && !"".equals(folder)) { songPath = folder + "/" + songPath; }

                final AssetFileDescriptor fd = getAssets().openFd(songPath);
                task.execute(fd);
              }
              catch (IOException e) {
                // A missing asset clears the lookup state; the dialog removal is posted so it
                // happens after onPrepareDialog returns.
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrackInfoItem = null;

                if (handler != null) {
                  handler.post(
                    new Runnable() {
                      @Override
                      public void run() {
                        removeDialog(DIALOG_PROGRESS);
                      }
                    });
                }
              }
            }
            else { final RemoteInfoTask task = new RemoteInfoTask(listener);
              trackInfoTask = task;
              task.execute(item.uri);
            }
          }
        }
        else {
          // With no pending item there is nothing to fetch, so the progress dialog is removed once
          // this prepare pass ends.
          if (handler != null) {
            handler.post(
              new Runnable() {
                @Override
                public void run() {
                  removeDialog(DIALOG_PROGRESS);
                }
              });
          }
        }

        break;

      default: break;
    }
  }

  /**
   * Called from the stats listener; every field update and dialog change is posted to the
   * main-thread handler. With stats, the title gets the stream's song title below the item title,
   * and the stream section lists online state, current and unique listeners, peak, maximum and
   * bitrate, one per line. With no stats, both stay plain and the URL is stored in lastBadHtml so
   * the next lookup for it is skipped.
   */
  private void showTrackInfo(final AudioItem item, final ListenerStats stats)
  {
    final Runnable runnable =
      new Runnable() {
        @Override
        public void run() { removeDialog(DIALOG_PROGRESS);
          String text;

          // Empty means either null or the very object returned by ListenerStats.empty(), since
          // the test uses ==.
          if ((stats == null) || (stats == ListenerStats.empty())) {
            trackInfoTitle = item.title;
            text = "";
          }
          else {
            final String sourceLineBreak = System.getProperty("line.separator");
            // For item title "Station" and song title "Tune" the result is "Station", a blank
            // line, then "Tune", using the platform line separator.
            text = (stats.getSongTitle().length() > 0) ?
              item.title + sourceLineBreak + sourceLineBreak + stats.getSongTitle() :
              item.title;

            trackInfoTitle = text;

            text = getString((stats.online != 0) ? R.string.metadata_status_online :
                               R.string.metadata_status_offline);

            text += sourceLineBreak + getString(R.string.metadata_current_listeners,
                                                stats.currentListeners, stats.uniqueListeners);

            text += sourceLineBreak + getString(R.string.metadata_peak_listeners,
                                                stats.peakListeners);

            text += sourceLineBreak + getString(R.string.metadata_max_listeners,
                                                stats.maxListeners);

            text += sourceLineBreak + getString(R.string.metadata_bitrate,
                                                stats.bitrate);
          }

          trackInfoShoutcast = text;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          if ((stats == null) || (stats == ListenerStats.empty())) {
            lastBadHtml = item.uri;
          }
        }
      };

    // Cleared right away, before the posted runnable runs, so a save in between stores no pending
    // item.
    trackInfoTask = null;
    pendingTrackInfoItem = null;

    if (handler != null) {
      handler.post(runnable);
    }
  }

  @Override
  protected void onRestoreInstanceState(final Bundle savedState)
  {
    super.onRestoreInstanceState(savedState);
  }

  /**
   * Saves everything onCreate reads back: the pending lookup item, the last empty-stats URL, the
   * track info fields, spinner and refresh flags, expandability and the title text. The dialog's
   * scroll offset is read from the live view only while the dialog is showing.
   */
  @Override
  public void onSaveInstanceState(final Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (pendingTrackInfoItem != null) {
      outState.putParcelable(PREF_STATE_TRACK_INFO_DATA, pendingTrackInfoItem);
    }

    outState.putString(PREF_STATE_LAST_BAD7_HTML, lastBadHtml);
    outState.putBoolean(PREF_STATE_SHOWING_TRACK_INFO, showingTrackInfo);
    if (showingTrackInfo && (trackInfoView != null)) {
      final View scrollView = trackInfoView.findViewById(R.id.scrollview);

      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt(PREF_STATE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
      }
    }

    outState.putString(PREF_STATE_TRACK_INFO_TITLE, trackInfoTitle);
    outState.putString(PREF_STATE_TRACK_INFO_ALBUM, trackInfoAlbum);
    outState.putString(PREF_STATE_TRACK_INFO_ARTIST, trackInfoArtist);
    outState.putString(PREF_STATE_TRACK_INFO_YEAR, trackInfoYear);
    outState.putString(PREF_STATE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
    outState.putString(PREF_STATE_TRACK_INFO_DESCRIPTION, trackInfoDescription);
    outState.putBoolean(PREF_STATE_START_PROGRESS, startProgressWhenReady);
    outState.putBoolean(PREF_STATE_NEED_REFRESH, refreshNeeded);
    outState.putBoolean(PREF_STATE_EXPANDABLE, playlistExpandable);
    outState.putString(PREF_STATE_STATUS, statusText);
  }

  /**
   * Binds the audio service unless a bind is done or already in flight, putting PLAYER_TYPE in the
   * bind intent. It then registers the three local receivers if onStop removed them, and syncs the
   * UI from the service if a reference is still held.
   */
  @Override
  public void onStart()
  {
    super.onStart();
    playerType = PodcastPreferences.getPlayerType(this);

    if (!audioServiceBound && !bindingAudioService) {
      bindingAudioService = true;

      final Intent intent = new Intent(AUDIO_ACTION_START, null, this,
        AudioService.class);

      intent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
      bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
    }

    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter(BROADCAST_STATE_CHANGED);
      filter.addAction(BROADCAST_NOW_PLAYING_CHANGED);
      filter.addAction(BROADCAST_POSITION_CHANGED);
      filter.addAction(BROADCAST_TRACK_CHANGED);
      filter.addAction(BROADCAST_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();

      if (audioServiceReceiver != null) {
        localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter(BROADCAST_RINGTONE_SET);
      filter.addAction(BROADCAST_RINGTONE_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();

      if (setRingtoneReceiver != null) {
        localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      IntentFilter filter = new IntentFilter(BROADCAST_PLAYLIST_LOADED);
      filter.addAction(BROADCAST_PLAYLIST_NOT_LOADED);
      filter.addAction(BROADCAST_PLAYLIST_SAVED);
      filter.addAction(BROADCAST_PLAYLIST_EXPANDED);
      filter.addAction(BROADCAST_PLAYLIST_ERROR);
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();

      if (playlistManagerReceiver != null) {
        localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    updatePlaybackUi();
  }

  /**
   * Inflates the radio menu and keeps share, as an always-visible action, only when
   * shareActionEnabled; refresh is kept only when refreshNeeded. Finding the refresh item here is
   * what lets a deferred spinner start.
   */
  @Override
  public boolean onCreateOptionsMenu(final Menu menu)
  {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    if (shareActionEnabled) {
      final MenuItem item = menu.findItem(R.id.share);

      if (item != null) {
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        if (item != null) {
          item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          item.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    if (refreshNeeded) { refreshMenuItem = menu.findItem(R.id.refresh); if (startProgressWhenReady) {
        startRefreshSpinner();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  /**
   * Returns true for items it handles. The shuffle items set the mode but leave handled false, so
   * they also reach super, and the repeat items do nothing without a playlist and fall through as
   * well.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem item)
  {
    boolean handled = false;
    final int id = item.getItemId();

    switch (id) {
      case R.id.stop: {
        if (audioService!=null) {
          final Intent stopIntent = new Intent(audioService.getStopAction(), null, this,
            audioService.getClass());
          startService(stopIntent);
        }
        handled = true;
      } break;

      case R.id.repeat_mode_off: {
        if (playlist != null) {
          final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF; setRepeatMode(repeatMode, null);
          handled = true;
        }
      } break;

      case R.id.repeat_mode_all: {
        if (playlist != null) {
          final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ALL_TRACKS; setRepeatMode(repeatMode, null);
          handled = true;
        }
      } break;

      case R.id.repeat_mode_single: {
        if (playlist != null) {
          final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.ONE_TRACK; setRepeatMode(repeatMode, null);
          handled = true;
        }
      } break;

      case R.id.shuffle_mode_on: {
        final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE; setPlaylistMode(mode, null);
        handled = false;
      } break;

      case R.id.shuffle_mode_off: {
        final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL; setPlaylistMode(mode, null);
        handled = false;
      } break;

      case R.id.goto_current_track: {
        handled = true; Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
      } break;

      // Saves the scroll position first, so restoreScrollPosition can return to the same row once
      // the expanded list arrives.
      case R.id.refresh: {
        savePlaybackState();
        requestPlaylistExpand();
        getEventPrefix();
        getActivityTitleForAnalytics();
        handled = true;
      } break;

      // The share text comes from the service's now-playing text (plus the URI for a remote item)
      // when the service has a track, else from this playlist's current item label, else from
      // listening_to with the app label.
      case R.id.share: {
        String text = "";

        if ((audioService != null) && audioService.hasTrack()) {
          final String title = audioService.getNowPlayingText();

          if ((title != null) && (title.length() > 0) &&
            !title.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, title);
          }

          final AudioItem currentItem = audioService.getCurrentItem();
          if ((currentItem != null) && currentItem.isRemote()) {
            if (text.length() > 0) {
              text += " ";
            }

            text += currentItem.uri;
          }
        }
        else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
          final AudioItem currentItem = playlist.getCurrentItem();
          text = buildTrackLabel(currentItem);
        }

        if (text.length() == 0) {
          text = getString(R.string.listening_to, AppLabels.getLabel(this, fallbackNameRes));
        }

        final Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        handled = true;
      } break;

      default: break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  protected String getActivityTitleForAnalytics() { return getString(R.string.Radio245727_activity_title); }

  @Override
  protected String getActivityTypeForAnalytics() { return "Radio"; }

  @Override
  protected boolean isParentReachable() { return parentResolver.isReachable(this, "material"); }

  @Override
  protected boolean getHandleCustomWindowColor() { return false; }

  @Override
  protected boolean isDetailActivity() { return false; }

  /**
   * A swatch other than DEFAULT_COLOR becomes the background of the controls bar; the toolbar
   * colour, default or not, always goes to applyToolbarColor.
   */
  @Override
  protected void onToolbarSwatchReady(final int swatchColor, final int toolbarColor)
  {
    if (swatchColor != DEFAULT_COLOR) {
      toolbarSwatchColor = swatchColor;
      final LinearLayout view = (LinearLayout)findViewById(R.id.music_controls);

      if (view != null) {
        view.setBackgroundColor(toolbarSwatchColor);
      }
    }

    applyToolbarColor(toolbarColor);
  }

  /**
   * Chooses the control tint: for DEFAULT_COLOR, the toolbar theme's primary colour, or the
   * current tint unchanged when the theme attribute is missing; otherwise the given colour. Play,
   * pause and stop are tinted with SRC_IN, which keeps each icon's shape and replaces its colour,
   * and the title and time text take the same colour.
   */
  private void applyToolbarColor(final int toolbarColor)
  {
    if (toolbarColor == DEFAULT_COLOR) {
      final int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

      if (toolbarTheme != 0) {
        controlColor =
          ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    }
    else {
      controlColor = toolbarColor;
    }

    controlColorBlend = controlColor;
    final int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);

    if (toolbarTheme != 0) {
      controlColorBlend =
        ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), controlColor);
    }

    final ImageView imageView = (ImageView)findViewById(R.id.play);

    if (imageView != null) {
      imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseView = (ImageView)findViewById(R.id.pause);

    if (pauseView != null) {
      pauseView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }

    // This local shadows the field, which is not updated here.
    TextView trackTitleView = (TextView)findViewById(R.id.track_title);

    if (trackTitleView != null) {
      trackTitleView.setTextColor(controlColor);
    }

    final TextView currentTimeView = (TextView)findViewById(R.id.time_current);

    if (currentTimeView != null) {
      currentTimeView.setTextColor(controlColor);
    }

    ImageView stopView = (ImageView)findViewById(R.id.stop);

    if (stopView != null) {
      stopView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Back from the write-settings screen: with the permission now granted and a request pending, it
   * moves on to the storage-permission step; otherwise the pending request is dropped. super is
   * called for every code.
   */
  @Override
  public void onActivityResult(final int requestCode, final int resultCode,
                               final Intent data)
  {
    switch (requestCode) {
      case REQUEST_WRITE_SETTINGS: {
        if (canWriteSettings()) {
          if ((pendingRingtoneType != -1) && (pendingRingtoneTrack != -1)) {
            setRingtoneWithPermission(pendingRingtoneType, pendingRingtoneTrack);
          }
        }
        else {
          pendingRingtoneType = -1;
          pendingRingtoneTrack = -1;
        }
      } break;

      default: break;
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public String[] getParentClassNamesArray() { return getResources().getStringArray(R.array.activity_000_classes); }

  /**
   * When the screen comes back with an expandable playlist, checks the manager's stored status:
   * EXPANDED leads to a fresh expansion, SAVED to a load with a one-day max age, and any other
   * status to nothing.
   */
  @Override
  protected void onRestart()
  {
    super.onRestart();

    if (playlistExpandable) {
      AdManager.resume();
      final PlaylistStatus status = Radio245727_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        requestPlaylistExpand();
        return;
      }
      else if (status == PlaylistStatus.SAVED) {
        requestPlaylistLoad(DateUtils.DAY_IN_MILLIS);
      }
    }
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onResume() { super.onResume(); }

  /**
   * Stores the list position each time the screen leaves the foreground.
   */
  @Override
  public void onPause()
  {
    super.onPause();
    savePlaybackState();
    retainingInstance = false;
  }

  /**
   * Undoes onStart: saves the playlist unless the manager is already saving or expanding, cancels
   * the cache check, unbinds the audio service even when the bind is still in flight, unregisters
   * and nulls the receivers so onStart registers them again, then drops the cached views and the
   * spinner.
   */
  @Override
  public void onStop()
  {
    super.onStop();
    if (playlistExpandable && !Radio245727_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylist();
    }

    if (cacheCheckTask != null) {
      cacheCheckTask.cancel(true);
      cacheCheckTask = null;
    }

    if (audioServiceBound || bindingAudioService) {
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      bindingAudioService = false;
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

    trackTitleView = null;
    seekBar = null;

    stopRefreshSpinner();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Cancels any running info lookup and drops the pending item and the service reference before
   * the base class tears down.
   */
  @Override
  public void onDestroy()
  {
    if (trackInfoTask != null) { trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    pendingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    final boolean handled = super.onPrepareOptionsMenu(menu);

    return handled;
  }

  @Override
  protected void onUserLeaveHint() { }

  /**
   * Handles context menu choices by group id, with the item id as the row position. Groups 1 to 3
   * set sounds through the write-settings then storage-permission steps, 4 shares, and 6 opens
   * track info; the other groups act on playback or the cache for that row, and an unknown group
   * goes to super.
   */
  @Override
  public boolean onContextItemSelected(final MenuItem item)
  {
    boolean handled = false;
    final int position = item.getItemId();
    AudioItem audioItem;

    // -1 is not a row position, so such items go straight to super.
    if (position != -1) {
      handled = true;

      switch (item.getGroupId()) {
        case 1: {
          if (ringtoneMenuEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(REQUEST_RINGTONE, position);
            }
            else {
              requestWriteSettingsThenSet(REQUEST_RINGTONE, position);
            }
          }
        } break;

        case 2: {
          if (notificationMenuEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(REQUEST_NOTIFICATION_SOUND, position);
            }
            else {
              requestWriteSettingsThenSet(REQUEST_NOTIFICATION_SOUND, position);
            }
          }
        } break;

        case 3: {
          if (alarmMenuEnabled) {
            if (canWriteSettings()) {
              setRingtoneWithPermission(REQUEST_ALARM_SOUND, position);
            }
            else {
              requestWriteSettingsThenSet(REQUEST_ALARM_SOUND, position);
            }
          }
        } break;

        // Shares the selected row's label, not the track the service is playing.
        case 4: {
          if (shareMenuEnabled) {
            Intent intent = null;

            if (playlist != null) {
              final AudioItem selectedItem = playlist.getItem(position);

              if (selectedItem != null) {
                String text = buildTrackLabel(selectedItem);

                if (text.length() == 0) {
                  text = getString(R.string.listening_to, AppLabels.getLabel(this, fallbackNameRes));
                }

                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
              }
              else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item,
                  Toast.LENGTH_LONG).show();
              }
            }
            else {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            if (intent != null) {
              startActivity(intent);
            }
          }
        } break;

        default: {
          switch (item.getGroupId()) {
            case 6: {
              if (playlist != null) {
                audioItem = playlist.getItem(position);

                if (audioItem != null) {
                  // Showing the progress dialog is what starts the lookup, in onPrepareDialog.
                  pendingTrackInfoItem = audioItem;
                  showDialog(DIALOG_PROGRESS);
                }
              }
            } break;

            // Groups 14 and 15 both just play the row.
            case 15:
            case 14: {
              playTrack(position);

              getEventPrefix();
              getActivityTitleForAnalytics();
            } break;

            case 13: {
              if ((playlist != null) && (audioCacheService != null)) {
                audioItem = playlist.getItem(position);

                if (audioItem != null) {
                  // Cancelling a download needs the cache service; without it the choice does
                  // nothing.
                  audioCacheService.cancelDownload(audioItem.uri);
                }
              }
            } break;

            case 12: {
              if (playlist != null) {
                audioItem = playlist.getItem(position);

                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) { Intent intent;

                  // Without a cache service the request goes by intent, and startService also
                  // starts that service.
                  if (audioCacheService == null) {
                    intent = new Intent(CACHE_ACTION_DOWNLOAD, null,
                      getApplicationContext(),
                      AudioCacheService.class);

                    intent.putExtra(EXTRA_FROM_URI,
                      audioItem.uri);
                    intent.putExtra(EXTRA_AUTOPLAY, false);
                    startService(intent); // Download in background

                  }
                  else {
                    audioCacheService.requestDownload(audioItem.uri, false);
                  }
                }
              }
            } break;

            case 11: {
              if (playlist != null) {
                audioItem = playlist.getItem(position);

                if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                  // Download-then-play: a PendingIntent for a play intent on this row (with player
                  // type, playlist id, manager prefix and title) goes to the cache service, and it
                  // carries a second PendingIntent that reloads the saved playlist. Each gets its
                  // own code from RequestCodes.next(), so the system keeps them as separate
                  // PendingIntents.
                  final int requestCode = RequestCodes.next();
                  final Playlist newPlaylist = playlist;
                  String title = audioItem.title; final Intent playIntent = new Intent(AUDIO_ACTION_PLAY, null, this,
                    AudioService.class);

                  playIntent.putExtra(EXTRA_TRACK_INDEX, position); playIntent.putExtra(EXTRA_PLAYER_TYPE, PLAYER_TYPE);
                  if (newPlaylist != null) {
                    playIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                  }

                  playIntent.putExtra(EXTRA_PLAYLIST_MANAGER_PREFIX, Radio245727_PlaylistManager.getPackagePrefix());
                  if ((title != null) && !title.isEmpty()) {
                    playIntent.putExtra(EXTRA_TITLE, title);
                  }

                  final Intent loadIntent = Radio245727_PlaylistManager.buildLoadIntent(this,
                    PLAYLIST_FILENAME);

                  playIntent.putExtra(EXTRA_PLAYLIST_LOAD_INTENT, PendingIntent.getService(this,
                    RequestCodes.next(), loadIntent, 0));

                  final PendingIntent pendingIntent = PendingIntent.getService(this,
                    requestCode, playIntent, 0);

                  if (pendingIntent != null) {
                    if (audioCacheService != null) {
                      audioCacheService.downloadFile(audioItem.uri, false, true, pendingIntent);
                    }
                    // Download, then play
                    else {
                      Intent intent = new Intent(CACHE_ACTION_DOWNLOAD,
                        null, getApplicationContext(),
                        AudioCacheService.class);

                      intent.putExtra(EXTRA_FROM_URI,
                        audioItem.uri);
                      intent.putExtra(EXTRA_AUTOPLAY, true);
                      intent.putExtra(EXTRA_AUTOPLAY_INTENT,
                        pendingIntent);

                      startService(intent); // Download and play in background
                    }

                    getEventPrefix();
                    getActivityTitleForAnalytics();
                  }
                  else {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                      Toast.LENGTH_LONG).show();
                  }
                }
              }
            } break;

            case 16: {
              // Pause (group 16) and stop (group 17) act only on the row that is the current track
              // of the playlist the service is playing.
              if ((audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(position))
              {
                audioService.playerType = PLAYER_TYPE; audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                  audioService.getClass());

                startService(intent);
              }
            } break;

            case 17: {
              if ((audioService != null) && (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()) &&
                playlist.isCurrentIndex(position))
              {
                audioService.playerType = PLAYER_TYPE; audioService.setAutoPlay(false);
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                  audioService.getClass());

                startService(intent);
              }
            } break;

            // Resets a row's progress. For the current row of the playing playlist it seeks to 0
            // and sets the cache entry's size to 0; for any other row it only sets the size, which
            // needs the cache service. The list is redrawn only when something was reset.
            case 18: {
              if ((audioService!=null) && (playlist!=null)) {
                boolean clearProgress = false;

                if (playlist.isSameAs(audioService.getPlaylist()) &&
                  playlist.isCurrentIndex(position))
                {
                  audioService.playerType = PLAYER_TYPE;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0); if (audioCacheService != null) {
                    audioCacheService.setItemSize(playlist.getUri(position), 0);
                  }

                  clearProgress = true;
                }
                else if (audioCacheService != null) {
                  audioCacheService.setItemSize(playlist.getUri(position), 0);
                  clearProgress = true;
                }

                if (clearProgress) {
                  final RecyclerView.Adapter adapter = recyclerView.getAdapter();

                  if (adapter != null) {
                    adapter.notifyDataSetChanged();
                  }
                }
              }
            } break;

            // Deletes the row's cached file, by intent when the cache service is not held.
            case 19: {
              if (playlist != null) {
                audioItem = playlist.getItem(position);

                if (audioItem != null) {
                  Intent intent;

                  if (audioCacheService == null) {
                    intent = new Intent(CACHE_ACTION_DELETE, null,
                      getApplicationContext(),
                      AudioCacheService.class);

                    intent.putExtra(EXTRA_FROM_URI,
                      audioItem.uri);
                    startService(intent); // Delete now
                  }
                  else {
                    audioCacheService.deleteCachedFile(audioItem.uri);
                  }
                }
              }
            } break;

            default: {
              handled = super.onContextItemSelected(item);
            } break;
          }
        } break;
      }
    }
    else {
      handled = super.onContextItemSelected(item);
    }

    return handled;
  }
}
