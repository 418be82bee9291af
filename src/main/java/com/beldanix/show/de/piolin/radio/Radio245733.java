/*
 * An activity that lists a radio playlist, drives playback through a bound audio service and
 * offers per-track actions: track info, setting a track as ringtone, notification or alarm sound,
 * sharing, and cache download or delete. The playlist is either built at once from resource arrays
 * or, when expandable, loaded or expanded by a playlist manager service that reports back through
 * local broadcasts handled by PlaylistManagerReceiver. onStart binds the audio service and
 * registers three receivers, and onStop unbinds and unregisters them, so service callbacks and
 * broadcasts only arrive between those two calls. Service callbacks, broadcasts and clicks all
 * work on the shared playlist, audioService and audioCache fields and refresh the controls through
 * playTrack, updateNowPlaying and updateControls. Track info uses two managed dialogs: showing
 * progress dialog 3 starts an async lookup in onPrepareDialog, and its result fills the info
 * fields that dialog 2 displays.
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

public class Radio245733 extends AndromoActivity
  implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener, PlaylistEvents.OnTrackSelectedListener, PlaylistEvents.ContextListener
{
  private static boolean enabled = true;

  /**
   * Shared by all instances; isParentReachable asks it whether the parent screen can be reached
   * with the "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  private int toolbarColor;
  private String statusText;
  /**
   * Set when the audio connection delivers its binder and cleared only in onDestroy, so it can
   * outlive the binding; nearly every user null-checks it first.
   */
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  /**
   * Set and cleared by the cacheConnection callbacks; audioCache itself is left in place on
   * disconnect, so code checks audioCache rather than this flag.
   */
  private boolean cacheBound;
  private AudioCacheService audioCache;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Cancelled and dropped in onStop so a background cache pass cannot report back to a stopped
   * screen.
   */
  private CacheSyncTask cacheSyncTask;
  private View infoView;
  /**
   * Scroll offset of the track-info dialog; captured in onSaveInstanceState and reapplied by
   * onPrepareDialog after the dialog's layout pass.
   */
  int infoScrollY;
  /**
   * The info* strings hold the content of the track-info dialog (id 2). They are saved and
   * restored across recreation so the dialog can be rebuilt with the same text.
   */
  String infoTitle;
  String infoAlbum;
  String infoArtist;
  String infoYear;
  String infoShoutcast;
  String infoDescription;
  /**
   * Item whose info lookup is in progress; non-null means progress dialog 3 is up. It is saved as
   * a parcelable so onCreate can tell that a lookup was interrupted.
   */
  AudioItem infoItem;
  TrackInfoTask infoTask;
  /**
   * URI of the last live stream whose stats lookup came back empty; differsFromLastBad lets
   * onPrepareDialog skip a new network lookup for that same stream. Volatile because task
   * callbacks may read or write it off the main thread.
   */
  volatile String lastBadHtml;
  /**
   * True when the resource arrays describe a playlist that the manager service must expand; this
   * decides between building the list directly and loading or expanding through broadcasts.
   */
  private boolean playlistExpandable;
  private boolean autoPlayFirst;
  /**
   * Set while the activity is being retained for a configuration change, and cleared again in
   * onPause.
   */
  private boolean retaining;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshItem;
  /**
   * Records a refresh animation requested before the menu item existed; onCreateOptionsMenu
   * replays it once refreshItem is found.
   */
  private boolean startProgressWhenReady;
  /**
   * Keeps the refresh entry in the options menu; onCreateOptionsMenu removes that entry when this
   * is false.
   */
  private boolean needRefresh;
  boolean showingTrackInfo;
  private Playlist playlist;
  private CacheConnectionHandle cacheHandle;
  private SeekBar seekBar;
  private TextView timeView;
  private TextView titleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;

  /**
   * Label id passed to AppLabels.getLabel for the share text fallback when nothing better is
   * known.
   */
  int labelId = -1;
  /**
   * Together with pendingPosition, carries a set-as-sound request through the rationale dialog,
   * the runtime permission prompt and the write-settings screen; -1 in either means no request is
   * pending. Request types 1, 2 and 3 stand for ringtone, notification and alarm.
   */
  private int pendingRequestType = -1;
  private int pendingPosition = -1;
  /**
   * Overwritten in onStart from PodcastPreferences, so this initial value only lasts until the
   * first start.
   */
  private PlayerType playerType = PlayerType.STREAM;
  private Toast toast = null;
  private int mainColor = -536870913;
  private int secondaryColor = -536870913;
  /**
   * serviceBinding marks a bind call that has not connected yet, which stops onStart and playTrack
   * from binding twice; onStop clears both flags when it unbinds.
   */
  private boolean serviceBound = false;
  private boolean serviceBinding = false;
  private boolean canSetRingtone = false;
  private boolean canSetNotification = false;
  private boolean canSetAlarm = false;
  private boolean canShare = false;
  private boolean shareInMenu = false;
  /**
   * Flipped on every blink tick; the value before the flip decides whether that tick shows or
   * hides the time.
   */
  private boolean blinkOn = false;
  /**
   * Created with the activity on the main thread; task callbacks post dialog work here so it runs
   * on that thread.
   */
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra. It is used once, by
   * onServiceConnected or refreshList, and then reset to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Callbacks for the audio service binding: on connect they keep the service, sync playlists with
   * it and run any pending auto-play.
   */
  private ServiceConnection audioConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      // The binder must be a ServiceBinder; the checks that follow guard against serviceRef.get()
      // returning null.
      Radio245733.this.audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
      Radio245733.this.serviceBound = true;

      // Updating before the playlist sync means this only shows progress when the service was
      // already on this same playlist.
      Radio245733.this.updateNowPlaying();
      if ((Radio245733.this.audioService != null) && (Radio245733.this.isPlayingThisPlaylist()) && (Radio245733.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused))
      {
        Radio245733.this.startBlinking();
      }
      if ((Radio245733.this.playlist != null) && (Radio245733.this.audioService != null))
      {
        Playlist servicePlaylist = Radio245733.this.audioService.getPlaylist();

        // A service that already holds a non-empty playlist is only adopted when it is the same
        // playlist, so the list, index and state stay shared with the service; a different
        // playlist is left playing untouched.
        if ((servicePlaylist != null) && (servicePlaylist.size() != 0))
        {
          if (Radio245733.this.playlist.isSameAs(servicePlaylist))
          {
            // Replacing the local object with the service's instance means later index changes on
            // either side are seen by both.
            Radio245733.this.playlist = servicePlaylist;
            Radio245733.this.audioService.playerType = 3;
            Radio245733.this.audioService.setAutoPlay(false);
            AudioListAdapter adapter = (AudioListAdapter)Radio245733.this.recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(servicePlaylist);
            }
          }
        }
        else {
          // An empty or missing service playlist is replaced with ours so play, next and previous
          // have something to act on.
          Radio245733.this.audioService.setPlaylist(Radio245733.this.playlist);
          Radio245733.this.audioService.playerType = 3;
          Radio245733.this.audioService.setAutoPlay(false);
        }

        // An explicit track wins over autoPlayFirst, and both are cleared so auto-play happens
        // once. Example: launched with AutoPlayTrack 2, so playTrack(2) runs, then autoPlayTrack
        // goes back to -1.
        if (Radio245733.this.autoPlayTrack >= 0)
        {
          Radio245733.this.playTrack(Radio245733.this.autoPlayTrack);
          Radio245733.this.autoPlayTrack = -1;
          Radio245733.this.autoPlayFirst = false;
          return;
        }
        if (Radio245733.this.autoPlayFirst)
        {
          Radio245733.this.playTrack(0);
          Radio245733.this.autoPlayFirst = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      // Only the flag is cleared; audioService keeps the old reference until onDestroy.
      Radio245733.this.serviceBound = false;
    }
  };

  /**
   * Callbacks for the cache service binding; on connect the cache is pointed at its working file
   * and then merged with this screen's own cache file.
   */
  private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public final void onServiceConnected(ComponentName name, IBinder binder)
    {
      Radio245733.this.audioCache = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
      Radio245733.this.cacheBound = true;
      // The current file is chosen before the merge, so entries read from "Radio245733_cache.dat"
      // are merged into "audio_cache.dat".
      Radio245733.this.audioCache.setCurrentFile("audio_cache.dat");
      Radio245733.this.audioCache.loadAndMerge("Radio245733_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
      Radio245733.this.cacheBound = false;
      // The handle is tied to the connection, so it is dropped together with it.
      Radio245733.this.cacheHandle = null;
    }
  };

  /**
   * Tick used while paused: it alternates timeView between VISIBLE (0) and INVISIBLE (4);
   * stopBlinking stops the controller and forces VISIBLE again.
   */
  private BlinkController blinkController = new BlinkController(new Runnable()
  {
    @Override
    public final void run()
    {
      if (Radio245733.this.timeView != null)
      {
        // Example: blinkOn false hides the time and sets blinkOn true; the next tick shows it and
        // sets it back to false.
        if (Radio245733.this.blinkOn) {
          Radio245733.this.timeView.setVisibility(0);
        }
        else {
          Radio245733.this.timeView.setVisibility(4);
        }
        Radio245733.this.blinkOn = (!Radio245733.this.blinkOn);
      }
    }
  });

  /**
   * Polls the service position once a second while it plays, reposting itself each time; once the
   * service stops playing it is not rescheduled, and updateNowPlaying restarts it.
   */
  private Runnable progressUpdater = new Runnable()
  {
    @Override
    public final void run()
    {
      if (Radio245733.this.audioService != null)
        if (Radio245733.this.seekBar != null) {
          // A position of -1 means the service has no position; the time reads "0:00" in that
          // case.
          int position = Radio245733.this.audioService.getPosition();
          if (position != -1) {
            Radio245733.this.seekBar.setProgress(position);
            Radio245733.this.setTimeText(TimeFormatter.format(position));
          }
          else {
            Radio245733.this.seekBar.setProgress(position);
            Radio245733.this.setTimeText("0:00");
          }
          // Reposting through the seek bar ties the callback to that view's message queue; without
          // a seek bar the time view carries it instead.
          if (Radio245733.this.audioService.isPlaying())
            Radio245733.this.seekBar.postDelayed(Radio245733.this.progressUpdater, 1000L);
        }
        else
        {
          // Without a seek bar only the time text is refreshed.
          int position = Radio245733.this.audioService.getPosition();
          if (position != -1) {
            Radio245733.this.setTimeText(TimeFormatter.format(position));
          }
          else {
            Radio245733.this.setTimeText("0:00");
          }
          if (Radio245733.this.audioService.isPlaying())
            Radio245733.this.timeView.postDelayed(Radio245733.this.progressUpdater, 1000L);
        }
    }
  };

  /**
   * Builds the "listening to" line for one item: the title, then any artist, album and year in
   * parentheses, then the URI for remote items; with no title it uses the URI alone. The result is
   * always wrapped in the listening_to format string.
   */
  private String getNowPlayingText(AudioItem item)
  {
    String result = "";

    if (item != null)
    {
      String title = item.title;

      if ((title != null) && (title.length() > 0))
      {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;

        boolean hasArtist;
        if ((artist != null) && (artist.length() > 0)) {
          hasArtist = true;
        }
        else {
          hasArtist = false;
        }
        boolean hasAlbum;
        if ((album != null) && (album.length() > 0)) {
          hasAlbum = true;
        }
        else {
          hasAlbum = false;
        }
        boolean hasYear;
        if ((year != null) && (year.length() > 0)) {
          hasYear = true;
        }
        else {
          hasYear = false;
        }

        // Only the present parts are joined with ", ". Example: title "Morning", album "Live",
        // year "1999", no artist gives "Morning (Live, 1999)".
        if ((hasArtist) || (hasAlbum) || (hasYear))
        {
          title = title + " (";
          if (hasArtist) {
            title = title + artist;
            if (hasAlbum) {
              title = title + ", " + album;
              if (hasYear)
                title = title + ", " + year;
            }
            else if (hasYear) {
              title = title + ", " + year;
            }
          }
          else if (hasAlbum) {
            title = title + album;
            if (hasYear)
              title = title + ", " + year;
          }
          else if (hasYear) {
            title = title + year;
          }
          title = title + ")";
        }

        // Remote items also carry their URI, so a shared text can be opened by whoever receives
        // it.
        if (item.isRemote())
        {
          if (title.length() > 0)
            title = title + " ";
          title = title + item.uri;
        }

        result = title;
      }
      else {
        // A null or empty URI leaves result empty, and the format string is filled with "".
        String uri = item.uri;
        if ((uri != null) && (uri.length() > 0)) {
          result = item.uri;
        }
      }
    }

    return getString(R.string.listening_to, new Object[] { result });
  }

  /**
   * Saves the request, then checks WRITE_EXTERNAL_STORAGE. If it is granted, the sound is set at
   * once; if not, the permission is requested with requestType as the request code, after a
   * rationale dialog when the platform asks for one. onRequestPermissionsResult then finishes the
   * job using the pending position.
   */
  private void requestSetAsSound(int requestType, int position)
  {
    this.pendingRequestType = requestType;
    this.pendingPosition = position;

    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0)
    {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        String message = getString(R.string.file_save_permission_request);

        showPermissionDialog(message, new DialogInterface.OnClickListener()
        {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              // -1 is BUTTON_POSITIVE and -2 is BUTTON_NEGATIVE; only OK goes on to the system
              // prompt, and any other button drops the pending request.
              case -1:
                ActivityCompat.requestPermissions(Radio245733.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Radio245733.this.pendingRequestType);
                break;
              case -2:
                Radio245733.this.pendingRequestType = -1;
                Radio245733.this.pendingPosition = -1;
                break;
              default:
                Radio245733.this.pendingRequestType = -1;
                Radio245733.this.pendingPosition = -1;
              }
          }
        }
        , new DialogInterface.OnCancelListener()
        {
          @Override
          public final void onCancel(DialogInterface dialog) {
            Radio245733.this.pendingRequestType = -1;
            Radio245733.this.pendingPosition = -1;
          }
        });
      }
      else
      {
        // The request code doubles as the request type, so onRequestPermissionsResult can tell
        // which sound type was asked for.
        ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
      }
    }
    else
    {
      int type;
      // Request types map to RingtoneManager types: 1 to TYPE_RINGTONE (1), 2 to TYPE_NOTIFICATION
      // (2), 3 to TYPE_ALARM (4). Any other value sets nothing but still clears the pending
      // fields.
      switch (requestType) {
      case 1:
        setAsSound(position, 1);
        break;
      case 2:
        type = 2;
        setAsSound(position, type);
        break;
      case 3:
        type = 4;
        setAsSound(position, type);
      }

      this.pendingRequestType = -1;
      this.pendingPosition = -1;
    }
  }

  /**
   * Asks the playlist manager to load the saved JSON playlist if it is no older than maxAgeMillis;
   * the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and the second one
   * triggers expandPlaylist.
   */
  private void loadPlaylist(long maxAgeMillis)
  {
    Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245733.PlaylistManager.action.LOAD", null, this, Radio245733_PlaylistManager.class);
    intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245733_playlist.json");
    intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

    startService(intent);
  }

  /**
   * Finishes a live-stream lookup: it clears the in-progress markers, then on the handler's thread
   * swaps progress dialog 3 for info dialog 2, filled from the item and the stats.
   */
  private void showTrackInfo(final AudioItem item, final ListenerStats result)
  {
    this.infoTask = null;
    this.infoItem = null;

    if (handler != null)
      handler.post(new Runnable()
      {
        @Override
        public final void run()
        {
          // removeDialog rather than dismiss, so the next lookup builds a fresh progress dialog.
          Radio245733.this.removeDialog(3);

          Radio245733.this.setTrackInfo(item, result);

          Radio245733.this.infoScrollY = 0;

          Radio245733.this.showingTrackInfo = true;

          Radio245733.this.showDialog(2);

          // A stream that returned no stats is remembered, so the next info request for it skips
          // the network and shows the plain info directly.
          if ((result == null || result == ListenerStats.empty()) && item.type.isLiveStream() && Radio245733.this.differsFromLastBad(item.uri)) {
            Radio245733.this.lastBadHtml = item.uri;
          }
        }
      });
  }

  /**
   * ListenerStats.empty() is compared by identity as the "no data" marker. A non-zero status
   * reads as online. Artist, album and year are always blank for streams.
   */
  private void setTrackInfo(AudioItem item, ListenerStats result)
  {
    String shoutcastText;

    if ((result != null) && (result != ListenerStats.empty()))
    {
      String lineSeparator = System.getProperty("line.separator");

      // The current song goes after a blank line. Example: title "Radio X" and song "Track A" give
      // "Radio X", an empty line, then "Track A".
      if (result.getSongTitle().length() > 0)
        this.infoTitle = (item.title + lineSeparator + lineSeparator + result.getSongTitle());
      else
        this.infoTitle = item.title;
      String statusLine;
      if (result.online != 0) {
        statusLine = getString(R.string.metadata_status_online);
      }
      else
      {
        statusLine = getString(R.string.metadata_status_offline);
      }

      String currentLine = getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(result.currentListeners), Integer.valueOf(result.uniqueListeners) });

      String peakLine = getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(result.peakListeners) });

      String maxLine = getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(result.maxListeners) });

      String bitrateLine = getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(result.bitrate) });

      // Five lines joined by the platform line separator: status, current and unique listeners,
      // peak, maximum, bitrate.
      shoutcastText = statusLine + lineSeparator + currentLine + lineSeparator + peakLine + lineSeparator + maxLine + lineSeparator + bitrateLine;
    }
    else {
      this.infoTitle = item.title;

      shoutcastText = "";
    }

    this.infoShoutcast = shoutcastText;

    this.infoArtist = "";
    this.infoAlbum = "";
    this.infoYear = "";
    this.infoDescription = item.description;
  }

  /**
   * Sets the shuffle mode on the local playlist and on the service's playlist, which may be a
   * different object. It saves the mode's name under PLAYLIST_MODE with a synchronous commit, and
   * toasts only when a message is given; the menu items pass null to stay silent.
   */
  private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
  {
    if (this.playlist != null) {
      this.playlist.shuffleMode = shuffleMode;
    }
    Playlist servicePlaylist = null;
    if (this.audioService != null)
      servicePlaylist = this.audioService.getPlaylist();
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = shuffleMode;
    }
    SharedPreferences preferences = getAudioPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  /**
   * Repeat mode is changed through the service setter rather than its playlist field, and
   * persisted under REPEAT_MODE. Loaded or expanded playlists are reset to OFF by
   * PlaylistManagerReceiver.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if (this.audioService != null) {
      this.audioService.setRepeatMode(repeatMode);
    }
    if (this.playlist != null) {
      this.playlist.repeatMode = repeatMode;
    }
    SharedPreferences preferences = getAudioPrefs();
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }

    if ((message != null) && (message.length() > 0))
      showToast(message);
  }

  private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    // Both buttons share clickListener and are told apart by the which argument; dismissing with
    // back or an outside touch goes to cancelListener instead.
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Exactly one of play and pause is visible (0 VISIBLE, 8 GONE). Pause shows only while the
   * service plays this screen's playlist. Button views are looked up lazily, so this works before
   * onCreate has wired them.
   */
  private void updateControls(boolean playing)
  {
    boolean showPause;
    if ((playing) && (isPlayingThisPlaylist()))
      showPause = true;
    else {
      showPause = false;
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      if (showPause) {
        this.playButton.setVisibility(8);
      }
      else {
        this.playButton.setVisibility(0);
      }
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null)
      if (showPause) {
        this.pauseButton.setVisibility(0);
      }
      else {
        this.pauseButton.setVisibility(8);
      }
  }

  private boolean cachedFileExists(String fileName)
  {
    // False when the cache service is not bound or the name is null or empty; otherwise the cache
    // service resolves the name to a path and the file system is checked.
    return (this.audioCache != null) && (fileName != null) && (fileName.length() > 0) && (new File(this.audioCache.getItemPath(fileName)).exists());
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Radio245733_activity_title);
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

  /**
   * Resource array of activity class names that the superclass uses as possible parents.
   */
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

  @Override
  protected boolean isParentReachable()
  {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * A null URI counts as not different, so no stream lookup starts for it. Example: lastBadHtml
   * "a" and uri "a" give false, while uri "b" gives true.
   */
  private boolean differsFromLastBad(String uri)
  {
    return (uri != null) && (!uri.equals(this.lastBadHtml));
  }

  /**
   * Saves the request, then explains why system-settings write access is needed. OK opens the
   * MANAGE_WRITE_SETTINGS screen for this package with request code 50, and onActivityResult
   * checks the grant and resumes through requestSetAsSound. Any other button, or cancel, drops the
   * request.
   */
  private void requestWriteSettings(int requestType, int position)
  {
    this.pendingRequestType = requestType;
    this.pendingPosition = position;

    String message = getString(R.string.write_settings_permission_request);

    showPermissionDialog(message, new DialogInterface.OnClickListener()
    {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch (which)
        {
        case -1:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.beldanix.show.de.piolin.radio"));
          Radio245733.this.startActivityForResult(intent, 50);
          break;
        case -2:
          Radio245733.this.pendingRequestType = -1;
          Radio245733.this.pendingPosition = -1;
          break;
        default:
          Radio245733.this.pendingRequestType = -1;
          Radio245733.this.pendingPosition = -1;
        }
      }
    }
    , new DialogInterface.OnCancelListener()
    {
      @Override
      public final void onCancel(DialogInterface dialog) {
        Radio245733.this.pendingRequestType = -1;
        Radio245733.this.pendingPosition = -1;
      }
    });
  }

  /**
   * Hands a freshly loaded or expanded playlist to the service while keeping its place. If the
   * service holds another object of the same playlist, its current index, or the position of its
   * current item, is copied into the new playlist. If the service holds a different playlist, the
   * method returns and that playback is left untouched.
   */
  private void syncServicePlaylist(Playlist newPlaylist)
  {
    if ((this.audioService != null) && (newPlaylist != null))
    {
      Playlist servicePlaylist = this.audioService.getPlaylist();
      if (servicePlaylist != null)
      {
        Playlist.prepare();
        // When the service's playlist equals the local one, the index copy is skipped and only the
        // playback state below is carried over.
        if (!servicePlaylist.equals(this.playlist))
        {
          if (!servicePlaylist.isSameAs(newPlaylist)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // The service's index is only trusted when the item at that index is the one the service
          // is playing; otherwise the item is searched in the new playlist, first as an item and
          // then by URI.
          if ((index == -1) || (!AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())))
          {
            AudioItem currentItem = this.audioService.getCurrentItem();
            if (currentItem != null) {
              index = newPlaylist.indexOf(currentItem);
              if (index == -1)
                index = newPlaylist.indexOf(currentItem.uri);
            }
            else {
              index = -1;
            }
          }
          // -1 or an out-of-range index leaves the new playlist's own index as it was.
          if (newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // Copying the state lets list rows show the service's state as soon as the list redraws.
        newPlaylist.playbackState = this.audioService.getPlaybackState();
      }
      // Also reached when the service had no playlist, so a first load is always handed to the
      // service.
      this.audioService.setPlaylist(newPlaylist);
      this.audioService.playerType = 3;
    }
  }

  /**
   * One Toast is reused so quick messages replace each other instead of queuing; duration 0 is
   * LENGTH_SHORT.
   */
  private void showToast(String message)
  {
    if ((message != null) && (message.length() > 0))
    {
      if (this.toast == null) {
        this.toast = Toast.makeText(this, "", 0);
      }
      if (this.toast != null) {
        this.toast.setText(message);
        this.toast.show();
      }
    }
  }

  /**
   * Picks mainColor (the given color, or the toolbar theme's primary color for -1) and tints the
   * play, pause and stop icons, the title and the time with it. If -1 is passed and the theme
   * attribute is missing, mainColor keeps its previous value.
   */
  private void applyColors(int color)
  {
    if (color == -1) {
      int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (themeId != 0) {
        color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
        this.mainColor = color;
      }
    }
    else
    {
      this.mainColor = color;
    }

    // secondaryColor starts as mainColor and is replaced by the theme's secondary color when the
    // toolbar theme resolves.
    this.secondaryColor = this.mainColor;

    int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (themeId != 0) {
      this.secondaryColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), this.mainColor);
    }

    ImageView playView = (ImageView)findViewById(R.id.play);
    if (playView != null)
    {
      // SRC_IN keeps the icon's shape and replaces its pixels with mainColor.
      playView.setColorFilter(this.mainColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseView = (ImageView)findViewById(R.id.pause);
    if (pauseView != null)
    {
      pauseView.setColorFilter(this.mainColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitleView = (TextView)findViewById(R.id.track_title);
    if (trackTitleView != null)
    {
      trackTitleView.setTextColor(this.mainColor);
    }

    TextView currentTimeView = (TextView)findViewById(R.id.time_current);
    if (currentTimeView != null)
    {
      currentTimeView.setTextColor(this.mainColor);
    }

    ImageView stopView = (ImageView)findViewById(R.id.stop);
    if (stopView != null)
    {
      stopView.setColorFilter(this.mainColor, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Checks run in order: external storage mounted, playlist present, valid item, not a live
   * stream, and telephony present when the type is ringtone (1). Only then is SetRingtoneService
   * started with the item, the playlist's audio folder and the type; each failure ends in a long
   * toast. getTypeName throws for any type other than 1, 2 or 4.
   */
  private void setAsSound(int position, int ringtoneType)
  {
    if (isStorageMounted())
    {
      if (this.playlist != null) {
        AudioItem item = null;
        if (this.playlist.isValidIndex(position))
          item = this.playlist.getItem(position);
        if (item != null)
        {
          if (item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[] { getTypeName(ringtoneType) }), 1).show();
          }
          else if ((!hasTelephony()) && (ringtoneType == 1)) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
          }
          else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_FOLDER", this.playlist.audioFolder);
            intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

            startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, 1).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[] { getTypeName(ringtoneType) }), 1).show();
    }
  }

  /**
   * The view is looked up on first use and after onStop; when the layout lacks it the call does
   * nothing.
   */
  private void setTimeText(String text)
  {
    if (this.timeView == null) {
      this.timeView = ((TextView)findViewById(R.id.time_current));
    }
    if (this.timeView != null)
      this.timeView.setText(text);
  }

  /**
   * Moves the playlist to position, gives the playlist to the service and sends a play intent with
   * TRACK_INDEX through startService, so playback can outlive the binding. The item is read from
   * the adapter, so position is an adapter position, and recyclerView must already exist.
   */
  private void playTrack(int position)
  {
    if (this.playlist != null) {
      this.playlist.setCurrentIndex(position);
    }

    AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();

    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem)adapter.getItem(position);
    }
    if ((item != null) && (this.audioService != null))
    {
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 3;
      this.audioService.setAutoPlay(false);

      Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

      intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", position);
      startService(intent);
      // Clearing titleView makes updateNowPlaying fetch the service's status text again, because
      // it only sets that text when titleView is null.
      this.titleView = null;
      if (!this.serviceBound) {
        this.serviceBinding = true;
        // Not yet bound: bind with the same intent and BIND_AUTO_CREATE (1); onServiceConnected
        // then calls updateNowPlaying.
        bindService(intent, this.audioConnection, 1);
        return;
      }
      updateNowPlaying();
    }
  }

  private void setStatusText(String text)
  {
    // Kept separately from the view so onSaveInstanceState and the Stopped state handling can read
    // the last text.
    this.statusText = text;
    if (this.titleView == null) {
      this.titleView = ((TextView)findViewById(R.id.track_title));
    }
    if (this.titleView != null)
      this.titleView.setText(text);
  }

  /**
   * Name of a sound type for toasts; only the RingtoneManager values 1, 2 and 4 are accepted.
   */
  private String getTypeName(int ringtoneType)
  {
    int nameId;
    switch (ringtoneType) {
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
      throw new IllegalArgumentException("Invalid type: " + ringtoneType);
    }

    return getString(nameId);
  }

  private static String getEventName() {
    // Evaluates to "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  /**
   * Publishes a base playlist with this screen's id and modes as the manager's current playlist,
   * then asks the manager to expand it from the track resource arrays and save it to the JSON
   * file. The result comes back as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING; both stop
   * the refresh animation started here.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245733.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio245733_PlaylistManager.class);

    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Radio245733/radio_playlist_25";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    // Read before the new playlist replaces anything, so the current shuffle mode carries over
    // into the expanded list.
    expander.shuffleMode = currentShuffleMode();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();

    Radio245733_PlaylistManager.setCurrentPlaylist(expander.build());

    intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio245733_track_files);
    intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio245733_track_titles);
    intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio245733_track_descriptions);
    intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio245733_track_types);
    intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245733_playlist.json");
    intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    startRefreshAnim();
  }

  /**
   * Creates the adapter on first use and later only swaps its playlist, then restores the saved
   * scroll. Auto-play runs only when the service is stopped, or paused on a different playlist, so
   * it never interrupts other playback. autoPlayTrack is used up even when nothing plays.
   */
  private void refreshList() {
    if (this.recyclerView == null) {
      return;
    }
    if (this.recyclerView.getAdapter() == null) {
      this.recyclerView.setAdapter(new AudioListAdapter(this, this, this, this.playlist, R.layout.audio_list_row_radio245733));
    }
    else {
      AudioListAdapter adapter = (AudioListAdapter)this.recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(this.playlist);
      }
    }
    restoreListIndex();

    if ((this.playlist != null) && (this.audioService != null)) {
      if (this.autoPlayTrack >= 0) {
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist)))
          playTrack(this.autoPlayTrack);
        this.autoPlayTrack = -1;
      } else {
        if (!this.autoPlayFirst) {
          // Neither auto-play request is pending, so autoPlayFirst is left as it is.
          return;
        }
        boolean samePlaylist = this.playlist.isSameAs(this.audioService.getPlaylist());
        if ((this.audioService.isStopped()) || ((this.audioService.isPaused()) && (!samePlaylist))) {
          playTrack(0);
        }
      }
      // Reached after either branch, so once a playlist and a service exist, autoPlayFirst is
      // cleared whether or not anything played.
      this.autoPlayFirst = false;
    }
  }

  private SharedPreferences getAudioPrefs()
  {
    // Private file shared by name with other audio screens; it differs from the per-activity
    // getPreferences file used for the list index.
    return getSharedPreferences("com.beldanix.show.de.piolin.radio.AudioActivity", 0);
  }

  /**
   * Order of precedence: the local playlist's mode, then the service's, then SEQUENTIAL when
   * neither exists.
   */
  private Playlist.ShuffleMode currentShuffleMode() {
    Playlist.ShuffleMode shuffleMode = null;

    if (shuffleMode == null) {
      if (this.playlist != null)
        shuffleMode = this.playlist.shuffleMode;
      else if (this.audioService != null)
        shuffleMode = this.audioService.getShuffleMode();
      else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }

    return shuffleMode;
  }

  private void restoreListIndex()
  {
    SharedPreferences preferences = getPreferences(0);
    if (preferences != null) {
      // Defaults to the top row when no index was saved.
      int index = preferences.getInt("listIndex", 0);
      if (this.layoutManager != null)
        this.layoutManager.scrollToPosition(index);
    }
  }

  private void saveListIndex()
  {
    if (this.layoutManager != null) {
      // Uses the first fully visible row; -1 (none fully visible) is stored as 0.
      int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == -1) {
        index = 0;
      }

      SharedPreferences preferences = getPreferences(0);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);

          if (this.playlist != null) {
            // Also stores the playback state name and current track under playerState and
            // currentTrack.
            editor.putString("playerState", this.playlist.playbackState.name());
            editor.putInt("currentTrack", this.playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  private void stopBlinking()
  {
    // Only runs once timeView is resolved; the time is forced visible because a blink may have
    // left it hidden.
    if ((this.blinkController != null) && (this.timeView != null)) {
      this.blinkController.stop();
      this.timeView.setVisibility(0);
    }
  }

  private boolean isPlayingThisPlaylist() {
    // False when the service or the playlist is missing; otherwise the service's playlist is
    // compared by isSameAs, which can hold between different objects.
    return (this.audioService != null) && (this.playlist != null) && (this.playlist.isSameAs(this.audioService.getPlaylist()));
  }

  private boolean canWriteSettings()
  {
    boolean canWrite;
    // From API 23, WRITE_SETTINGS needs an explicit user grant; earlier it is granted at install,
    // so true is returned.
    if (Build.VERSION.SDK_INT >= 23) {
      canWrite = Settings.System.canWrite(this);
    }
    else {
      canWrite = true;
    }
    return canWrite;
  }

  /**
   * Zeroes the seek bar and time; the seek bar is looked up lazily because onStop clears it.
   */
  private void resetProgress()
  {
    if (this.seekBar == null) {
      this.seekBar = ((SeekBar)findViewById(R.id.seekbar));
    }
    if (this.seekBar != null) {
      this.seekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  private boolean hasTelephony() {
    boolean hasPhone = true;

    TelephonyManager telephonyManager = (TelephonyManager)getSystemService("phone");
    if (telephonyManager != null) {
      // Only PHONE_TYPE_NONE (0) means no phone; a missing TelephonyManager is treated as a phone.
      switch (telephonyManager.getPhoneType()) {
      case 0:
        hasPhone = false;
      }
    }
    return hasPhone;
  }

  private static boolean isStorageMounted() {
    // "mounted" is Environment.MEDIA_MOUNTED, the state in which external storage can be written.
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * Replaces the refresh item with a progress view; before the menu exists the request is recorded
   * in startProgressWhenReady instead.
   */
  private void startRefreshAnim()
  {
    boolean pending = true;
    if (this.refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, R.layout.refresh_progress);
      pending = false;
    }
    this.startProgressWhenReady = pending;
  }

  private void stopRefreshAnim()
  {
    if (this.refreshItem != null)
      android.support.v4.view.MenuItemCompat.setActionView(this.refreshItem, (View) null);
    // Clears any recorded request so a later menu creation does not restart the animation.
    this.startProgressWhenReady = false;
  }

  private void startBlinking()
  {
    if (this.blinkController != null) {
      this.blinkController.start();
    }
  }

  /**
   * Does nothing unless the service plays this playlist. The status text is fetched only while
   * titleView is null; the first setStatusText resolves the view, so later calls update only the
   * time and controls. The progress poll is restarted while playing.
   */
  private void updateNowPlaying()
  {
    if ((this.audioService != null) && (isPlayingThisPlaylist()))
    {
      if (this.audioService.hasTrack())
      {
        if (this.titleView == null) {
          setStatusText(this.audioService.getNowPlayingText());
        }
        int position = this.audioService.getPosition();
        if (position != -1)
          setTimeText(TimeFormatter.format(position));
        else {
          setTimeText("0:00");
        }
        if ((this.audioService.isPlaying()) && (this.timeView != null)) {
          this.timeView.postDelayed(this.progressUpdater, 1000L);
        }
      }
      else {
        setTimeText("0:00");
      }
      updateControls(this.audioService.isPlaying());
    }
  }

  private void savePlaylistFile()
  {
    Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245733.PlaylistManager.action.SAVE", null, this, Radio245733_PlaylistManager.class);

    intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245733_playlist.json");

    // The manager saves its current playlist, so the local one is published first; the answer is a
    // PLAYLIST_SAVED broadcast.
    Radio245733_PlaylistManager.setCurrentPlaylist(this.playlist);

    startService(intent);
  }

  @Override
  public final void onItemClick(int position)
  {
    // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
    if (position < 0) {
      return;
    }

    playTrack(position);

    getEventName();
    getActivityTitleForAnalytics();
  }

  /**
   * The group id encodes the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
   * item id carries the position; onContextItemSelected reads both back. Each sound or share entry
   * appears only when its can* flag is true, and the ringtone entry also needs telephony.
   */
  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position)
  {
    if ((this.playlist != null) && (this.playlist.isValidIndex(position))) {
      AudioItem item = this.playlist.getItem(position);
      if (item != null)
      {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }

      if ((this.canSetRingtone) && (hasTelephony())) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (this.canSetNotification) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (this.canSetAlarm) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (this.canShare)
        menu.add(4, position, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // 50 is the request code used by requestWriteSettings. With the grant, the pending request
    // continues on to the storage permission check; without it, the request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings())
      {
        if ((this.pendingRequestType != -1) && (this.pendingPosition != -1))
          requestSetAsSound(this.pendingRequestType, this.pendingPosition);
      }
      else {
        this.pendingRequestType = -1;
        this.pendingPosition = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Play hands the playlist to the service and starts at the current index, or 0 without a
   * playlist. Pause and stop are forwarded to the service. Previous and next go to the service
   * only when it plays this playlist; otherwise they move the local cursor and redraw the list.
   * Shuffle and repeat cycle through their modes with a toast.
   */
  @Override
  public void onClick(View view)
  {
    if (view != null) {
      int id = view.getId();

      if (id == R.id.play) {
        if (this.audioService != null) {
          this.audioService.setPlaylist(this.playlist);
          this.audioService.playerType = 3;

          Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());

          int trackIndex;
          if (this.playlist != null) {
            trackIndex = this.playlist.getCurrentIndex();
          } else {
            trackIndex = 0;
          }
          intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);

          startService(intent);

          getEventName();
          getActivityTitleForAnalytics();
        }
      }
      else if (id == R.id.pause) {
        if (this.audioService != null)
          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
      }
      else if (id == R.id.stop) {
        if (this.audioService != null) {
          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
      }
      else if (id == R.id.prev) {
        if (isPlayingThisPlaylist()) {
          startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
        }
        else if (this.playlist != null) {
          this.playlist.previous();
          RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
          if (adapter != null)
            adapter.notifyDataSetChanged();
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, 1).show();
        }
      } else {
        if (id == R.id.next) {
          if (isPlayingThisPlaylist()) {
            startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
          }
          else if (this.playlist != null) {
            this.playlist.advance(Playlist.AdvanceReason.MANUAL);
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
          }
        } else {
          String message;
          if (id == R.id.indicator_shuffle) {
            // Any mode other than SEQUENTIAL counts as on, so the toggle turns it off.
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
              message = getString(R.string.audio_shuffle_is_on);
              setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
            }
            else {
              message = getString(R.string.audio_shuffle_is_off);
              setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
            }
          }
          else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = (this.playlist != null) ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF; with no playlist it
            // starts from OFF.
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
      }
    }
  }

  /**
   * The item id is the list position and the group id the action. Each handled group returns true
   * even when its checks let nothing happen; an unknown group or a position of -1 goes to the
   * superclass.
   */
  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    int position = menuItem.getItemId();

    if (position != -1) {
      switch (menuItem.getGroupId())
      {
      case 6:
        if (this.playlist != null) {
          AudioItem item = this.playlist.getItem(position);
          if (item != null) {
            // Only stores the item and shows the progress dialog; onPrepareDialog for id 3 starts
            // the actual lookup.
            this.infoItem = item;

            showDialog(3);
          }
        }
        break;
      case 1:
        if (this.canSetRingtone) {
          // Write-settings access is checked first, then the storage permission through
          // requestSetAsSound.
          if (!canWriteSettings())
            requestWriteSettings(1, position);
          else {
            requestSetAsSound(1, position);
          }
        }

        break;
      case 2:
        if (this.canSetNotification) {
          if (!canWriteSettings())
            requestWriteSettings(2, position);
          else {
            requestSetAsSound(2, position);
          }
        }

        break;
      case 3:
        if (this.canSetAlarm) {
          if (!canWriteSettings())
            requestWriteSettings(3, position);
          else {
            requestSetAsSound(3, position);
          }
        }

        break;
      case 4:
        if (this.canShare)
        {
          Intent shareIntent = null;

          if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(position);
            if (item != null) {
              String text = getNowPlayingText(item);
              // Falls back to the app label when the built text is empty.
              if (text.length() == 0) {
                text = getString(R.string.listening_to, new Object[] { AppLabels.getLabel(this, this.labelId) });
              }
              shareIntent = new Intent("android.intent.action.SEND");
              shareIntent.setType("text/plain");
              shareIntent.putExtra("android.intent.extra.TEXT", text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
          }

          if (shareIntent != null)
            startActivity(shareIntent);
        }
        break;
      case 11:
        if (this.playlist != null) {
          AudioItem item = this.playlist.getItem(position);
          if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
            // Download-and-play: a PendingIntent that plays this position is given to the cache
            // download, which fires it when the file is ready. A pending load intent is included
            // so the service can reload this playlist from its JSON file. Each PendingIntent gets
            // its own request code, because PendingIntents that differ only in extras would
            // otherwise resolve to the same one.
            int requestCode = RequestCodes.next();
            Playlist currentPlaylist = this.playlist;
            String title = item.title;
            Intent playIntent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.PLAY", null, this, AudioService.class);

            playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", position);
            playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);

            if (currentPlaylist != null) {
              playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_ID", currentPlaylist.id);
            }

            playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio245733_PlaylistManager.getActionPrefix());

            if ((title != null) && (!title.isEmpty())) {
              playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TITLE", title);
            }

            Intent loadIntent = Radio245733_PlaylistManager.newLoadIntent(this, "Radio245733_playlist.json");

            playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

            PendingIntent pendingPlay = PendingIntent.getService(this, requestCode, playIntent, 0);

            if (pendingPlay != null) {
              // A bound cache is called directly; otherwise the same request goes to the cache
              // service as a DOWNLOAD intent.
              if (this.audioCache != null)
                this.audioCache.downloadFile(item.uri, false, true, pendingPlay);
              else {
                Intent downloadIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

                downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", item.uri);
                downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT", pendingPlay);

                startService(downloadIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
            else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, 1).show();
            }
          }
        }

        break;
      case 12:
        if (this.playlist != null) {
          AudioItem item = this.playlist.getItem(position);
          if ((item != null) && (item.isDownloadable()) && (!item.type.isLiveStream())) {
            // Download only, with autoplay off, through the bound cache or a DOWNLOAD intent.
            if (this.audioCache == null) {
              Intent downloadIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);

              downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", item.uri);
              downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", false);

              startService(downloadIntent);
            } else {
              this.audioCache.requestDownload(item.uri, false);
            }
          }
        }

        break;
      case 13:
        // Cancelling needs the bound cache; with no binding nothing happens.
        if ((this.playlist != null) && (this.audioCache != null)) {
          AudioItem item = this.playlist.getItem(position);
          if (item != null)
          {
            this.audioCache.cancelDownload(item.uri);
          }
        }
        break;
      case 19:
        if (this.playlist != null) {
          AudioItem item = this.playlist.getItem(position);
          if (item != null) {
            if (this.audioCache == null) {
              Intent deleteIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);

              deleteIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", item.uri);

              startService(deleteIntent);
            } else {
              this.audioCache.deleteCachedFile(item.uri);
            }
          }
        }
        break;
      case 16:
        // Pause (16) and stop (17) only act when position is the current track of the playlist the
        // service is playing.
        if ((this.audioService != null) && (this.playlist != null)
            && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position))) {
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);

          startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
        }
        break;
      case 17:
        if ((this.audioService != null) && (this.playlist != null)
            && (this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position))) {
          this.audioService.playerType = 3;
          this.audioService.setAutoPlay(false);

          startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
        }
        break;
      case 18:
        if ((this.audioService != null) && (this.playlist != null)) {
          boolean changed = false;
          // Restart: for the playing track, the service seeks to 0 and its cached size is reset;
          // for any other track only the cached size is reset, and that needs the bound cache. The
          // list redraws only if something changed.
          if ((this.playlist.isSameAs(this.audioService.getPlaylist())) && (this.playlist.isCurrentIndex(position))) {
            this.audioService.playerType = 3;
            this.audioService.setAutoPlay(false);
            this.audioService.seekTo(0);

            if (this.audioCache != null)
              this.audioCache.setItemSize(this.playlist.getUri(position), 0);
            changed = true;
          }
          else if (this.audioCache != null) {
            this.audioCache.setItemSize(this.playlist.getUri(position), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
            if (adapter != null)
              adapter.notifyDataSetChanged();
          }
        }
        break;
      case 14:
      // Both play groups simply play the chosen position.
      case 15:
        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
        break;
      default:
        return super.onContextItemSelected(menuItem);
      }

    } else {
      return super.onContextItemSelected(menuItem);
    }
    return true;
  }

  /**
   * Order of setup: inflate the controls, wire the buttons, set up the list, restore saved state,
   * read the auto-play extra, then choose a playlist source. If the manager is already loading or
   * expanding, nothing new is started and the broadcasts finish the job. A non-expandable playlist
   * is built directly from resources; an expandable one is loaded from its saved file.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    this.broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(R.string.Radio245733_activity_title);

    ViewStub controlsStub = (ViewStub)findViewById(R.id.music_controls);

    if (controlsStub != null) {
      controlsStub.setLayoutResource(R.layout.radio_controls);
      // NO_ID (-1) keeps the inflated root's own id, which onToolbarSwatchReady later finds as
      // R.id.music_controls.
      controlsStub.setInflatedId(-1);
      if (controlsStub.inflate() == null) {
        controlsStub.setVisibility(8);
      }
    }
    if (this.playButton == null) {
      this.playButton = ((ImageButton)findViewById(R.id.play));
    }
    if (this.playButton != null) {
      this.playButton.setOnClickListener(this);
    }
    if (this.pauseButton == null) {
      this.pauseButton = ((ImageButton)findViewById(R.id.pause));
    }
    if (this.pauseButton != null) {
      this.pauseButton.setOnClickListener(this);
    }
    if (this.stopButton == null) {
      this.stopButton = ((ImageButton)findViewById(R.id.stop));
    }
    if (this.stopButton != null) {
      this.stopButton.setOnClickListener(this);
    }
    // The layout must contain R.id.recycler; it is used without a null check.
    this.recyclerView = ((RecyclerView)findViewById(R.id.recycler));
    this.recyclerView.setHasFixedSize(true);

    this.layoutManager = new LinearLayoutManager(this);
    this.recyclerView.setLayoutManager(this.layoutManager);

    boolean restoringInfo;
    if (savedInstanceState != null) {
      this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      // restoringInfo is true when the info dialog was open or a lookup was in progress, and it
      // decides the load age below.
      restoringInfo = this.showingTrackInfo;
      this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

      this.infoItem = ((AudioItem)savedInstanceState.getParcelable("GettingTrackInfo"));

      if (this.infoItem != null) {
        restoringInfo = true;
      }
      this.infoTitle = savedInstanceState.getString("TrackInfoTitle");

      this.infoAlbum = savedInstanceState.getString("TrackInfoAlbum");

      this.infoArtist = savedInstanceState.getString("TrackInfoArtist");

      this.infoYear = savedInstanceState.getString("TrackInfoYear");

      this.infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");

      this.infoDescription = savedInstanceState.getString("TrackInfoDescription");

      this.infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      this.statusText = savedInstanceState.getString("StatusText");
      if (this.statusText != null) {
        // Restoring the text before the service connects keeps the title from flashing empty.
        setStatusText(this.statusText);
      }

      this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");

      this.needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");

      this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      restoringInfo = false;
    }

    Intent intent = getIntent();
    if (intent != null) {
      this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // Cleared on every create, so only an explicit AutoPlayTrack extra can start playback from
    // here.
    this.autoPlayFirst = false;

    if (Radio245733_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio245733_track_types, R.array.Radio245733_track_files);

        // On a fresh start, the refresh entry mirrors expandability; after recreation the saved
        // value is kept instead.
        this.needRefresh = this.playlistExpandable;
      }
      // Only an ongoing expansion shows the animation; a plain load does not.
      if (Radio245733_PlaylistManager.isExpanding(this))
        startRefreshAnim();
    } else {
      this.playlistExpandable = Playlist.isExpandable(this, R.array.Radio245733_track_types, R.array.Radio245733_track_files);

      if (!this.playlistExpandable)
      {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio245733/radio_playlist_25";
        // Builds the list directly from the four parallel resource arrays, so no manager round
        // trip is needed.
        expander = expander.withResources(this, R.array.Radio245733_track_files, R.array.Radio245733_track_titles, R.array.Radio245733_track_descriptions, R.array.Radio245733_track_types);

        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = currentShuffleMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = getClass().getName();

        this.playlist = expander.build();

        refreshList();
      } else {
        this.needRefresh = true;

        // Reuse a day-old playlist unless track info is being restored.
        long maxAge = ((!this.showingTrackInfo) && (!restoringInfo)) ? 86400000L : 0L;

        // A max age of 0 skips reuse of the saved file when track info is being restored.
        loadPlaylist(maxAge);
      }
    }
    // 3 is AudioManager.STREAM_MUSIC, so the volume keys change media volume on this screen.
    setVolumeControlStream(3);

    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager)getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      this.lastRotation = display.getRotation();
    }
    // -1 means theme colors; onToolbarSwatchReady may apply other colors later.
    applyColors(-1);
  }

  /**
   * Dialog 2 is the track-info view and is built once around infoView; onPrepareDialog fills it on
   * every show. Dialog 3 is an indeterminate progress dialog; cancelling it cancels the lookup
   * task and removes the dialog so the next show builds a fresh one.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    Dialog dialog;
    switch (id)
    {
    case 2:
      this.infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

      dialog = new android.support.v7.app.AlertDialog.Builder(this).setView(this.infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
        @Override
        public final void onClick(DialogInterface dialogInterface, int which)
        {
          // Clearing the flag on OK or cancel stops onSaveInstanceState from reopening the dialog
          // after recreation.
          Radio245733.this.showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface) {
          Radio245733.this.showingTrackInfo = false;
        }
      }).create();
      break;
    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);

      dialog = progressDialog;
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);

      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
      {
        @Override
        public final void onCancel(DialogInterface dialogInterface) {
          if (Radio245733.this.infoTask != null) {
            Radio245733.this.infoTask.cancel(true);
            Radio245733.this.infoTask = null;
            Radio245733.this.infoItem = null;
            Radio245733.this.removeDialog(3);
          }
        }
      });
      break;
    default:
      dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  /**
   * The share item, when kept, always shows as an action (2). The refresh item is kept only when
   * needRefresh is set, and a refresh animation requested earlier is started as soon as the item
   * exists.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater menuInflater = getMenuInflater();
    menuInflater.inflate(R.menu.radio_list_options_menu, menu);
    if (this.shareInMenu) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(2);
        if (shareItem != null) {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }
    if (this.needRefresh) {
      this.refreshItem = menu.findItem(R.id.refresh);
      if (this.startProgressWhenReady)
        startRefreshAnim();
    }
    else {
      this.refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(menuInflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();

    AdManager.loadBanner(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy()
  {
    // The lookup task is cancelled so its callback cannot show dialogs on a destroyed activity.
    if (this.infoTask != null) {
      this.infoTask.cancel(true);
      this.infoTask = null;
    }
    this.infoItem = null;

    this.audioService = null;

    super.onDestroy();
  }

  /**
   * The repeat items need a playlist and count as handled only then. The shuffle items leave
   * handled false, so the superclass also sees them. Refresh saves the scroll position, then
   * expands the playlist again.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    boolean handled = false;

    switch (menuItem.getItemId()) {
    case R.id.repeat_mode_single:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);

        handled = true;
      }
      break;
    case R.id.repeat_mode_all:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);

        handled = true;
      }
      break;
    case R.id.repeat_mode_off:
      if (this.playlist != null) {
        setRepeatMode(Playlist.RepeatMode.OFF, null);

        handled = true;
      }
      break;
    case R.id.shuffle_mode_on:
      setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
      break;
    case R.id.shuffle_mode_off:
      setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
      break;
    case R.id.refresh:
      saveListIndex();
      expandPlaylist();

      getEventName();
      getActivityTitleForAnalytics();

      handled = true;
      break;
    case R.id.goto_current_track:
      Toast.makeText(this, R.string.no_current_track, 1).show();

      handled = true;
      break;
    case R.id.share:
      String text = "";
      // Share text comes from the service when it has a track, leaving out the no_track
      // placeholder, plus the URI of a remote current item; otherwise from the local current item;
      // and if still empty, from the app label.
      if ((this.audioService != null) && (this.audioService.hasTrack())) {
        String nowPlaying = this.audioService.getNowPlayingText();
        if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track)))) {
          text = getString(R.string.listening_to, new Object[] { nowPlaying });
        }

        AudioItem currentItem = this.audioService.getCurrentItem();
        if ((currentItem != null) && (currentItem.isRemote())) {
          if (text.length() > 0)
            text = text + " ";
          text = text + currentItem.uri;
        }
      }
      else if ((this.playlist != null) && (this.playlist.getCurrentIndex() != -1)) {
        text = getNowPlayingText(this.playlist.getCurrentItem());
      }

      if (text.length() == 0) {
        text = getString(R.string.listening_to, new Object[] { AppLabels.getLabel(this, this.labelId) });
      }

      Intent shareIntent = new Intent("android.intent.action.SEND");
      shareIntent.setType("text/plain");
      shareIntent.putExtra("android.intent.extra.TEXT", text);

      startActivity(shareIntent);

      handled = true;
      break;
    case R.id.stop:
      if (this.audioService != null) {
        startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
      }

      handled = true;
    }

    return (handled) || (super.onOptionsItemSelected(menuItem));
  }

  @Override
  public void onPause()
  {
    super.onPause();

    // Saving on pause keeps the scroll position and track state even if the process is later
    // killed.
    saveListIndex();

    this.retaining = false;
  }

  /**
   * For dialog 2, fills each section and hides its heading, divider and text when the value is
   * empty. For dialog 3, starts the right lookup: live streams use StreamInfoTask, assets use
   * AssetInfoTask on the opened asset, and anything else uses RemoteInfoTask. Without an item,
   * dialog 3 is removed again.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog dialog)
  {
    super.onPrepareDialog(id, dialog);

    if (id == 2) {
      if ((this.showingTrackInfo) && (this.infoView != null)) {
        TextView textView = (TextView)this.infoView.findViewById(R.id.title_text);
        if (textView != null) {
          // The track_has_no_title string is used when infoTitle is null or empty.
          String title = getString(R.string.track_has_no_title);

          if ((this.infoTitle != null) && (this.infoTitle.length() > 0))
            title = this.infoTitle;
          textView.setText(title);
        }

        View headingView = this.infoView.findViewById(R.id.artist_heading);
        View lineView = this.infoView.findViewById(R.id.artist_line);
        textView = (TextView)this.infoView.findViewById(R.id.artist_text);
        if ((this.infoArtist != null) && (this.infoArtist.length() > 0)) {
          if (headingView != null)
            headingView.setVisibility(0);
          if (lineView != null)
            lineView.setVisibility(0);
          if (textView != null) {
            textView.setText(this.infoArtist);
            textView.setVisibility(0);
          }
        }
        else {
          if (headingView != null)
            headingView.setVisibility(8);
          if (lineView != null)
            lineView.setVisibility(8);
          if (textView != null) {
            textView.setVisibility(8);
          }

        }

        headingView = this.infoView.findViewById(R.id.album_heading);
        lineView = this.infoView.findViewById(R.id.album_line);
        textView = (TextView)this.infoView.findViewById(R.id.album_text);
        if ((this.infoAlbum != null) && (this.infoAlbum.length() > 0)) {
          if (headingView != null)
            headingView.setVisibility(0);
          if (lineView != null)
            lineView.setVisibility(0);
          if (textView != null) {
            textView.setText(this.infoAlbum);
            textView.setVisibility(0);
          }
        }
        else {
          if (headingView != null)
            headingView.setVisibility(8);
          if (lineView != null)
            lineView.setVisibility(8);
          if (textView != null) {
            textView.setVisibility(8);
          }

        }

        headingView = this.infoView.findViewById(R.id.year_heading);
        lineView = this.infoView.findViewById(R.id.year_line);
        textView = (TextView)this.infoView.findViewById(R.id.year_text);
        if ((this.infoYear != null) && (this.infoYear.length() > 0)) {
          if (headingView != null)
            headingView.setVisibility(0);
          if (lineView != null)
            lineView.setVisibility(0);
          if (textView != null) {
            textView.setText(this.infoYear);
            textView.setVisibility(0);
          }
        }
        else {
          if (headingView != null)
            headingView.setVisibility(8);
          if (lineView != null)
            lineView.setVisibility(8);
          if (textView != null) {
            textView.setVisibility(8);
          }

        }

        headingView = this.infoView.findViewById(R.id.shoutcast_heading);
        lineView = this.infoView.findViewById(R.id.shoutcast_line);
        textView = (TextView)this.infoView.findViewById(R.id.shoutcast_text);
        if ((this.infoShoutcast != null) && (this.infoShoutcast.length() > 0)) {
          if (headingView != null)
            headingView.setVisibility(0);
          if (lineView != null)
            lineView.setVisibility(0);
          if (textView != null) {
            textView.setText(this.infoShoutcast);
            textView.setVisibility(0);
          }
        }
        else {
          if (headingView != null)
            headingView.setVisibility(8);
          if (lineView != null)
            lineView.setVisibility(8);
          if (textView != null) {
            textView.setVisibility(8);
          }

        }

        headingView = this.infoView.findViewById(R.id.description_heading);
        lineView = this.infoView.findViewById(R.id.description_line);
        textView = (TextView)this.infoView.findViewById(R.id.description_text);
        if ((this.infoDescription != null) && (this.infoDescription.length() > 0)) {
          if (headingView != null)
            headingView.setVisibility(0);
          if (lineView != null)
            lineView.setVisibility(0);
          if (textView != null) {
            textView.setText(this.infoDescription);
            textView.setVisibility(0);

            final ScrollView scroller = (ScrollView)this.infoView.findViewById(R.id.scrollview);
            // Posting waits for layout, so the saved offset is not clamped against a view that has
            // not been measured yet.
            if (scroller != null)
              scroller.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  scroller.scrollTo(0, Radio245733.this.infoScrollY);
                }
              });
          }
        }
        else
        {
          if (headingView != null)
            headingView.setVisibility(8);
          if (lineView != null)
            lineView.setVisibility(8);
          if (textView != null)
            textView.setVisibility(8);
        }
      }
    }
    else if (id == 3) {
      // Local final copy for the callbacks; infoItem itself is cleared when the lookup ends.
      final AudioItem item = this.infoItem;

      if (item != null) {
        if (item.type.isLiveStream())
        {
          // A stream already known to return nothing skips the network and goes straight to an
          // info dialog without stats.
          if (differsFromLastBad(item.uri))
          {
            this.infoItem = item;
            StreamInfoTask.Listener streamListener = new StreamInfoTask.Listener()
            {
              @Override
              public final void onStatsLoaded(ListenerStats result)
              {
                Radio245733.this.showTrackInfo(item, result);
              }
            };

            StreamInfoTask streamInfoTask = new StreamInfoTask(streamListener);

            this.infoTask = streamInfoTask;
            streamInfoTask.execute(new String[] { item.uri });
            return;
          }
          showTrackInfo(item, ListenerStats.empty());
          return;
        }
        this.infoItem = item;
        TrackInfoListener infoListener = new TrackInfoListener()
        {
          @Override
          public final void onTrackInfo(TrackInfo info)
          {
            final String title = (info != null) ? info.title : null;
            final String album = (info != null) ? info.album : null;
            final String artist = (info != null) ? info.artist : null;
            final String year = (info != null) ? info.year : null;
            Radio245733.this.infoTask = null;
            Radio245733.this.infoItem = null;
            Radio245733.this.removeDialog(3);
            // An empty tag title falls back to the playlist title. The tag's album, artist and
            // year are shown as they came, and the dialog hides any that are empty.
            Radio245733.this.infoTitle = ((title != null) && (title.length() > 0)) ? title : item.title;
            Radio245733.this.infoAlbum = album;
            Radio245733.this.infoArtist = artist;
            Radio245733.this.infoYear = year;
            Radio245733.this.infoShoutcast = "";
            Radio245733.this.infoDescription = item.description;
            Radio245733.this.infoScrollY = 0;
            Radio245733.this.showingTrackInfo = true;
            Radio245733.this.showDialog(2);
          }
        };

        if (item.isAsset())
        {
          AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);

          this.infoTask = assetInfoTask;
          try {
            String fileName = item.uri;
            String folder = this.playlist != null ? this.playlist.audioFolder : null;
            // Example: folder "audio" and URI "a.mp3" give "audio/a.mp3"; a null or empty folder
            // gives "a.mp3".
            String assetPath = ((folder != null) && (!"".equals(folder))) ? folder + "/" + fileName : fileName;
            assetInfoTask.execute(new AssetFileDescriptor[] { getAssets().openFd(assetPath) });
          } catch (IOException e) {
            // When the asset cannot be opened, the dialog still shows with the item's own title
            // and description.
            e.printStackTrace();

            this.infoTask = null;
            this.infoItem = null;
            if (this.handler != null)
              this.handler.post(new Runnable()
              {
                @Override
                public final void run()
                {
                  Radio245733.this.removeDialog(3);
                  Radio245733.this.setTrackInfo(item, null);
                  Radio245733.this.infoScrollY = 0;
                  Radio245733.this.showingTrackInfo = true;
                  Radio245733.this.showDialog(2);
                }
              });
          }
          return;
        }

        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);

        this.infoTask = remoteInfoTask;
        remoteInfoTask.execute(new String[] { item.uri });
        return;
      }
      // No item to look up (such as after a cancel) means no result will come, so the progress
      // dialog is removed.
      if (this.handler != null)
        this.handler.post(new Runnable()
        {
          @Override
          public final void run()
          {
            Radio245733.this.removeDialog(3);
          }
        });
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    return super.onPrepareOptionsMenu(menu);
  }

  /**
   * Codes 1 to 3 come from requestSetAsSound. grantResults[0] of 0 is PERMISSION_GRANTED, and an
   * empty result array, from an interrupted prompt, counts as denied. The pending fields are
   * cleared for every code, including unrelated ones.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
  {
    switch (requestCode)
    {
    case 1:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setAsSound(this.pendingPosition, 1);

      break;
    case 2:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setAsSound(this.pendingPosition, 2);
      break;
    case 3:
      if ((grantResults.length > 0) && (grantResults[0] == 0))
        setAsSound(this.pendingPosition, 4);
      break;
    default:
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    this.pendingRequestType = -1;
    this.pendingPosition = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();

    // Back from the background, an expandable playlist is refreshed according to the manager's
    // stored status: EXPANDED expands again, SAVED reloads the file if it is at most 86,400,000 ms
    // (24 hours) old.
    if (this.playlistExpandable) {
      AdManager.resume();

      PlaylistStatus status = Radio245733_PlaylistManager.readStatus(this);

      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      }
      else if (status == PlaylistStatus.SAVED)
      {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    this.retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState)
  {
    super.onSaveInstanceState(outState);

    if (this.infoItem != null) {
      outState.putParcelable("GettingTrackInfo", this.infoItem);
    }
    outState.putString("LastBad7Html", this.lastBadHtml);

    outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
    // The scroll offset is read only while the dialog is showing; otherwise infoScrollY is not
    // saved.
    if ((this.showingTrackInfo) && (this.infoView != null)) {
      View scrollView = this.infoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        this.infoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", this.infoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", this.infoTitle);

    outState.putString("TrackInfoAlbum", this.infoAlbum);

    outState.putString("TrackInfoArtist", this.infoArtist);

    outState.putString("TrackInfoYear", this.infoYear);

    outState.putString("TrackInfoShoutcast", this.infoShoutcast);

    outState.putString("TrackInfoDescription", this.infoDescription);

    outState.putBoolean("StartProgressWhenActionReady", this.startProgressWhenReady);

    outState.putBoolean("NeedRefreshAction", this.needRefresh);

    outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

    outState.putString("StatusText", this.statusText);
  }

  @Override
  public void onStart()
  {
    super.onStart();

    // Any stored preference replaces the default player type.
    this.playerType = PodcastPreferences.getPlayerType(this);

    if ((!this.serviceBound) && (!this.serviceBinding)) {
      this.serviceBinding = true;

      // BIND_AUTO_CREATE (1) creates the service if needed; the START action and player type
      // travel with the bind intent.
      Intent intent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.START", null, this, AudioService.class);

      intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);

      bindService(intent, this.audioConnection, 1);
    }

    // Each receiver is registered only when its field is null, and onStop nulls the fields after
    // unregistering, so a receiver is never registered twice.
    if (this.audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED");

      filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED");
      filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED");
      filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");

      this.audioServiceReceiver = new AudioServiceReceiver();
      if (this.audioServiceReceiver != null) {
        this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
      }
    }
    if (this.setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");

      this.setRingtoneReceiver = new SetRingtoneReceiver();
      if (this.setRingtoneReceiver != null) {
        this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
      }
    }
    if (this.playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.Radio245733.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.beldanix.show.de.piolin.radio.Radio245733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.beldanix.show.de.piolin.radio.Radio245733.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.beldanix.show.de.piolin.radio.Radio245733.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.beldanix.show.de.piolin.radio.Radio245733.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");

      this.playlistReceiver = new PlaylistManagerReceiver();
      if (this.playlistReceiver != null) {
        this.broadcastManager.registerReceiver(this.playlistReceiver, filter);
      }
    }
    // Usually does nothing until the service connects, because audioService is still null on the
    // first start.
    updateNowPlaying();
  }

  @Override
  public void onStop()
  {
    super.onStop();

    // Saves the expandable playlist unless the manager is already saving or expanding, which would
    // write the same file.
    if ((this.playlistExpandable) && (!Radio245733_PlaylistManager.isSavingOrExpanding(this)))
      savePlaylistFile();
    if (this.cacheSyncTask != null) {
      this.cacheSyncTask.cancel(true);
      this.cacheSyncTask = null;
    }
    // A bind still in progress is unbound too, so its callback cannot arrive after the screen
    // stops.
    if ((this.serviceBound) || (this.serviceBinding)) {
      unbindService(this.audioConnection);
      this.serviceBound = false;
      this.serviceBinding = false;
    }
    if (this.audioServiceReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
      this.audioServiceReceiver = null;
    }
    if (this.setRingtoneReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
      this.setRingtoneReceiver = null;
    }
    if (this.playlistReceiver != null) {
      this.broadcastManager.unregisterReceiver(this.playlistReceiver);
      this.playlistReceiver = null;
    }

    // Views are forgotten so they are looked up again on the next start; a null titleView also
    // makes updateNowPlaying fetch the status text again.
    this.titleView = null;
    this.seekBar = null;

    stopRefreshAnim();
  }

  @Override
  protected void onToolbarSwatchReady(int backgroundColor, int textColor)
  {
    // A background of -1 leaves the controls row as it is; a textColor of -1 makes applyColors use
    // the theme color.
    if (backgroundColor != -1) {
      this.toolbarColor = backgroundColor;

      LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
      if (controlsLayout != null)
        controlsLayout.setBackgroundColor(this.toolbarColor);
    }
    applyColors(textColor);
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  /**
   * Listens for the results of SetRingtoneService; onReceive compares the action and changes no
   * state.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    public SetRingtoneReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!"com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * Handles playlist manager results. PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the manager's
   * playlist and pass it to the service; PLAYLIST_NOT_LOADED falls back to expanding; ERROR with
   * ERROR_EXPANDING stops the refresh animation. PLAYLIST_SAVED needs no action.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    public PlaylistManagerReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      boolean updateService = true;

      if ("com.beldanix.show.de.piolin.radio.Radio245733.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before this.playlist is replaced: the service is updated only when it has no
        // playlist or was on the old local one, so other playback is left alone.
        if ((Radio245733.this.audioService == null)
            || ((Radio245733.this.audioService.getPlaylist() != null) && (!Radio245733.this.audioService.getPlaylist().isSameAs(Radio245733.this.playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

        // Read before the swap, so the previous shuffle mode carries over to the loaded playlist
        // while repeat is reset to OFF.
        Playlist.ShuffleMode shuffleMode = Radio245733.this.currentShuffleMode();

        Playlist loadedPlaylist = Radio245733_PlaylistManager.getCurrentPlaylist();

        if (loadedPlaylist != null) {
          Radio245733.this.playlist = loadedPlaylist;

          Radio245733.this.playlist.repeatMode = repeatMode;

          Radio245733.this.playlist.shuffleMode = shuffleMode;

          Radio245733.this.syncServicePlaylist(Radio245733.this.playlist);

          Radio245733.this.refreshList();
          // The loaded playlist is written back to the file straight away.
          Radio245733.this.savePlaylistFile();

          if (updateService) {
            Radio245733.this.audioService.setPlaylist(Radio245733.this.playlist);
            Radio245733.this.audioService.playerType = 3;
          }
          Radio245733.this.updateNowPlaying();

          // A paused session on this playlist resumes its blinking time after the reload.
          if ((Radio245733.this.audioService != null) && (Radio245733.this.isPlayingThisPlaylist()) && (Radio245733.this.audioService.getPlaybackState() == AudioService.PlaybackState.Paused)) {
            Radio245733.this.startBlinking();
          }
        }
        return;
      }
      if ("com.beldanix.show.de.piolin.radio.Radio245733.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved file, so the playlist is built again through expansion.
        Radio245733.this.expandPlaylist();
        return;
      }
      if ("com.beldanix.show.de.piolin.radio.Radio245733.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        if ((Radio245733.this.audioService == null)
            || ((Radio245733.this.audioService.getPlaylist() != null) && (!Radio245733.this.audioService.getPlaylist().isSameAs(Radio245733.this.playlist)))) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;

        Playlist.ShuffleMode shuffleMode = Radio245733.this.currentShuffleMode();

        Playlist expandedPlaylist = Radio245733_PlaylistManager.getCurrentPlaylist();

        if (expandedPlaylist != null) {
          Radio245733.this.playlist = expandedPlaylist;

          Radio245733.this.playlist.repeatMode = repeatMode;

          Radio245733.this.playlist.shuffleMode = shuffleMode;

          Radio245733.this.syncServicePlaylist(Radio245733.this.playlist);

          Radio245733.this.refreshList();

          if (updateService) {
            Radio245733.this.audioService.setPlaylist(Radio245733.this.playlist);
            Radio245733.this.audioService.playerType = 3;
          }
        }

        // Stopped whether or not a playlist came back.
        Radio245733.this.stopRefreshAnim();
        return;
      }
      if ((!"com.beldanix.show.de.piolin.radio.Radio245733.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
          && ("com.beldanix.show.de.piolin.radio.Radio245733.PlaylistManager.broadcast.ERROR".equals(action))) {
        String statusName = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus.
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
          case ERROR_EXPANDING:
            Radio245733.this.stopRefreshAnim();
            break;
          default:
            break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    public AudioCacheServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
    }
  }

  /**
   * Ignores every broadcast unless the service plays this screen's playlist. STATE_CHANGED updates
   * buttons, blinking, progress and status, then redraws the rows; POSITION_CHANGED moves the time
   * and seek bar; NOW_PLAYING_TEXT_CHANGED sets the status line; ERROR shows its message.
   * TRACK_CHANGED is accepted but changes nothing.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    public AudioServiceReceiver()
    {
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();

      if (!Radio245733.this.isPlayingThisPlaylist()) {
        return;
      }

      if ("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.STATE");

        intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 0);

        // Enum.valueOf throws for a missing or unknown state name, so the service must always send
        // the STATE extra.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
        case Preparing:
          if (Radio245733.this.audioService != null) {
            Radio245733.this.setStatusText(Radio245733.this.audioService.getNowPlayingText());
          }
          Radio245733.this.updateControls(true);

          Radio245733.this.stopBlinking();

          if (Radio245733.this.seekBar != null) {
            Radio245733.this.seekBar.setProgress(0);
          }
          Radio245733.this.setTimeText("0:00");

          break;
        case Paused:
          Radio245733.this.updateControls(false);

          Radio245733.this.startBlinking();
          break;
        case Stopped:
          Radio245733.this.resetProgress();

          Radio245733.this.updateControls(false);

          Radio245733.this.stopBlinking();

          // Cleared on stop unless the status already shows the no_track placeholder.
          if ((Radio245733.this.statusText != null) && (!Radio245733.this.statusText.equals(Radio245733.this.getString(R.string.no_track)))) {
            Radio245733.this.setStatusText("");
          }
          break;
        case Playing:
          Radio245733.this.updateNowPlaying();

          Radio245733.this.updateControls(true);

          Radio245733.this.stopBlinking();
          break;
        default:
          break;
        }

        // Redrawn for every state so row icons match the new playback state.
        RecyclerView.Adapter adapter = Radio245733.this.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
        return;
      }
      if ("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED".equals(action)) {
        if (Radio245733.this.seekBar != null) {
          // A missing extra reads as position 0.
          int position = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
          Radio245733.this.seekBar.setProgress(position);
          Radio245733.this.setTimeText(TimeFormatter.format(position));
          return;
        }
        int position = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
        Radio245733.this.setTimeText(TimeFormatter.format(position));
        return;
      }
      if ("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlaying = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.NOW_PLAYING_TEXT");
        // An empty text shows the no_track placeholder; while stopped, a real title is blanked
        // unless the status already shows that placeholder.
        if ((nowPlaying == null) || (nowPlaying.length() == 0)) {
          nowPlaying = Radio245733.this.getString(R.string.no_track);
        }
        else if ((Radio245733.this.audioService != null) && (Radio245733.this.audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) && (Radio245733.this.statusText != null) && (!Radio245733.this.statusText.equals(Radio245733.this.getString(R.string.no_track)))) {
          nowPlaying = "";
        }

        Radio245733.this.setStatusText(nowPlaying);
        return;
      }
      if ((!"com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED".equals(action))
          && ("com.beldanix.show.de.piolin.radio.broadcast.ERROR".equals(action))) {
        String errorMessage = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE");
        if (errorMessage != null)
          Radio245733.this.setStatusText(errorMessage);
      }
    }
  }

  /**
   * Background pass that reconciles cache records with the playlist, the files on disk and the
   * service's current track, then redraws the list when anything changed. activity must be set
   * before execute, because doInBackground dereferences it; it reads the activity's fields off the
   * main thread.
   */
  final class CacheSyncTask extends AsyncTask<Object, Void, Object> {
    Radio245733 activity;

    CacheSyncTask()
    {
    }

    @Override
    protected final Object doInBackground(Object... params) {
      Playlist currentPlaylist = this.activity.playlist;
      boolean changed = false;
      if ((currentPlaylist != null) && (this.activity.audioCache != null)) {
        // storageAvailable comes from NetworkUtils.isWifi() and gates the pin checks below;
        // connected gates restarting queued downloads.
        boolean storageAvailable = NetworkUtils.isWifi();
        boolean connected = NetworkUtils.isOnline();
        if (this.activity.audioService != null) {
          boolean samePlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
          // When the service plays another playlist, the empty item stands in for the playing
          // item.
          AudioItem playingItem = samePlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = this.activity.playlist.size();
          for (int index = 0; (index < count) && (!isCancelled()); index++) {
            AudioItem item = this.activity.playlist.getItem(index);
            if (item != null) {
              String uri = item.uri;
              boolean isPlayingItem = item.isSameAs(playingItem);
              if (this.activity.audioCache.isItemSaved(uri)) {
                CacheItem cacheItem = this.activity.audioCache.getItem(uri);
                // Pinned items lose their pin when the flag is false or the file is gone. Unpinned
                // DOWNLOADED items are pinned when the file exists, or reset to NONE when it does
                // not.
                if (cacheItem.pinned) {
                  if (!(storageAvailable && this.activity.cachedFileExists(cacheItem.fileName))) {
                    this.activity.audioCache.setItemFlag(uri, false);
                    changed = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName))
                    this.activity.audioCache.setItemFlag(uri, true);
                  else {
                    this.activity.audioCache.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                  changed = true;
                }
                CacheItem.CacheState cacheState = cacheItem.state;
                // Queued items resume downloading while online, but only for downloadable items
                // that are not live streams. Items marked PLAYING or STREAMING that are no longer
                // the current track are set to STOPPED.
                if ((connected) && (cacheState == CacheItem.CacheState.QUEUED)) {
                  if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                    this.activity.audioCache.requestDownload(item.uri, false);
                  }
                }
                else if (((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) && ((!samePlaylist) || (!isPlayingItem))) {
                  this.activity.audioCache.setItemState(uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
              // The current item's cache state follows the service: STREAMING or PLAYING while
              // playing, PAUSED when paused; a stopped service leaves it unchanged.
              if ((samePlaylist) && (isPlayingItem)) {
                CacheItem.CacheState newState;
                if (this.activity.audioService.isPlaying())
                {
                  if (this.activity.audioService.isStreaming()) {
                    newState = CacheItem.CacheState.STREAMING;
                  }
                  else
                    newState = CacheItem.CacheState.PLAYING;
                }
                else {
                  if (!this.activity.audioService.isPaused()) {
                    continue;
                  }
                  newState = CacheItem.CacheState.PAUSED;
                }
                this.activity.audioCache.setItemState(uri, newState);
                changed = true;
              }
            }
          }
        }
        else
        {
          // With no service, only the pin and DOWNLOADED reconciliation runs; every branch that is
          // not skipped marks a change.
          int count = this.activity.playlist.size();
          for (int index = 0; (index < count) && (!isCancelled()); index++) {
            AudioItem item = this.activity.playlist.getItem(index);
            if (item != null) {
              String uri = item.uri;
              if (this.activity.audioCache.isItemSaved(uri)) {
                CacheItem cacheItem = this.activity.audioCache.getItem(uri);

                if (cacheItem.pinned) {
                  if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName)) {
                    continue;
                  }
                  this.activity.audioCache.setItemFlag(uri, false);
                } else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (storageAvailable && this.activity.cachedFileExists(cacheItem.fileName))
                    this.activity.audioCache.setItemFlag(uri, true);
                  else {
                    this.activity.audioCache.setItemState(uri, CacheItem.CacheState.NONE);
                  }
                }
                changed = true;
              }
            }
          }
        }
      }
      else if (this.activity.playlist != null)
      {
        AudioCacheService cacheService = this.activity.audioCache;
      }
      return changed;
    }

    @Override
    protected final void onCancelled()
    {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean changed = (Boolean)result;
      // Only a finished, uncancelled pass that changed something redraws the list, and only while
      // the list view exists.
      if ((!isCancelled()) && (changed) && (this.activity.recyclerView != null)) {
        RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
        if (adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }
}
