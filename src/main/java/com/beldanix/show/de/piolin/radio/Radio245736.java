/*
 * Runs a radio screen. It shows a playlist of stations or tracks in a list, drives a bound
 * AudioService through intents, and mirrors the service's state in the play, pause and time
 * controls. The playlist comes from one of two places: onCreate builds it directly from resource
 * arrays, or Radio245736_PlaylistManager loads or expands it and announces the result through
 * local broadcasts that PlaylistManagerReceiver handles. currentPlaylist and audioService are the
 * shared state that most methods read. onStart binds the service and registers the receivers, and
 * onStop undoes both, so the service-dependent code only acts between those two calls. Context
 * menu actions set a track as a ringtone, notification or alarm sound after two permission steps,
 * share a track, show a track info dialog, or control the cache and playback of a single track.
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
 * Activity that acts as its own listener for control button clicks, list row clicks, row context
 * menus and playlist events. The list adapter, the buttons and the menus therefore all call back
 * into this one instance and share its fields.
 */
public class Radio245736 extends AndromoActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener,
        PlaylistEvents.OnTrackSelectedListener,
        PlaylistEvents.ContextListener {

    private static boolean firstRun = true;
    /**
     * Static, so every instance of this activity shares one checker; isParentReachable asks it
     * whether the "material" parent can be reached.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Key passed to AppLabels.getLabel when sharing text has nothing better to describe; the
     * fallback share message is built from that label.
     */
    int labelKey = -1;
    /**
     * Sound type that is waiting for a permission step: 1 ringtone, 2 notification, 3 alarm, and
     * -1 when nothing is pending. It is also used as the permission request code, so
     * onRequestPermissionsResult can tell the three cases apart.
     */
    private int pendingType = -1;
    /**
     * Playlist index of the track waiting to become a system sound; -1 when nothing is pending. It
     * is reset together with pendingType on every grant, denial or cancel.
     */
    private int pendingTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private LocalBroadcastManager localBroadcastManager;
    private AudioService audioService;
    private Toast toast = null;
    private int toolbarColor;
    private int controlColor = -0x20000001;
    private int controlColorDark = -0x20000001;
    /**
     * True only between onServiceConnected and an unbind or disconnect; onStart checks it with
     * bindPending so that one start never binds twice.
     */
    private boolean audioBound = false;
    /**
     * Set as soon as bindService is called, before the connection arrives. This lets onStop unbind
     * a bind that is still in flight and keeps onStart from issuing a second one.
     */
    private boolean bindPending = false;
    private boolean retainingInstance;
    /**
     * These capability flags decide which entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting on groups 1 to 4.
     */
    private boolean canSetRingtone = false;
    private boolean canSetNotification = false;
    private boolean canSetAlarm = false;
    private boolean canShare = false;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean showShareAction = false;
    private TextView timeView;

    private boolean blinkOn = false;
    /**
     * Each run flips the time label between visible and invisible, so repeated runs make it blink;
     * the state handlers start and stop the controller as playback changes.
     */
    private BlinkController blinker = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (timeView != null) {
                timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Created with the activity, so posted runnables run on the thread that built it; track info
     * results are posted here before any dialog is touched.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Last text written to the title, kept so that onSaveInstanceState can store it and onCreate
     * can show it again after recreation.
     */
    private String statusText;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Playlist this screen shows. It is replaced when the manager broadcasts a loaded or expanded
     * playlist, and it may be swapped for the service's own instance when both describe the same
     * playlist.
     */
    private Playlist currentPlaylist;
    /**
     * Track index from the launch intent's AutoPlayTrack extra, or -1. Whichever runs first, the
     * service connection or refreshList, consumes it and sets it back to -1, so it plays at most
     * once.
     */
    private int autoPlayTrack = -1;

    private SeekBar seekBar;

    private CacheSyncTask cacheSyncTask;
    private CacheConnectionHandle cacheHandle;
    private AudioCacheService audioCache;
    private boolean cacheBound;
    private MenuItem refreshItem;
    /**
     * Set when refresh progress is requested before the options menu exists; onCreateOptionsMenu
     * then starts the progress view. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item. It is true when the playlist is
     * expandable, because only then is there a manager-built playlist to refresh.
     */
    private boolean needRefreshAction;
    /**
     * Asks for track 0 to play on the next chance, either service connection or refreshList.
     * onCreate sets it false, and each place that plays the first track clears it.
     */
    private boolean autoPlayFirst;
    /**
     * True when the playlist must be built by Radio245736_PlaylistManager instead of straight from
     * resources. It controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Connection for AudioService. On connect it takes the service from the binder, refreshes the
     * controls, reconciles playlists and runs any pending autoplay.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder returns the service through a reference whose get() may yield null, which
            // is why the steps below test audioService again.
            audioService = (AudioService) binder.serviceRef.get();
            audioBound = true;
            // Refreshes the title, time and buttons at once, so the screen reflects what the
            // service was already doing before this activity bound.
            updateNowPlaying();

            // When the service is paused on this playlist, the time label stops blinking and stays
            // still.
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) {
                        blinker.stop();
                    }
                }
            }

            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // If the service holds no playlist, or an empty one, it takes this screen's
                // playlist with autoplay off. Nothing starts until a play request or the autoplay
                // step below.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else if (currentPlaylist.isSameAs(servicePlaylist)) {
                    currentPlaylist = servicePlaylist;

                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // A launch-requested track wins over autoPlayFirst. Either way the flag is cleared
                // so a later reconnect does not replay. Example: AutoPlayTrack=2 plays index 2 and
                // sets autoPlayTrack back to -1.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        // Only the flag is cleared; audioService keeps its last reference until onDestroy sets it
        // to null.
        @Override
        public void onServiceDisconnected(ComponentName name) {
            audioBound = false;
        }
    };

    /**
     * Connection for the cache service. On connect it records the service, selects the working
     * cache file and merges this screen's saved cache data into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCache = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            audioCache.setCurrentFile("audio_cache.dat");
            audioCache.loadAndMerge("Radio245736_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache handle is dropped together with the flag, so nothing keeps a handle to a
            // disconnected service.
            cacheHandle = null;
        }
    };

    /**
     * Builds a share line as "title (album, artist, year)", leaving out empty parts and the
     * parentheses when all three are empty, then appends the URI for remote items. Example: title
     * "Song", album "A", no artist, year "1999", local item gives "Song (A, 1999)". With no title
     * the URI alone is used. The result is always wrapped in the listening_to string, so it is
     * never empty even for a null item.
     */
    private String describeItem(AudioItem item) {
        String s = "";

        if (item != null) {
            String t = item.title;
            if (t != null && t.length() > 0) {
                s = t;
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                // The branches below put a comma only between parts that are present. With only an
                // artist and a year this gives "(Artist, 1999)", and with only a year it gives
                // "(1999)".
                if (haveAlbum || haveArtist || haveYear) {
                    s += " (";
                    if (haveAlbum) {
                        s += album;
                        if (haveArtist) {
                            s += ", " + artist;
                        }
                        if (haveYear) {
                            s += ", " + year;
                        }
                    } else if (haveArtist) {
                        s += artist;
                        if (haveYear) {
                            s += ", " + year;
                        }
                    } else if (haveYear) {
                        s += year;
                    }
                    s += ")";
                }

                // Remote items get their URI after a space so the shared text carries a playable
                // link. Local items, whose URI is an asset or file name, do not.
                if (item.isRemote()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    s = item.uri;
                }
            }
        }

        String prefs = getString(R.string.listening_to, s);

        return prefs;
    }

    /**
     * Second permission step for setting a system sound, after WRITE_SETTINGS. The type and track
     * are stored first so that asynchronous permission callbacks can resume the work. With storage
     * permission already granted, the sound is set at once and the pending state is cleared.
     */
    private void setSoundWithPermission(int type, int track) {
        pendingType = type;
        pendingTrack = track;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            // If the user has declined before, an explanation dialog comes first. Only its OK
            // button sends the request, and cancel or dismiss clears the pending state so a stale
            // type cannot be resumed later.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why the permission is needed before requesting it
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType, not the method argument, is used as the
                                        // request code here because this listener runs later. It
                                        // still holds the value stored on entry unless a cancel
                                        // has cleared it.
                                        ActivityCompat.requestPermissions(
                                                Radio245736.this,
                                                new String[]{
                                                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                                                }, pendingType);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {
                // The request code is the sound type (1, 2 or 3), which onRequestPermissionsResult
                // maps back to the RingtoneManager type.
                ActivityCompat.requestPermissions(
                        Radio245736.this,
                        new String[]{
                                Manifest.permission.WRITE_EXTERNAL_STORAGE
                        }, type);
            }
        } else {
            // Types outside 1 to 3 match no case and set nothing, but the pending state is still
            // cleared below.
            switch (type) {
                case 1:
                    setAsSound(track, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Checks the preconditions in order: external storage mounted, a playlist present, a valid
     * index, not a live stream, and telephony present when a ringtone is asked for. The first
     * failure shows a long toast and returns. If all pass, SetRingtoneService does the work in the
     * background with the item, the playlist's audio folder and the RingtoneManager type as
     * extras.
     */
    private void setAsSound(int track, int soundType) {
        if (isStorageMounted()) {
            if (currentPlaylist != null) {
                AudioItem item = null;
                if (currentPlaylist.isValidIndex(track)) {
                    item = currentPlaylist.getItem(track);
                }
                if (item != null) {
                    // A live stream has no fixed file to install, so it is refused with a message
                    // naming the sound type.
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only ringtones need a phone; notification and alarm sounds are still allowed
                    // on a device without telephony.
                    if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_FOLDER",
                            currentPlaylist.audioFolder);
                    intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)),
                Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its display string. Types other than ringtone, notification
     * and alarm throw IllegalArgumentException, and setAsSound only ever passes those three.
     */
    private String getSoundTypeName(int soundType) {
        int resId;
        if (soundType != RingtoneManager.TYPE_ALARM) {
            switch (soundType) {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(soundType)));
            }
        } else {
            resId = R.string.alarm_sound;
        }
        return getString(resId);
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist. maxAge is in milliseconds
     * and bounds how old the saved copy may be; callers here pass one day or 0. The outcome
     * arrives later as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void requestPlaylistLoad(long maxAge) {
        // Start service to load playlist
        Intent load = new Intent("com.beldanix.show.de.piolin.radio.Radio245736.PlaylistManager.action.LOAD",
                null, this, Radio245736_PlaylistManager.class);
        load.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
                "Radio245736_playlist.json");
        load.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);

        startService(load);
    }

    /**
     * Finishes a stream info lookup. The task and pending item are cleared first, so the progress
     * dialog's cancel handler and onSaveInstanceState no longer see a lookup in progress. The
     * dialog work is posted to the handler so it runs on the handler's thread after the caller
     * returns.
     */
    private void showTrackInfo(final AudioItem item, final ListenerStats result) {
        trackInfoTask = null;
        pendingItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dialog 3 is the "getting track info" progress dialog; it is removed before
                    // dialog 2 shows the result.
                    removeDialog(3);

                    String s = "";
                    String info = "";

                    // A null result or the ListenerStats.empty() instance shows only the title,
                    // with no listener statistics.
                    if (result != null && result != ListenerStats.empty()) {
                        // The text is split with the platform line separator. The song title from
                        // the stats goes under the item title after a blank line, and is left out
                        // when empty.
                        String lineSep = System.getProperty("line.separator");
                        String msg = result.getSongTitle();
                        if (msg.length() > 0) {
                            info = item.title + lineSep + lineSep + msg;
                        } else {
                            info = item.title;
                        }

                        // Builds the statistics block line by line: status, current and unique
                        // listeners, peak, maximum and bitrate. Each line fills a formatted
                        // resource string with one or two fields from the result.
                        s += getString(result.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
                        s += lineSep;
                        s += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
                        s += lineSep;
                        s += getString(R.string.metadata_peak_listeners, result.peakListeners);
                        s += lineSep;
                        s += getString(R.string.metadata_max_listeners, result.maxListeners);
                        s += lineSep;
                        s += getString(R.string.metadata_bitrate, result.bitrate);
                    } else {
                        info = item.title;
                    }

                    // The dialog fields are written here and read in onPrepareDialog. Artist,
                    // album and year are cleared because a stream lookup does not provide them, so
                    // those sections hide.
                    trackTitle = info;
                    trackShoutcast = s;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    // A live stream that returned no statistics has its URL remembered in
                    // lastBadHtml. The next info request for the same URL then skips the network
                    // lookup and shows the title at once.
                    if ((result == null || result == ListenerStats.empty()) && item.type.isLiveStream() && isNewBadHtml(item.uri)) {
                        lastBadHtml = item.uri;
                    }
                }
            });
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, which may be a
     * different object, then saves the mode name under PLAYLIST_MODE. currentShuffleMode reads
     * that key first, so the choice survives restarts. commit writes synchronously.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = mode;
        }
        Playlist playlist = null;
        if (audioService != null) {
            playlist = audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        SharedPreferences prefs = getPlayerPrefs();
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
     * Like setShuffleMode, but the service gets the mode through setRepeatMode instead of a direct
     * field write, and the name is stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = mode;
        }
        SharedPreferences prefs = getPlayerPrefs();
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
     * Shows a two-button dialog that sends both buttons to the same listener, which tells them
     * apart by the which argument. Back or an outside touch reaches cancelListener instead.
     */
    private void showPermissionDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    // Copies the service playlist's position and state into the given playlist and hands it to the service
    private void syncServicePlaylist(Playlist playlist) {
        // Nothing happens without both a service and a playlist. If the service holds another
        // playlist that isSameAs rejects, the early return skips the handoff entirely. Example:
        // the service is on index 4 but its current item sits at position 6 in the freshly loaded
        // list, so index becomes 6 and the new playlist takes it.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();

                if (!servicePlaylist.equals(currentPlaylist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only when it points at the item the service
                    // is really playing. Otherwise the current item is looked up in the new
                    // playlist, first by item and then by URI, which can give -1 and leaves the
                    // index unchanged.
                    if (index == -1
                            || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        // Playlists are the same, but with a different current item
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = playlist.indexOf(item);
                            if (index == -1) {
                                index = playlist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }

                // The service's playback state is copied so the list shows the same playing or
                // paused state as the service.
                playlist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
        }
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio245736_activity_title);
    }

    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Shows play or pause, never both. It counts as playing only when the service is playing this
     * screen's playlist, so another playlist playing elsewhere still shows the play button here.
     * Buttons are looked up lazily because they live in the inflated controls stub.
     */
    private void updatePlayControls(boolean playing) {
        playing = playing && isPlayingCurrentPlaylist();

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

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the radio controls, wires the buttons, restores dialog and title state from a saved
     * bundle, reads the autoplay extra and then chooses how to get a playlist. If the manager is
     * idle, an expandable playlist is loaded through the manager and a fixed one is built here
     * from resource arrays and shown at once. If the manager is already busy, only the flags are
     * recomputed and any expansion shows the refresh spinner.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio245736_activity_title);

        ViewStub radioControls = (ViewStub) findViewById(R.id.music_controls);
        if (radioControls != null) {
            radioControls.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id from their own layout instead
            // of taking the stub's id.
            radioControls.setInflatedId(-1);
            if (radioControls.inflate() == null) {
                radioControls.setVisibility(View.GONE);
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

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            // restoringTrackInfo is also set when a lookup was still running at save time. The
            // pending item is restored so that re-preparing dialog 3 starts the lookup again.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                restoringTrackInfo = true;
            }

            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // A saved title is put back on screen at once instead of waiting for the service to
            // bind.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTitleText(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent launchIntent = getIntent();
        if (launchIntent != null) {
            // -1 means no track was asked for; refreshList or the service connection plays a
            // non-negative value once.
            autoPlayTrack = launchIntent.getIntExtra("AutoPlayTrack", -1);
            launchIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // The manager is asked only when it is not already loading or expanding. Otherwise its
        // running work will broadcast a result that PlaylistManagerReceiver picks up.
        if (!Radio245736_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio245736_track_types, R.array.Radio245736_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Start service to load playlist
                long maxAge = (1000 * 60 * 60 * 24);
                // The default maximum age is 1000*60*60*24 = 86,400,000 ms, one day. When the
                // track info dialog is shown or being restored, 0 is passed instead.
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                }
                requestPlaylistLoad(maxAge);
            } else {
                // Non-expandable playlists are built here from the files, titles, descriptions and
                // types arrays, with repeat off and shuffle taken from preferences, and shown
                // without any service round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.id = "Radio245736/radio_playlist_27";
                builder = builder.withResources(this,
                        R.array.Radio245736_track_files, R.array.Radio245736_track_titles,
                        R.array.Radio245736_track_descriptions, R.array.Radio245736_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                builder.shuffleMode = currentShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = this.getClass().getName();
                currentPlaylist = builder.build();
                refreshList();
            }
        } else {
            // Only a fresh start recomputes expandability; after recreation the saved flags from
            // the bundle stay in force.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio245736_track_types, R.array.Radio245736_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Radio245736_PlaylistManager.isExpanding(this)) {
                startRefreshProgress();
            }
        }

        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adContainer = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadBanner(this, adContainer);

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's primary color for the controls until onToolbarSwatchReady
        // supplies a picked color.
        applyToolbarColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Receives colors picked for the toolbar. A light vibrant color other than -1 paints the
     * controls container; the dominant color then tints buttons and text, and a -1 there falls
     * back to the theme color.
     */
    @Override
    protected void onToolbarSwatchReady(int lightVibrant, int dominantColor) {
        if (lightVibrant != -1) {
            toolbarColor = lightVibrant;
            LinearLayout container = (LinearLayout) findViewById(R.id.music_controls);
            if (container != null) {
                container.setBackgroundColor(toolbarColor);
            }
        }
        applyToolbarColor(dominantColor);
    }

    /**
     * Builds the two managed dialogs. Id 2 is the track info dialog, whose view is kept in
     * trackInfoView for onPrepareDialog to fill. Id 3 is an indeterminate progress dialog shown
     * while info is fetched. Other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater i = LayoutInflater.from(this);
                trackInfoView = i.inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // OK and cancel both clear showingTrackInfo, so
                                // onSaveInstanceState stops saving the dialog and recreation does
                                // not bring it back.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog aborts the running lookup and clears the
                        // pending item. Without this, a late result would still pop up the info
                        // dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * For id 2 it fills each section of the info view from the track fields. Title falls back to a
     * "no title" string, and artist, album, year, statistics and description each hide their
     * heading, divider and text when empty. For id 3, preparing the progress dialog is what starts
     * the lookup for pendingItem, so it must be set before showDialog(3).
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    tv.setText((trackTitle != null && trackTitle.length() > 0) ? trackTitle : getString(R.string.track_has_no_title));
                }
                View line = null;
                View heading = trackInfoView.findViewById(R.id.artist_heading);
                line = trackInfoView.findViewById(R.id.artist_line);
                tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackArtist);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackAlbum);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackYear);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackShoutcast);
                        tv.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
                heading = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (heading != null) {
                        heading.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (tv != null) {
                        tv.setText(trackDescription);
                        tv.setVisibility(View.VISIBLE);
                        final ScrollView scroll = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scroll != null) {
                            // The saved scroll offset is applied in a posted runnable, after the
                            // text has been laid out and the scroll view knows its content height.
                            scroll.post(new Runnable() {
                                @Override
                                public void run() {
                                    scroll.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (heading != null) {
                        heading.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (tv != null) {
                        tv.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            if (pendingItem != null) {
                final AudioItem item = pendingItem;
                // Live streams use StreamInfoTask unless their URL is the last one that returned
                // nothing. For that URL the empty stats go straight to showTrackInfo without a
                // network call.
                if (item.type.isLiveStream()) {
                    if (isNewBadHtml(item.uri)) {
                        pendingItem = item;
                        StreamInfoTask task = new StreamInfoTask(new StreamInfoTask.Listener() {
                            @Override
                            public void onStatsLoaded(ListenerStats result) {
                                showTrackInfo(item, result);
                            }
                        });
                        trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, ListenerStats.empty());
                    }
                } else {
                    pendingItem = item;
                    // Shared by the asset and remote lookups. It clears the lookup state, removes
                    // the progress dialog and fills the fields from the tags; a missing info
                    // object leaves album, artist and year null so their sections hide.
                    TrackInfoListener callback = new TrackInfoListener() {
                        @Override
                        public void onTrackInfo(TrackInfo info) {
                            final String title = info != null ? info.title : null;
                            final String album = info != null ? info.album : null;
                            final String artist = info != null ? info.artist : null;
                            final String year = info != null ? info.year : null;
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);

                            // An empty tag title falls back to the playlist title, so the dialog
                            // always has the best name available.
                            trackTitle = (title != null && title.length() > 0) ? title : item.title;
                            trackAlbum = album;
                            trackArtist = artist;
                            trackYear = year;
                            trackShoutcast = "";
                            trackDescription = item.description;
                            trackInfoScrollY = 0;

                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        trackInfoTask = task;
                        try {
                            // This path is relative to the assets directory
                            String fileName = item.uri;
                            // Asset URIs are relative to the playlist's audio folder when one is
                            // set. Example: folder "music" and uri "a.mp3" open "music/a.mp3"; an
                            // empty or null folder opens "a.mp3".
                            String folder = currentPlaylist != null ? currentPlaylist.audioFolder : null;
                            String path = fileName;
                            if (folder != null && !"".equals(folder)) {
                                // Add parent folder to file name
                                path = folder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            task.execute(afd);
                        } catch (IOException e) {
                            // If the asset cannot be opened, the lookup state is cleared and the
                            // dialog shows just the title, through the same null-result path as a
                            // failed stream lookup.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(callback);
                        trackInfoTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // With nothing pending, for example after recreation lost the item, the progress
                // dialog is removed in a posted step instead of being left on screen.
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
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Inflates the options menu and removes the share and refresh items when their flags are off.
     * The refresh item is kept in refreshItem so the progress spinner can be set on it, and a
     * spinner asked for before the menu existed starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (showShareAction) {
            MenuItem sharing = menu.findItem(R.id.share);
            if (sharing != null) {
                sharing.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (sharing != null) {
                    sharing.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    sharing.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                startRefreshProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Handles options menu selections. The shuffle cases leave result false so the superclass also
     * sees them. Repeat cases report handled only when a playlist exists, and unknown ids fall
     * through to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;

        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;

            // Stop is sent as an intent with the service's stop action instead of a direct call,
            // so the service handles it like any other external command.
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                result = true;
                break;

            case R.id.refresh:
                // The list position is saved before expansion because refreshList restores it once
                // the expanded playlist arrives, keeping the user on the same row.
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;

            case R.id.share:
                String description = "";

                if (audioService != null && audioService.hasTrack()) {
                    // Get the title of the current track
                    String t = audioService.getNowPlayingText();

                    // The service's now-playing text is used unless it is empty or the placeholder
                    // for no track. A remote current item then adds its URI after a space.
                    if (t != null && t.length() > 0 && !t.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, t);
                    }

                    AudioItem current = audioService.getCurrentItem();
                    if (current != null && current.isRemote()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += current.uri;
                    }
                } else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    // Get information about the current item
                    description = describeItem(currentPlaylist.getCurrentItem());
                }

                if (description.length() == 0) {
                    // If nothing could be described, the share text names the app label instead,
                    // so the message is never blank.
                    description = getString(R.string.listening_to, AppLabels.getLabel(this, labelKey));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, description);

                startActivity(shareIntent);
                result = true;
                break;

            default:
                break;
        }

        return result || super.onOptionsItemSelected(item);
    }

    /**
     * Plays the tapped row; negative indexes, which mean no valid row, are ignored.
     */
    @Override
    public void onItemClick(int index) {
        if (index < 0) {
            return;
        }

        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. The group id carries the action (1 ringtone, 2
     * notification, 3 alarm, 4 share, 6 info) and the item id carries the track index, and
     * onContextItemSelected reads both back. Invalid indexes add nothing.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (currentPlaylist != null && currentPlaylist.isValidIndex(index)) {
            AudioItem item = currentPlaylist.getItem(index);

            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs both the capability flag and a phone radio; the other sound
            // types need only their flag.
            if (canSetRingtone && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (canSetNotification) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (canSetAlarm) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (canShare) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Dispatches a context menu choice by group id, with the item id as the playlist index. Any
     * group handled here returns true even when a check blocks the action, while an index of -1 or
     * an unknown group goes to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        int groupId = item.getGroupId();
        AudioItem audioItem;

        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        switch (groupId) {
            case 1:
                // Setting a sound needs two grants in order: first WRITE_SETTINGS, which on
                // Android M and later goes through the system settings screen, then storage, which
                // setSoundWithPermission asks for.
                if (canSetRingtone) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettings(1, index);
                    }
                }
                break;

            case 2:
                if (canSetNotification) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettings(2, index);
                    }
                }
                break;

            case 3:
                if (canSetAlarm) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettings(3, index);
                    }
                }
                break;

            case 4:
                if (canShare) {
                    Intent shareIntent = null;
                    if (currentPlaylist != null) {
                        audioItem = currentPlaylist.getItem(index);
                        if (audioItem != null) {
                            String description = describeItem(audioItem);

                            if (description.length() == 0) {
                                description = getString(R.string.listening_to, AppLabels.getLabel(this, labelKey));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                        } else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            case 6:
                if (currentPlaylist != null) {
                    audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        // pendingItem must be set before showDialog(3), because preparing that
                        // dialog reads it to start the lookup.
                        pendingItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                if (currentPlaylist != null) {
                    audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        // Download and play is offered only for downloadable items that are not
                        // live streams; other items are left alone.
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            int notificationId = RequestCodes.next();
                            Playlist playlist = currentPlaylist;
                            String s = audioItem.title;

                            // Download the track, then play it
                            Intent playIntent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.PLAY",
                                    null, this, AudioService.class);
                            // The play intent is wrapped in a PendingIntent and handed to the
                            // cache service, which can fire it when the download completes. It
                            // carries the track index, player type 3, playlist id, manager prefix
                            // and title so the service can rebuild the context.
                            playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                            if (playlist != null) {
                                playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_ID", playlist.id);
                            }
                            playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio245736_PlaylistManager.getPrefix());

                            if (s != null && !s.isEmpty()) {
                                playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TITLE", s);
                            }

                            Intent loadIntent = Radio245736_PlaylistManager.createLoadIntent(this,
                                    "Radio245736_playlist.json");
                            // A nested PendingIntent that reloads the saved playlist lets the
                            // audio service obtain the playlist even if this activity is gone when
                            // the download ends.
                            playIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent playPending = PendingIntent.getService(this,
                                    notificationId, playIntent, 0);

                            if (playPending != null) {
                                // With the cache service bound, the download is requested
                                // directly. Otherwise a DOWNLOAD intent starts the service with
                                // the same URI and play intent, and autoplay on.
                                if (audioCache != null) {
                                    audioCache.downloadFile(audioItem.uri, false, true,
                                            playPending);
                                } else {
                                    Intent downloadIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", true);
                                    downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT",
                                            playPending);
                                    startService(downloadIntent);
                                }

                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(Radio245736.this, R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            case 12:
                if (currentPlaylist != null) {
                    audioItem = currentPlaylist.getItem(index);
                    if (audioItem != null) {
                        if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                            // Download only, with no playback afterwards; without a bound cache
                            // service a DOWNLOAD intent with autoplay false does the same.
                            if (audioCache != null) {
                                audioCache.requestDownload(audioItem.uri, false);
                            } else {
                                // Download the new track
                                Intent downloadIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY", false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;

            case 13:
                // Cancelling needs the bound cache service; without it this choice does nothing.
                if (currentPlaylist != null && audioCache != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(index);
                    if (selectedItem != null) {
                        audioCache.cancelDownload(selectedItem.uri);
                    }
                }
                break;

            // Groups 14 and 15 both play the chosen track.
            case 14:
                // intentional fall-through
            case 15:
                playTrack(index);

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case 16:
                // Pause applies only when the service holds the same playlist and the chosen row
                // is its current track; otherwise nothing is sent.
                if (audioService != null) {
                    if (currentPlaylist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (currentPlaylist.isSameAs(servicePlaylist)) {
                            // The context menu item applies to the local current playlist.
                            if (currentPlaylist.isCurrentIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            case 17:
                // Stop has the same guards as pause: same playlist in the service and the chosen
                // row being the current one.
                if (audioService != null) {
                    if (currentPlaylist != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (currentPlaylist.isSameAs(servicePlaylist)) {
                            // The context menu item applies to the local current playlist.
                            if (currentPlaylist.isCurrentIndex(index)) {
                                audioService.playerType = 3;
                                audioService.setAutoPlay(false);
                                Intent intent = new Intent(audioService.getStopAction(),
                                        null, this, audioService.getClass());
                                startService(intent);
                            }
                        }
                    }
                }
                break;

            // For the current track of the same playlist, playback seeks back to 0 and the cached
            // size is reset to 0. For any other track only the cached size is reset, and only with
            // a bound cache service. The list is redrawn whenever something changed.
            case 18:
                if (audioService != null) {
                    if (currentPlaylist != null) {
                        boolean update = false;
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (currentPlaylist.isSameAs(servicePlaylist)
                                && currentPlaylist.isCurrentIndex(index)) {
                            // The context menu item applies to the track currently playing.
                            audioService.playerType = 3;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (audioCache != null) {
                                audioCache.setItemSize(currentPlaylist.getUri(index), 0);
                            }
                            update = true;
                        } else if (audioCache != null) {
                            audioCache.setItemSize(currentPlaylist.getUri(index), 0);
                            update = true;
                        }
                        if (update) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;

            case 19:
                if (currentPlaylist != null) {
                    AudioItem selectedItem = currentPlaylist.getItem(index);
                    if (selectedItem != null) {
                        // Deletes the cached copy directly when the cache service is bound,
                        // otherwise through a DELETE intent carrying the same URI.
                        if (audioCache != null) {
                            audioCache.deleteCachedFile(selectedItem.uri);
                        } else {
                            // Delete the downloaded track
                            Intent deleteIntent = new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI", selectedItem.uri);
                            startService(deleteIntent);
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
     * Handles the control buttons and the shuffle and repeat indicators. Play, pause and stop need
     * the bound service. Previous and next go to the service only when it is playing this
     * playlist; otherwise they move the local playlist's cursor and redraw the list.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            Intent intent = null;

            switch (id) {
                case R.id.play:
                    // Play hands the current playlist to the service and starts its current index.
                    // Without a playlist the index is 0.
                    if (audioService != null) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                        intent = new Intent(audioService.getPlayAction(),
                                null, this, audioService.getClass());
                        int trackIndex = 0;
                        if (currentPlaylist != null) {
                            trackIndex = currentPlaylist.getCurrentIndex();
                        }
                        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getPreviousAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else if (currentPlaylist != null) {
                        currentPlaylist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        intent = new Intent(audioService.getNextAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    } else if (currentPlaylist != null) {
                        currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;

                case R.id.indicator_shuffle:
                    // The indicator toggles between sequential and shuffle and shows a toast
                    // naming the new state.
                    if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, treating a
                    // missing playlist or mode as OFF. Example: ONE_TRACK becomes ALL_TRACKS with
                    // the "repeating all songs" toast.
                    Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    if (currentPlaylist != null && currentPlaylist.repeatMode != null) {
                        mode = currentPlaylist.repeatMode;
                    }
                    switch (mode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;

                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;

                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Request codes 1 to 3 are the sound types passed by setSoundWithPermission. Each sets its
     * sound for pendingTrack only if the first result is a grant. Pending state is cleared
     * afterwards for every code, including codes handled by the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The first fully visible row is saved so that restoreListPosition can return to it after
        // a playlist refresh or restart.
        saveListPosition();

        retainingInstance = false;
    }

    /**
     * Binds the audio service with a START intent and player type 3, then registers three local
     * receivers for service, ringtone and playlist manager broadcasts. Each receiver is registered
     * only when its field is null, and onStop nulls them, so each start registers once.
     * updateNowPlaying does nothing here until the service has connected.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindPending blocks a second bind while the first is still connecting, for example when
        // the activity stops and starts again quickly.
        if (!audioBound && !bindPending) {
            bindPending = true;
            Intent startPlayer = new Intent("com.beldanix.show.de.piolin.radio.audio.action.START",
                    null, this, AudioService.class);
            startPlayer.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);

            bindService(startPlayer, audioConnection, Context.BIND_AUTO_CREATE);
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
                localBroadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.Radio245736.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245736.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245736.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.beldanix.show.de.piolin.radio.Radio245736.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateNowPlaying();
    }

    /**
     * Request code 50 is the write settings screen opened by requestWriteSettings. If the grant is
     * now present and both pending values are set, the flow goes on to the storage permission
     * step; otherwise the pending request is dropped.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1) {
                    setSoundWithPermission(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding it, cancels
     * cache syncing, unbinds the service and unregisters all three receivers. Dropping titleView
     * and seekBar makes them be looked up again after the next start.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable
                && !Radio245736_PlaylistManager.isSavingOrExpanding(this)) {
            // Save the current playlist
            savePlaylistFile();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The service is unbound whenever a bind was requested, even if the connection has not
        // completed. bindPending is reset so the next onStart binds again.
        if (audioBound || bindPending) {
            unbindService(audioConnection);
            audioBound = false;
            bindPending = false;
        }
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        stopRefreshProgress();
    }

    @Override
    public void onDestroy() {
        // Cancelling the lookup task keeps its result from being delivered to a destroyed
        // activity; the service reference is dropped as well.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * When returning to an expandable playlist, the manager's recorded status decides the next
     * step: EXPANDED runs expansion again and SAVED reloads the file with a one-day age limit. Any
     * other status leaves the playlist as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();

            PlaylistStatus playlistStatus = Radio245736_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                long maxAge = (1000 * 60 * 60 * 24);
                requestPlaylistLoad(maxAge);
            }
        }
    }

    /**
     * Stores the keys that onCreate reads back. A pending lookup item is stored only when present.
     * The info dialog's scroll offset is read from the live view only while it is showing, so a
     * closed dialog keeps the last stored offset.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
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
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Named preferences file shared by the player settings; mode 0 is MODE_PRIVATE. It holds
     * PLAYLIST_MODE and REPEAT_MODE.
     */
    private SharedPreferences getPlayerPrefs() {
        String prefsName = "com.beldanix.show.de.piolin.radio.AudioActivity";
        SharedPreferences prefs = getSharedPreferences(prefsName, 0);
        return prefs;
    }

    /**
     * Chooses the shuffle mode from the saved preference first, then the local playlist, then the
     * service, then SEQUENTIAL. A saved name that is not a ShuffleMode constant makes valueOf
     * throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode mode = null;
        String savedMode = getPlayerPrefs().getString("PLAYLIST_MODE", null);
        if (savedMode != null) {
            mode = Playlist.ShuffleMode.valueOf(savedMode);
        }
        if (mode == null) {
            if (currentPlaylist != null) {
                mode = currentPlaylist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Reads the saved row from this activity's own preferences; a missing value gives row 0, the
     * top of the list.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * NO_POSITION, which occurs when no row is fully visible such as on an empty list, is saved as
     * 0. The playback state name and current index are stored with it when a playlist exists.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(0);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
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
     * True when the service holds a playlist that isSameAs this one, whether it is playing, paused
     * or stopped. Every receiver callback and control update checks this first.
     */
    private boolean isPlayingCurrentPlaylist() {
        boolean playing = audioService != null
                && currentPlaylist != null
                && currentPlaylist.isSameAs(audioService.getPlaylist());
        return playing;
    }

    /**
     * Below Android M writing system settings needs no runtime grant, so the answer is always true
     * there.
     */
    private boolean canWriteSettings() {
        boolean result = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }

        return result;
    }

    /**
     * Defaults to true when no TelephonyManager is available; otherwise any phone type other than
     * PHONE_TYPE_NONE counts.
     */
    private boolean hasTelephony() {
        boolean result = true;

        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }

        return result;
    }

    private static boolean isStorageMounted() {
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        return mounted;
    }

    /**
     * Puts the progress view on the refresh item when it exists. If the menu is not built yet,
     * startProgressWhenReady is set so that onCreateOptionsMenu starts it later.
     */
    private void startRefreshProgress() {
        boolean delay = true;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            delay = false;
        }
        startProgressWhenReady = delay;
    }

    private void stopRefreshProgress() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Only acts when the service holds this playlist. It sets the title only when titleView is
     * null, which happens after onStop or playTrack, writes the position as time text ("0:00" when
     * the position is -1 or there is no track) and schedules progressUpdater one second later
     * while playing.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.hasTrack()) {
                if (titleView == null) {
                    setTitleText(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                String time = (position != -1) ? TimeFormatter.format(position) : "0:00";
                setTimeText(time);

                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayControls(audioService.isPlaying());
        }
    }

    /**
     * Also records the text in statusText, which onSaveInstanceState saves and the Stopped handler
     * compares against the no-track placeholder.
     */
    private void setTitleText(String s) {
        statusText = s;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    private void setTimeText(String s) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(s);
        }
    }

    /**
     * Sets the local current index, then plays only if the adapter has an item at that index and
     * the service is known. titleView is cleared so that updateNowPlaying writes the new track's
     * title. If the service is not bound, the same play intent is also used to bind, and the
     * connection callback refreshes the screen instead.
     */
    private void playTrack(int index) {
        if (currentPlaylist != null) {
            currentPlaylist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;

            if (!audioBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Stores the pending sound and explains why WRITE_SETTINGS is needed. OK opens the system
     * screen for this package with request code 50, which onActivityResult handles; cancel or
     * dismiss clears the pending request.
     */
    private void requestWriteSettings(int type, int track) {
        pendingType = type;
        pendingTrack = track;

        // Explain the need for permission to the user
        // and then request the permission if possible.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent settings = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                settings.setData(Uri.parse("package:" + getPackageName()));

                                startActivityForResult(settings, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * A single Toast is reused, so a quick series of shuffle or repeat changes replaces the text
     * in place instead of queueing several toasts.
     */
    private void showToast(String message) {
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

    // Used to apply colors to controls
    private void applyToolbarColor(int color) {
        // With -1 the controls take the toolbar theme's primary color. If the theme attribute does
        // not resolve, controlColor keeps its previous value.
        if (color == -1) {
            // No color was given; use the toolbar theme's primary color.
            int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
                controlColor = color;
            }
        } else {
            controlColor = color;
        }

        // The dark variant starts as the control color and is replaced by the theme's secondary
        // color when the theme resolves. The play, pause and stop buttons and the title and time
        // text below all receive controlColor.
        controlColorDark = controlColor;
        int themeId = ThemeUtils.resolveThemeAttr(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            controlColorDark = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId), controlColor);
        }

        ImageView button = (ImageView) findViewById(R.id.play);
        if (button != null) {
            button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        button = (ImageView) findViewById(R.id.pause);
        if (button != null) {
            button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(controlColor);
        }
        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(controlColor);
        }

        button = (ImageView) findViewById(R.id.stop);
        if (button != null) {
            button.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Hands the manager an empty playlist shell with the same id, shuffle mode and owner through
     * the static setLoadedPlaylist, then starts expansion from the four resource arrays. The
     * result is saved to the JSON file, so a later load can skip expansion. The PLAYLIST_EXPANDED
     * branch of PlaylistManagerReceiver picks up the playlist and stops the spinner that is
     * started below.
     */
    private void expandPlaylist() {
        Intent expand = new Intent("com.beldanix.show.de.piolin.radio.Radio245736.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Radio245736_PlaylistManager.class);

        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.id = "Radio245736/radio_playlist_27";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = this.getClass().getName();
        Radio245736_PlaylistManager.setLoadedPlaylist(builder.build());

        // Use the raw resource files as input
        expand.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio245736_track_files);
        expand.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio245736_track_titles);
        expand.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio245736_track_descriptions);
        expand.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio245736_track_types);

        // Save the results of the expansion
        expand.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
                "Radio245736_playlist.json");
        expand.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // The spinner starts after the service request, so the refresh item shows progress until a
        // broadcast stops it.
        startService(expand);

        // Start refresh progress indicator
        startRefreshProgress();
    }

    private void savePlaylistFile() {
        Intent save = new Intent("com.beldanix.show.de.piolin.radio.Radio245736.PlaylistManager.action.SAVE",
                null, this, Radio245736_PlaylistManager.class);
        // The playlist to save is passed through the manager's static setLoadedPlaylist before the
        // service starts, because the intent carries only the file name.
        save.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
                "Radio245736_playlist.json");

        // Set the playlist to be saved
        Radio245736_PlaylistManager.setLoadedPlaylist(currentPlaylist);

        // Start service to save playlist in local storage
        startService(save);
    }

    /**
     * Creates the adapter on first use and otherwise gives it the new playlist, then scrolls back
     * to the saved row. Autoplay runs only with a playlist and a bound service, and only when the
     * service is stopped or is paused on a different playlist. A listener's paused playback of
     * this same playlist is never taken over.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_radio245736));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }

        restoreListPosition();

        if (currentPlaylist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is consumed even when playback was skipped, so a later
                // refresh cannot start it by surprise.
                autoPlayTrack = -1;
            } else {
                if (!autoPlayFirst) {
                    return;
                }
                boolean playingCurrentPlaylist = currentPlaylist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !playingCurrentPlaylist)) {
                    playTrack(0);
                }
            }
            autoPlayFirst = false;
        }
    }

    /**
     * Track info dialog contents, written by showTrackInfo or the tag listener, read by
     * onPrepareDialog and saved across recreation under the TrackInfo keys.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;
    int trackInfoScrollY;
    /**
     * Item whose info is being fetched; non-null only while the progress dialog's lookup is
     * running.
     */
    AudioItem pendingItem;
    TrackInfoTask trackInfoTask;
    /**
     * Last live stream URL that returned no listener statistics. It is volatile because it may be
     * read and written from different threads.
     */
    volatile String lastBadHtml;
    boolean showingTrackInfo;
    private View trackInfoView;

    /**
     * Reconciles the cache service's record of each playlist item with the files on disk and the
     * service's playback. It returns true when any state changed, and onPostExecute then redraws
     * the list. The loop checks isCancelled on each step, so onStop's cancel ends it early.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio245736 radio;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;

            if (radio.currentPlaylist != null
                    && radio.audioCache != null) {
                boolean wifi = NetworkUtils.isWifi();
                boolean online = NetworkUtils.isOnline();

                // With a bound audio service, items also get their playback states. Otherwise only
                // the file checks in the else branch run.
                if (radio.audioService != null) {
                    // Is the audioService a track from this podcast?
                    boolean playingThisPlaylist = radio.currentPlaylist.isSameAs(radio.audioService.getPlaylist());

                    // Remember which, if any, track is currently playing
                    AudioItem playingItem = playingThisPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    // Updates for the state of every track
                    int size = radio.currentPlaylist.size();
                    // For each saved item, a pinned item whose file cannot be confirmed loses its
                    // pin. File existence is checked only on wifi, so off wifi every pinned item
                    // is unpinned. A DOWNLOADED item is re-pinned if its file exists and reset to
                    // NONE if not.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = radio.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            boolean playingThisItem = item.isSameAs(playingItem);

                            if (radio.audioCache.isItemSaved(uri)) {
                                CacheItem cacheItem = radio.audioCache.getItem(uri);
                                boolean hasFile;

                                if (cacheItem.pinned) {
                                    hasFile = false;
                                    if (wifi) {
                                        hasFile = radio.audioCache != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(radio.audioCache.getItemPath(cacheItem.fileName)).exists();
                                    }
                                    if (!hasFile) {
                                        radio.audioCache.setItemFlag(uri, false);
                                        result = true;
                                    }
                                } else {
                                    // Sync flag with actual cached file if possible
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        hasFile = false;
                                        if (wifi) {
                                            hasFile = radio.audioCache != null
                                                    && cacheItem.fileName != null
                                                    && cacheItem.fileName.length() > 0
                                                    && new File(radio.audioCache.getItemPath(cacheItem.fileName)).exists();
                                        }
                                        if (hasFile) {
                                            radio.audioCache.setItemFlag(uri, true);
                                        } else {
                                            radio.audioCache.setItemState(uri, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;

                                // Process downloads queued when offline
                                if (online
                                        && state == CacheItem.CacheState.QUEUED) {
                                    // Downloads queued while offline are requested once online,
                                    // still only for downloadable items that are not live streams.
                                    if (item.isDownloadable()
                                            && !item.type.isLiveStream()) {
                                        radio.audioCache.requestDownload(item.uri, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !playingThisItem)) {
                                    // An item marked PLAYING or STREAMING that is no longer the
                                    // service's current item of this playlist is set to STOPPED,
                                    // so stale indicators clear.
                                    radio.audioCache.setItemState(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            if (playingThisPlaylist && playingThisItem) {
                                // Current item is playing
                                if (radio.audioService.isPlaying()) {
                                    // The item the service is playing is marked STREAMING or
                                    // PLAYING by how it is played, or PAUSED; a stopped current
                                    // item keeps its cached state.
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCache.setItemState(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCache.setItemState(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCache.setItemState(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Updates for the state of every track
                    int size = radio.currentPlaylist.size();
                    // Without an audio service only file consistency is synced. Pinned items with
                    // a present file and unpinned items not in DOWNLOADED are skipped with
                    // continue, and every other saved item counts as a change.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = radio.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;

                            if (radio.audioCache.isItemSaved(uri)) {
                                CacheItem cacheItem = radio.audioCache.getItem(uri);
                                boolean hasFile;

                                if (cacheItem.pinned) {
                                    hasFile = false;
                                    if (wifi) {
                                        hasFile = radio.audioCache != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(radio.audioCache.getItemPath(cacheItem.fileName)).exists();
                                    }
                                    if (hasFile) {
                                        // Item file is still present
                                        continue;
                                    }
                                    radio.audioCache.setItemFlag(uri, false);
                                } else {
                                    // Sync flag with actual cached file if possible
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    hasFile = false;
                                    if (wifi) {
                                        hasFile = radio.audioCache != null
                                                && cacheItem.fileName != null
                                                && cacheItem.fileName.length() > 0
                                                && new File(radio.audioCache.getItemPath(cacheItem.fileName)).exists();
                                    }
                                    if (hasFile) {
                                        radio.audioCache.setItemFlag(uri, true);
                                    } else {
                                        radio.audioCache.setItemState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                result = true;
                            }
                        }
                    }
                }
            } else if (radio.currentPlaylist != null) {
                AudioCacheService service = radio.audioCache;
            }

            Boolean b = result;

            return b;
        }

        @Override
        protected void onPostExecute(Object o) {
            Boolean b = (Boolean) o;

            // The list is redrawn only if the task was not cancelled, something changed and the
            // activity's list still exists.
            if (!isCancelled()
                    && b
                    && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * True when the URL is non-null and differs from the last URL that gave no statistics; a null
     * URL gives false.
     */
    private boolean isNewBadHtml(String url) {
        boolean result = false;

        if (url != null && !url.equals(lastBadHtml)) {
            result = true;
        }

        return result;
    }

    /**
     * Updates the time, and the seek bar when present, from the service position, writing "0:00"
     * for -1. While playing it posts itself again after 1000 ms, on the seek bar if present and
     * otherwise on the time label, so updates stop by themselves once playback ends.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        timeView.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts. Loaded and expanded playlists replace
     * currentPlaylist, a missing saved playlist triggers expansion, and an expansion error stops
     * the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.beldanix.show.de.piolin.radio.Radio245736.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before currentPlaylist is replaced, so it compares the service with the
                // old playlist; a service without a playlist also counts. It then decides whether
                // the service receives the new instance.
                boolean playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(currentPlaylist));
                // A loaded playlist always starts with repeat off, while shuffle follows the saved
                // preference.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist playlist = Radio245736_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    // The service's position is copied in before the list is drawn, so the
                    // highlighted row matches what is playing. The playlist is saved back to the
                    // JSON file right after.
                    syncServicePlaylist(currentPlaylist);

                    refreshList();
                    savePlaylistFile();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();

                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.stop();
                            }
                        }
                    }
                }
            } else if ("com.beldanix.show.de.piolin.radio.Radio245736.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is built again from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.beldanix.show.de.piolin.radio.Radio245736.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same handling as a loaded playlist, except no save follows, because the expand
                // request already asked the manager to save after expanding.
                boolean playingThisPlaylist = audioService != null
                        && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSameAs(currentPlaylist));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist playlist = Radio245736_PlaylistManager.getLoadedPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncServicePlaylist(currentPlaylist);

                    refreshList();

                    if (playingThisPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshProgress();
            } else if ("com.beldanix.show.de.piolin.radio.Radio245736.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.beldanix.show.de.piolin.radio.Radio245736.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant. Only ERROR_EXPANDING affects
                // this screen, by stopping the spinner.
                String status = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // PlaylistStatus.valueOf throws IllegalArgumentException if the extra is not a PlaylistStatus
                    // constant name.
                    PlaylistStatus s = PlaylistStatus.valueOf(status);
                    switch (s) {
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Mirrors the audio service's broadcasts in the controls. Every broadcast is dropped unless
     * the service holds this screen's playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                // Ignore state changes, title changes
                // and position changes for other playlists.
                return;
            }

            if ("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name a PlaybackState constant; a missing extra makes
                // valueOf throw NullPointerException and an unknown name throws
                // IllegalArgumentException.
                String state = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.STATE");
                intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Stopped resets the seek bar and time, shows the play button and starts the
                    // blinking time. It clears the title unless the title is already the no-track
                    // placeholder.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayControls(false);
                        if (blinker != null && timeView != null) {
                            blinker.start();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTitleText("");
                        }
                        break;

                    // Preparing shows the new title and the pause button before audio starts, and
                    // resets the time to "0:00".
                    case Preparing:
                        if (audioService != null) {
                            setTitleText(audioService.getNowPlayingText());
                        }
                        updatePlayControls(true);
                        if (blinker != null && timeView != null) {
                            blinker.start();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    // Paused shows play again and stops the blinking.
                    case Paused:
                        updatePlayControls(false);
                        if (blinker != null) {
                            blinker.stop();
                        }
                        break;

                    // Playing refreshes everything through updateNowPlaying, which also starts the
                    // one-second progress updates.
                    case Playing:
                        updateNowPlaying();
                        updatePlayControls(true);
                        if (blinker != null && timeView != null) {
                            blinker.start();
                            timeView.setVisibility(View.VISIBLE);
                        }
                        break;

                    default:
                        break;
                }

                // Rows show per-track playback state, so every state change redraws the whole
                // list.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    // Notify adapter that rows have changed
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra reads as 0 and shows "0:00"; the seek bar is moved
                    // only when one has been found.
                    int position = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.NOW_PLAYING_TEXT");

                // Empty text becomes the no-track placeholder. While the service is stopped,
                // non-empty text clears the title instead, unless the title already shows the
                // placeholder.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTitleText(text);
            } else if ("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED".equals(action)) {
                // Not interested in this broadcast
            } else if ("com.beldanix.show.de.piolin.radio.broadcast.ERROR".equals(action)) {
                // Service errors replace the title with the message; a broadcast without a message
                // changes nothing.
                String message = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTitleText(message);
                }
            }
        }
    }
}
