/*
 * Runs a radio playlist screen. It gets a playlist of tracks in one of two ways: it loads or
 * expands one through the playlist-manager service, or it builds one straight from resource
 * arrays, and it shows the tracks in a RecyclerView. Play, pause, stop, skip and per-track menu
 * actions go to a bound AudioService as action intents. Results come back as local broadcasts to
 * inner receivers, which update the title, the time text, the play/pause buttons and the list.
 * onStart binds the service and registers the receivers, and onStop undoes both, so service fields
 * may be null between those calls. Track details are fetched behind two numbered dialogs: 3 is the
 * progress dialog and 2 shows the details.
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

/**
 * Implements the adapter's click and context-menu callbacks, so the adapter built in refreshList
 * reports each tap and long-press straight back here as a list position.
 */
public class Radio245737 extends AndromoActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener, PlaylistEvents.OnTrackSelectedListener, PlaylistEvents.ContextListener {

  /**
   * Shared by every instance of this activity; isParentReachable asks it whether a parent activity
   * can be reached under the "material" key.
   */
  private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
  private static boolean firstLaunch = true;
  /**
   * -1 means nothing is selected. It is passed to AppLabels for the fallback share text.
   */
  int selectedIndex = -1;
  /**
   * Track position waiting on a permission or write-settings prompt, -1 when nothing waits. It is
   * always set and reset together with pendingAction.
   */
  private int pendingTrackIndex = -1;
  /**
   * Sound type waiting on a prompt: 1 ringtone, 2 notification, 3 alarm, the same values as the
   * context-menu groups. The value also serves as the permission request code, which is how
   * onRequestPermissionsResult routes the answer.
   */
  private int pendingAction = -1;
  private LocalBroadcastManager broadcastManager;
  /**
   * Last text set as the track title. It is saved as "StatusText" and compared with the no-track
   * string to decide whether a stop or a now-playing change should blank the title.
   */
  private String statusText;
  /**
   * True from a bindService call until onStop unbinds, so onStart does not bind a second time
   * before onServiceConnected arrives.
   */
  private boolean bindPending;
  private AudioServiceReceiver audioReceiver;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  /**
   * Background colour for the controls bar; it is stored only when onToolbarSwatchReady gets a
   * colour other than -1.
   */
  private int toolbarColor;
  /**
   * Content view of dialog 2. onCreateDialog inflates it and onPrepareDialog fills it each time
   * the dialog is shown.
   */
  private View trackInfoView;
  /**
   * Vertical scroll offset of the details dialog. It is saved across recreation and reapplied
   * after the description text is set.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  /**
   * Multi-line listener statistics for a live stream; it is empty for other tracks, and an empty
   * value hides its section in the dialog.
   */
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Track whose details are being fetched. It is non-null while dialog 3 is in progress and is
   * saved as "GettingTrackInfo", so onCreate can tell that a fetch was under way.
   */
  AudioItem trackInfoItem;
  /**
   * Running details fetch, kept so that cancelling dialog 3 or destroying the activity can stop
   * it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * Stream URI whose statistics request failed last; isNewHtml compares against it to skip a
   * repeat request. Being volatile, a write is visible to any thread that reads it.
   */
  volatile String lastBadHtml;
  /**
   * True when the track resources need expanding by the playlist manager. In that case the
   * playlist is loaded from and saved to the JSON file rather than built in place.
   */
  private boolean playlistExpandable;
  /**
   * Request to start track 0 once both the playlist and the service are ready; each path that acts
   * on it clears it.
   */
  private boolean pendingRefresh;
  private boolean retaining;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  /**
   * The refresh menu item, or null when the menu does not contain it; the refresh spinner is
   * attached to it as its action view.
   */
  private MenuItem refreshItem;
  /**
   * Records that the refresh spinner should be showing while no menu item exists yet, so
   * onCreateOptionsMenu can start it later; it is saved across recreation.
   */
  private boolean progressRunning;
  /**
   * Whether the refresh menu item is kept in the menu; it is set from the expandability of the
   * playlist.
   */
  private boolean needRefresh;
  /**
   * True while dialog 2 is meant to be visible. onPrepareDialog fills the dialog only when it is
   * true, and dismissing the dialog clears it.
   */
  boolean showingTrackInfo;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra. It is played once both the
   * playlist and the service are available, then reset to -1.
   */
  private int autoPlayTrack = -1;
  private Playlist playlist;
  private CacheConnectionHandle cacheHelper;
  private SeekBar seekBar;
  private TextView currentTimeView;
  private TextView trackTitleView;
  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private AudioCacheService cacheService;
  private boolean cacheBound;
  /**
   * Background cache-state sync; onStop cancels it.
   */
  private CacheSyncTask cacheTask;
  private PlayerType playerKind = PlayerType.STREAM;
  /**
   * A single Toast reused by showToast, so each message updates the same toast instead of creating
   * a new one.
   */
  private Toast toast = null;
  /**
   * Tint for the control buttons and texts, replaced by applyToolbarColor; the initial constant
   * stands until then.
   */
  private int primaryColor = -536870913;
  private int accentColor = -536870913;
  private boolean serviceBound = false;
  /**
   * Switches for the context-menu sound and share entries. All start false here, and
   * onCreateItemContextMenu and onContextItemSelected act on an entry only when its switch is
   * true.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = false;
  /**
   * When false, onCreateOptionsMenu removes the share action from the toolbar.
   */
  private boolean shareInMenu = false;
  /**
   * Phase of the blink: each tick of titleBlinker shows or hides the current-time view according
   * to it, then flips it.
   */
  private boolean titleBlinkOn = false;
  /**
   * Created on the thread that constructs the activity, so runnables posted to it run there. The
   * background fetch callbacks use it for all dialog and view work.
   */
  private final Handler handler = new Handler();
  private int displayRotation = -1;
  private AudioService audioService;
  /**
   * Callback for the AudioService binding that onStart or playTrack starts.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      // Unwraps the service object from the binder's serviceRef holder and casts it to
      // AudioService.
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      serviceBound = true;
      // Refreshes the title, time and buttons now that the service state can be read.
      updatePlaybackState();
      // When this screen's playlist is the one loaded and the service is paused, the blinker for
      // the time view is stopped.
      if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
        if (titleBlinker != null) {
          titleBlinker.stop();
        }
      }

      // Reconciles the two playlists. A service with no tracks gets this screen's list. If the
      // service already holds an equivalent list, that list becomes this screen's playlist, so
      // both sides share one object and its current index. A different non-empty list in the
      // service is left in place.
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist == null || servicePlaylist.size() == 0) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setAutoPlay(false);
        } else if (playlist.isSameAs(servicePlaylist)) {
          playlist = servicePlaylist;
          audioService.playerType = 3;
          audioService.setAutoPlay(false);

          // Points the adapter at the shared instance, so the list shows the same object that the
          // service advances.
          AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
          if (adapter != null) {
            adapter.setPlaylist(servicePlaylist);
          }
        }

        // A deferred auto-play from the launch intent takes precedence over the generic
        // start-at-zero request, and both flags are cleared after use so neither fires twice.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          pendingRefresh = false;
        } else if (pendingRefresh) {
          playTrack(0);
          pendingRefresh = false;
        }
      }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      serviceBound = false;
    }
  };
  /**
   * Callback for an AudioCacheService binding. On connect it stores the service, names its current
   * cache file, and merges in this screen's own cache file.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheBound = true;
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.loadAndMerge("Radio245737_cache.dat");
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
      cacheBound = false;
      cacheHelper = null;
    }
  };
  /**
   * The runnable given to BlinkController toggles the current-time view between visible and
   * invisible, using titleBlinkOn as the phase.
   */
  private BlinkController titleBlinker = new BlinkController(new Runnable() {
    @Override
    public final void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
        titleBlinkOn = !titleBlinkOn;
      }
    }
  });
  /**
   * Copies the service position into the time text, and into the seek bar when one exists. It
   * reposts itself every 1000 ms while the service is playing; once playback stops it is not
   * reposted, so the loop ends by itself.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public final void run() {
      if (audioService != null) {
        int position;
        if (seekBar != null) {
          position = audioService.getPosition();
          // A position of -1 means the service has none, and the text then falls back to "0:00".
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            seekBar.postDelayed(progressUpdater, 1000L);
          }
        } else {
          // Without a seek bar, only the time text is updated, and the next tick is posted through
          // the time view instead.
          position = audioService.getPosition();
          if (position != -1) {
            setCurrentTimeText(TimeFormatter.format(position));
          } else {
            setCurrentTimeText("0:00");
          }

          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressUpdater, 1000L);
          }
        }
      }
    }
  };

  /**
   * Builds the share text for a track. With a title, any non-empty artist, album and year are
   * appended in parentheses, separated by commas, then the URI for remote tracks. Without a title,
   * the URI alone is used. For example, title "Song", album "Live", year "1999" and no artist give
   * "Song (Live, 1999)".
   */
  private String buildTrackLabel(AudioItem item) {
    String trackLabel = "";
    if (item != null) {
      trackLabel = item.title;
      if (trackLabel != null && trackLabel.length() > 0) {
        String artist = item.artist;
        String album = item.album;
        String year = item.year;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        // Opens the parentheses only when at least one of the three extra fields has text, so a
        // bare title gets no empty "()".
        if (hasArtist || hasAlbum || hasYear) {
          trackLabel = trackLabel + " (";
          if (hasArtist) {
            trackLabel = trackLabel + artist;
            if (hasAlbum) {
              trackLabel = trackLabel + ", " + album;
            }

            if (hasYear) {
              trackLabel = trackLabel + ", " + year;
            }
          } else if (hasAlbum) {
            trackLabel = trackLabel + album;
            if (hasYear) {
              trackLabel = trackLabel + ", " + year;
            }
          } else if (hasYear) {
            trackLabel = trackLabel + year;
          }

          trackLabel = trackLabel + ")";
        }

        // Remote tracks get their URI appended, separated by a space when a label already exists.
        if (item.isRemote()) {
          if (trackLabel.length() > 0) {
            trackLabel = trackLabel + " ";
          }

          trackLabel = trackLabel + item.uri;
        }
      } else {
        // The title is missing or empty, so the URI is used alone; a null or empty URI leaves the
        // label empty.
        trackLabel = "";
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          trackLabel = item.uri;
        }
      }
    }

    // The label, possibly empty, is formatted into the listening_to string in every case,
    // including a null item.
    return getString(R.string.listening_to, trackLabel);
  }

  /**
   * Sets a track as ringtone, notification or alarm sound once the external-storage write
   * permission is held. Without the permission it either shows a rationale dialog first or asks
   * directly, passing the type as the request code, and onRequestPermissionsResult finishes the
   * job with pendingTrackIndex. With the permission it acts at once.
   */
  private void prepareSetSound(int type, int position) {
    pendingAction = type;
    pendingTrackIndex = position;
    // Zero is PackageManager.PERMISSION_GRANTED, so any other value means the permission is
    // missing.
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which) {
            // -1 is the positive button and -2 the negative one. Only the positive button asks for
            // the permission; every other outcome drops the pending pair.
            switch(which) {
              case -2:
                pendingAction = -1;
                pendingTrackIndex = -1;
                break;
              case -1:
                ActivityCompat.requestPermissions(Radio245737.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingAction);
                break;
              default:
                pendingAction = -1;
                pendingTrackIndex = -1;
            }

          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog) {
            pendingAction = -1;
            pendingTrackIndex = -1;
          }
        });
      } else {
        // No rationale is needed, so the system prompt is shown straight away, with the type as
        // request code.
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
      }

    } else {
      // Maps the menu type to setRingtone's type: 1 and 2 pass through and 3 becomes 4, the value
      // getSoundTypeName treats as the alarm sound.
      switch(type) {
        case 1:
          setRingtone(position, 1);
          break;
        case 2:
          setRingtone(position, 2);
          break;
        case 3:
          setRingtone(position, 4);
      }

      // The pair is cleared here only because the work ran synchronously; the permission paths
      // clear it in their own callbacks.
      pendingAction = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Asks the playlist manager service to load the saved JSON file, sending maxAge in milliseconds
   * as its max-age extra. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
   * broadcast, which PlaylistManagerReceiver handles.
   */
  private void loadPlaylist(long maxAge) {
    Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245737.PlaylistManager.action.LOAD", null, this, Radio245737_PlaylistManager.class);
    intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245737_playlist.json");
    intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
    startService(intent);
  }

  /**
   * Fills and shows the details for a live stream. The fetch state is cleared at once; the dialog
   * work is posted to the handler, which swaps progress dialog 3 for details dialog 2.
   */
  private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
    trackInfoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public final void run() {
          removeDialog(3);
          String shoutcast;
          // Only the stats object is checked against ListenerStats.empty(), by reference, so only
          // that shared instance counts as no data.
          if (stats != null && stats != ListenerStats.empty()) {
            String separator = System.getProperty("line.separator");
            // A non-empty song title is placed under the station title after a blank line, because
            // of the two separators.
            if (stats.getSongTitle().length() > 0) {
              trackInfoTitle = item.title + separator + separator + stats.getSongTitle();
            } else {
              trackInfoTitle = item.title;
            }

            int statusRes;
            // A non-zero online field picks the online status string.
            if (stats.online != 0) {
              statusRes = R.string.metadata_status_online;
            } else {
              statusRes = R.string.metadata_status_offline;
            }

            // Builds five lines joined by the platform line separator: online status, current and
            // unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcast = getString(statusRes) + separator + getString(R.string.metadata_current_listeners, Integer.valueOf(stats.currentListeners), Integer.valueOf(stats.uniqueListeners)) + separator + getString(R.string.metadata_peak_listeners, Integer.valueOf(stats.peakListeners)) + separator + getString(R.string.metadata_max_listeners, Integer.valueOf(stats.maxListeners)) + separator + getString(R.string.metadata_bitrate, Integer.valueOf(stats.bitrate));
          } else {
            trackInfoTitle = item.title;
            shoutcast = "";
          }

          trackInfoShoutcast = shoutcast;
          // Streams get no artist, album or year here, so onPrepareDialog hides those three
          // sections.
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          isNewHtml(item.uri);
        }
      });
    }

  }

  /**
   * Applies the mode both to this screen's playlist and to the service's playlist, which may be
   * the same object. It then stores the mode as PLAYLIST_MODE, which getPlaybackOrder reads first,
   * and shows the message if there is one.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      playlist.shuffleMode = mode;
    }

    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }

    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }

    // The mode is stored even when neither playlist exists, so a later playlist build picks it up
    // through getPlaybackOrder.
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
   * Sends the mode to the service through setRepeatMode and sets it on the local playlist. It then
   * stores the mode as REPEAT_MODE, which getSavedRepeatMode reads first, and shows the message if
   * there is one.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }

    if (playlist != null) {
      playlist.repeatMode = mode;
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

  /**
   * OK and Cancel share one listener, which tells them apart by the button value. Dismissing the
   * dialog with back or an outside touch goes to cancelListener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
    (new android.support.v7.app.AlertDialog.Builder(this)).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Shows pause in place of play only when the service is playing and this screen's playlist is
   * the active one; otherwise play shows. The buttons are looked up lazily if they are not cached
   * yet.
   */
  private void updatePlayButtons(boolean playing) {
    // Playback of some other playlist leaves this screen showing play.
    playing = playing && isPlaylistActive();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }

    if (playButton != null) {
      if (playing) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      if (playing) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }

  }

  /**
   * True when url is non-null and differs from the last URI whose statistics failed. A null url
   * gives false, which sends live streams straight to the plain details.
   */
  private boolean isNewHtml(String url) {
    return url != null && !url.equals(lastBadHtml);
  }

  /**
   * Used when Settings.System.canWrite is false. It explains the need, then opens the system
   * write-settings screen for this package with request code 50. onActivityResult then either
   * resumes the pending pair or drops it.
   */
  private void prepareWriteSettings(int type, int position) {
    pendingAction = type;
    pendingTrackIndex = position;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which) {
        switch(which) {
          case -2:
            pendingAction = -1;
            pendingTrackIndex = -1;
            break;
          case -1:
            // This action opens the system page where the user grants this package permission to
            // change system settings.
            Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
            intent.setData(Uri.parse("package:com.beldanix.show.de.piolin.radio"));
            // Request code 50 is the one onActivityResult checks.
            startActivityForResult(intent, 50);
            break;
          default:
            pendingAction = -1;
            pendingTrackIndex = -1;
        }

      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog) {
        pendingAction = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  // Carries the service's current track and state over to a newly loaded playlist.
  private void syncServicePlaylist(Playlist loaded) {
    // Nothing happens without a connected service or a loaded list.
    if (audioService != null && loaded != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.prepare();
        // When the service already uses this screen's current playlist object, only its state is
        // copied below. Otherwise the service's list must be equivalent to the loaded one, or the
        // method returns without touching the service.
        if (!servicePlaylist.equals(playlist)) {
          if (!servicePlaylist.isSameAs(loaded)) {
            return;
          }

          // The service playlist's index is trusted only if it still points at the service's
          // current item. Otherwise the current item is looked up in the loaded list, first as an
          // item and then by its URI, giving -1 if it is absent.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = loaded.indexOf(current);
              if (index == -1) {
                index = loaded.indexOf(current.uri);
              }
            } else {
              index = -1;
            }
          }

          // An index outside the loaded list, including -1, leaves the loaded list's current index
          // unchanged.
          if (loaded.isValidIndex(index)) {
            loaded.setCurrentIndex(index);
          }
        }

        // Copied on both remaining paths, so the loaded list reports the service's state.
        loaded.playbackState = audioService.getPlaybackState();
      }

      // Also reached when the service had no playlist; the loaded list then becomes the service's
      // playlist.
      audioService.setPlaylist(loaded);
      audioService.playerType = 3;
    }
  }

  /**
   * Null or empty messages are ignored.
   */
  private void showToast(String message) {
    if (message != null && message.length() > 0) {
      // The toast is created once with empty text; later calls only replace the text and show it
      // again.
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
   * Tints the controls. A colour of -1 means none was given: the primary colour is read from the
   * toolbar theme when that attribute resolves, otherwise the previous value stays. The accent
   * colour starts as the primary and is then derived from it through the same theme. Play, pause,
   * stop, the track title and the time view all get the primary colour.
   */
  private void applyToolbarColor(int color) {
    if (color == -1) {
      int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
      if (toolbarTheme != 0) {
        primaryColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarTheme));
      }
    } else {
      primaryColor = color;
    }

    // The accent keeps the primary colour when the toolbar theme attribute does not resolve.
    accentColor = primaryColor;
    int toolbarTheme = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
    if (toolbarTheme != 0) {
      accentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
    }

    ImageView btnPlay = (ImageView) findViewById(R.id.play);
    if (btnPlay != null) {
      btnPlay.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView btnPause = (ImageView) findViewById(R.id.pause);
    if (btnPause != null) {
      btnPause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(primaryColor);
    }

    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(primaryColor);
    }

    ImageView btnStop = (ImageView) findViewById(R.id.stop);
    if (btnStop != null) {
      btnStop.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

  }

  /**
   * Hands the track to SetRingtoneService together with the playlist's audio folder and the type:
   * 1 ringtone, 2 notification, 4 alarm. It refuses with a toast when external storage is not
   * mounted, there is no playlist or item, the track is a live stream, or a ringtone is asked for
   * on a device without a phone radio.
   */
  private void setRingtone(int position, int type) {
    if (isStorageMounted()) {
      AudioItem item = null;
      if (playlist != null) {
        if (playlist.isValidIndex(position)) {
          item = playlist.getItem(position);
        }

        if (item != null) {
          // A live stream is refused because it is not a single stored file, and the toast names
          // the sound type.
          if (item.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
          } else if (!hasTelephony() && type == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          } else {
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
            intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_TYPE", type);
            this.startService(intent);
          }
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundTypeName(type)}), Toast.LENGTH_LONG).show();
    }

  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }

    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }

  }

  /**
   * Marks trackIndex as current on the local playlist, hands the playlist to the service and
   * starts the service's play action with that index. Nothing is sent while the adapter has no
   * item there or the service is not connected.
   */
  private void playTrack(int trackIndex) {
    if (playlist != null) {
      playlist.setCurrentIndex(trackIndex);
    }

    // The item is read from the adapter, so a position the adapter does not hold sends nothing.
    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    AudioItem item = null;
    if (adapter != null) {
      item = (AudioItem) adapter.getItem(trackIndex);
    }

    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setAutoPlay(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", trackIndex);
      startService(intent);
      // Clearing the cached view makes updatePlaybackState set the title again from the service's
      // now-playing text.
      trackTitleView = null;
      // If the binding was lost, it rebinds with flag 1 (BIND_AUTO_CREATE); otherwise the controls
      // are refreshed at once.
      if (!serviceBound) {
        bindPending = true;
        bindService(intent, audioConnection, 1);
      } else {
        updatePlaybackState();
      }
    }

  }

  /**
   * Stores the text in statusText even when the view is missing, so onSaveInstanceState can save
   * it and the receivers can compare against it.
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
   * Accepts setRingtone's types 1, 2 and 4. Type 3 and every other value throw, so callers must
   * map the alarm menu group 3 to 4 first.
   */
  private String getSoundTypeName(int type) {
    switch(type) {
      case 1:
        return getString(R.string.ringtone);
      case 2:
        return getString(R.string.notification_sound);
      case 3:
      default:
        throw new IllegalArgumentException("Invalid type: " + type);
      case 4:
        return getString(R.string.alarm_sound);
    }
  }

  private static String getEventName() {
    return ("Radio").toLowerCase() + "_event";
  }

  /**
   * Asks the manager to rebuild the playlist from the resource arrays. It publishes a playlist
   * built with the id, automatic source, saved shuffle order and repeat off, then starts the
   * manager's EXPAND action with the array ids and a request to save afterwards. The spinner runs
   * until a PLAYLIST_EXPANDED broadcast, or an error with status ERROR_EXPANDING, stops it.
   */
  private void expandPlaylist() {
    Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245737.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Radio245737_PlaylistManager.class);
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.id = "Radio245737/radio_playlist_28";
    expander.source = Playlist.PlaylistSource.AUTOMATIC;
    expander.shuffleMode = getPlaybackOrder();
    expander.repeatMode = Playlist.RepeatMode.OFF;
    expander.ownerClassName = getClass().getName();
    // Published through the manager's static setter; PlaylistManagerReceiver reads the result back
    // with getCurrentPlaylist.
    Radio245737_PlaylistManager.setCurrentPlaylist(expander.build());
    intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID", R.array.Radio245737_track_files);
    intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio245737_track_titles);
    intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio245737_track_descriptions);
    intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio245737_track_types);
    intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245737_playlist.json");
    intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    this.startService(intent);
    // Starts the spinner, or defers it to onCreateOptionsMenu if the menu item does not exist yet.
    this.startRefreshAnimation();
  }

  /**
   * Creates the adapter on first use and later only swaps its playlist. A pending auto-play runs
   * only when the service is stopped, or when it is paused on a different playlist. The request is
   * cleared either way.
   */
  private void refreshList() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio245737));
      } else {
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }

      // Scrolls back to the first fully visible row saved by saveScrollPosition.
      restoreScrollPosition();
      if (playlist != null && audioService != null) {
        boolean isActive;
        if (autoPlayTrack >= 0) {
          isActive = playlist.isSameAs(audioService.getPlaylist());
          // && binds tighter than ||, so the track plays when the service is stopped, or when it
          // is paused on another playlist. A playing service is not interrupted, and the request
          // is dropped in that case.
          if (audioService.isStopped() || audioService.isPaused() && !isActive) {
            playTrack(autoPlayTrack);
          }

          autoPlayTrack = -1;
          pendingRefresh = false;
        } else if (pendingRefresh) {
          isActive = playlist.isSameAs(audioService.getPlaylist());
          if (audioService.isStopped() || audioService.isPaused() && !isActive) {
            playTrack(0);
          }

          pendingRefresh = false;
        }
      }
    }

  }

  /**
   * Preferences file holding PLAYLIST_MODE and REPEAT_MODE. It is separate from the
   * activity-private preferences that hold the list position.
   */
  private SharedPreferences getPrefs() {
    return this.getSharedPreferences("com.beldanix.show.de.piolin.radio.AudioActivity", 0);
  }

  /**
   * Order of precedence: the saved PLAYLIST_MODE, then the local playlist's mode, then the
   * service's mode, then SEQUENTIAL.
   */
  private Playlist.ShuffleMode getPlaybackOrder() {
    Playlist.ShuffleMode shuffleMode = null;
    SharedPreferences prefs = getPrefs();
    String saved = prefs != null ? prefs.getString("PLAYLIST_MODE", null) : null;
    if (saved != null) {
      // valueOf throws IllegalArgumentException when the saved text is not the name of a
      // ShuffleMode constant.
      shuffleMode = Playlist.ShuffleMode.valueOf(saved);
    }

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
   * The saved REPEAT_MODE wins; otherwise the playlist's own mode is used, or OFF when there is no
   * playlist or it has no mode.
   */
  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences prefs = getPrefs();
    String saved = prefs != null ? prefs.getString("REPEAT_MODE", null) : null;
    if (saved != null) {
      return Playlist.RepeatMode.valueOf(saved);
    }

    return playlist != null && playlist.repeatMode != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  /**
   * Reads listIndex from the activity's own preferences, defaulting to 0, the top of the list.
   */
  private void restoreScrollPosition() {
    int listIndex = 0;
    SharedPreferences prefs = this.getPreferences(0);
    if (prefs != null) {
      listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }

  }

  /**
   * Stores the first fully visible row as listIndex, and, when a playlist exists, its playback
   * state name and current index.
   */
  private void saveScrollPosition() {
    if (layoutManager != null) {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      // -1 means no row is fully visible, for example in an empty list, and is stored as 0.
      if (listIndex == -1) {
        listIndex = 0;
      }

      SharedPreferences prefs = this.getPreferences(0);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", listIndex);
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
   * True only when this screen's playlist is equivalent, by isSameAs, to the one loaded in the
   * service. Most controls and every receiver action depend on this check.
   */
  private boolean isPlaylistActive() {
    return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
  }

  /**
   * Before API level 23 there is no runtime grant for writing system settings, so the result is
   * true there.
   */
  private boolean canWriteSettings() {
    return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
  }

  /**
   * getPhoneType() returns 0 for PHONE_TYPE_NONE. A missing TelephonyManager counts as having
   * telephony.
   */
  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) this.getSystemService("phone");
    return tm == null || tm.getPhoneType() != 0;
  }

  /**
   * Compares against the value of Environment.MEDIA_MOUNTED.
   */
  private static boolean isStorageMounted() {
    return "mounted".equals(Environment.getExternalStorageState());
  }

  /**
   * With a menu item, the spinner layout replaces its icon and the deferred flag becomes false.
   * Without one, progressRunning records that onCreateOptionsMenu should start the spinner later.
   */
  private void startRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
    }

    progressRunning = refreshItem == null;
  }

  /**
   * Restores the refresh icon when the item exists and clears the deferred start flag in both
   * cases.
   */
  private void stopRefreshAnimation() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
      progressRunning = false;
    } else {
      progressRunning = false;
    }

  }

  /**
   * Acts only when this screen's playlist is active in the service. It sets the title when no
   * title view is cached, shows the position, starts the one-second updater while playing and
   * syncs the play/pause buttons.
   */
  private void updatePlaybackState() {
    if (audioService != null && isPlaylistActive()) {
      // Without a current track only the time text is reset to "0:00".
      if (audioService.hasTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int position = audioService.getPosition();
        if (position != -1) {
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying() && currentTimeView != null) {
          currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      } else {
        setCurrentTimeText("0:00");
      }

      updatePlayButtons(audioService.isPlaying());
    }

  }

  /**
   * Publishes the current playlist through the manager's static setter, then starts its SAVE
   * action for the same JSON file that loadPlaylist reads.
   */
  private void savePlaylist() {
    Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245737.PlaylistManager.action.SAVE", null, this, Radio245737_PlaylistManager.class);
    intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME", "Radio245737_playlist.json");
    Radio245737_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Negative positions come from taps that hit no row and are ignored.
   */
  @Override
  public void onItemClick(int position) {
    if (position < 0) {
      return;
    }

    this.playTrack(position);
    getEventName();
    this.getActivityTitleForAnalytics();
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null) {
      if (playlist.isValidIndex(position)) {
        AudioItem item = playlist.getItem(position);
        if (item != null) {
          menu.setHeaderTitle(item.title);
          // Track info is offered only when the item exists; otherwise the header falls back to a
          // generic title.
          menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
          menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneAllowed && hasTelephony()) {
          menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }

        if (notificationAllowed) {
          menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }

        if (alarmAllowed) {
          menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        if (shareAllowed) {
          menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
      }

    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio245737_activity_title);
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
    return this.getResources().getStringArray(R.array.activity_000_classes);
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

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    if (requestCode == 50) {
      if (canWriteSettings()) {
        // Both values must still be set; a cleared pair means the request was abandoned in the
        // meantime.
        if (pendingAction != -1 && pendingTrackIndex != -1) {
          prepareSetSound(pendingAction, pendingTrackIndex);
        }
      } else {
        pendingAction = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public void onClick(View view) {
    if (view != null) {
      int itemId = view.getId();
      if (itemId == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          // Play resumes at the playlist's current index, or at 0 without a playlist.
          intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else if (itemId == R.id.pause) {
        if (audioService != null) {
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
      } else if (itemId == R.id.stop) {
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
      } else {
        RecyclerView.Adapter adapter;
        if (itemId == R.id.prev) {
          // With the service on another playlist, only the local selection moves and nothing
          // plays.
          if (isPlaylistActive()) {
            startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
          } else if (playlist != null) {
            playlist.previous();
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        } else if (itemId == R.id.next) {
          if (isPlaylistActive()) {
            startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
          } else if (playlist != null) {
            playlist.advance(Playlist.AdvanceReason.MANUAL);
            adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
        } else if (itemId == R.id.indicator_shuffle) {
          // Any mode other than SEQUENTIAL counts as on, so the tap switches to SEQUENTIAL.
          if (this.getPlaybackOrder() == Playlist.ShuffleMode.SEQUENTIAL) {
            this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
          } else {
            this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
          }
        } else if (itemId == R.id.indicator_repeat) {
          String repeatText = null;
          // Starts from the stored mode rather than the playlist's, so the cycle follows what was
          // last saved.
          Playlist.RepeatMode current = this.getSavedRepeatMode();
          switch(current) {
            case ALL_TRACKS:
              current = Playlist.RepeatMode.OFF;
              repeatText = this.getString(R.string.repeat_is_off);
              break;
            case OFF:
              current = Playlist.RepeatMode.ONE_TRACK;
              repeatText = this.getString(R.string.repeating_current_song);
              break;
            case ONE_TRACK:
              current = Playlist.RepeatMode.ALL_TRACKS;
              repeatText = this.getString(R.string.repeating_all_songs);
          }

          this.setRepeatMode(current, repeatText);
        }

      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id is the track position set in onCreateItemContextMenu. -1 is left to the superclass.
    int index = item.getItemId();
    if (index != -1) {
      // The group id picks the action. 6 fetches track info through dialog 3. 1 to 3 set a sound,
      // first obtaining write-settings access where needed. 4 shares. 11 to 19 handle downloads,
      // playback and the cache for one row. Unknown groups go to the superclass.
      int actionType = item.getGroupId();
      if (actionType != 6) {
        AudioItem trackItem;
        Intent intent = null;
        switch(actionType) {
          case 1:
            // Each sound group acts only when its switch is on, and write-settings access is
            // checked before the storage permission.
            if (ringtoneAllowed) {
              if (canWriteSettings()) {
                prepareSetSound(1, index);
              } else {
                prepareWriteSettings(1, index);
              }
            }
            break;
          case 2:
            if (notificationAllowed) {
              if (canWriteSettings()) {
                prepareSetSound(2, index);
              } else {
                prepareWriteSettings(2, index);
              }
            }
            break;
          case 3:
            if (alarmAllowed) {
              if (canWriteSettings()) {
                prepareSetSound(3, index);
              } else {
                prepareWriteSettings(3, index);
              }
            }
            break;
          // Shares the track's label as plain text through a chooser-free SEND intent; missing
          // playlist or item gives a toast instead.
          case 4:
            if (shareAllowed) {
              if (playlist != null) {
                trackItem = playlist.getItem(index);
                if (trackItem != null) {
                  String shareText = this.buildTrackLabel(trackItem);
                  // An empty label falls back to the app label picked by selectedIndex.
                  if (shareText.length() == 0) {
                    shareText = this.getString(R.string.listening_to, new Object[]{AppLabels.getLabel(this, selectedIndex)});
                  }

                  intent = new Intent("android.intent.action.SEND");
                  intent.setType("text/plain");
                  intent.putExtra("android.intent.extra.TEXT", shareText);
                } else {
                  Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
              } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
              }

              if (intent != null) {
                this.startActivity(intent);
              }
            }
            break;
          // Downloads the track, then plays it. The play intent for this row is wrapped in a
          // PendingIntent, together with a second PendingIntent that reloads the saved playlist,
          // and handed to the cache service to fire after the download. Only downloadable tracks
          // that are not live streams qualify.
          case 11:
            if (playlist != null) {
              trackItem = playlist.getItem(index);
              if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                // Each PendingIntent takes its own request code from RequestCodes.next(), keeping
                // the two distinct.
                int requestCode = RequestCodes.next();
                Playlist playback = playlist;
                String autoPlayTitle = trackItem.title;
                intent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.PLAY", null, this, AudioService.class);
                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", index);
                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                if (playback != null) {
                  intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_ID", playback.id);
                }

                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_MANAGER_PREFIX", Radio245737_PlaylistManager.getActionPrefix());
                if (autoPlayTitle != null && !autoPlayTitle.isEmpty()) {
                  intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TITLE", autoPlayTitle);
                }

                // Lets the playback side reload this screen's saved playlist when it fires later.
                Intent load = Radio245737_PlaylistManager.createLoadIntent(this, "Radio245737_playlist.json");
                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), load, 0));
                PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, intent, 0);
                // The bound cache service is used when present; otherwise the service is started
                // with a DOWNLOAD action that carries the same auto-play intent.
                if (autoPlayIntent != null) {
                  if (cacheService != null) {
                    cacheService.downloadFile(trackItem.uri, false, true, autoPlayIntent);
                  } else {
                    Intent downloadIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", trackItem.uri);
                    downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT", autoPlayIntent);
                    this.startService(downloadIntent);
                  }

                  getEventName();
                  getActivityTitleForAnalytics();
                } else {
                  Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                }
              }
            }
            break;
          // Plain download with auto-play off, again limited to downloadable tracks that are not
          // live streams.
          case 12:
            if (playlist != null) {
              trackItem = playlist.getItem(index);
              if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                if (cacheService == null) {
                  intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", trackItem.uri);
                  intent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", false);
                  this.startService(intent);
                } else {
                  cacheService.requestDownload(trackItem.uri, false);
                }
              }
            }
            break;
          // Cancelling needs the bound cache service; without it nothing happens.
          case 13:
            if (playlist != null && cacheService != null) {
              trackItem = playlist.getItem(index);
              if (trackItem != null) {
                cacheService.cancelDownload(trackItem.uri);
              }
            }
            break;
          // Groups 14 and 15 both play the row.
          case 14:
          case 15:
            playTrack(index);
            getEventName();
            getActivityTitleForAnalytics();
            break;
          // Pause here, and stop in group 17, act only when the row is the current track of the
          // playlist the service holds; otherwise nothing happens.
          case 16:
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              this.startService(intent);
            }
            break;
          case 17:
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
              audioService.playerType = 3;
              audioService.setAutoPlay(false);
              intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              this.startService(intent);
            }
            break;
          // Rewinds the row to 0 if it is the current track of the active playlist. It resets the
          // row's cached size to 0 whenever the cache service is present, and redraws the list
          // only if one of these happened.
          case 18:
            if (audioService != null && playlist != null) {
              boolean changed = false;
              if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.playerType = 3;
                audioService.setAutoPlay(false);
                audioService.seekTo(0);
                if (cacheService != null) {
                  cacheService.setItemSize(playlist.getUri(index), 0);
                }

                changed = true;
              } else if (cacheService != null) {
                cacheService.setItemSize(playlist.getUri(index), 0);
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
          // Deletes the row's cached file, through the bound service or else through a DELETE
          // intent.
          case 19:
            if (playlist != null) {
              trackItem = playlist.getItem(index);
              if (trackItem != null) {
                if (cacheService == null) {
                  intent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", trackItem.uri);
                  this.startService(intent);
                } else {
                  cacheService.deleteCachedFile(trackItem.uri);
                }
              }
            }
            break;
          default:
            return super.onContextItemSelected(item);
        }
      } else if (playlist != null) {
        // Group 6: the item is stored and progress dialog 3 is opened; onPrepareDialog then starts
        // the fetch.
        AudioItem trackItem = playlist.getItem(index);
        if (trackItem != null) {
          trackInfoItem = trackItem;
          showDialog(3);
        }
      }

      // Every recognised group returns true, even when a check skipped the action.
      return true;
    } else {
      return super.onContextItemSelected(item);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    this.setToolbarTitle(R.string.Radio245737_activity_title);
    ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
    if (viewStub != null) {
      viewStub.setLayoutResource(R.layout.radio_controls);
      // -1 is View.NO_ID, so the inflated layout keeps its own id.
      viewStub.setInflatedId(-1);
      View inflated = viewStub.inflate();
      if (inflated == null) {
        viewStub.setVisibility(View.GONE);
      }
    }

    if (playButton == null) {
      playButton = (ImageButton) this.findViewById(R.id.play);
    }

    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) this.findViewById(R.id.pause);
    }

    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    if (stopButton == null) {
      stopButton = (ImageButton) this.findViewById(R.id.stop);
    }

    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    boolean restoringTrackInfo = false;
    // Restores what onSaveInstanceState wrote, under the same keys.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      restoringTrackInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // A fetch in progress at save time also counts as restoring the details, which sets the
      // playlist max age to 0 below.
      if (trackInfoItem != null) {
        restoringTrackInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Puts the saved title back in the track-title view.
      if (statusText != null) {
        this.setTrackTitle(statusText);
      }

      // Restores the deferred spinner request, the refresh-item flag and expandability, so the
      // menu matches the state before recreation.
      progressRunning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = this.getIntent();
    if (intent != null) {
      // -1 when the intent has no auto-play request.
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    pendingRefresh = false;
    // While the manager is loading, starting another load is skipped; the broadcast of the running
    // load delivers the playlist instead.
    if (!Radio245737_PlaylistManager.isLoading(this)) {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio245737_track_types, R.array.Radio245737_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        long maxAge = 0L;
        // Max age is 0 while the details dialog is being restored, otherwise 86400000 ms, which is
        // one day.
        if (!showingTrackInfo && !restoringTrackInfo) {
          maxAge = 86400000L;
        }

        this.loadPlaylist(maxAge);
      } else {
        // A playlist that needs no expansion is built synchronously from the four resource arrays
        // and shown at once.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio245737/radio_playlist_28";
        Playlist.PlaylistExpander tracks = expander.withResources(this, R.array.Radio245737_track_files, R.array.Radio245737_track_titles, R.array.Radio245737_track_descriptions, R.array.Radio245737_track_types);
        tracks.source = Playlist.PlaylistSource.AUTOMATIC;
        tracks.shuffleMode = this.getPlaybackOrder();
        tracks.repeatMode = Playlist.RepeatMode.OFF;
        tracks.ownerClassName = getClass().getName();
        playlist = tracks.build();
        refreshList();
      }
    } else {
      // On a fresh start with the manager already busy, expandability is derived here; after
      // recreation the restored flags are kept.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio245737_track_types, R.array.Radio245737_track_files);
        needRefresh = playlistExpandable;
      }

      // A running expansion shows the spinner until its broadcast arrives.
      if (Radio245737_PlaylistManager.isExpanding(this)) {
        this.startRefreshAnimation();
      }
    }

    // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust media volume on this screen.
    this.setVolumeControlStream(3);
    AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    Display display = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
    if (display != null) {
      displayRotation = display.getRotation();
    }

    // -1 makes applyToolbarColor take the primary colour from the toolbar theme.
    this.applyToolbarColor(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch(id) {
      case 2:
        trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
        dialog = (new android.support.v7.app.AlertDialog.Builder(this)).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface di, int which) {
            showingTrackInfo = false;
          }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface di) {
            showingTrackInfo = false;
          }
        }).create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        // The cleanup runs only if a task is still recorded, because the fetch callbacks clear
        // trackInfoTask themselves when they finish.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface di) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              trackInfoItem = null;
              removeDialog(3);
            }

          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
    }

    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (shareInMenu) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(2);
        if (shareItem != null) {
          shareItem.setShowAsAction(2);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }

    // Catching the item here is what lets later calls to startRefreshAnimation and
    // stopRefreshAnimation work.
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressRunning) {
        this.startRefreshAnimation();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadBanner(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }

    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean itemHandled = false;
    switch(item.getItemId()) {
      case R.id.goto_current_track:
        itemHandled = true;
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      case R.id.refresh:
        itemHandled = true;
        this.saveScrollPosition();
        this.expandPlaylist();
        getEventName();
        this.getActivityTitleForAnalytics();
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          itemHandled = true;
          this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          itemHandled = true;
          this.setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          itemHandled = true;
          this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        break;
      case R.id.share:
        itemHandled = true;
        String trackLabel = "";
        // Share text comes first from the service's now-playing text plus the URI for remote
        // tracks, then from the playlist's current track, then from the app label.
        if (audioService != null && audioService.hasTrack()) {
          trackLabel = audioService.getNowPlayingText();
          // The service's no-track placeholder is never shared as a title.
          if (trackLabel != null && trackLabel.length() > 0 && !trackLabel.equals(getString(R.string.no_track))) {
            trackLabel = getString(R.string.listening_to, trackLabel);
          } else {
            trackLabel = "";
          }

          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isRemote()) {
            if (trackLabel.length() > 0) {
              trackLabel = trackLabel + " ";
            }

            trackLabel = trackLabel + currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          // Used when the service has no track but the local playlist has a current index.
          trackLabel = this.buildTrackLabel(playlist.getCurrentItem());
        }

        // An empty label falls back to the app label picked by selectedIndex.
        if (trackLabel.length() == 0) {
          trackLabel = this.getString(R.string.listening_to, new Object[]{AppLabels.getLabel(this, selectedIndex)});
        }

        Intent shareIntent = new Intent("android.intent.action.SEND");
        shareIntent.setType("text/plain");
        shareIntent.putExtra("android.intent.extra.TEXT", trackLabel);
        this.startActivity(shareIntent);
        break;
      case R.id.shuffle_mode_off:
        this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      case R.id.shuffle_mode_on:
        this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      case R.id.stop:
        itemHandled = true;
        if (audioService != null) {
          Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          this.startService(stopIntent);
        }
    }

    // The superclass is consulted only for items this switch did not handle.
    return itemHandled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    this.saveScrollPosition();
    retaining = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    if (id == 2) {
      // Skips filling when the dialog should not be shown or its view has not been inflated.
      if (!showingTrackInfo || trackInfoView == null) {
        return;
      }

      // An empty or missing title falls back to the track_has_no_title string.
      TextView titleText = (TextView) this.trackInfoView.findViewById(R.id.title_text);
      if (titleText != null) {
        String title = getString(R.string.track_has_no_title);
        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
          title = trackInfoTitle;
        }

        titleText.setText(title);
      }

      View artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
      View artistLine = this.trackInfoView.findViewById(R.id.artist_line);
      TextView artistText = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
      // An empty field hides its heading, divider and text together, so no blank section remains.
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

      View albumHeading = this.trackInfoView.findViewById(R.id.album_heading);
      View albumLine = this.trackInfoView.findViewById(R.id.album_line);
      TextView albumText = (TextView) this.trackInfoView.findViewById(R.id.album_text);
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

      View yearHeading = this.trackInfoView.findViewById(R.id.year_heading);
      View yearLine = this.trackInfoView.findViewById(R.id.year_line);
      TextView yearText = (TextView) this.trackInfoView.findViewById(R.id.year_text);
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

      View shoutcastHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
      View shoutcastLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
      TextView shoutcastText = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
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

      View descriptionHeading = this.trackInfoView.findViewById(R.id.description_heading);
      View descriptionLine = this.trackInfoView.findViewById(R.id.description_line);
      TextView postTextView = (TextView) this.trackInfoView.findViewById(R.id.description_text);
      if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
        if (descriptionHeading != null) {
          descriptionHeading.setVisibility(View.VISIBLE);
        }

        if (descriptionLine != null) {
          descriptionLine.setVisibility(View.VISIBLE);
        }

        if (postTextView != null) {
          postTextView.setText(trackInfoDescription);
          postTextView.setVisibility(View.VISIBLE);
          final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
          if (scrollView != null) {
            // The scroll is posted so it happens after the new text is laid out, restoring the
            // saved offset.
            scrollView.post(new Runnable() {
              @Override
              public final void run() {
                scrollView.scrollTo(0, trackInfoScrollY);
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

        if (postTextView != null) {
          postTextView.setVisibility(View.GONE);
        }
      }
    } else if (id == 3) {
      // The track is copied to a final local because the callbacks run later and clear the field.
      final AudioItem item = trackInfoItem;
      if (item != null) {
        if (item.type.isLiveStream()) {
          // A stream whose statistics failed earlier shows plain details without another request.
          if (this.isNewHtml(item.uri)) {
            trackInfoItem = item;
            StreamInfoTask.Listener htmlLoadedListener = new StreamInfoTask.Listener() {
              public final void onStatsLoaded(ListenerStats results) {
                showTrackInfo(item, results);
              }

              // On failure the stream URI is recorded in lastBadHtml, so later requests skip it,
              // and a toast names the track.
              public final void onStatsError(String url, int code) {
                trackInfoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(new Runnable() {
                    @Override
                    public final void run() {
                      removeDialog(3);
                      lastBadHtml = item.uri;
                      Toast.makeText(Radio245737.this, getString(R.string.error_could_not_get_shoutcast_metadata, new Object[]{item.title}), Toast.LENGTH_LONG).show();
                    }
                  });
                }

              }
            };
            // The task is recorded before it runs, so cancelling dialog 3 can stop it.
            StreamInfoTask statsTask = new StreamInfoTask(htmlLoadedListener);
            trackInfoTask = statsTask;
            statsTask.execute(new String[]{item.uri});
          } else {
            // Passing ListenerStats.empty() makes showTrackInfo show only the title and
            // description.
            this.showTrackInfo(item, ListenerStats.empty());
          }
          return;
        }

        // Non-stream tracks fetch title, artist, album and year through one listener shared by the
        // asset and remote paths.
        trackInfoItem = item;
        TrackInfoListener infoListener = new TrackInfoListener() {
          public final void onTrackInfo(TrackInfo info) {
            // A null result is handled exactly like a failure, with an error toast naming the
            // track.
            if (info == null) {
              onInfoLoadFailed(getString(R.string.error_could_not_get_track_info, item.title));
              return;
            }
            final String title = info.title;
            final String artist = info.artist;
            final String album = info.album;
            final String year = info.year;
            // The task state is cleared before posting, so a later cancel of dialog 3 does
            // nothing.
            trackInfoTask = null;
            trackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public final void run() {
                  removeDialog(3);
                  // An empty fetched title falls back to the playlist's title for the item.
                  trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                  trackInfoArtist = artist;
                  trackInfoAlbum = album;
                  trackInfoYear = year;
                  trackInfoShoutcast = "";
                  trackInfoDescription = item.description;
                  trackInfoScrollY = 0;
                  showingTrackInfo = true;
                  showDialog(2);
                }
              });
            }

          }

          // Closes the progress dialog and shows the error message on the handler's thread.
          public final void onInfoLoadFailed(final String errorMessage) {
            trackInfoTask = null;
            trackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public final void run() {
                  removeDialog(3);
                  showToast(errorMessage);
                }
              });
            }

          }
        };

        // Bundled tracks are opened from the app's assets, prefixed with the playlist's audio
        // folder when one is set; folder "audio" and URI "a.mp3" open "audio/a.mp3".
        if (item.isAsset()) {
          AssetInfoTask assetInfoTask = new AssetInfoTask(infoListener);
          trackInfoTask = assetInfoTask;
          try {
            String uri = item.uri;
            String path = playlist != null ? playlist.audioFolder : null;
            if (path != null && !"".equals(path)) {
              uri = path + "/" + uri;
            }

            // openFd throws IOException for an asset it cannot open, and that path ends like a
            // failed fetch.
            assetInfoTask.execute(new AssetFileDescriptor[]{this.getAssets().openFd(uri)});
          } catch (IOException e) {
            e.printStackTrace();
            trackInfoTask = null;
            trackInfoItem = null;
            if (handler != null) {
              handler.post(new Runnable() {
                @Override
                public final void run() {
                  removeDialog(3);
                  showToast(getString(R.string.error_could_not_get_track_info, new Object[]{item.title}));
                }
              });
            }
          }
          return;
        }

        // Every other track is fetched by URI with RemoteInfoTask.
        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(infoListener);
        trackInfoTask = remoteInfoTask;
        remoteInfoTask.execute(new String[]{item.uri});
        return;
      }

      // No track to inspect, for example after recreation without a saved item: the progress
      // dialog is closed with a toast.
      if (handler != null) {
        handler.post(new Runnable() {
          @Override
          public final void run() {
            removeDialog(3);
            showToast(Radio245737.this.getString(R.string.no_track_info));
          }
        });
      }
    }

  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    switch(requestCode) {
      case 1:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          this.setRingtone(pendingTrackIndex, 1);
        }
        break;
      case 2:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          this.setRingtone(pendingTrackIndex, 2);
        }
        break;
      case 3:
        if (grantResults.length > 0 && grantResults[0] == 0) {
          this.setRingtone(pendingTrackIndex, 4);
        }
        break;
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    // The pending pair is cleared whatever the result, including for request codes handled by the
    // superclass.
    pendingAction = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    if (playlistExpandable) {
      AdManager.resume();
      PlaylistStatus pls = Radio245737_PlaylistManager.readStatus(this);
      if (pls == PlaylistStatus.EXPANDED) {
        this.expandPlaylist();
      } else if (pls == PlaylistStatus.SAVED) {
        this.loadPlaylist(86400000L);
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
    retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saved only during a fetch, so a missing key tells onCreate that no fetch was running.
    if (trackInfoItem != null) {
      outState.putParcelable("GettingTrackInfo", trackInfoItem);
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
    outState.putBoolean("StartProgressWhenActionReady", progressRunning);
    outState.putBoolean("NeedRefreshAction", needRefresh);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();
    playerKind = PodcastPreferences.getPlayerType(this);
    if (!serviceBound && !bindPending) {
      bindPending = true;
      Intent serviceIntent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.START", null, this, AudioService.class);
      serviceIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
      bindService(serviceIntent, audioConnection, 1);
    }

    IntentFilter filter;
    // Listens for service state, now-playing text, position, track change and error broadcasts.
    if (audioReceiver == null) {
      filter = new IntentFilter("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED");
      filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED");
      filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED");
      filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      filter = new IntentFilter("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      filter = new IntentFilter("com.beldanix.show.de.piolin.radio.Radio245737.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("com.beldanix.show.de.piolin.radio.Radio245737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("com.beldanix.show.de.piolin.radio.Radio245737.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("com.beldanix.show.de.piolin.radio.Radio245737.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("com.beldanix.show.de.piolin.radio.Radio245737.PlaylistManager.broadcast.ERROR");
      filter.addCategory("android.intent.category.DEFAULT");
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    // Reflects any playback already running when the screen becomes visible.
    this.updatePlaybackState();
  }

  @Override
  public void onStop() {
    super.onStop();
    if (playlistExpandable && !Radio245737_PlaylistManager.isSaving(this)) {
      savePlaylist();
    }

    if (cacheTask != null) {
      cacheTask.cancel(true);
      cacheTask = null;
    }

    // Unbinds even when onServiceConnected has not arrived yet, since bindPending marks a bind
    // still in flight.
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

    // The cached title and seek-bar views are dropped, so they are looked up again on the next
    // use.
    trackTitleView = null;
    seekBar = null;
    this.stopRefreshAnimation();
  }

  @Override
  protected void onToolbarSwatchReady(int color, int primaryColor) {
    if (color != -1) {
      toolbarColor = color;
      LinearLayout layout = (LinearLayout) this.findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }

    this.applyToolbarColor(primaryColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  protected void setContentView() {
    this.setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR".equals(action);
      }

    }
  }

  /**
   * Handles the playlist manager's broadcasts. LOADED and EXPANDED adopt the manager's current
   * playlist, reapply the saved repeat and shuffle modes, sync it with the service and redraw the
   * list; LOADED also saves it back and refreshes the controls. NOT_LOADED starts an expansion,
   * and an ERROR with status ERROR_EXPANDING stops the spinner.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      boolean updateService;
      Playlist.RepeatMode repeat;
      Playlist.ShuffleMode shuffle;
      Playlist loadedPlaylist;
      if ("com.beldanix.show.de.piolin.radio.Radio245737.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Decided before playlist is replaced: the service gets the new list if it has none or
        // holds the list this screen showed until now.
        updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        repeat = getSavedRepeatMode();
        shuffle = Radio245737.this.getPlaybackOrder();
        loadedPlaylist = Radio245737_PlaylistManager.getCurrentPlaylist();
        // A null result leaves the current playlist and list unchanged.
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncServicePlaylist(playlist);
          refreshList();
          // Writes the adopted playlist, with its reapplied modes, back to the JSON file.
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updatePlaybackState();
          if (audioService != null && isPlaylistActive() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
            if (titleBlinker != null) {
              titleBlinker.stop();
            }
          }
        }
      } else if ("com.beldanix.show.de.piolin.radio.Radio245737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved file, so the playlist is rebuilt from the resource arrays.
        expandPlaylist();
      } else if ("com.beldanix.show.de.piolin.radio.Radio245737.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
        repeat = getSavedRepeatMode();
        shuffle = Radio245737.this.getPlaybackOrder();
        loadedPlaylist = Radio245737_PlaylistManager.getCurrentPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeat;
          playlist.shuffleMode = shuffle;
          syncServicePlaylist(playlist);
          refreshList();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }

        // Stopped even when the manager returned no playlist.
        stopRefreshAnimation();
      } else if ("com.beldanix.show.de.piolin.radio.Radio245737.PlaylistManager.broadcast.ERROR".equals(action)) {
        String status = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws IllegalArgumentException if the status is not the name of a
          // PlaylistStatus constant.
          PlaylistStatus pls = PlaylistStatus.valueOf(status);
          switch(pls) {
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
   * Ignores every broadcast unless this screen's playlist is the one in the service. State changes
   * update the buttons, title, time and blinker, then redraw the rows. Position changes move the
   * seek bar and time, text changes set the title, and errors show the message as the title.
   */
  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (isPlaylistActive()) {
        if ("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED".equals(action)) {
          String serviceState = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.STATE");
          intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 0);
          // valueOf throws on a null or unknown state name.
          switch(AudioService.PlaybackState.valueOf(serviceState)) {
            case Preparing:
              if (audioService != null) {
                setTrackTitle(audioService.getNowPlayingText());
              }

              updatePlayButtons(true);
              if (titleBlinker != null && currentTimeView != null) {
                titleBlinker.start();
                currentTimeView.setVisibility(View.VISIBLE);
              }

              if (seekBar != null) {
                seekBar.setProgress(0);
              }

              setCurrentTimeText("0:00");
              break;
            case Stopped:
              // Looks up the seek bar lazily so a stop can reset it.
              if (seekBar == null) {
                seekBar = (SeekBar) findViewById(R.id.seekbar);
              }

              if (seekBar != null) {
                seekBar.setProgress(0);
              }

              setCurrentTimeText("0:00");
              updatePlayButtons(false);
              if (titleBlinker != null && currentTimeView != null) {
                titleBlinker.start();
                currentTimeView.setVisibility(View.VISIBLE);
              }

              // A stop clears a real title but keeps the no-track placeholder.
              if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                setTrackTitle("");
              }
              break;
            case Playing:
              updatePlaybackState();
              updatePlayButtons(true);
              if (titleBlinker != null && currentTimeView != null) {
                titleBlinker.start();
                currentTimeView.setVisibility(View.VISIBLE);
              }
              break;
            case Paused:
              updatePlayButtons(false);
              if (titleBlinker != null) {
                titleBlinker.stop();
              }
              break;
            default:
              break;
          }

          // Redraws every row so the list reflects the new state.
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        } else if ("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED".equals(action)) {
          int seekProgress;
          // The extra defaults to 0 when missing, which shows "0:00".
          if (seekBar != null) {
            seekProgress = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
            seekBar.setProgress(seekProgress);
            setCurrentTimeText(TimeFormatter.format(seekProgress));
          } else {
            seekProgress = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
            setCurrentTimeText(TimeFormatter.format(seekProgress));
          }
        } else if ("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
          String nowPlaying = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.NOW_PLAYING_TEXT");
          if (nowPlaying == null || nowPlaying.length() == 0) {
            nowPlaying = getString(R.string.no_track);
          } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            // While the service is stopped, incoming text blanks the title unless the title
            // currently shows the placeholder or nothing.
            nowPlaying = "";
          }

          setTrackTitle(nowPlaying);
        } else if ("com.beldanix.show.de.piolin.radio.broadcast.ERROR".equals(action)) {
          String error = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE");
          // Only a non-null message replaces the title.
          if (error != null) {
            setTrackTitle(error);
          }
        }
      }

    }
  }

  /**
   * Walks the playlist in the background and brings each cached item's pin flag and state in line
   * with the network and with playback. It returns whether anything changed, and onPostExecute
   * then redraws the list. The loop stops early once the task is cancelled.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio245737 activity;

    @Override
    protected final Object doInBackground(Object[] params) {
      boolean needUpdate = false;
      if (activity.playlist != null && activity.cacheService != null) {
        // Network status is read once per run, so every item is judged against the same values.
        boolean onWifi = NetworkUtils.isWifi();
        boolean isOnline = NetworkUtils.isOnline();
        if (activity.audioService != null) {
          boolean isActive = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // Outside the active playlist no item counts as playing, because each is compared with
          // AudioItem.empty().
          AudioItem playingItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();

          AudioItem item = null;
          int trackCount = activity.playlist.size();

          for (int i = 0; i < trackCount && !isCancelled(); ++i) {
            item = activity.playlist.getItem(i);
            if (item != null) {
              String downloadUrl = item.uri;
              boolean isPlayingTrack = item.isSameAs(playingItem);
              if (activity.cacheService.isItemSaved(downloadUrl)) {
                CacheItem cacheItem = activity.cacheService.getItem(downloadUrl);
                // A pinned item loses its flag unless the device is on Wi-Fi and the item's named
                // cache file exists.
                if (cacheItem.pinned) {
                  if (!onWifi || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !(new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists()) {
                    activity.cacheService.setItemFlag(downloadUrl, false);
                    needUpdate = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  // A downloaded, unpinned item gains the flag on Wi-Fi when its file exists, and
                  // drops back to NONE otherwise; either way the list needs a redraw.
                  if (onWifi && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists()) {
                    activity.cacheService.setItemFlag(downloadUrl, true);
                  } else {
                    activity.cacheService.setItemState(downloadUrl, CacheItem.CacheState.NONE);
                  }

                  needUpdate = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                // A queued item is requested again only while online, and only if it is
                // downloadable and not a live stream. Otherwise a PLAYING or STREAMING mark on any
                // track other than the current one of the active playlist becomes STOPPED.
                if (!isOnline || state != CacheItem.CacheState.QUEUED) {
                  if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!isActive || !isPlayingTrack)) {
                    activity.cacheService.setItemState(downloadUrl, CacheItem.CacheState.STOPPED);
                    needUpdate = true;
                  }
                } else if (item.isDownloadable() && !item.type.isLiveStream()) {
                  activity.cacheService.requestDownload(item.uri, false);
                }
              }

              // The current track of the active playlist becomes STREAMING or PLAYING according to
              // how the service plays it, or PAUSED; a stopped service leaves its state as it is.
              if (isActive && isPlayingTrack) {
                AudioCacheService service;
                CacheItem.CacheState playState;
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    service = activity.cacheService;
                    playState = CacheItem.CacheState.STREAMING;
                  } else {
                    service = activity.cacheService;
                    playState = CacheItem.CacheState.PLAYING;
                  }

                  service.setItemState(downloadUrl, playState);
                  needUpdate = true;
                } else if (activity.audioService.isPaused()) {
                  activity.cacheService.setItemState(downloadUrl, CacheItem.CacheState.PAUSED);
                  needUpdate = true;
                }
              }
            }
          }
        } else {
          // Without a service, only the pin and download checks run.
          AudioItem item = null;
          int trackCount = activity.playlist.size();

          for (int i = 0; i < trackCount && !isCancelled(); ++i) {
            item = activity.playlist.getItem(i);
            if (item != null) {
              String downloadUrl = item.uri;
              if (activity.cacheService.isItemSaved(downloadUrl)) {
                CacheItem cacheItem = activity.cacheService.getItem(downloadUrl);
                if (cacheItem.pinned) {
                  if (!onWifi || activity.cacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !(new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists()) {
                    activity.cacheService.setItemFlag(downloadUrl, false);
                    needUpdate = true;
                  }
                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (onWifi && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getItemPath(cacheItem.fileName))).exists()) {
                    activity.cacheService.setItemFlag(downloadUrl, true);
                  } else {
                    activity.cacheService.setItemState(downloadUrl, CacheItem.CacheState.NONE);
                  }

                  needUpdate = true;
                }
              }
            }
          }
        }
      } else if (activity.playlist != null) {
        AudioCacheService service = activity.cacheService;
      }

      return needUpdate;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object o) {
      // Redraws only if something changed and the task was not cancelled.
      boolean needUpdate = ((Boolean) o).booleanValue();
      if (!isCancelled() && needUpdate && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }

    }
  }
}
