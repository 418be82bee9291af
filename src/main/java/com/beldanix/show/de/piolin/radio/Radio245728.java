/*
 * Runs a radio playlist screen: the playlist is built from resource arrays or obtained from a
 * playlist manager service that loads, expands and saves it, listed in a RecyclerView and handed
 * to a bound AudioService whose state the buttons, title and time label mirror. Receivers
 * registered in onStart and removed in onStop carry local broadcasts from the audio service,
 * ringtone service and playlist manager. The playlist, audioService, autoPlayTrack and
 * autoPlayPending fields are shared, so a requested track plays once both the connection and the
 * playlist exist. Context menu actions open info dialogs, set sounds behind permission prompts,
 * share text and drive cache downloads.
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
 * The activity is its own click listener for the control buttons and is passed as item-click and
 * context-menu listener when refreshList creates the AudioListAdapter, so row taps arrive in
 * onItemClick and row menus in onCreateItemContextMenu and onContextItemSelected.
 */
public class Radio245728 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener,
        PlaylistEvents.OnTrackSelectedListener, PlaylistEvents.ContextListener {
    private static boolean sFirstRun = true;
    /**
     * Static, so every instance of this screen shares one checker; isParentReachable asks it with
     * the key "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    private int toolbarSwatchColor;
    private String statusText;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private CacheSyncTask cacheSyncTask;
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. onSaveInstanceState samples it from the
     * dialog's scroll view, onCreate restores it, and onPrepareDialog scrolls back to it after the
     * description is set; every fresh info load resets it to 0 so a new track opens at the top.
     */
    int trackInfoScrollY;
    /**
     * These texts feed dialog 2 in onPrepareDialog. They are filled either by setTrackInfo for
     * streams or by the TrackInfoListener for files, and are saved and restored with the instance
     * state so the dialog can be rebuilt with the same content after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) is up. onPrepareDialog
     * reads it to choose and start the fetch; it is parcelled on save, and a non-null value on
     * restore makes onCreate treat the info dialog as pending. Cleared when a fetch finishes,
     * fails or is cancelled.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * Kept so cancelling the progress dialog or destroying the activity can cancel the running
     * fetch with interruption; null whenever no fetch is in flight.
     */
    TrackInfoTask trackInfoTask;
    // Stream URL whose track info last failed to load.
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. It decides
     * between loading through the manager and building in place in onCreate, and gates saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Set when the first track should start playing once the service and playlist are ready.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item; null until onCreateOptionsMenu runs, and also null when refresh is not
     * offered, in which case startRefreshAnimation can only record the request in
     * startProgressWhenReady.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation requested before the menu existed; onCreateOptionsMenu replays
     * it once the item is found, and it survives recreation through the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set true only on the
     * expandable-playlist paths of onCreate.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog is meant to be visible. The dialog's OK button and cancel
     * clear it, it is saved across recreation, and when set at startup onCreate loads the playlist
     * with a max age of 0 instead of one day.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheConnectionHandle playlistTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Passed to AppLabels.getLabel as the fallback share text whenever no track description is
     * available; the shown code never assigns it another value.
     */
    int defaultTitleResId = -1;
    /**
     * Request kind (1 ringtone, 2 notification, 3 alarm) and playlist position remembered across
     * the confirmation dialog, the system write-settings screen and the permission result. -1 in
     * both means nothing is pending; each of those paths resets both once it finishes or is
     * declined.
     */
    private int pendingRequestType = -1;
    private int pendingRequestTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Single Toast reused by showToast, created lazily with empty text, so each new message
     * replaces the text of the same toast rather than creating another.
     */
    private Toast toast = null;
    private int toolbarColor = -536870913;
    private int toolbarAccentColor = -536870913;
    /**
     * serviceBinding is raised before bindService and serviceBound once onServiceConnected runs.
     * onStart checks both so it never binds twice, and onStop unbinds when either is set, then
     * clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Feature switches read by onCreateItemContextMenu to add entries and by onContextItemSelected
     * to act on them; an entry's handler does nothing while its flag is false.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    private boolean shareInToolbar = false;
    /**
     * Flipped on each run of the blink runnable so the time label alternates between visible and
     * invisible.
     */
    private boolean progressToggle = false;
    /**
     * A no-argument Handler binds to the looper of the thread that constructs the activity; task
     * callbacks post dialog changes through it.
     */
    private final Handler handler = new Handler();
    private int rotation = -1;
    /**
     * Playlist track to auto-play once the service and playlist are ready.
     * If -1, do not auto-play.
     */
    private int autoPlayTrack = -1;

    /**
     * On connect, takes the service from the binder, refreshes the controls, reconciles the
     * service's playlist with this screen's and then consumes any pending auto-play request.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The checks below allow audioService to be null after this lookup, in which case only
            // the bound flag and control refresh take effect.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;
            updatePlaybackUi();

            // A paused session of this playlist makes the time label blink, matching what
            // AudioServiceReceiver does on a Paused state change.
            if (audioService != null && isPlayingCurrentPlaylist()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                if (blinkingTask != null) {
                    blinkingTask.start();
                }
            }
            // When the service already holds a non-empty playlist that isSameAs this one, the
            // activity adopts the service's instance so both share one object; a different
            // non-empty service playlist is left untouched, and an empty or missing one is
            // replaced with this screen's.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Preserve playlist ID.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                }
                // An explicit track from the launching intent wins over autoPlayPending, and both
                // are cleared so it starts only once. If refreshList ran after the connection and
                // already consumed them, they are -1 and false here and nothing plays a second
                // time.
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
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * On connect, records the cache service, points it at audio_cache.dat and merges this screen's
     * Radio245728_cache.dat into it.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio245728_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheServiceBound = false;
            playlistTask = null;
        }
    };

    /**
     * The runnable given to BlinkController flips the time label each time it runs. Starting from
     * progressToggle false, the first run hides the label and the second shows it again; Paused
     * states call start, while Preparing, Stopped and Playing call stop and force the label
     * visible.
     */
    private BlinkController blinkingTask =
            new BlinkController(new Runnable() {
                @Override
                public final void run() {
                    if (currentTimeView != null) {
                        int visibility;
                        if (progressToggle) {
                            visibility = View.VISIBLE;
                        } else {
                            visibility = View.INVISIBLE;
                        }
                        currentTimeView.setVisibility(visibility);
                        progressToggle = !progressToggle;
                    }
                }
            });

    /**
     * Polls the service position and reschedules itself every 1000 ms only while the service
     * reports playing, so it ends by itself once playback halts. With a seek bar it moves the bar
     * and posts on it; otherwise it updates only the label and posts on currentTimeView.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // -1 means the service has no position; the label then reads 0:00 instead of a
                    // formatted time.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setTimeText(TimeFormatter.format(pos));
                    } else {
                        seekBar.setProgress(pos);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000L);
                    }
                    return;
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for a track, for example "Song (Artist, Album, 1999)". Missing parts
     * are skipped, as in "Song (1999)". The URI is appended after a space when the track asks for
     * it to be shared. With no title the URI alone is used, and with neither the description is
     * empty. A non-empty result is wrapped in the listening_to string; an empty one is returned as is.
     */
    private String describeTrack(AudioItem track) {
        String description = "";
        if (track != null) {
            String title = track.title;
            if (title != null && title.length() > 0) {
                String artist = track.artist;
                String album = track.album;
                String year = track.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year exists,
                // joined by ", " in that order; for example album "Live" with no artist or year
                // gives "Song (Live)".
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
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // isRemote alone decides whether the URI is appended. Because title is non-empty
                // in this branch, the length test always passes and a space always separates text
                // and URI.
                if (track.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += track.uri;
                }
                description = title;
            } else {
                String uri = track.uri;
                if (uri != null && uri.length() > 0) {
                    description = track.uri;
                }
            }
        }
        // The description is formatted into the listening_to resource; callers read an empty
        // return as nothing to describe and fall back to the app label.
        return description.length() > 0 ? getString(R.string.listening_to, description) : "";
    }

    /**
     * Stores the request first so dialog callbacks and onRequestPermissionsResult know which sound
     * and track to set. With WRITE_EXTERNAL_STORAGE already granted the sound is set at once and
     * the pending pair cleared; otherwise a rationale dialog is shown when the platform asks for
     * one, or the permission is requested directly.
     */
    private void requestSetSound(int requestType, int npos) {
        pendingRequestType = requestType;
        pendingRequestTrack = npos;

        final String perm = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, perm)) {
                DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // requestType (1, 2 or 3) doubles as the permission request code,
                                // which onRequestPermissionsResult maps back to the
                                // RingtoneManager type.
                                ActivityCompat.requestPermissions(Radio245728.this, new String[]{perm}, pendingRequestType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            // Cancel and any other button drop the pending request so a later
                            // result cannot act on a stale track.
                            default:
                                pendingRequestType = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                    }
                };

                showConfirmDialog(
                        getString(R.string.file_save_permission_request),
                        click,
                        cancel);
            } else {
                ActivityCompat.requestPermissions(this, new String[]{perm}, requestType);
            }
        } else {
            // 1 maps to TYPE_RINGTONE, 2 to TYPE_NOTIFICATION and 3 to TYPE_ALARM; any other value
            // sets nothing but still clears the pending pair.
            switch (requestType) {
                case 1:
                    setRingtoneForTrack(npos, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneForTrack(npos, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneForTrack(npos, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestType = -1;
            pendingRequestTrack = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved Radio245728_playlist.json, passing
     * maxAgeMillis through unchanged (86400000, that is 24 hours, from onCreate and onRestart, or
     * 0 while the info dialog is being restored). The answer arrives at PlaylistManagerReceiver as
     * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent loadIntent = new Intent("com.beldanix.show.de.piolin.radio.Radio245728.PlaylistManager.action.LOAD",
                null, this, Radio245728_PlaylistManager.class);
        loadIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
                "Radio245728_playlist.json");
        loadIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Reached from the StreamInfoTask callbacks and the already-failed branch. It clears the task
     * fields immediately, then posts to the handler so the progress dialog (id 3) is removed and
     * the info dialog (id 2) opened on the handler's thread with texts from setTrackInfo and the
     * scroll reset to the top.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, stats);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * With real stats the title becomes the item title, a blank line and the stream's current
     * song, and the stream section lists online status, current and unique listeners, peak, max
     * and bitrate on separate lines. Artist, album and year are always blanked here, so
     * onPrepareDialog hides those rows for streams; the description comes from the item.
     */
    private void setTrackInfo(AudioItem item, ListenerStats stats) {
        String shoutcast;
        // The reference comparison singles out the ListenerStats.empty() value passed after a
        // failed or skipped fetch, which gets the title-only layout.
        if (stats != null && stats != ListenerStats.empty()) {
            String nl = System.getProperty("line.separator");
            // A song title of length 0 leaves the title as the item title alone, without the added
            // blank line.
            trackInfoTitle = stats.getSongTitle().length() > 0 ? item.title + nl + nl + stats.getSongTitle() : item.title;
            shoutcast = getString(stats.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
                    + getString(R.string.metadata_current_listeners, stats.currentListeners, stats.uniqueListeners) + nl
                    + getString(R.string.metadata_peak_listeners, stats.peakListeners) + nl
                    + getString(R.string.metadata_max_listeners, stats.maxListeners) + nl
                    + getString(R.string.metadata_bitrate, stats.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * True for a non-null URL that differs from the last failing one. A null URL never counts as
     * new, so such a stream goes straight to the dialog with empty stats.
     */
    private boolean isNewBadHtml(String htmlUrl) {
        return htmlUrl != null && !htmlUrl.equals(lastBadHtml);
    }

    /**
     * Applies the mode to the activity's playlist and to the service's playlist, which can be
     * separate objects, then saves its enum name under PLAYLIST_MODE so getShuffleMode returns it
     * from then on. The toast appears only for non-empty text; the options menu passes null to
     * stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toast) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist = null;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                // commit writes synchronously, so the saved mode is in place before the toast
                // shows or any later read.
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Same pattern as setShuffleMode, but the service receives the mode through its setRepeatMode
     * method and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Both buttons share one click listener, which tells them apart by the which argument;
     * dismissing with back or an outside touch reaches the cancel listener instead.
     */
    private void showConfirmDialog(String prompt,
                                   DialogInterface.OnClickListener click,
                                   DialogInterface.OnCancelListener cancel) {
        new AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.ok, click)
                .setNegativeButton(android.R.string.cancel, click)
                .setOnCancelListener(cancel)
                .create()
                .show();
    }

    /**
     * Pause is shown and play hidden only when activeOnly is true and the service holds this
     * playlist; in every other case play is visible. Callers pass audioService.isPlaying() or a
     * constant chosen from the reported state. Buttons are looked up lazily and skipped if absent.
     */
    private void updatePlayPauseButtons(boolean activeOnly) {
        boolean playing = activeOnly && isPlayingCurrentPlaylist();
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
     * False without a cache service or with a null or empty name; otherwise checks for a file at
     * the path the cache service maps the name to.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getItemPath(fileName)).exists();
    }

    /**
     * Used when canWriteSettings is false. Confirming opens the system write-settings screen for
     * this package with request code 50, and onActivityResult resumes the pending sound request
     * once writing is allowed.
     */
    private void requestWriteSettings(int requestType, int npos) {
        pendingRequestType = requestType;
        pendingRequestTrack = npos;

        DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent perms = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        perms.setData(Uri.parse("package:com.beldanix.show.de.piolin.radio"));
                        startActivityForResult(perms, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestType = -1;
                        pendingRequestTrack = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        };

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                click,
                cancel);
    }

    /**
     * Hands a newly loaded or expanded playlist to the service while keeping the playing position.
     * If the service holds an object not equal to the current playlist and not isSameAs the new
     * one, it returns without touching the service. If the service playlist is absent, the new
     * playlist is installed as is.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.equals(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept only if it points at the item actually playing.
                    // Example: service index 4 but the playing item now sits at row 2 of the new
                    // list; areSame fails, indexOf finds 2, and 2 becomes current. The URI lookup
                    // catches items that differ only as objects.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid for the new list, such as -1, leaves the new
                    // playlist's own current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copying the playback state lets the list show the playing or paused row
                // correctly after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void showToast(String msg) {
        if (msg == null || msg.length() <= 0) {
            return;
        }
        if (toast == null) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (toast != null) {
            toast.setText(msg);
            toast.show();
        }
    }

    /**
     * color -1 means derive the primary color from the toolbar theme attribute; if that attribute
     * does not resolve, toolbarColor keeps its previous value. The accent is the theme's secondary
     * color, computed with the primary as an argument.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int toolbarStyleResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (toolbarStyleResId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, toolbarStyleResId));
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }
        // The accent starts equal to the primary and is replaced only when the toolbar theme
        // resolves.
        toolbarAccentColor = toolbarColor;
        int toolbarStyleResId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (toolbarStyleResId != 0) {
            toolbarAccentColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, toolbarStyleResId), toolbarColor);
        }
        // The primary tints the play, pause and stop icons with SRC_IN, which keeps each icon's
        // shape and replaces its color, and also colors the track title and time texts.
        ImageView buttonImage = (ImageView) findViewById(R.id.play);
        if (buttonImage != null) {
            buttonImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        buttonImage = (ImageView) findViewById(R.id.pause);
        if (buttonImage != null) {
            buttonImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }
        buttonImage = (ImageView) findViewById(R.id.stop);
        if (buttonImage != null) {
            buttonImage.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Starts SetRingtoneService to set the given track as ringtone, notification or alarm sound.
     *
     * @param npos position of the track in the playlist
     * @param type RingtoneManager type
     */
    private void setRingtoneForTrack(int npos, int type) {
        // Checks run in order: storage mounted, playlist present, valid item, not a live stream,
        // and for ringtones a telephony radio; each failure shows its own long toast and nothing
        // is started.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(npos)) {
                    item = playlist.getItem(npos);
                }
                if (item != null) {
                    // getRingtoneTypeName throws for unknown types, so only the three
                    // RingtoneManager constants may reach this method.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // The service receives the item, the playlist's audio folder and the
                        // RingtoneManager type; its outcome returns as a RINGTONE_SET or ERROR
                        // broadcast to SetRingtoneReceiver.
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                        intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Marks npos current in the playlist first, then reads the item from the adapter. Only when
     * that item and the service both exist is the playlist installed in the service and its play
     * action started with TRACK_INDEX npos; otherwise just the playlist index moves.
     */
    private void playTrack(int npos) {
        if (playlist != null) {
            playlist.setCurrentIndex(npos);
        }
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(npos);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", npos);
            startService(playIntent);
            // Clearing the cached title view makes the next updatePlaybackUi re-read the
            // now-playing text from the service.
            trackTitleView = null;
            // When not yet bound, binding with the same intent lets onServiceConnected refresh the
            // UI later; when bound, the UI refreshes at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    /**
     * statusText keeps the last title shown, used by the Stopped and NOW_PLAYING_TEXT_CHANGED
     * handlers to compare against no_track and saved across recreation.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int strResId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                strResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                strResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                strResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(strResId);
    }

    /**
     * Builds the lowercase event name "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Publishes a playlist built from this screen's settings alone as the manager's current
     * playlist, then asks the manager to expand the track arrays into it and save the result to
     * the JSON file. PLAYLIST_EXPANDED, or an ERROR with status ERROR_EXPANDING, stops the refresh
     * animation started here.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.beldanix.show.de.piolin.radio.Radio245728.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio245728_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        // Id, shuffle mode from preferences, repeat OFF and owner class are the same settings
        // onCreate gives a non-expandable playlist.
        builder.id = "Radio245728/radio_playlist_21";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = getClass().getName();
        Radio245728_PlaylistManager.setCurrentPlaylist(builder.build());
        // The four resource arrays travel as resource ids, so the manager reads files, titles,
        // descriptions and types itself.
        expandIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio245728_track_files);
        expandIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio245728_track_titles);
        expandIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio245728_track_descriptions);
        expandIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio245728_track_types);
        expandIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
                "Radio245728_playlist.json");
        expandIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startRefreshAnimation();
    }

    /**
     * Creates the adapter on the first call and otherwise swaps the playlist into it, then
     * restores the saved scroll position. When the service is already connected it consumes the
     * pending auto-play; without a connection nothing is consumed and onServiceConnected does it
     * later.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            // The activity is passed three times, as context and as the item-click and
            // context-menu listeners.
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio245728));
        } else {
            AudioListAdapter alAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (alAdapter != null) {
                alAdapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so a track plays when the service is stopped, or when
                // it is paused on another playlist; a paused session of this playlist is never
                // restarted. autoPlayTrack is cleared whether or not it played.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    /**
     * Named preferences file holding the shuffle and repeat modes; scroll position lives
     * separately in the activity's own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.beldanix.show.de.piolin.radio.AudioActivity", 0);
    }

    /**
     * Lookup order: saved PLAYLIST_MODE, then the current playlist's mode, then the service's,
     * then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        String savedMode = getPrefs().getString("PLAYLIST_MODE", null);
        // valueOf throws for a saved name that is not a ShuffleMode constant.
        Playlist.ShuffleMode shuffleMode = savedMode != null ? Playlist.ShuffleMode.valueOf(savedMode) : null;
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
     * Reads listIndex from the activity's private preferences, 0 when absent, and scrolls only
     * once the layout manager exists.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row and, with a playlist, its playback state name and current
     * index.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for instance an empty list, and is saved as 0 so
            // restoring scrolls to the top.
            if (index == -1) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Gate for most UI updates and for every AudioServiceReceiver event; true only with a
     * connected service holding a playlist isSameAs this one.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 there is no runtime write-settings permission, so the answer is true.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Telephony is assumed when the manager is missing; only PHONE_TYPE_NONE reports false.
     */
    private boolean hasTelephony() {
        boolean has = true;
        TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null && telephony.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            has = false;
        }
        return has;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * With the refresh item present its view is replaced by the progress layout; otherwise the
     * request is deferred through startProgressWhenReady until onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * The deferred flag is cleared in both cases, so a stop that arrives before the menu exists
     * also cancels the pending animation.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Acts only when the service holds this playlist: fills the title when the cached view
     * reference was cleared, shows the position or 0:00, starts the one-second position poll while
     * playing and sets the buttons from isPlaying. For another playlist nothing changes.
     */
    private void updatePlaybackUi() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                // Checking the view reference rather than the text means a title is fetched only
                // after playTrack or onStop has reset it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int pos = audioService.getPosition();
                if (pos != -1) {
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    setTimeText("0:00");
                }
                // The poll is only scheduled with a time label present, since progressRunnable
                // posts on that view when there is no seek bar.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressRunnable, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * The intent carries only the file name, so the playlist is published as the manager's current
     * one before the save starts.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent("com.beldanix.show.de.piolin.radio.Radio245728.PlaylistManager.action.SAVE",
                null, this, Radio245728_PlaylistManager.class);
        saveIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
                "Radio245728_playlist.json");
        Radio245728_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Called whenever a track is selected.
     *
     * @param position Track position to select
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Group ids encode the action and item ids the row position, both read back by
     * onContextItemSelected: 6 track info, 1 ringtone, 2 notification, 3 alarm, 4 share. An
     * invalid position adds nothing at all.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is offered only for rows that hold an item; a null item gets a
                // generic header and no info entry.
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a telephony radio, matching the check
            // setRingtoneForTrack makes.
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
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio245728_activity_title);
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
     * @return Resources array of parent class names.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Class names from the activity_000_classes array that the base activity treats as parents
        // of this screen.
        Resources res = getResources();
        String[] classes = res.getStringArray(R.array.activity_000_classes);
        return classes;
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
     * Code 50 comes back from the write-settings screen opened by requestWriteSettings. If writing
     * is now allowed and a request is pending, requestSetSound continues, possibly asking for
     * storage permission next; if still not allowed, the pending pair is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestType != -1 && pendingRequestTrack != -1) {
                    requestSetSound(pendingRequestType, pendingRequestTrack);
                }
            } else {
                pendingRequestType = -1;
                pendingRequestTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop send the matching service action. Prev and next go to the service when
     * it holds this playlist; otherwise they only move the playlist's own cursor and redraw the
     * rows, or report that there is no playlist.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play installs this playlist first and resumes at its current index, or index
                    // 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
            } else if (viewId == R.id.prev) {
                if (isPlayingCurrentPlaylist()) {
                    Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(prevIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(nextIntent);
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggles between two states; any saved mode other than SEQUENTIAL counts as on
                // and switches to SEQUENTIAL.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a missing
                // playlist or mode as OFF, so the first tap selects ONE_TRACK.
                Playlist.RepeatMode nextRepeatMode = playlist != null && playlist.repeatMode != null
                        ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (nextRepeatMode) {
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
    }

    /**
     * The item id is the row position and the group id the action; NO_POSITION and unknown groups
     * fall through to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int npos = item.getItemId();
        if (npos != RecyclerView.NO_POSITION) {
            boolean handled = true;
            switch (item.getGroupId()) {
                // Track info remembers the track and opens progress dialog 3; onPrepareDialog for
                // that dialog starts the fetch.
                case 6:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(npos);
                        if (track != null) {
                            gettingTrackInfoItem = track;
                            showDialog(3);
                        }
                    }
                    break;
                case 1:
                    // Ringtone, notification and alarm first need write-settings permission,
                    // requested through the settings screen when missing, then go through
                    // requestSetSound with the matching kind.
                    if (ringtoneAllowed) {
                        if (canWriteSettings()) {
                            requestSetSound(1, npos);
                        } else {
                            requestWriteSettings(1, npos);
                        }
                    }
                    break;
                case 2:
                    if (notificationAllowed) {
                        if (canWriteSettings()) {
                            requestSetSound(2, npos);
                        } else {
                            requestWriteSettings(2, npos);
                        }
                    }
                    break;
                case 3:
                    if (alarmAllowed) {
                        if (canWriteSettings()) {
                            requestSetSound(3, npos);
                        } else {
                            requestWriteSettings(3, npos);
                        }
                    }
                    break;
                case 4:
                    if (shareAllowed) {
                        Intent sendIntent = null;
                        if (playlist != null) {
                            AudioItem track = playlist.getItem(npos);
                            if (track != null) {
                                String details = describeTrack(track);
                                // describeTrack returns an empty string only when there is nothing
                                // to describe, and the app label fills in.
                                String textToShare = details.length() == 0
                                        ? getString(R.string.listening_to, AppLabels.getLabel(this, defaultTitleResId))
                                        : details;
                                sendIntent = new Intent(Intent.ACTION_SEND);
                                sendIntent.setType("text/plain");
                                sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (sendIntent != null) {
                            startActivity(sendIntent);
                        }
                    }
                    break;
                // Download and play: builds a PLAY intent with the track index, player type,
                // playlist id, manager prefix and title, plus a PendingIntent for the manager's
                // load intent, wraps it in a PendingIntent and hands it to the cache service's
                // downloadFile; without a bound cache service the same request goes out as a
                // DOWNLOAD intent with AUTOPLAY true.
                case 11:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(npos);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Each PendingIntent takes its own request code from
                            // RequestCodes.next().
                            int requestCode = RequestCodes.next();
                            Playlist autoPlayList = playlist;
                            String titleString = track.title;
                            Intent autoPlayIntent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.PLAY",
                                    null, this, AudioService.class);
                            autoPlayIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", npos);
                            autoPlayIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                            if (autoPlayList != null) {
                                autoPlayIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_ID",
                                        autoPlayList.id);
                            }
                            autoPlayIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio245728_PlaylistManager.actionPrefix());
                            if (titleString != null && !titleString.isEmpty()) {
                                autoPlayIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TITLE", titleString);
                            }
                            // The load intent targets the same JSON file every other load and save
                            // here uses.
                            Intent loadIntent = Radio245728_PlaylistManager.createLoadIntent(this, "Radio245728_playlist.json");
                            autoPlayIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                            PendingIntent pending = PendingIntent.getService(this, requestCode, autoPlayIntent, 0);
                            if (pending != null) {
                                // A bound cache service is called directly; otherwise the cache
                                // service is started by intent so the request still reaches it.
                                if (audioCacheService != null) {
                                    audioCacheService.downloadFile(track.uri, false, true, pending);
                                } else {
                                    Intent intentCache = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    intentCache.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", track.uri);
                                    intentCache.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", true);
                                    intentCache.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT", pending);
                                    startService(intentCache);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Download only, with no auto-play; sent directly when the cache service is bound,
                // otherwise by intent with AUTOPLAY false. Live streams and tracks that are not
                // downloadable are skipped, as in the previous case.
                case 12:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(npos);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            if (audioCacheService == null) {
                                Intent intentCache = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                intentCache.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", track.uri);
                                intentCache.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", false);
                                startService(intentCache);
                            } else {
                                audioCacheService.requestDownload(track.uri, false);
                            }
                        }
                    }
                    break;
                // Cancelling needs a bound cache service; without one nothing happens.
                case 13:
                    if (playlist != null && audioCacheService != null) {
                        AudioItem track = playlist.getItem(npos);
                        if (track != null) {
                            audioCacheService.cancelDownload(track.uri);
                        }
                    }
                    break;
                // Both groups simply play the row.
                case 14:
                case 15:
                    playTrack(npos);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause and stop apply only when the row is the current one in the playlist the
                // service holds.
                case 16:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(npos)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                    }
                    break;
                case 17:
                    if (audioService != null && playlist != null
                            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(npos)) {
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                    }
                    break;
                // For the playing row, seeks to 0 and resets the cached size to 0 when the cache
                // service is bound; for any other row only the size reset happens. Rows are
                // redrawn only when something was done.
                case 18:
                    if (audioService != null && playlist != null) {
                        boolean changed = false;
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(npos)) {
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(playlist.getUri(npos), 0);
                            }
                            changed = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(npos), 0);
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
                // Deletes the cached file, directly through a bound cache service or otherwise by
                // DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem track = playlist.getItem(npos);
                        if (track != null) {
                            if (audioCacheService == null) {
                                Intent deleteIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                deleteIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", track.uri);
                                startService(deleteIntent);
                            } else {
                                audioCacheService.deleteCachedFile(track.uri);
                            }
                        }
                    }
                    break;
                default:
                    handled = false;
                    break;
            }
            if (handled) {
                return true;
            }
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Order matters: the controls stub is inflated before buttons are looked up, the RecyclerView
     * and layout manager exist before refreshList or restoreScrollPosition can run, and saved
     * state is read before the loading decision because showingTrackInfo changes the max age.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio245728_activity_title);

        // The controls layout is swapped in before inflation; if inflating yields nothing the stub
        // is hidden.
        ViewStub controls = (ViewStub) findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the ids from their own layout.
            controls.setInflatedId(-1);
            if (controls.inflate() == null) {
                controls.setVisibility(View.GONE);
            }
        }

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

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean showTrackInfoAtStartup;
        // A restore brings back the info dialog texts, the last failing stream, the status title
        // and the refresh flags.
        if (savedInstanceState != null) {
            showTrackInfoAtStartup = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showTrackInfoAtStartup;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A fetch that was running at save time reopens the dialog flow, since
            // gettingTrackInfoItem is what onPrepareDialog reads.
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                showTrackInfoAtStartup = true;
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

            // Restored flags let onCreateOptionsMenu rebuild the refresh item and spinner without
            // asking the manager again.
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showTrackInfoAtStartup = false;
        }

        Intent args = getIntent();
        if (args != null) {
            // AutoPlayTrack names a row to play once both playlist and service are ready; -1
            // disables it.
            autoPlayTrack = args.getIntExtra("AutoPlayTrack", -1);
            args.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is idle, expandable playlists are loaded from the saved JSON with a
        // 24-hour max age, or 0 while the info dialog is being restored, and arrive later by
        // broadcast; others are built right here and listed at once.
        if (!Radio245728_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(
                    this,
                    R.array.Radio245728_track_types,
                    R.array.Radio245728_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !showTrackInfoAtStartup ? 86400000L : 0L);
            } else {
                // Non-expandable playlists are built straight from the bundled arrays with no
                // manager round trip. The id must match the one in expandPlaylist.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Radio245728/radio_playlist_21";
                Playlist.PlaylistExpander trackBuilder = builder.withResources(this,
                        R.array.Radio245728_track_files,
                        R.array.Radio245728_track_titles,
                        R.array.Radio245728_track_descriptions,
                        R.array.Radio245728_track_types);
                trackBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            // While the manager is busy its broadcast will deliver the playlist; only the flags
            // are recomputed on a fresh start, since restored ones already exist, and the spinner
            // shows when it is expanding.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(
                        this,
                        R.array.Radio245728_track_types,
                        R.array.Radio245728_track_files);
            }
            if (Radio245728_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display rotation is recorded once at creation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 asks applyToolbarColor to derive the colors from the toolbar theme.
        applyToolbarColor(-1);
    }

    /**
     * Id 2 is the track info dialog, whose inflated view is kept in trackInfoView for
     * onPrepareDialog; id 3 is an indeterminate progress dialog whose cancel aborts the running
     * fetch. Other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                // Both close paths of the info dialog clear showingTrackInfo so recreation does
                // not reopen it.
                DialogInterface.OnClickListener willClose = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };
                dialog = new AlertDialog.Builder(this).setView(trackInfoView).setPositiveButton(android.R.string.ok, willClose).setOnCancelListener(cancelListener).create();
                break;
            }
            case 3: {
                ProgressDialog progress = new ProgressDialog(this);
                dialog = progress;
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            // removeDialog discards the managed instance, so the next
                            // showDialog(3) builds and prepares a fresh one.
                            removeDialog(3);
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

    /**
     * Share and refresh items are removed unless enabled. refreshMenuItem is captured for the
     * animation helpers, and a deferred animation starts now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // Share is forced into the toolbar with its icon when shareInToolbar is set.
        if (shareInToolbar) {
            MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Without needRefreshAction the reference is nulled as well, so later animation calls only
        // set the deferred flag.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // The base call receives the inflater, the menu and a true flag.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Cancels any running fetch, forgets the pending item and drops the service reference before
     * the base class tears down.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handled items return true; everything else, including the shuffle items, also reaches the
     * base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // Shows a fixed no_current_track message.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.refresh:
                saveScrollPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.repeat_mode_all:
                // Each repeat item needs a playlist; without one the item falls through to the
                // base class.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            // Share prefers the service's now-playing text, ignoring the no_track placeholder,
            // plus the URI of a remote current item; otherwise the playlist's current track
            // through describeTrack; failing both, the app label.
            case R.id.share: {
                String textToShare = "";
                // Example: now playing "Song" with a remote current item gives the listening_to
                // text, a space and the item URI.
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0
                            && !title.equals(getString(R.string.no_track))) {
                        textToShare = getString(R.string.listening_to, title);
                    }
                    AudioItem track = audioService.getCurrentItem();
                    if (track != null && track.isRemote()) {
                        if (textToShare.length() > 0) {
                            textToShare += " ";
                        }
                        textToShare += track.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    textToShare = describeTrack(playlist.getCurrentItem());
                }
                if (textToShare.length() == 0) {
                    textToShare = getString(R.string.listening_to, AppLabels.getLabel(this, defaultTitleResId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, textToShare);
                startActivity(sendIntent);
                handled = true;
                break;
            }
            // Shuffle items apply the mode silently and report unhandled.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Scroll position is saved on every pause so refreshList can restore it when the list is
     * rebuilt.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        retainingInstance = false;
    }

    /**
     * Runs each time a managed dialog is shown. For id 2 it fills the info view from the trackInfo
     * fields; for id 3 it starts the fetch that suits the pending track.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackInfoText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackInfoText != null) {
                    // An empty or missing title falls back to track_has_no_title.
                    trackInfoText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View trackInfoHeading = trackInfoView.findViewById(R.id.artist_heading);
                View trackInfoLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Artist, album, year, stream and description each show heading, divider line and
                // text only when non-empty; otherwise all three are hidden.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                trackInfoHeading = trackInfoView.findViewById(R.id.album_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }

                trackInfoHeading = trackInfoView.findViewById(R.id.year_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }

                trackInfoHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                trackInfoHeading = trackInfoView.findViewById(R.id.description_heading);
                trackInfoLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.VISIBLE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is restored in a posted runnable so it runs after the current
                        // pass has applied the new text, rather than against the previous content.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                    if (trackInfoHeading != null) {
                        trackInfoHeading.setVisibility(View.GONE);
                    }
                    if (trackInfoLine != null) {
                        trackInfoLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Three fetch paths: live streams use StreamInfoTask unless their URL already failed,
            // assets use AssetInfoTask on a descriptor opened from the playlist's audio folder,
            // and other tracks use RemoteInfoTask on the URI. Each completion path shown removes
            // dialog 3, and a null track removes it at once.
            final AudioItem track = gettingTrackInfoItem;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    if (isNewBadHtml(track.uri)) {
                        gettingTrackInfoItem = track;
                        StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                            @Override
                            public void onStatsLoaded(ListenerStats stats) {
                                showTrackInfo(track, stats);
                            }

                            @Override
                            public void onStatsError(String url, int code) {
                                // Remembering the failing URL makes later requests for this stream
                                // skip the fetch.
                                lastBadHtml = track.uri;
                                showTrackInfo(track, ListenerStats.empty());
                            }
                        };
                        StreamInfoTask streamTask = new StreamInfoTask(listener);
                        trackInfoTask = streamTask;
                        streamTask.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfo(track, ListenerStats.empty());
                    return;
                }
                gettingTrackInfoItem = track;
                // File tag results are posted to the handler before touching dialogs, and the task
                // fields are cleared first either way.
                TrackInfoListener mainListener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfo(final TrackInfo info) {
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        // A null info means the tags could not be read.
                        if (info == null) {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(getApplicationContext(), R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
                                        removeDialog(3);
                                    }
                                });
                            }
                            return;
                        }
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                    String title = info.title;
                                    // An empty tag title falls back to the playlist title, and a
                                    // missing tag description to the item's description.
                                    trackInfoTitle = title != null && title.length() > 0 ? title : track.title;
                                    trackInfoAlbum = info.album;
                                    trackInfoArtist = info.artist;
                                    trackInfoYear = info.year;
                                    trackInfoShoutcast = "";
                                    // Files have no stream section, so it is always empty here.
                                    trackInfoDescription = info.description != null ? info.description : track.description;
                                    trackInfoScrollY = 0;
                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                // Assets are opened locally; only when the track is not an asset does control
                // reach the remote task below.
                if (track.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(mainListener);
                    trackInfoTask = assetTask;
                    try {
                        String assetUri = track.uri;
                        String folder = playlist != null ? playlist.audioFolder : null;
                        // Example: folder "music" and URI "a.mp3" open "music/a.mp3"; a null or
                        // empty folder opens the URI as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + assetUri : assetUri;
                        // openFd throws IOException for a missing asset, handled below by dropping
                        // the task and the progress dialog.
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        gettingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);
                                }
                            });
                        }
                        return;
                    }
                }
                // The task is stored before execute so a cancel of the progress dialog can reach
                // it.
                RemoteInfoTask remoteTask = new RemoteInfoTask(mainListener);
                trackInfoTask = remoteTask;
                remoteTask.execute(new String[]{track.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestSetSound and pick the RingtoneManager type; a granted first
     * result sets that sound for the remembered track, and an empty or denied result sets nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneForTrack(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // Whatever the outcome, including codes passed to the base class, the pending pair is
        // cleared afterwards.
        pendingRequestType = -1;
        pendingRequestTrack = -1;
    }

    /**
     * For expandable playlists, reacts to the manager's saved status: EXPANDED runs expansion
     * again and SAVED reloads the file with a 24-hour max age.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // Non-expandable playlists were built in onCreate and need nothing on restart.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Radio245728_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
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
     * Marks that a configuration change is keeping the instance; onPause resets the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the info dialog state and texts, the last failing stream, the refresh flags and the
     * status title so onCreate can rebuild the screen.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is sampled only while the dialog is showing and its view exists;
        // otherwise the field keeps its last value and no offset is written.
        if (showingTrackInfo && trackInfoView != null) {
            View trackInfoScroll = trackInfoView.findViewById(R.id.scrollview);
            if (trackInfoScroll != null) {
                trackInfoScrollY = trackInfoScroll.getScrollY();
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

    /**
     * Binds to AudioService unless already bound or binding, registers the three local receivers
     * only when absent so repeated starts never register twice, and refreshes the controls; onStop
     * undoes each step.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent playIntent = new Intent(
                    "com.beldanix.show.de.piolin.radio.audio.action.START",
                    null, this, AudioService.class);
            playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
            // BIND_AUTO_CREATE creates the service if needed; onServiceConnected then finishes the
            // playlist hand-over.
            bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers listen only to local broadcasts, so these actions come from services in the
        // same process.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED");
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
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.Radio245728.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245728.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245728.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245728.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updatePlaybackUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels any
     * cache sync, unbinds, unregisters receivers and drops view references that are looked up
     * again later.
     */
    @Override
    public void onStop() {
        super.onStop();

        // Saving here keeps the manager's JSON current so onRestart and later launches can load
        // it.
        if (playlistExpandable && !Radio245728_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Testing serviceBinding as well covers a stop that arrives before the connection
        // callback, since serviceBound is set only on connect.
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

        // Cleared views are looked up again by setTrackTitle and the Stopped handler; clearing
        // trackTitleView also makes the next updatePlaybackUi re-read the now-playing text.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A color other than -1 paints the controls bar background; the texture value goes to
     * applyToolbarColor, where -1 means use the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int texture) {
        if (color != -1) {
            toolbarSwatchColor = color;
            LinearLayout mediaControls = (LinearLayout) findViewById(R.id.music_controls);
            if (mediaControls != null) {
                mediaControls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        // The texture argument is passed on as the color parameter.
        applyToolbarColor(texture);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService and
     * removed in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();
            if (!"com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET".equals(event)) {
                "com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR".equals(event);
            }
        }
    }

    /**
     * LOADED and EXPANDED both adopt the manager's current playlist, set repeat OFF and the saved
     * shuffle mode, sync it into the service and refresh the list; LOADED also saves and updates
     * the controls, EXPANDED stops the spinner. NOT_LOADED falls back to expansion, and ERROR with
     * ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();
            if ("com.beldanix.show.de.piolin.radio.Radio245728.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(event)) {
                // isCurrentPlaylist is judged against the previous playlist before it is replaced,
                // with a service holding no playlist counting as current.
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        isCurrentPlaylist = true;
                    }
                }
                // Repeat is set to OFF here whatever setRepeatMode saved, while shuffle follows
                // the saved preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Radio245728_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    // The adopted playlist is written back at once, so the manager's file carries
                    // the modes just applied.
                    savePlaylist();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        if (blinkingTask != null) {
                            blinkingTask.start();
                        }
                    }
                }
            } else if ("com.beldanix.show.de.piolin.radio.Radio245728.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(event)) {
                // With nothing loadable, expansion rebuilds the playlist from the resource arrays.
                expandPlaylist();
            } else if ("com.beldanix.show.de.piolin.radio.Radio245728.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(event)) {
                boolean isCurrentPlaylist = false;
                if (audioService != null) {
                    if (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)) {
                        isCurrentPlaylist = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist tempPlaylist = Radio245728_PlaylistManager.getCurrentPlaylist();
                if (tempPlaylist != null) {
                    playlist = tempPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isCurrentPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
            } else if (!"com.beldanix.show.de.piolin.radio.Radio245728.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(event)
                    && "com.beldanix.show.de.piolin.radio.Radio245728.PlaylistManager.broadcast.ERROR".equals(event)) {
                String statusString = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus constant.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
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
     * Every event is ignored unless the service holds this playlist. State changes update title,
     * buttons, blinking and seek bar, then redraw rows so the list follows the new state.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String event = intent.getAction();

            // This early return also covers the time between binding and onServiceConnected, when
            // audioService is still null.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            if ("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED".equals(event)) {
                String stateName = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.STATE");
                intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 0);
                // valueOf throws for a null or unknown state name.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkingTask != null && currentTimeView != null) {
                            blinkingTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkingTask != null && currentTimeView != null) {
                            blinkingTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // A stop clears the title unless it is null or already the no_track
                        // placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        if (blinkingTask != null && currentTimeView != null) {
                            blinkingTask.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkingTask != null) {
                            blinkingTask.start();
                        }
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED".equals(event)) {
                if (seekBar != null) {
                    // SEEK_POSITION defaults to 0 when absent, which formats like a fresh track.
                    int pos = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(pos);
                    setTimeText(TimeFormatter.format(pos));
                } else {
                    int pos = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(pos));
                }
            } else if ("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(event)) {
                String nowPlaying = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text that arrives after a stop, while the
                // title is not the placeholder, is blanked so the stopped screen stays empty.
                if (nowPlaying == null || nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.no_track);
                } else if (audioService != null
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track))) {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            } else if (!"com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED".equals(event)
                    && "com.beldanix.show.de.piolin.radio.broadcast.ERROR".equals(event)) {
                String message = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Walks the playlist in the background and reconciles each saved cache entry: pinned entries
     * lose the flag unless on Wi-Fi with their file present, downloaded entries gain it under
     * those conditions or drop to NONE, queued entries are requested again when online, and
     * PLAYING or STREAMING entries other than the current one become STOPPED. Returns whether
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be assigned before execute; doInBackground reads the playlist and both services
         * through it.
         */
        Radio245728 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            // Keep track whether anything changed.
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean wifiConnected = NetworkUtils.isWifi();
                boolean queueEnabled = NetworkUtils.isOnline();
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on each pass, so cancel(true) from onStop ends the
                    // walk early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            // Only entries the cache service has saved are reconciled; others are
                            // left alone except for the current-item update below.
                            if (activity.audioCacheService.isItemSaved(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (!(wifiConnected && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (wifiConnected && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // The state read here is the one taken before the updates above,
                                // so a just-reset entry still follows its earlier state in this
                                // step.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.requestDownload(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isCurrentPlaylist || !isCurrentItem)) {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current item gets STREAMING or PLAYING while the service plays,
                            // PAUSED while it pauses.
                            if (isCurrentPlaylist && isCurrentItem) {
                                CacheItem.CacheState newCacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newCacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newCacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // cache state.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newCacheState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setItemState(uri, newCacheState);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a service only the flag and DOWNLOADED states are reconciled; queue
                    // and playing states are not touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.isItemSaved(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.pinned) {
                                    if (wifiConnected && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (wifiConnected && activity.cachedFileExists(cacheItem.fileName)) {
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
                AudioCacheService cacheService = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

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
