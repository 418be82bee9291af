/*
 * Shows a list of audio tracks with play, pause and stop controls, and drives playback through a
 * bound AudioService that holds its own copy of the playlist. At start the playlist is either
 * built at once from resource arrays or loaded by a separate playlist manager service. That
 * service answers through local broadcasts, which PlaylistManagerReceiver uses to swap in the new
 * list and hand it to the player. onStart binds the player and registers three local receivers,
 * and onStop saves the list, unbinds and unregisters them. Context menu choices run the flows for
 * track info dialogs, setting a track as ringtone (settings and storage permission first) and
 * cache downloads. All of these flows share the playlist, audioService and pending-request fields.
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
 * Activity that plays a set of audio tracks.
 */
public class Radio245744 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener,
        PlaylistEvents.OnTrackSelectedListener, PlaylistEvents.ContextListener {

    private static boolean initialFlag = true;
    /**
     * One static checker shared by every instance of this activity; isParentReachable asks it with
     * the "material" key.
     */
    private static AndromoActivity.ParentChecker parentResolver = new AndromoActivity.ParentChecker();
    /**
     * Set only by onToolbarSwatchReady when the swatch gives a bar color other than -1; it becomes
     * the background of the music controls row.
     */
    private int toolbarColor;

    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing. It is saved
     * under "StatusText" and shown again in onCreate, and the Stopped handling compares it with
     * the no_track string before blanking the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; nearly every playback
     * path checks it for null, since clicks and broadcasts can arrive before the bind completes.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    /**
     * Filled only by cacheConnection; cache menu actions call it directly when it is set, and
     * otherwise start AudioCacheService with an intent instead.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;

    private PlaylistManagerReceiver playlistReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Background task that reconciles cache states with the playlist; onStop cancels it and drops
     * the reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Content view of dialog 2, inflated in onCreateDialog. onPrepareDialog fills it, and
     * onSaveInstanceState reads its scroll position.
     */
    private  View trackInfoView;
    /**
     * The track info fields below are written by showTrackInfo or by the tag listener in
     * onPrepareDialog, read back by onPrepareDialog case 2, and carried across recreation through
     * the saved instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched. The context menu (group 6) sets it before
     * showDialog(3), and onPrepareDialog case 3 reads it to choose the fetch task. It is saved as
     * "GettingTrackInfo", and a restored value makes onCreate load the playlist with a zero max
     * age.
     */
    AudioItem infoItem;
    /**
     * Running info task, kept so that cancelling the progress dialog or destroying the activity
     * can cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose stats came back empty. isNewBadHtml checks against it so
     * the same stream is not queried again, and onPrepareDialog then shows the info dialog at once
     * with empty stats.
     */
    volatile String lastBadHtml;

    /**
     * True when the resource arrays need expansion through the playlist manager. In that case the
     * list is loaded or expanded in the background, saved in onStop and reloaded in onRestart,
     * rather than built in onCreate.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is started once both the playlist and the bound service are available;
     * onServiceConnected and refreshPlaylistView clear it after use, and onCreate starts it false.
     */
    private boolean autoStartPending;

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh action item, looked up in onCreateOptionsMenu only when refreshNeeded is true; null
     * means the menu has no refresh item yet, or none at all.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh progress made before the menu existed;
     * onCreateOptionsMenu starts the animation when it finds this set.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh item; it is set when the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    /**
     * True while dialog 2 is meant to be on screen. It is cleared by the dialog's OK and cancel
     * handlers, and a restored true value makes onCreate load the playlist with a zero max age.
     */
    boolean showingTrackInfo;

    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private CacheConnectionHandle pendingConnection;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Label id given to AppLabels.getLabel for the fallback share text when no track text can be
     * built.
     */
    int shareTitleId = -1;
    /**
     * These two hold a set-as-sound request (codes 1 to 3 with a track position) across permission
     * dialogs and the settings screen round trip; -1 in either means no request is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Replaced in onStart by the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is kept and reused by showToast, so a new message replaces the text of the shown
     * toast rather than queueing another.
     */
    private Toast toast = null;
    /**
     * Both colors are replaced by applyToolbarColor, which onCreate calls with -1 and
     * onToolbarSwatchReady calls with the swatch icon color.
     */
    private int toolbarIconColor = (int) 0xdfffffff;
    private int toolbarBlendColor = (int) 0xdfffffff;
    /**
     * serviceBound is set by onServiceConnected; bindPending is set whenever bindService is
     * called. onStart binds only when both are false, and onStop unbinds when either is true, so a
     * bind still in progress is undone too.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Each of these flags gates its own context menu entry and the matching case in
     * onContextItemSelected.
     */
    private boolean ringtoneSupported = false;
    private boolean notificationSupported = false;
    private boolean alarmSupported = false;
    private boolean shareSupported = false;
    private boolean showShareIcon = false;
    /**
     * Visibility phase for the blink runnable; it flips on every run.
     */
    private boolean blinkOn = false;

    /**
     * Created with the activity, so posts run on the thread that created it; background task
     * listeners use it to touch dialogs and views.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none. It is started
     * once both the service and the playlist are ready, then reset to -1.
     */
    private int autoPlayTrack = -1;

    //--------------------------------------------------------------------------------------------------
    // Service connection handlers
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service publishes itself through the binder's serviceRef; the result is still
            // null-checked below before the playlist is handed over.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;            // local bound flag
            // Refreshes title, time and buttons at once, because state broadcasts sent before the
            // bind finished were not seen.
            updateNowPlaying();             // get current settings

            // After reconnecting to a service that is paused on this list, the time display starts
            // blinking again so it matches the paused state.
            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // Start the blink
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // With an empty player the activity's list is handed over. When the player already
            // holds an equivalent list (isSameAs), the activity takes the service's instance
            // instead, so both share one current index and playback state and the adapter shows
            // the service's copy.
            if (playlist != null && audioService != null) {
                Playlist p = audioService.getPlaylist();
                if (p == null || p.size() == 0) {
                    // Service has no playlist, give it ours
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setAutoPlay(false);
                } else {
                    // Adopt the service's copy when it holds the same list
                    boolean sameList = playlist.isSameAs(p);
                    if (sameList) {
                        playlist = p;
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);

                        // update UI for the adopted playlist
                        AudioListAdapter a
                                = (AudioListAdapter) recyclerView.getAdapter();
                        if (a != null) {
                            a.setPlaylist(p);
                        }
                    }
                }
                // A track from the launching intent wins over a plain auto start; both markers are
                // cleared so a later reconnect does not restart playback.
                if (autoPlayTrack >= 0) {
                    // start playing the notification track
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    // start this playlist
                    playTrack(0);
                    autoStartPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; onStart checks it together with bindPending to decide
            // whether to bind again.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            ServiceBinder sb = (ServiceBinder) service;
            // The binder's service reference is read the same way as for the audio service; the
            // current file name is set before the saved cache file is merged in.
            cacheService = (AudioCacheService) sb.serviceRef.get();
            cacheBound = true;          // local bound flag
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio245744_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Dropping pendingConnection along with the flag leaves no cache connection marked as
            // live.
            cacheBound = false;
            pendingConnection = null;
        }
    };

    //--------------------------------------------------------------------------------------------------
    // Playback controllers

    // Blinks the current time display while playback is paused.
    private BlinkController blinkController = new BlinkController(new Runnable() {
        // Each run flips the time view: blinkOn starts false, so the first run hides the view, the
        // next shows it, and so on, while BlinkController keeps scheduling it.
        @Override
        public void run() {
            // Nothing happens while the time view has not been looked up yet.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // With no service the loop ends and is not rescheduled; updateNowPlaying starts it
            // again later.
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                // A position of -1 means the service has none: the seek bar still gets -1 as
                // progress, and the time text falls back to "0:00".
                final int dur = audioService.getPosition();
                if (dur != -1) {
                    seekBar.setProgress(dur);
                    String s = TimeFormatter.format(dur);
                    setCurrentTimeText(s);
                } else {
                    seekBar.setProgress(dur);
                    String s = "0:00";
                    setCurrentTimeText(s);
                }

                // Normal delay
                if (audioService.isPlaying()) {
                    // The runnable posts itself 1000 ms later only while the service is playing,
                    // so pausing or stopping ends the loop by itself.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Without a seek bar only the time text is kept current, and the loop is carried
                // on the time view instead.
                final int dur = audioService.getPosition();
                if (dur != -1) {
                    String s = TimeFormatter.format(dur);
                    setCurrentTimeText(s);
                } else {
                    String s = "0:00";
                    setCurrentTimeText(s);
                }

                // Normal delay
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    //----------------------------------------------------------------------------

    private String buildNowPlayingText(AudioItem item) {
        // Builds "title (artist, album, year)" with missing parts left out. For example title
        // "Song", artist "Band", album empty and year "Y" gives "Song (Band, Y)". With title only,
        // no parentheses are added, and for a remote item the uri follows after a space.
        String nowPlayingText = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parentheses are added only when at least one of artist, album or year is
                // present; the first present field follows "(" directly and later ones follow ",
                // ".
                if (hasArtist || hasAlbum || hasYear) {
                    String fmt = title;
                    fmt += " (";
                    if (hasArtist) {
                        fmt += artist;
                        if (hasAlbum) {
                            fmt += (", " + album);
                        }
                        if (hasYear) {
                            fmt +=  (", " + year);
                        }
                    } else if (hasAlbum) {
                        fmt += album;
                        if (hasYear) {
                            fmt += (", " + year);
                        }
                    } else if (hasYear) {
                        fmt += year;
                    }
                    fmt += ")";
                    title = fmt;
                }
                // Remote items also carry their location, so a shared text can point to the stream
                // or file.
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                nowPlayingText = title;
            } else {
                // With no title, the location alone is used. With neither, an empty string is
                // returned.
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    nowPlayingText = item.uri;
                }
            }
        }

        // A non-empty text is wrapped in the listening_to string; an empty result stays empty so
        // callers can put their own fallback text in its place.
        return nowPlayingText.length() > 0 ? getString(R.string.listening_to, nowPlayingText) : "";
    }

    private void setSoundWithPermission(int requestCode, int trackIndex) {
        // The request is stored before any dialog appears, because the dialog callbacks,
        // onActivityResult and onRequestPermissionsResult all read it back. Codes 1, 2 and 3
        // select ringtone, notification and alarm, as the switch below shows, and match the
        // context menu group ids.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // The following permission is needed for all types of sound set functions.
        // First, see if we have been given permission to write external files
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //  Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; the permission is requested once they agree.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                switch (whichButton) {
                                    // OK requests the permission with the stored code; the answer
                                    // comes to onRequestPermissionsResult, which maps codes 1 to 3
                                    // to a sound type. showConfirmDialog gives Cancel the same
                                    // listener, so it falls into the default branch and clears the
                                    // pending request.
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // request permission
                                        ActivityCompat.requestPermissions(
                                                Radio245744.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            // Dismissing the dialog with back or a touch outside clears the
                            // request as well.
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            // Use the code saved off in the function call above
            switch (requestCode) {
                case 1:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    private void loadPlaylist(long maxAgeMillis) {
        // The LOAD action asks the playlist manager to read the saved JSON playlist no older than
        // maxAgeMillis. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
        // and the latter leads to expandPlaylist.
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245744.PlaylistManager.action.LOAD",
                null, this, Radio245744_PlaylistManager.class);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
                "Radio245744_playlist.json");
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    private void showTrackInfo(final AudioItem item, final ListenerStats stats) {
        // The fetch is finished once this runs, so the task and item are cleared. The dialog work
        // is posted to handler so it runs on the activity's thread whichever thread the stats
        // listener calls from.
        infoTask = null;
        infoItem = null;
        if (handler == null) {
            return;
        }
        handler.post(new Runnable() {
            public void run() {
                // Closes the "getting track info" progress dialog before the result dialog opens.
                removeDialog(3);
                String stationInfo;
                // Stats count as real only when they are not the ListenerStats.empty() value,
                // which callers pass when nothing was fetched.
                if (stats != null && stats != ListenerStats.empty()) {
                    final String sep = System.getProperty("line.separator");
                    if (stats.getSongTitle().length() > 0) {
                        // The stream's song title goes under the item title after a blank line,
                        // for example "Station", separator, separator, "Song"; with no song title
                        // only the item title shows.
                        trackInfoTitle = item.title + sep + sep + stats.getSongTitle();
                    } else {
                        trackInfoTitle = item.title;
                    }
                    // The station block is five lines (online state, current and unique listeners,
                    // peak, maximum, bitrate), separated by the platform line separator.
                    StringBuilder infoBuilder = new StringBuilder(
                            getString(stats.online != 0
                                    ? R.string.metadata_status_online
                                    : R.string.metadata_status_offline));
                    infoBuilder.append(sep);
                    infoBuilder.append(getString(R.string.metadata_current_listeners,
                            stats.currentListeners, stats.uniqueListeners));
                    infoBuilder.append(sep);
                    infoBuilder.append(getString(R.string.metadata_peak_listeners, stats.peakListeners));
                    infoBuilder.append(sep);
                    infoBuilder.append(getString(R.string.metadata_max_listeners, stats.maxListeners));
                    infoBuilder.append(sep);
                    infoBuilder.append(getString(R.string.metadata_bitrate, stats.bitrate));
                    stationInfo = infoBuilder.toString();
                } else {
                    trackInfoTitle = item.title;
                    stationInfo = "";
                }

                trackInfoShoutcast = stationInfo;
                // Artist, album and year are blanked here, so onPrepareDialog hides those sections
                // for live streams; only the station block and description can show.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                trackInfoScrollY = 0;
                showingTrackInfo = true;
                // Dialog 2 is filled from the fields above by onPrepareDialog, so every field has
                // to be set before this call.
                showDialog(2);
                // A live stream that gave no stats is remembered, so the next info request for the
                // same uri skips the network fetch and shows the dialog right away.
                if ((stats == null || stats == ListenerStats.empty()) && item.type.isLiveStream() && isNewBadHtml(item.uri)) {
                    lastBadHtml = item.uri;
                }
            }
        });
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
        // The mode goes to the activity's list and to the service's list, which may be the same
        // object. It is stored under PLAYLIST_MODE, where getPlaylistMode finds it first, and a
        // toast shows only when text is given.
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences settings = getAudioPrefs();
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
        // The service gets the mode through its setter, the local list through its field, and the
        // name is stored under REPEAT_MODE; a toast follows only for non-empty text.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences settings = getAudioPrefs();
        if (settings != null) {
            SharedPreferences.Editor ed = settings.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void showConfirmDialog(String msg,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // OK and Cancel share one click listener, which tells them apart by whichButton; the
        // cancel listener covers back and outside touches.
        AlertDialog.Builder builder
                = new AlertDialog.Builder(Radio245744.this);
        builder.setMessage(msg)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Playback of some other list shows the play button here, since the play state is combined
        // with isPlayingThisPlaylist. Exactly one of play and pause stays visible, and each button
        // is looked up lazily the first time.
        isPlaying = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isNewBadHtml(String html) {
        // A null uri never counts as new, and a uri equal to the one stored in lastBadHtml does
        // not either.
        return html != null && ! html.equals(lastBadHtml);
    }

    private void requestWriteSettings(int requestCode, int trackIndex) {
        // On API 23 and up, writing system sound settings needs a grant the user gives on a system
        // screen. That screen is opened for this app's package with request code 50, and
        // onActivityResult continues the flow from the stored request.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    // OK opens the settings screen and keeps the pending request for
                    // onActivityResult; Cancel and dismissal clear it.
                    public void onClick(DialogInterface dialog, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent =
                                        new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.beldanix.show.de.piolin.radio"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showToast(final String msg) {
        // Null or empty messages are ignored; the single toast is created with empty text and then
        // given each message.
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    private void applyToolbarColor(int toolbarIconColor) {

        // -1 means no color was given: the icon color becomes the primary color of the toolbar
        // theme. If that theme attribute resolves to 0, the previous icon color stays.
        if (toolbarIconColor == -1) {
            // Not specified, calculate one
            int themeId = ThemeUtils.resolveThemeAttr(this,
                    R.attr.toolbar_theme);
            if (themeId != 0) {
                this.toolbarIconColor = ThemeUtils.getPrimaryColor(ThemeUtils.getThemedContext(this, themeId));
            }
        } else {
            // Save the specified value
            this.toolbarIconColor = toolbarIconColor;
        }

        // Calculate a blend of title color with system color for seekbar lower rows
        this.toolbarBlendColor = this.toolbarIconColor;
        int themeId = ThemeUtils.resolveThemeAttr(this,
                R.attr.toolbar_theme);
        if (themeId != 0) {
            this.toolbarBlendColor = ThemeUtils.getSecondaryColor(ThemeUtils.getThemedContext(this, themeId),
                    this.toolbarIconColor);
        }

        // The play, pause and stop icons are tinted with SRC_IN, and the title and time texts take
        // the same color; any view missing from the layout is skipped.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.toolbarIconColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.toolbarIconColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(this.toolbarIconColor, PorterDuff.Mode.SRC_IN);
        }
    }

    //----------------------------------------------------------------------------
    // Set as ringtone, notification or alarm sound

    private void setTrackAsSound(int trackIndex, int type) {
        // The checks run in order: external storage must be mounted, a playlist must exist, the
        // index must be valid, the item must not be a live stream, and a ringtone needs a phone
        // device. Each failure shows its own long toast and stops.
        if (!isExternalStorageMounted()) {
            Toast.makeText(Radio245744.this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getSoundTypeName(type)), Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(Radio245744.this,
                            getString(R.string.unable_to_set_live_stream,
                                    getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    return;
                }

                if (!isPhoneDevice() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(Radio245744.this,
                            R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // SetRingtoneService gets the item, the playlist's audio folder and the
                // RingtoneManager type; it reports back through the RINGTONE_SET and ERROR
                // broadcasts that SetRingtoneReceiver listens for.
                Intent intent = new Intent(Radio245744.this, SetRingtoneService.class);
                intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.AUDIO_FOLDER",
                        playlist.audioFolder);
                intent.putExtra("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            } else {
                Toast.makeText(Radio245744.this,
                        R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            // No playlist
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    //-------------------------------------------------------------------------------------
    // Set up heading status UI

    private void setCurrentTimeText(String text) {
        // The view is found lazily and cached; onStop does not clear this cache, only the title
        // and seek bar ones.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void playTrack(int trackIndex) {
        // The list's current index is moved first, so the service sees the chosen track as current
        // when it receives the playlist.
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        // Get the item from the adapter
        AudioItem item = null;
        // The item is taken from the adapter, so trackIndex is an adapter position; without an
        // adapter, or without a bound service, nothing is started.
        AudioListAdapter a
                = (AudioListAdapter) recyclerView.getAdapter();
        if (a != null) {
            item = (AudioItem) a.getItem(trackIndex);
        }

        // Ask service to begin playing audio as a service
        if (item != null && audioService != null) {
            // Hand this list to the player
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", trackIndex);
            startService(intent);

            // Clearing the cached title view makes the next updateNowPlaying set the title again,
            // since it writes the title only when this field is null.
            trackTitleView = null;
            // If not yet bound, the same intent is used to bind, and onServiceConnected refreshes
            // the display once the bind completes.
            if (! serviceBound) {
                bindPending = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Make sure the UI is showing the correct play state of the audioService
                updateNowPlaying();
            }
        }
    }

    private void setTrackTitle(String trackTitle) {
        // The text is stored even when the view cannot be found, so it still reaches the saved
        // instance state.
        statusText = trackTitle;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private String getSoundTypeName(int type) {
        // Only the three RingtoneManager types used by setTrackAsSound have names; any other value
        // throws IllegalArgumentException.
        int nameId;
        if (type == RingtoneManager.TYPE_ALARM) {
            nameId = R.string.alarm_sound;
        } else if (type == RingtoneManager.TYPE_RINGTONE) {
            nameId = R.string.ringtone;
        } else if (type == RingtoneManager.TYPE_NOTIFICATION) {
            nameId = R.string.notification_sound;
        } else {
            throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
        }
        return getString(nameId);
    }

    private static String getEventName() {
        // Gives "radio_event", the lower-cased activity type with a suffix.
        String eventName = "Radio".toLowerCase() + "_event";
        return eventName;
    }

    private void expandPlaylist() {
        // Start background playlist expansion
        Intent refreshIntent = new Intent(
                "com.beldanix.show.de.piolin.radio.Radio245744.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio245744_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.id = "Radio245744/radio_playlist_35";
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        expander.shuffleMode = getPlaylistMode();
        expander.repeatMode = Playlist.RepeatMode.OFF;
        expander.ownerClassName = this.getClass().getName();

        // Hand the built playlist to the playlist manager
        Radio245744_PlaylistManager.setCurrentPlaylist(expander.build());

        refreshIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio245744_track_files);
        refreshIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio245744_track_titles);
        refreshIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio245744_track_descriptions);
        refreshIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio245744_track_types);
        refreshIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
                "Radio245744_playlist.json");
        // The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED handling
        // does not call savePlaylist.
        refreshIntent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(refreshIntent);

        // The refresh progress runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives,
        // or onStop.
        startRefreshAnimation();
    }

    private void refreshPlaylistView() {
        // The adapter is created once, with this activity as its listeners, and later refreshes
        // only swap its playlist.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter a
                    = new AudioListAdapter(this,this,
                    this, playlist, R.layout.audio_list_row_radio245744);
            recyclerView.setAdapter(a);
        } else {
            AudioListAdapter a
                    = (AudioListAdapter) recyclerView.getAdapter();
            if (a != null) {
                a.setPlaylist(playlist);
            }
        }

        // Scroll to previous position
        restoreListScroll();

        // Auto start happens only when the service is stopped, or paused on a different list. A
        // service already playing, or paused on this same list, is left alone, so an orientation
        // change does not restart a track.
        if (playlist != null && audioService != null) {
            boolean sameList = false;
            if (autoPlayTrack >= 0) {
                // set this list as the current list
                Playlist p = audioService.getPlaylist();
                sameList = playlist.isSameAs(p);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    // Autostart notification track
                    playTrack(autoPlayTrack);
                }
                // The track index is reset whether or not it was started, and autoStartPending is
                // cleared on both auto start paths. With neither marker set, the method returns
                // without touching them.
                autoPlayTrack = -1;
            } else if (autoStartPending) {
                // set this list as the current list
                Playlist p = audioService.getPlaylist();
                sameList = playlist.isSameAs(p);
                if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
                    // Autostart previous playlist
                    playTrack(0);
                }
            } else {
                return;
            }
            autoStartPending = false;
        }
    }

    private SharedPreferences getAudioPrefs() {
        // Shuffle and repeat modes live in this shared file, by name, in private mode; the list
        // scroll position uses the activity's own preferences instead.
        SharedPreferences settings = getSharedPreferences(
                "com.beldanix.show.de.piolin.radio.AudioActivity", 0);
        return settings;
    }

    private Playlist.ShuffleMode getPlaylistMode() {
        // The mode is chosen in this order: the stored PLAYLIST_MODE name (written by
        // setShuffleMode as mode.name()), then the local list's mode, then the service's mode,
        // then SEQUENTIAL. For example, a fresh install with no list and no service gets
        // SEQUENTIAL.
        Playlist.ShuffleMode mode = null;
        SharedPreferences settings = getAudioPrefs();
        String saved = settings != null ? settings.getString("PLAYLIST_MODE", null) : null;
        if (saved != null) {
            mode = Playlist.ShuffleMode.valueOf(saved);
        }
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return mode;
    }

    private void restoreListScroll() {
        // The scroll goes back to the index stored by saveListScroll, 0 when none was stored.
        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListScroll() {
        if (layoutManager == null) {
            return;
        }

        // With no row fully visible, or an empty list, the layout manager gives -1, which is
        // stored as 0.
        int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (pos == -1) {
            pos = 0;
        }

        SharedPreferences prefs = getPreferences(0);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putInt("listIndex", pos);
                // Playback state and current track are stored along with the scroll whenever a
                // playlist exists.
                if (playlist != null) {
                    ed.putString("playerState", playlist.playbackState.name());
                    ed.putInt("currentTrack", playlist.getCurrentIndex());
                }
                ed.commit();
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        // isSameAs is the playlist's own comparison, not identity; the playlist receiver uses
        // equals separately when it needs a stricter test.
        boolean playingThis = audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
        return playingThis;
    }

    private boolean canWriteSettings() {
        // Before API 23 the write settings permission is granted at install time, so true is
        // returned there.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        else {
            return true;
        }
    }

    private boolean isPhoneDevice() {
        // Only PHONE_TYPE_NONE counts as a non-phone device; a missing TelephonyManager is treated
        // as a phone.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE)
        {
            return true;
        } else {
            return false;
        }
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        // Start the animation now if the refresh menu item exists
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            // Start the animation later when the menu is created
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // The deferred request is cleared too, so a menu created later does not start the
        // animation.
        if (refreshMenuItem != null) {
            MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    // Get current settings for displayed now playing track
    private void updateNowPlaying() {
        // Nothing changes unless the service plays this list. The title is written only when the
        // cached title view is null, which is so after playTrack, after onStop, or before the
        // first lookup.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int dur = audioService.getPosition();
                String s = dur != -1 ? TimeFormatter.format(dur) : "0:00";
                setCurrentTimeText(s);
                // The one-second progress loop starts only while playing; without a time view it
                // is not posted.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                String s = "0:00";
                setCurrentTimeText(s);
            }
            // The buttons follow the service's real state, not the state the UI last assumed.
            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        // The list to save goes to the manager's static slot before the SAVE request starts, since
        // the service saves that list under the given file name.
        Intent intent = new Intent("com.beldanix.show.de.piolin.radio.Radio245744.PlaylistManager.action.SAVE",
                null, this, Radio245744_PlaylistManager.class);
        intent.putExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.FILENAME",
                "Radio245744_playlist.json");
        Radio245744_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    //------------------------------------------------------------------------------------------
    // Implement the ItemClickListener interface

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        // Start playing the selected song
        playTrack(position);

        String eventName = getEventName();
        String activityName = getActivityTitleForAnalytics();
    }

    //------------------------------------------------------------------------------------------
    // Implement the ContextMenuListener interface

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Get the selected object contextual information
        if (playlist == null || ! playlist.isValidIndex(position)) {
            return;
        }
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // The info entry is added only for a real item, and the header falls back to a generic
            // title when there is none.
            menu.add(6, position, 0,
                    R.string.audio_context_menu_track_info);
        } else
            menu.setHeaderTitle(R.string.audio_context_menu_title);

        // Add menu options for ringtone and notifications
        if (ringtoneSupported && isPhoneDevice()) {
            menu.add(1, position, 0,
                    R.string.audio_context_menu_ringtone);
        }
        if (notificationSupported) {
            menu.add(2, position, 0,
                    R.string.audio_context_menu_notification_sound);
        }
        if (alarmSupported) {
            menu.add(3, position, 0,
                    R.string.audio_context_menu_alarm_sound);
        }
        if (shareSupported) {
            menu.add(4, position, 0,
                    R.string.audio_context_menu_share);
        }
    }

    //------------------------------------------------------------------------------------------

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio245744_activity_title);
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
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the shared parent checker with the "material" key.
        return parentResolver.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 is the settings screen opened by requestWriteSettings. If the grant is
        // now present, the flow goes on to the storage permission step with the stored request;
        // otherwise the request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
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
    public void onClick(View view)
    {
        if (view == null) {
            return;
        }

        // Each control maps to one service action sent with startService; control does nothing
        // while the service is unbound, except where noted.
        final int id = view.getId();
        // Play restarts at the playlist's current index, or at 0 without a playlist. The
        // PLAYER_TYPE extra carries the same 3 that is set on playerType.
        if (id == R.id.play) {
            // The service gets this list again before PLAY, so pressing play also takes over
            // playback from any other list.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(),
                        null, this, audioService.getClass());
                int idx = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", idx);
                intent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                startService(intent);

                String label = getEventName();
                String action = getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.prev) {
            // While the service plays another list, previous only moves this list's own cursor and
            // redraws the rows, without starting playback. Otherwise the previous action goes to
            // the service, which isPlayingThisPlaylist guarantees is non-null.
            if (! isPlayingThisPlaylist()) {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio245744.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.next) {
            // Next works like previous: a MANUAL advance of the local cursor, or the next action
            // sent to the service.
            if (! isPlayingThisPlaylist()) {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter a = recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Radio245744.this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else {
                Intent intent = new Intent(audioService.getNextAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between two states; any mode other than SEQUENTIAL turns into
            // SEQUENTIAL.
            Playlist.ShuffleMode mode = getPlaylistMode();
            String modeStr;
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                mode = Playlist.ShuffleMode.SHUFFLE;
                modeStr = getString(R.string.audio_shuffle_is_on);
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
                modeStr = getString(R.string.audio_shuffle_is_off);
            }
            setShuffleMode(mode, modeStr);
        }
        else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; a missing list or mode
            // counts as OFF, so the first tap turns on ONE_TRACK.
            Playlist.RepeatMode repeat = playlist != null && playlist.repeatMode != null
                    ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeat) {
                case OFF:
                    repeat = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(repeat, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    repeat = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(repeat, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    repeat = Playlist.RepeatMode.OFF;
                    setRepeatMode(repeat, getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the row position set in onCreateItemContextMenu; -1 means the item
        // carries no row and goes to the superclass.
        final int id = item.getItemId();
        if (id == -1) {
            return super.onContextItemSelected(item);
        }

        // Track info
        if (item.getGroupId() == 6) {
            if (playlist != null) {
                AudioItem it = playlist.getItem(id);
                if (it != null) {
                    infoItem = it;
                    showDialog(3);
                }
            }
            return true;
        }

        String label;
        String action;
        Intent intent = null;
        switch (item.getGroupId())
        {
            // Groups 1 to 3 go through the write settings grant first, if needed, and then through
            // the storage permission step, which ends in setTrackAsSound.
            case 1:
                // Set as ringtone
                if (ringtoneSupported) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, id);
                    } else {
                        requestWriteSettings(1, id);
                    }
                }
                break;

            case 2:
                // Set as notification sound
                if (notificationSupported) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, id);
                    } else {
                        requestWriteSettings(2, id);
                    }
                }
                break;

            case 3:
                // Set as alarm sound
                if (alarmSupported) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, id);
                    } else {
                        requestWriteSettings(3, id);
                    }
                }
                break;

            case 4:
                // Share the track
                if (shareSupported) {
                    // Sharing sends the built now-playing text, or the app label wrapped in
                    // listening_to when no text can be built; a missing list or item shows an
                    // error toast instead.
                    int errorId = 0;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(id);
                        if (selectedItem != null) {
                            String nowPlayingText = buildNowPlayingText(selectedItem);
                            if (nowPlayingText.length() == 0) {
                                String appTitle = AppLabels.getLabel(this, shareTitleId);
                                nowPlayingText = getString(R.string.listening_to, appTitle);
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            errorId = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        errorId = R.string.error_no_playlist;
                    }
                    if (intent != null) {
                        startActivity(intent);
                    } else if (errorId != 0) {
                        Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            // Group 11 downloads the track and plays it when done. The cache service fires a
            // PendingIntent whose PLAY intent carries track index, player type 3, playlist id,
            // manager prefix, title and a second PendingIntent that reloads the saved playlist.
            case 11:
                // Download the track and play it once downloaded
                if (playlist != null) {
                    AudioItem it = playlist.getItem(id);
                    if (it != null) {
                        boolean isValidAsset = it.isDownloadable() && ! it.type.isLiveStream();
                        if (isValidAsset ) {
                            int fromRequestId = RequestCodes.next();
                            Playlist fromPlaylist = playlist;
                            String fromTitle = it.title;

                            // Intent that plays this item when the download completes
                            Intent downloadedIntent = new Intent(
                                    "com.beldanix.show.de.piolin.radio.audio.action.PLAY",
                                    null, this, AudioService.class);
                            downloadedIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TRACK_INDEX", id);
                            downloadedIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
                            if (fromPlaylist != null) {
                                downloadedIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYLIST_ID",
                                        fromPlaylist.id);
                            }
                            downloadedIntent.putExtra(
                                    "com.beldanix.show.de.piolin.radio.extra.PLAYLIST_MANAGER_PREFIX",
                                    Radio245744_PlaylistManager.getExtraPrefix());
                            if (fromTitle != null && ! fromTitle.isEmpty()) {
                                downloadedIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.TITLE",
                                        fromTitle);
                            }

                            // Intent that reloads the saved playlist
                            Intent loadIntent = Radio245744_PlaylistManager.createLoadIntent(this,
                                    "Radio245744_playlist.json");
                            // This load intent and the play intent each get their own request code
                            // from RequestCodes. Two PendingIntents with the same code and equal
                            // intents would otherwise share one token.
                            downloadedIntent.putExtra(
                                    "com.beldanix.show.de.piolin.radio.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(),
                                            loadIntent, 0));

                            // This gets sent to the cache service
                            PendingIntent pendingIntent = PendingIntent.getService(this,
                                    fromRequestId, downloadedIntent, 0);

                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true carries the same PendingIntent to the
                            // service.
                            if (pendingIntent != null) {
                                if (cacheService != null) {
                                    cacheService.downloadFile(it.uri, false,
                                            true, pendingIntent);
                                } else {
                                    // Cache service is not bound, start it with an intent
                                    Intent downloadPlayIntent =
                                            new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD",
                                                    null, getApplicationContext(), AudioCacheService.class);
                                    downloadPlayIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI",
                                            it.uri);
                                    downloadPlayIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY",
                                            true);

                                    // Sent by the cache service when the download completes
                                    downloadPlayIntent.putExtra(
                                            "com.beldanix.show.de.piolin.radio.extra.AUTOPLAY_INTENT",
                                            pendingIntent);
                                    startService(downloadPlayIntent);
                                }
                                label = getEventName();
                                action = getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;

            // Group 12 downloads without playing; live streams and non-downloadable items are
            // skipped.
            case 12:
                // Download the track
                if (playlist != null) {
                    AudioItem it = playlist.getItem(id);
                    if (it != null) {
                        boolean isValidAsset = it.isDownloadable() && ! it.type.isLiveStream();
                        if (isValidAsset) {
                            if (cacheService != null) {
                                cacheService.requestDownload(it.uri, false);
                            } else {
                                // Cache service is not bound, start it with an intent
                                Intent downloadIntent =
                                        new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI",
                                        it.uri);
                                downloadIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.AUTOPLAY",
                                        false);
                                startService(downloadIntent);
                            }
                        }
                    }
                }
                break;

            // Cancelling needs the bound cache service; without it nothing happens.
            case 13:
                if (playlist != null && cacheService != null) {
                    AudioItem it = playlist.getItem(id);
                    if (it != null) {
                        cacheService.cancelDownload(it.uri);
                    }
                }
                break;

            // When the service is on this very track it is rewound to 0 before the cached size is
            // set to 0; the rows redraw when either step ran.
            case 18:
                // Purge the track from the cache
                if (playlist != null && audioService != null) {
                    boolean playlistChanged = false;
                    Playlist servicePlaylist = audioService.getPlaylist();
                    boolean sameList = playlist.isSameAs(servicePlaylist);
                    boolean sameTrack = sameList && playlist.isCurrentIndex(id);
                    if (sameTrack) {
                        // The service is on this track, reset it before purging
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        playlistChanged = true;
                    }
                    if (cacheService != null) {
                        cacheService.setItemSize(playlist.getUri(id), 0);
                        playlistChanged = true;
                    }

                    // Update views if needed
                    if (playlistChanged) {
                        RecyclerView.Adapter a = recyclerView.getAdapter();
                        if (a != null) {
                            a.notifyDataSetChanged();
                        }
                    }
                }
                break;

            // Deletion goes to the bound cache service, or to a DELETE intent when it is not
            // bound.
            case 19:
                // Delete the downloaded copy of the track
                if (playlist != null) {
                    AudioItem it = playlist.getItem(id);
                    if (it != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(it.uri);
                        } else {
                            Intent deleteIntent =
                                    new Intent("com.beldanix.show.de.piolin.radio.AudioCache.action.DELETE",
                                            null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.FROM_URI",
                                    it.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            case 14:
            case 15:
                playTrack(id);
                label = getEventName();
                action = getActivityTitleForAnalytics();
                break;

            // Pause (16) and stop (17) reach the service only when it plays this list and the
            // chosen row is its current track; any other row is ignored.
            case 16:
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    boolean sameTrack = sameList && playlist.isCurrentIndex(id);
                    if (sameTrack) {
                        // Tell the audioService to pause
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            case 17:
                if (audioService != null && playlist != null) {
                    boolean sameList = playlist.isSameAs(audioService.getPlaylist());
                    boolean sameTrack = sameList && playlist.isCurrentIndex(id);
                    if (sameTrack) {
                        // Tell the audioService to stop
                        audioService.playerType = 3;
                        audioService.setAutoPlay(false);
                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;

            default:
                // Handle unrecognized items
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The broadcast manager must exist before onStart, which registers all receivers through
        // it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title for Up support
        setToolbarTitle(R.string.Radio245744_activity_title);

        // The controls stub becomes radio_controls; with NO_ID the inflated view keeps its own id.
        // The buttons are looked up only after inflation, so views from that layout can be found.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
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

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // A restored infoItem means an info fetch was under way; the playlist is then loaded with
        // a zero max age.
        boolean restoredOrientation = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            infoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (infoItem != null) {
                restoredOrientation = true;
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
            startProgressWhenReady = savedInstanceState
                    .getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = this.getIntent();
        if (intent != null) {
            // A non-negative AutoPlayTrack extra names a track to start once the service and list
            // are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }
        autoStartPending = false;

        // A busy manager means a load or expansion is already running, and its broadcast will
        // deliver the list; only when idle does this activity start one or build the list itself.
        if (!Radio245744_PlaylistManager.isLoadingOrExpanding(this)) {
            // If there is no shared playlist, create one
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Radio245744_track_types, R.array.Radio245744_track_files);
            if (playlistExpandable) {
                // Load the saved playlist
                refreshNeeded = true;
                // The max age is 24 * 60 * 60 * 1000 = 86,400,000 ms, one day, and drops to 0 when
                // an info dialog or fetch was restored.
                long maxAgeMillisecs = restoredOrientation || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000;
                loadPlaylist(maxAgeMillisecs);
            }
            else {
                // Assign files to tracks
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.id = "Radio245744/radio_playlist_35";
                expander = expander.withResources(this,
                        R.array.Radio245744_track_files, R.array.Radio245744_track_titles,
                        R.array.Radio245744_track_descriptions,
                        R.array.Radio245744_track_types);

                // Get options from preferences
                expander.source = Playlist.PlaylistSource.AUTOMATIC;
                expander.shuffleMode = getPlaylistMode();
                expander.repeatMode = Playlist.RepeatMode.OFF;
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();

                // Show in recycler
                refreshPlaylistView();
            }
        } else {
            // A fresh start while the manager is busy still works out the flags; a restored start
            // reads them from the saved state instead.
            if (savedInstanceState == null) {
                refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Radio245744_track_types, R.array.Radio245744_track_files);
            }
            if (Radio245744_PlaylistManager.isExpanding(this)) {
                // Show throbber
                startRefreshAnimation();
            }
        }

        // Volume keys then change the music stream while this activity is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Setup ads
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 makes the icon color come from the toolbar theme until a swatch arrives.
        applyToolbarColor(-1);
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch (id)
        {
            case 3:
                // Progress while getting track info
                ProgressDialog p = new ProgressDialog(this);
                dialog = p;
                p.setMessage(getString(R.string.getting_track_info));
                p.setIndeterminate(true);
                p.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            infoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            case 2:
                // Track info
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                AlertDialog.Builder infoBuilder
                        = new AlertDialog.Builder(this);
                Dialog ad = infoBuilder
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
                dialog = ad;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is shown as an icon only when showShareIcon is set; otherwise it is
        // removed from the menu.
        if (showShareIcon) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item stays only for expandable lists, and a deferred progress request starts
        // as soon as the item exists.
        if (refreshNeeded) {
            // Get access to the refresh menu item
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
                // Start the actual progress animation
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadBanner(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onDestroy() {
        // The running info task is cancelled so its listener does not open dialogs after the
        // activity is gone.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        infoItem = null;

        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean menuHandled = false;
        final int id = item.getItemId();
        // Shuffle choices leave menuHandled false, so they reach the superclass too; repeat
        // choices count as handled only when a list exists.
        switch (id)
        {
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    menuHandled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    menuHandled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    menuHandled = true;
                }
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                menuHandled = true;
                break;

            case R.id.refresh:
                // The scroll position is saved before expanding, because refreshPlaylistView
                // restores it when the new list arrives.
                saveListScroll();
                expandPlaylist();
                String label = getEventName();
                String action = getActivityTitleForAnalytics();
                menuHandled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(intent);
                }
                menuHandled = true;
                break;

            case R.id.share:
                // The share text is the service's now-playing text unless that is the no_track
                // string, with a remote item's uri added. Without a track it is built from this
                // list's current item, and the app label is the final fallback.
                String text = "";
                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            ! title.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, title);
                    }
                    AudioItem serviceItem = audioService.getCurrentItem();
                    if (serviceItem != null && serviceItem.isRemote()) {
                        if (text.length() > 0)
                            text += " ";
                        text += serviceItem.uri;
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        AudioItem playlistItem = playlist.getCurrentItem();
                        text = buildNowPlayingText(playlistItem);
                    }
                }
                if (text.length() == 0) {
                    String appTitle = AppLabels.getLabel(this, shareTitleId);
                    text = getString(R.string.listening_to, appTitle);
                }
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                sendIntent.setType("text/plain");
                startActivity(sendIntent);
                menuHandled = true;
                break;

        }

        if (! menuHandled) {
            return super.onOptionsItemSelected(item);
        }

        return (menuHandled);
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scroll position is saved on every pause, so it is restored even after the activity
        // is destroyed.
        saveListScroll();
        retainingInstance = false;
    }

    // Called to dynamically set up a dialog based on current state
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Managed dialogs are reused, so each show has to fill them from the current fields.
        super.onPrepareDialog(id, dialog);
        switch (id)
        {
            case 2:
                // Each section (artist, album, year, station info, description) shows its heading,
                // rule and text only when its text is non-empty, and is hidden with GONE
                // otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView info = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (info != null) {
                        // An empty title shows the track_has_no_title string.
                        info.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                                ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }
                    {
                        View headingTextView =
                                trackInfoView.findViewById(R.id.artist_heading);
                        View lineView =
                                trackInfoView.findViewById(R.id.artist_line);
                        TextView artistTextView =
                                (TextView) trackInfoView.findViewById(R.id.artist_text);
                        if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                            if (headingTextView != null)
                                headingTextView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (artistTextView != null) {
                                artistTextView.setText(trackInfoArtist);
                                artistTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingTextView != null)
                                headingTextView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (artistTextView != null)
                                artistTextView.setVisibility(View.GONE);
                        }
                    }
                    {
                        View headingTextView =
                                trackInfoView.findViewById(R.id.album_heading);
                        View lineView =
                                trackInfoView.findViewById(R.id.album_line);
                        TextView albumTextView =
                                (TextView) trackInfoView.findViewById(R.id.album_text);
                        if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                            if (headingTextView != null)
                                headingTextView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (albumTextView != null) {
                                albumTextView.setText(trackInfoAlbum);
                                albumTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingTextView != null)
                                headingTextView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (albumTextView != null)
                                albumTextView.setVisibility(View.GONE);
                        }
                    }
                    {
                        View headingTextView =
                                trackInfoView.findViewById(R.id.year_heading);
                        View lineView =
                                trackInfoView.findViewById(R.id.year_line);
                        TextView yearTextView =
                                (TextView) trackInfoView.findViewById(R.id.year_text);
                        if (trackInfoYear != null
                                && trackInfoYear.length() > 0) {
                            if (headingTextView != null)
                                headingTextView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (yearTextView != null) {
                                yearTextView.setText(trackInfoYear);
                                yearTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingTextView != null)
                                headingTextView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (yearTextView != null)
                                yearTextView.setVisibility(View.GONE);
                        }
                    }
                    {
                        View headingTextView =
                                trackInfoView.findViewById(R.id.shoutcast_heading);
                        View lineView =
                                trackInfoView.findViewById(R.id.shoutcast_line);
                        TextView shoutcastTextView =
                                (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                        if (trackInfoShoutcast != null
                                && trackInfoShoutcast.length() > 0) {
                            if (headingTextView != null)
                                headingTextView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (shoutcastTextView != null) {
                                shoutcastTextView.setText(trackInfoShoutcast);
                                shoutcastTextView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (headingTextView != null)
                                headingTextView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (shoutcastTextView != null)
                                shoutcastTextView.setVisibility(View.GONE);
                        }
                    }
                    {
                        View headingTextView =
                                trackInfoView.findViewById(R.id.description_heading);
                        View lineView =
                                trackInfoView.findViewById(R.id.description_line);
                        TextView descTextView =
                                (TextView) trackInfoView.findViewById(R.id.description_text);
                        if (trackInfoDescription != null
                                && trackInfoDescription.length() > 0) {
                            if (headingTextView != null)
                                headingTextView.setVisibility(View.VISIBLE);
                            if (lineView != null)
                                lineView.setVisibility(View.VISIBLE);
                            if (descTextView != null) {
                                descTextView.setText(trackInfoDescription);
                                descTextView.setVisibility(View.VISIBLE);
                                final ScrollView a =
                                        (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                                if (a != null) {
                                    // The scroll is posted because scrollTo takes effect only
                                    // after the new text has been laid out; it restores the offset
                                    // saved across recreation.
                                    a.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            a.scrollTo(0, trackInfoScrollY);
                                        }
                                    });
                                }
                            }
                        } else {
                            if (headingTextView != null)
                                headingTextView.setVisibility(View.GONE);
                            if (lineView != null)
                                lineView.setVisibility(View.GONE);
                            if (descTextView != null)
                                descTextView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case 3:
                // The item is copied into a final local, because the listeners below outlive this
                // call and infoItem is cleared when a fetch ends.
                final AudioItem ae = infoItem;
                if (ae != null) {
                    if (ae.type.isLiveStream()) {
                        // This is a live stream, use the stream metadata task
                        if (isNewBadHtml(ae.uri)) {
                            infoItem = ae;
                            StreamInfoTask.Listener listener = new StreamInfoTask.Listener() {
                                @Override
                                public void onStatsLoaded(final ListenerStats stats) {
                                    showTrackInfo(ae,
                                            stats != null ? stats : ListenerStats.empty());
                                }

                                public void onStreamInfoCancelled(String url) {
                                    infoTask = null;
                                    infoItem = null;
                                }
                            };
                            StreamInfoTask task = new StreamInfoTask(listener);
                            infoTask = task;
                            task.execute(ae.uri);
                        } else {
                            showTrackInfo(ae, ListenerStats.empty());
                        }
                    } else {
                        // This is a regular audio file, fetch tags from the file
                        infoItem = ae;
                        // For files, the listener copies the tags into the info fields. A missing
                        // or empty tag title falls back to the item's title, and a missing
                        // description to the item's description; station info is blanked.
                        TrackInfoListener listener = new TrackInfoListener() {
                            public void onTrackInfo(final TrackInfo info) {
                                infoTask = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        public void run() {
                                            removeDialog(3);
                                            if (info != null) {
                                                // A missing or empty tag title falls back to the
                                                // playlist item's title, as does the description.
                                                trackInfoTitle = info.title != null && info.title.length() > 0
                                                        ? info.title : ae.title;
                                                trackInfoDescription = info.description != null
                                                        ? info.description : ae.description;
                                                trackInfoShoutcast = "";
                                                trackInfoYear = info.year;
                                                trackInfoArtist = info.artist;
                                                trackInfoAlbum = info.album;
                                                trackInfoScrollY = 0;
                                                showingTrackInfo = true;
                                                showDialog(2);
                                            } else {
                                                showToast(getString(R.string.unable_to_get_track_info));
                                            }
                                            infoItem = null;
                                        }
                                    });
                                }
                            }

                            // Cancellation shows a different toast for unsupported file types than
                            // for other failures.
                            public void onTrackInfoCancelled(final boolean unsupported, AudioItem item) {
                                infoTask = null;
                                infoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showToast(unsupported
                                                    ? getString(R.string.unable_to_update_this_type_of_file)
                                                    : getString(R.string.unable_to_get_track_info));
                                        }
                                    });
                                }
                            }
                        };

                        // Assets are opened as file descriptors under the playlist's audio folder
                        // when it is set, for example folder "a" and asset "b.mp3" give "a/b.mp3".
                        if (ae.isAsset()) {
                            // This is an asset
                            AssetInfoTask task = new AssetInfoTask(listener);
                            infoTask = task;
                            try {
                                String asset = ae.uri;
                                String folder = playlist != null ? playlist.audioFolder : null;
                                String assetPath;
                                if (folder != null && ! "".equals(folder)) {
                                    assetPath = folder + "/" + asset;
                                } else {
                                    assetPath = asset;
                                }
                                AssetFileDescriptor afd = null;
                                afd = getAssets().openFd(assetPath);
                                task.execute(afd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                infoTask = null;
                                infoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable()
                                    {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showToast(getString(R.string.unable_to_open_asset,
                                                    ae.uri));
                                        }
                                    });
                                }
                            }
                        } else {
                            RemoteInfoTask task = new RemoteInfoTask(listener);
                            infoTask = task;
                            task.execute(ae.uri);
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Runnable()
                        {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        // Codes 1 to 3 match those given by setSoundWithPermission. An empty result array (a
        // cancelled request) or a denial skips the action, and the track comes from
        // pendingTrackIndex.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0]
                        == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                // Process permissions granted by the superclass
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending request is cleared whatever the outcome, including codes handled by the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // When returning to the activity, an expandable list is refreshed: an EXPANDED status
        // expands again and a SAVED status reloads with the one-day max age.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus playlistStatus = Radio245744_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                // Go get the latest one
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // The flag is cleared again in onPause.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Save locally collected state
        if (infoItem != null) {
            outState.putParcelable("GettingTrackInfo", infoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read live from the dialog's scroll view, so the description reopens
        // at the same place.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type is reread from preferences on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Connect to audio service
        if ((! serviceBound) && (! bindPending)) {
            bindPending = true;
            Intent startIntent = new Intent("com.beldanix.show.de.piolin.radio.audio.action.START", null, this,
                    AudioService.class);
            startIntent.putExtra("com.beldanix.show.de.piolin.radio.extra.PLAYER_TYPE", 3);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Create a receiver to handle state change messages from the service
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED");
            filter.addAction("com.beldanix.show.de.piolin.radio.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(
                        audioReceiver, filter);
            }
        }

        // Create a receiver to handle messages from the ringtone service
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter(
                    "com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(
                        ringtoneReceiver, ringtoneFilter);
            }
        }

        // Create a receiver to handle state change messages from the playlist manager
        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter(
                    "com.beldanix.show.de.piolin.radio.Radio245744.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.beldanix.show.de.piolin.radio.Radio245744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.beldanix.show.de.piolin.radio.Radio245744.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.beldanix.show.de.piolin.radio.Radio245744.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.beldanix.show.de.piolin.radio.Radio245744.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(
                        playlistReceiver, playlistFilter);
            }
        }

        // Before the bind completes this does nothing, and onServiceConnected repeats it.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // The list is saved only when the manager is not already saving or expanding it.
        if (playlistExpandable && !Radio245744_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding when only bindPending is set also undoes a bind that has not connected yet;
        // both flags are cleared so the next onStart binds again.
        if (serviceBound || bindPending)
        {
            unbindService(audioConnection);
            serviceBound = false;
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
        // Clearing the cached views makes the next updateNowPlaying look them up again and rewrite
        // the title.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchBarColor, int swatchIconColor) {
        // A bar color of -1 leaves the controls background unchanged, and an icon color of -1
        // makes applyToolbarColor fall back to the theme.
        if (swatchBarColor != -1) {
            toolbarColor = swatchBarColor;

            LinearLayout musicControls
                    = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(swatchIconColor);
    }

    /**
     * The superclass is not called, so leaving the app runs no superclass handling for this hint.
     */
    @Override
    protected void onUserLeaveHint ()
    {
        // Don't call the superclass
    }

    @Override
    protected void setContentView()
    {
        // The audio_main layout must hold the recycler view, since onCreate uses it without a null
        // check.
        setContentView(R.layout.audio_main);
    }

    //-------------------------------------------------------------------------------------
    // The following classes are broadcast receivers for listening to background service events

    // Class AudioServiceReceiver
    // Receive broadcast messages from the audio service
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are dropped while the service plays some other list, so this list's
            // controls never show another list's state.
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.beldanix.show.de.piolin.radio.broadcast.STATE_CHANGED".equals(action)) {
                String code = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.STATE");
                // The STATE extra holds a PlaybackState name.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(code);
                switch (state) {
                    // Playing and Preparing stop the blink and force the time view visible, since
                    // the blink may have left it hidden. Preparing also resets the seek bar and
                    // time to zero and shows the new title.
                    case Playing: {
                        updateNowPlaying();
                        updatePlayButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    }
                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    }
                    case Paused: {
                        updatePlayButtons(false);

                        // Start the blink
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    }
                    // Stopped resets the position display and blanks the title unless it already
                    // shows the no_track string.
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);

                        // Stop the blink
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null &&
                                ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    }
                }

                // Refresh the recycler view to show state changes
                RecyclerView.Adapter a = recyclerView.getAdapter();
                if (a != null) {
                    a.notifyDataSetChanged();
                }
            } else if ("com.beldanix.show.de.piolin.radio.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the current play position in the seek bar
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra counts as 0.
                    int seekPosition = intent.getIntExtra(
                            "com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String s = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(s);
                } else {
                    int seekPosition = intent.getIntExtra(
                            "com.beldanix.show.de.piolin.radio.extra.SEEK_POSITION", 0);
                    String s = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(s);
                }
            } else if ("com.beldanix.show.de.piolin.radio.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the track name
                String text = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track. A real text that arrives while stopped and with a
                // real title on screen becomes "", which matches the blanking done on Stopped.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null &&
                        audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                     // Blank out the text while stopped
                     text = "";
                }
                setTrackTitle(text);
            } else if ("com.beldanix.show.de.piolin.radio.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to do
            } else if ("com.beldanix.show.de.piolin.radio.broadcast.ERROR".equals(action)) {
                // Get error message and update status
                String error = intent.getStringExtra("com.beldanix.show.de.piolin.radio.extra.ERROR_MESSAGE");
                // Error messages take the title's place.
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    // Receiver for audio cache service broadcasts.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Every intent is ignored.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Brings the cache service's item states in line with the playlist and the audio service.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execution, because doInBackground reads the activity's playlist and
         * services directly.
         */
        Radio245744 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Object[] args) {
            // haveNetwork comes from Wi-Fi and preCache from any connection. Local files are
            // checked only on Wi-Fi, so without Wi-Fi a pinned item is made temporary and a
            // DOWNLOADED one is reset to NONE.
            boolean changesMade = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean haveNetwork = NetworkUtils.isWifi();
                boolean preCache = NetworkUtils.isOnline();
                if (activity.audioService != null) {
                    // Get currently loaded playlist
                    boolean sameList = activity.playlist
                            .isSameAs(activity.audioService.getPlaylist());

                    // Get current audio item
                    AudioItem curItem = sameList ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();

                    // Check all the tracks
                    int cnt = activity.playlist.size();
                    for (int i = 0; i < cnt; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        // Get next audio item
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String fileSpec = item.uri;

                        // Is this the current item?
                        boolean isCurrent = item.isSameAs(curItem);

                        // Fix up items whose cache state no longer matches their files
                        if (activity.cacheService.isItemSaved(fileSpec)) {
                            CacheItem cacheItem =
                                    activity.cacheService.getItem(fileSpec);

                            // Handle permanent item cache state
                            if (cacheItem.pinned) {
                                boolean hasFileLocal = false;
                                if (haveNetwork && activity.cacheService != null) {
                                    String filePath = cacheItem.fileName;
                                    if (filePath != null && filePath.length() > 0) {
                                        String fullPath =
                                                activity.cacheService
                                                        .getItemPath(filePath);
                                        File f = new File(fullPath);
                                        hasFileLocal = f.exists();
                                    }
                                }
                                if (!hasFileLocal) {
                                    // make temporary
                                    activity.cacheService.setItemFlag(fileSpec, false);
                                    changesMade = true;
                                }
                            } else if (cacheItem
                                    .state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasFileLocal = false;
                                if (haveNetwork && activity.cacheService != null) {
                                    String filePath = cacheItem.fileName;
                                    if (filePath != null && filePath.length() > 0) {
                                        String fullPath =
                                                activity.cacheService
                                                        .getItemPath(filePath);
                                        File f = new File(fullPath);
                                        hasFileLocal = f.exists();
                                    }
                                }
                                if (hasFileLocal) {
                                    // make permanent
                                    activity.cacheService.setItemFlag(fileSpec, true);
                                } else {
                                    // reset failed item
                                    activity.cacheService.setItemState(fileSpec,
                                            CacheItem.CacheState.NONE);
                                }
                                changesMade = true;
                            }

                            CacheItem.CacheState currentState = cacheItem.state;

                            // Handle cache update policy
                            if (preCache && currentState == CacheItem.CacheState.QUEUED) {
                                // Precaching is allowed, so start downloading queued items
                                boolean isValidAsset = item.isDownloadable() && !item.type.isLiveStream();
                                if (isValidAsset) {
                                    activity.cacheService.requestDownload(item.uri,
                                            false);
                                }
                            } else if (currentState == CacheItem.CacheState.PLAYING ||
                                    currentState == CacheItem.CacheState.STREAMING) {
                                if (!sameList || !isCurrent) {
                                    activity.cacheService
                                            .setItemState(fileSpec, CacheItem.CacheState.STOPPED);
                                    changesMade = true;
                                }
                            }
                        }

                        // Handle items that the audio service is actually playing
                        if (sameList) {
                            // The current item's state is copied from the service as STREAMING,
                            // PLAYING or PAUSED; in any other service state the item is left as it
                            // is.
                            if (isCurrent) {
                                CacheItem.CacheState servicePlayState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        servicePlayState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        servicePlayState = CacheItem.CacheState.PLAYING;
                                    }
                                } else if (activity.audioService.isPaused()) {
                                    servicePlayState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }

                                activity.cacheService.setItemState(fileSpec, servicePlayState);
                                changesMade = true;
                            }
                        }
                    }
                } else {

                    // Check all the tracks
                    int cnt = activity.playlist.size();
                    for (int i = 0; i < cnt; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        // Get next audio item
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String fileSpec = item.uri;

                        if (activity.cacheService.isItemSaved(fileSpec)) {
                            CacheItem cacheItem = activity.cacheService
                                    .getItem(fileSpec);

                            // Handle permanent item cache state
                            if (cacheItem.pinned) {
                                boolean hasFileLocal = false;
                                if (haveNetwork && activity.cacheService != null) {
                                    String filePath = cacheItem.fileName;
                                    if (filePath != null && filePath.length() > 0) {
                                        String fullPath = activity.cacheService
                                                .getItemPath(filePath);
                                        File f = new File(fullPath);
                                        hasFileLocal = f.exists();
                                    }
                                }

                                if (hasFileLocal) {
                                    continue;
                                }

                                // make temporary
                                activity.cacheService.setItemFlag(fileSpec, false);
                                changesMade = true;
                            } else if (cacheItem
                                    .state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasFileLocal = false;
                                if (haveNetwork && activity.cacheService != null) {
                                    String filePath = cacheItem.fileName;
                                    if (filePath != null && filePath.length() > 0) {
                                        String fullPath =
                                                activity.cacheService
                                                        .getItemPath(filePath);
                                        File f = new File(fullPath);
                                        hasFileLocal = f.exists();
                                    }
                                }

                                if (hasFileLocal) {
                                    // make permanent
                                    activity.cacheService.setItemFlag(fileSpec, true);
                                } else {
                                    // reset failed item
                                    activity.cacheService.setItemState(fileSpec,
                                            CacheItem.CacheState.NONE);
                                }
                                changesMade = true;
                            }
                        }
                    }
                }
            }

            return changesMade;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The rows redraw only when something changed and the task was not cancelled.
            boolean rebuildCollection = (Boolean) result;
            if (! isCancelled() && rebuildCollection)
            {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter a =
                            activity.recyclerView.getAdapter();
                    if (a != null) {
                        a.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    // Class PlaylistManagerReceiver
    // Receive broadcast messages from the playlist manager service
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Both list-delivering actions use the list the manager holds in its static slot.
            String action = intent.getAction();
            if ("com.beldanix.show.de.piolin.radio.Radio245744.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // The player gets the loaded list if it has no list or had the previous one
                boolean autoPlay = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Give audio player the newly loaded playlist.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio245744_PlaylistManager.getCurrentPlaylist();
                // The new list takes repeat OFF and the stored shuffle mode.
                if (newPlaylist != null) {
                    // Use the new playlist and apply the new options
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Figure out which item in the service's current list is being played now,
                    // and make the next list use the same track, if possible
                    if (audioService != null && newPlaylist != null) {
                        boolean adoptPlaylist = true;
                        Playlist playingPlaylist = audioService.getPlaylist();
                        if (playingPlaylist != null) {
                            Playlist.prepare();
                            // Update play state and position in new list replacing list
                            if (!playingPlaylist.equals(playlist)) {
                                if (playingPlaylist.isSameAs(newPlaylist)) {
                                    // Find the current index in the old list and use it in the new list.
                                    int curPos = playingPlaylist.getCurrentIndex();
                                    if (curPos == -1 ||
                                            ! AudioItem.areSame(playingPlaylist.getItem(curPos),
                                                audioService.getCurrentItem())) {
                                        AudioItem nowPlayingItem =
                                                audioService.getCurrentItem();
                                        if (nowPlayingItem != null) {
                                            curPos = newPlaylist.indexOf(nowPlayingItem);
                                            if (curPos == -1) {
                                                curPos = newPlaylist.indexOf(nowPlayingItem.uri);
                                            }
                                        } else {
                                            curPos = -1;
                                        }
                                    }

                                    if (newPlaylist.isValidIndex(curPos)) {
                                        newPlaylist.setCurrentIndex(curPos);
                                    }
                                } else {
                                    // The player holds another list, leave it alone
                                    adoptPlaylist = false;
                                }
                            }

                            // Sync the loaded playlist UI with the new playlist
                            if (adoptPlaylist) {
                                // The adopted list also takes the service's playback state, so its
                                // rows show the right state.
                                playlist.playbackState = audioService.getPlaybackState();
                            }
                        }

                        // Give the player the new list
                        if (adoptPlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                    }

                    // Update the recycler
                    refreshPlaylistView();

                    // A freshly loaded list is saved back at once through the manager.
                    savePlaylist();

                    // Re-apply play settings before continuing
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    // Update the current track title
                    updateNowPlaying();

                    // A paused player on this list makes the time display blink again.
                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            // Start the blink
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.beldanix.show.de.piolin.radio.Radio245744.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Expand the playlist
                expandPlaylist();
            } else if ("com.beldanix.show.de.piolin.radio.Radio245744.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // The player gets the expanded list if it has no list or had the previous one
                boolean autoPlay = audioService != null &&
                        (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Give audio player the newly loaded playlist.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio245744_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // Use the new playlist and apply the new options
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Figure out which item in the service's current list is being played now,
                    // and make the next list use the same track, if possible
                    if (audioService != null && newPlaylist != null) {
                        boolean adoptPlaylist = true;
                        Playlist playingPlaylist = audioService.getPlaylist();
                        if (playingPlaylist != null) {
                            Playlist.prepare();
                            // Update play state and position in new list replacing list
                            if (!playingPlaylist.equals(playlist)) {
                                if (playingPlaylist.isSameAs(newPlaylist)) {
                                    // Find the current index in the old list and use it in the new list.
                                    int curPos = playingPlaylist.getCurrentIndex();
                                    if (curPos == -1 ||
                                            ! AudioItem.areSame(playingPlaylist.getItem(curPos),
                                                audioService.getCurrentItem())) {
                                        AudioItem nowPlayingItem =
                                                audioService.getCurrentItem();
                                        if (nowPlayingItem != null) {
                                            curPos = newPlaylist.indexOf(nowPlayingItem);
                                            if (curPos == -1) {
                                                curPos = newPlaylist.indexOf(nowPlayingItem.uri);
                                            }
                                        } else {
                                            curPos = -1;
                                        }
                                    }

                                    if (newPlaylist.isValidIndex(curPos)) {
                                        newPlaylist.setCurrentIndex(curPos);
                                    }
                                } else {
                                    // The player holds another list, leave it alone
                                    adoptPlaylist = false;
                                }
                            }

                            // Sync the loaded playlist UI with the new playlist
                            if (adoptPlaylist) {
                                playlist.playbackState = audioService.getPlaybackState();
                            }
                        }

                        // Give the player the new list
                        if (adoptPlaylist) {
                            audioService.setPlaylist(playlist);
                            audioService.playerType = 3;
                        }
                    }

                    // Update the recycler
                    refreshPlaylistView();

                    // Re-apply play settings before continuing
                    if (autoPlay) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                }

                // Stop the throbber
                stopRefreshAnimation();
            } else if ("com.beldanix.show.de.piolin.radio.Radio245744.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)) {
                // Nothing to do once saved
            } else if ("com.beldanix.show.de.piolin.radio.Radio245744.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                // Only an ERROR_EXPANDING status acts, by stopping the progress; other statuses
                // are ignored.
                String extra = intent.getStringExtra("com.beldanix.show.de.piolin.radio.PlaylistManager.extra.STATUS");
                if (extra != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(extra);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }

            }
        }
    }

    /**
     * Both ringtone service results are matched, and neither changes anything here.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.beldanix.show.de.piolin.radio.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.beldanix.show.de.piolin.radio.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
